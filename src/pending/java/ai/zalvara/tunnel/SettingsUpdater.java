/*
 * Callback that folds each ProbeEvent into the shared SetupProgress held in stateRef and pushes
 * the updated progress to the store's stateSink.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SettingsUpdater implements Function1 {
    public final Ref.ObjectRef stateRef;
    public final SettingsStore store;

    public SettingsUpdater(Ref.ObjectRef ref, SettingsStore settingsStore) {
        this.stateRef = ref;
        this.store = settingsStore;
    }

    @Override
    public final Object invoke(Object obj) {
        ProbeEvent event = (ProbeEvent) obj;
        Intrinsics.checkNotNullParameter(event, "it");
        Ref.ObjectRef ref = this.stateRef;
        // The ref is reassigned before emitting, so the sink and the next event both see this
        // copy; emitting first would publish the stale state.
        ref.element = SetupProgress.copy((SetupProgress) ref.element, event, 0, null, null, false, null, 253);
        this.store.stateSink.emit((SetupProgress) ref.element);
        return Unit.INSTANCE;
    }
}
