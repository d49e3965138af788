/*
 * Mutable byte, packet and time counters plus an active flag, all starting zeroed.
 */
package ai.zalvara.tunnel;

public final class Counters {
   public long rxBytes;
   public long rxPackets;
   public long timeMillis;
   public long txBytes;
   public long txPackets;
   public boolean active;
}
