/*
 * Produces device identifiers: a filtered Android ID, a SHA-256 fingerprint of raw bytes under a
 * fixed text prefix, and a handset signal filled in by a background worker. getHandsetSignal
 * starts that worker at most once and waits a bounded time for it. The volatile fields let the
 * result be read from any thread.
 */
package ai.zalvara.tunnel;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class DeviceId {
   public static volatile String signal;
   public static volatile boolean ready;
   public static Thread worker;
   public static final DeviceId INSTANCE = new DeviceId();
   public static final UUID NAMESPACE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

   public static String readAndroidId(Context context) {
      Object value;
      try {
         value = Settings.Secure.getString(context.getContentResolver(), "android_id");
      } catch (Throwable e) {
         value = kotlin.ResultKt.createFailure(e);
      }

      // A lookup that throws is treated like a missing value. For example, "00000000" is rejected
      // by the zero scan, while "0000000a" is returned.
      String androidId = (String)(value instanceof kotlin.Result.Failure ? null : value);
      // rejects the well-known emulator id and ids made only of zeros
      if(androidId != null && !kotlin.text.StringsKt.isBlank(androidId) && androidId.length() >= 8 && !androidId.equals("9774d56d682e549c")) {
         for(int index = 0; index < androidId.length(); index++) {
            if(androidId.charAt(index) != '0') {
               return androidId;
            }
         }
      }

      return null;
   }

   public static String fingerprint(byte[] raw) throws NoSuchAlgorithmException {
      // Null input, fewer than eight bytes, or all-zero bytes give null, so no fingerprint comes
      // from an empty or blank source.
      if(raw != null && raw.length >= 8) {
         boolean nonZero = false;

         for (byte value : raw) {
            if (value != 0) {
               nonZero = true;
               break;
            }
         }

         if (nonZero) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = "vseti/handset/v1".getBytes(kotlin.text.Charsets.UTF_8);
            digest.update(bytes);
            byte[] result = digest.digest(raw);
            // An empty separator, prefix and postfix with limit -1 join every digest byte, each
            // mapped by the given transform.
            return kotlin.collections.ArraysKt.joinToString(result, "", "", "", -1, "...", new MultiFunction(10));
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public final String getHandsetSignal() {
      if(ready) {
         return signal;
      } else {
         Thread thread;
         // The lock ensures only one worker thread is created. Later callers join that same
         // thread, and once it has ended, join returns at once.
         synchronized(this) {
            thread = worker;
            if(thread == null) {
               thread = kotlin.concurrent.ThreadsKt.thread(true, false, null, "handset-signal", -1, new DeviceInfoSource(0));
               worker = thread;
            }
         }

         try {
            // Waits at most 3000 ms, so signal may still be null if the worker is still running.
            // An interrupt is swallowed and the current value is returned.
            thread.join(3000L);
         } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
         }

         return signal;
      }
   }
}
