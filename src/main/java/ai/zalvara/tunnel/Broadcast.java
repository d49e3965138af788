/*
 * Immutable message record holding its text, a sequence number, an urgency flag and an optional
 * build bound. Equality and hashing cover all four fields.
 */
package ai.zalvara.tunnel;

public final class Broadcast {
   public final String text;
   public final long seq;
   public final boolean urgent;
   public final Long untilBuild;

   /**
    * text must be non-null, because hashCode dereferences it directly. untilBuild may be null.
    */
   public Broadcast(String text, long seq, boolean urgent, Long untilBuild) {
      this.text = text;
      this.seq = seq;
      this.urgent = urgent;
      this.untilBuild = untilBuild;
   }

   @Override
   public final int hashCode() {
      int textHash = this.text.hashCode();
      // The text hash times 31 is combined with seq. The urgency hash is then added, and the sum
      // is multiplied by 31 before the build-bound hash is added.
      int hash = ViewFactory.hashCombineLong(this.seq, textHash * 31, 31);
      int urgentHash = Boolean.hashCode(this.urgent);
      Long untilBuild = this.untilBuild;
      int untilHash;
      // A null bound hashes to 0, consistent with areEqual treating two nulls as equal.
      if(untilBuild == null) {
         untilHash = 0;
      } else {
         untilHash = untilBuild.hashCode();
      }

      return (hash + urgentHash) * 31 + untilHash;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Broadcast)) {
         return false;
      } else {
         Broadcast broadcast = (Broadcast)other;
         if(!kotlin.jvm.internal.Intrinsics.areEqual(this.text, broadcast.text)) {
            return false;
         } else if(this.seq != broadcast.seq) {
            return false;
         } else if(this.urgent != broadcast.urgent) {
            return false;
         } else if(!kotlin.jvm.internal.Intrinsics.areEqual(this.untilBuild, broadcast.untilBuild)) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public final String toString() {
      String text = this.text;
      long seq = this.seq;
      boolean urgent = this.urgent;
      Long untilBuild = this.untilBuild;
      return "Broadcast(text=" + text + ", seq=" + seq + ", urgent=" + urgent + ", untilBuild=" + untilBuild + ")";
   }
}
