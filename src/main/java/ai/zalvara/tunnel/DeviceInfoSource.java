/*
 * Returns one value per invoke, chosen by kind: 1 gives wall-clock milliseconds, 2 gives
 * milliseconds since boot, 0 records a device signal in DeviceId's static fields and returns Unit,
 * and any other kind decodes the pinned control-plane key from BuildConfig.
 */
package ai.zalvara.tunnel;

import android.media.MediaDrm;
import android.os.Build;
import android.os.SystemClock;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeviceInfoSource implements Function0 {
    public final int kind;

    public DeviceInfoSource(int i) {
        this.kind = i;
    }


    @Override
    public final Object invoke() {
        switch (kind) {
            case 1:
                return Long.valueOf(System.currentTimeMillis());
            case 0:
                DeviceId instance = DeviceId.INSTANCE;
                Object deviceSignal;
                try {
                    // Reads the MediaDrm "deviceUniqueId" property and passes it to
                    // DeviceId.fingerprint; the DRM object is released in finally even when the
                    // read throws, and any throwable becomes a failure result instead of escaping.
                    MediaDrm mediaDrm = new MediaDrm(DeviceId.NAMESPACE);
                    try {
                        deviceSignal = DeviceId.fingerprint(mediaDrm.getPropertyByteArray("deviceUniqueId"));
                    } finally {
                        if (Build.VERSION.SDK_INT >= 28) {
                            mediaDrm.release();
                        } else {
                            mediaDrm.release();
                        }
                    }
                } catch (Throwable th) {
                    deviceSignal = ResultKt.createFailure(th);
                }

                // A failure is stored as a null signal, but ready is set to true either way, so
                // ready means the attempt finished, not that a signal exists.
                DeviceId.signal = (String) (deviceSignal instanceof Result.Failure ? null : deviceSignal);
                DeviceId.ready = true;
                return Unit.INSTANCE;
            default:
                String pinnedKey = BuildConfig.CONTROL_PLANE_PUBLIC_KEY;
                return Base64Utils.presentCodec.decode(pinnedKey, 0, pinnedKey.length());
            case 2:
                return Long.valueOf(SystemClock.elapsedRealtime());
        }
    }


}
