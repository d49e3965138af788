package ai.zalvara.tunnel;

import functions.Function1;
import kotlinResult.Unit;
import util.Intrinsics;
import util.Ref;

public final class SettingsUpdater implements Function1 {
    public final Ref stateRef;
    public final SettingsStore store;

    public SettingsUpdater(Ref ref, SettingsStore settingsStore) {
        this.stateRef = ref;
        this.store = settingsStore;
    }

    /**
     * Replaces the shared state with a copy that carries the event. The new state is then emitted,
     * so subscribers and stateRef hold the same value.
     */
    @Override
    public final Object invoke(Object obj) {
        ProbeEvent event = (ProbeEvent) obj;
        Intrinsics.checkNotNullParameter(event, "it");
        Ref ref = this.stateRef;
        ref.element = PolicyState.copy((PolicyState) ref.element, event, 0, null, null, false, null, 253);
        this.store.stateSink.emit((PolicyState) ref.element);
        return Unit.INSTANCE;
    }
}
