/*
 * Immutable value holding an account's plus-until and trial-until times, an optional referral
 * code, and used and available counts for devices overall, phones and desktops. Equality, hashing
 * and the text form each cover all nine fields. Two instances built from the same values are
 * therefore interchangeable as map keys or in comparisons.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Account {
   public final long plusUntil;
   public final String referralCode;
   public final int devices;
   public final int deviceSlots;
   public final long trialUntil;
   public final int phones;
   public final int phoneSlots;
   public final int desktops;
   public final int desktopSlots;

   /**
    * Arguments are stored as given. Nothing checks that a used count stays within its slot count,
    * or that the times are non-negative.
    */
   public Account(long plusUntil, String referralCode, int devices, int deviceSlots, long trialUntil, int phones, int phoneSlots, int desktops, int desktopSlots) {
      this.plusUntil = plusUntil;
      this.referralCode = referralCode;
      this.devices = devices;
      this.deviceSlots = deviceSlots;
      this.trialUntil = trialUntil;
      this.phones = phones;
      this.phoneSlots = phoneSlots;
      this.desktops = desktops;
      this.desktopSlots = desktopSlots;
   }

   @Override
   public final int hashCode() {
      // Hashing starts from plusUntil and folds in the referral code. Each later field then goes
      // in, in declaration order, through the ViewFactory helpers, and desktopSlots is added last.
      int base = Long.hashCode(this.plusUntil);
      String code = this.referralCode;
      int codeHash;
      // A null referral code contributes 0, which matches equals, where two null codes compare
      // equal.
      if(code == null) {
         codeHash = 0;
      } else {
         codeHash = code.hashCode();
      }

      return Integer.hashCode(this.desktopSlots) + ViewFactory.hashCombine(this.desktops, ViewFactory.hashCombine(this.phoneSlots, ViewFactory.hashCombine(this.phones, ViewFactory.hashCombineLong(this.trialUntil, ViewFactory.hashCombine(this.deviceSlots, ViewFactory.hashCombine(this.devices, (base * 31 + codeHash) * 31, 31), 31), 31), 31), 31), 31);
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Account)) {
         return false;
      } else {
         Account account = (Account)other;
         if(this.plusUntil != account.plusUntil) {
            return false;
         } else if(!Intrinsics.areEqual(this.referralCode, account.referralCode)) {
            return false;
         } else if(this.devices != account.devices) {
            return false;
         } else if(this.deviceSlots != account.deviceSlots) {
            return false;
         } else if(this.trialUntil != account.trialUntil) {
            return false;
         } else if(this.phones != account.phones) {
            return false;
         } else if(this.phoneSlots != account.phoneSlots) {
            return false;
         } else if(this.desktops != account.desktops) {
            return false;
         } else {
            return this.desktopSlots == account.desktopSlots;
         }
      }
   }

   @Override
   public final String toString() {
      long plusUntil = this.plusUntil;
      String referralCode = this.referralCode;
      int devices = this.devices;
      int deviceSlots = this.deviceSlots;
      long trialUntil = this.trialUntil;
      int phones = this.phones;
      int phoneSlots = this.phoneSlots;
      int desktops = this.desktops;
      return "Account(plusUntil=" + plusUntil + ", referralCode=" + referralCode + ", devices=" + devices + ", deviceSlots=" + deviceSlots + ", trialUntil=" + trialUntil + ", phones=" + phones + ", phoneSlots=" + phoneSlots + ", desktops=" + desktops + ", desktopSlots=" + this.desktopSlots + ")";
   }
}
