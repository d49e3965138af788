/*
 * Immutable address and port pair, with value equality and hashing over both.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Vantage {
   public final String address;
   public final int port;

   /**
    * Port comes before address in the parameter list, unlike the field order.
    */
   public Vantage(int port, String address) {
      this.address = address;
      this.port = port;
   }

   public final String getAddress() {
      return this.address;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Vantage)) {
         return false;
      } else {
         Vantage vantage = (Vantage)other;
         if(!Intrinsics.areEqual(this.address, vantage.address)) {
            return false;
         } else {
            return this.port == vantage.port;
         }
      }
   }

   @Override
   public final int hashCode() {
      // address must be non-null here. Example: the same address with ports 80 and 81 gives hashes
      // that differ by one.
      return this.address.hashCode() * 31 + Integer.hashCode(this.port);
   }

   @Override
   public final String toString() {
      String address = this.address;
      int port = this.port;
      return "Vantage(address=" + address + ", port=" + port + ")";
   }
}
