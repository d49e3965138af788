/*
 * Immutable measurement of a transfer: a rate value, host, transport name and optional byte count.
 * Equality and hashing cover all four fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class TransferResult {
   public final double rateKBs;
   public final String host;
   public final String transport;
   public final Integer bytes;

   /**
    * No field is checked. equals compares host and transport with areEqual, so it tolerates nulls
    * in them.
    */
   public TransferResult(double rateKBs, String host, String transport, Integer bytes) {
      this.rateKBs = rateKBs;
      this.host = host;
      this.transport = transport;
      this.bytes = bytes;
   }

   @Override
   public final int hashCode() {
      // Double.hashCode agrees with Double.compare in equals: NaN equals NaN, while 0.0 and -0.0
      // differ and hash apart.
      int rateHash = Double.hashCode(this.rateKBs);
      int hash = ViewFactory.hashCombineString(ViewFactory.hashCombineString(rateHash * 31, 31, this.host), 31, this.transport);
      Integer bytes = this.bytes;
      int bytesHash;
      // A null byte count hashes to 0, and equals uses areEqual, so two nulls match.
      if(bytes == null) {
         bytesHash = 0;
      } else {
         bytesHash = bytes.hashCode();
      }

      return hash + bytesHash;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof TransferResult)) {
         return false;
      } else {
         TransferResult result = (TransferResult)other;
         if(Double.compare(this.rateKBs, result.rateKBs) != 0) {
            return false;
         } else if(!Intrinsics.areEqual(this.host, result.host)) {
            return false;
         } else if(!Intrinsics.areEqual(this.transport, result.transport)) {
            return false;
         } else if(!Intrinsics.areEqual(this.bytes, result.bytes)) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public final String toString() {
      double rateKBs = this.rateKBs;
      String host = this.host;
      String transport = this.transport;
      Integer bytes = this.bytes;
      // The text form is labelled Result, not with the class name.
      return "Result(rateKBs=" + rateKBs + ", host=" + host + ", transport=" + transport + ", bytes=" + bytes + ")";
   }
}
