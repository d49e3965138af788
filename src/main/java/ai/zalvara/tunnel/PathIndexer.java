/*
 * Turns a string into its position in a fixed list. Mode 0 reads it as a road and returns its
 * index, with an absent road at Integer.MAX_VALUE so it ranks after every listed one. Any other
 * mode reads it as a host and returns index plus one, so an absent host gives 0.
 */
package ai.zalvara.tunnel;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PathIndexer implements Function1 {
    public final int mode;
    public final List items;

    public PathIndexer(int i, List list) {
        this.mode = i;
        this.items = list;
    }

    @Override
    public final Object invoke(Object obj) {
        List list = this.items;
        String str = (String) obj;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(str, "road");
                int indexOf = list.indexOf(str);
                return Integer.valueOf(indexOf < 0 ? Integer.MAX_VALUE : indexOf);
            default:
                Intrinsics.checkNotNullParameter(str, "host");
                return Integer.valueOf(list.indexOf(str) + 1);
        }
    }
}
