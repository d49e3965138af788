/*
 * Routes a view click to one of several stored actions, chosen by the integer kind given at
 * construction; the target must have the type that kind expects, or the cast throws. Kinds 0 and 2
 * run a DeferredCall, kind 1 fires a Chip's tap callback, and any other kind closes a
 * RaceProgressDialog.
 */
package ai.zalvara.tunnel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ClickDispatcher implements android.view.View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int akind = kind;
        Object atarget = target;
        switch (akind) {
            case 0:
                DeferredCall fn1 = (DeferredCall) atarget;
                fn1.run();
                return;
            case 1:
                Chip chip = (Chip) atarget;
                chip.onTap.invoke();
                return;
            case 2:
                DeferredCall fn2 = (DeferredCall) atarget;
                fn2.run();
                return;
            default:
                // Both branches record guided progress with an empty list, then dismiss and clear
                // the dialog. They differ only in the callback pair passed, and the not-shown
                // branch first invokes the holder's callbacks.
                RaceProgressDialog dialogHolder = (RaceProgressDialog) atarget;
                boolean shown = dialogHolder.shown;
                Activity act = dialogHolder.activity;
                List empty = CollectionsKt.emptyList();
                if (shown) {
                    LaunchRegistry.saveGuidedProgress(act, null, empty, (Function1) new SwitchLambda(15), (Function1) new SwitchLambda(16), null);
                    Dialog dialog = dialogHolder.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Clearing the reference means a later click finds no dialog left to dismiss.
                    dialogHolder.dialog = null;
                } else {
                    dialogHolder.callbacks.invoke();
                    LaunchRegistry.saveGuidedProgress(act, null, empty, (Function1) new SwitchLambda(17), (Function1) new SwitchLambda(18), null);
                    Dialog dialog2 = dialogHolder.dialog;
                    if (dialog2 != null) {
                        dialog2.dismiss();
                    }
                    dialogHolder.dialog = null;
                }
                return;
        }
    }
}
