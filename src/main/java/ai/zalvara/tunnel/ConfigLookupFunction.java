package ai.zalvara.tunnel;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ConfigLookupFunction implements Function2 {

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Expects a ControlPlaneClient and a String. Other types fail the cast and nulls fail the
        // check. switchHost always gets null as its second argument.
        ControlPlaneClient controlPlaneClient = (ControlPlaneClient) obj;
        String str = (String) obj2;
        Intrinsics.checkNotNullParameter(controlPlaneClient, "c");
        Intrinsics.checkNotNullParameter(str, "t");
        return controlPlaneClient.switchHost(str, null);
    }
}
