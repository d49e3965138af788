package ai.zalvara.tunnel;

import java.io.IOException;
import java.net.URL;
import kotlin.jvm.functions.Function1;

/**
 * Small function objects chosen by id: 2 opens the connection for a control-plane URL; 15 to 18 are
 * the region and number lookups handed to saveGuidedProgress when the race dialog is dismissed,
 * where the progress is cleared and nothing is looked up (15 and 17 know no region, 16 and 18 give
 * no number).
 */
public final class SwitchLambda implements Function1<Object, Object> {
    public final int id;

    public SwitchLambda(int id) {
        this.id = id;
    }

    @Override
    public Object invoke(Object arg) {
        switch (id) {
            case 2:
                try {
                    return ((URL) arg).openConnection();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            case 15:
            case 17:
                return null;
            default:
                return 0;
        }
    }
}
