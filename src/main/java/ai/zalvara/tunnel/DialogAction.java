/*
 * Runs one of several MainActivity UI actions, chosen by id, when invoked as a Kotlin no-argument
 * function, and feeds each the stored value. Ids 0 and 2, id 4 and any other id open an
 * AlertDialog whose positive button hands value to a listener class (MainDialogStringListener or
 * CodeDialogListener), and that listener does the real work. Id 1 copies value at once, and id 3
 * shows a checking dialog and then launches a coroutine on activity.scope. The activity and value
 * are fixed at construction, so each invoke repeats the same action.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

// MainActivity actions that take a string value; id selects the action.
public final class DialogAction implements Function0 {
    /**
     * Id 0 confirms a delete, 1 copies, 2 opens the redeem prompt, 3 starts a check and 4 opens
     * the TV pair prompt; any other id opens the plain pair prompt, so an unknown id never throws.
     */
    public final int id;
    public final MainActivity activity;
    /**
     * Its meaning depends on id; in case 1 it is the copied text and must not be null.
     */
    public final String value;

    public DialogAction(MainActivity activity, String value, int id) {
        this.id = id;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (id) {
            case 0:
                confirmDelete();
                break;
            case 1:
                copyReferral();
                break;
            case 2:
                promptRedeem();
                break;
            case 3:
                startCheck();
                break;
            case 4:
                // Here value is the token, as for the pair prompt; the code the TV shows goes to pairTvSubmit.
                promptPair(R.string.pair_tv_enter, 2);
                break;
            // Every id outside 0 to 4 lands here, with CodeDialogListener kind 0.
            default:
                promptPair(R.string.pair_enter, 0);
                break;
        }
        // Function0 must return an object, so callers always get Unit and no result.
        return Unit.INSTANCE;
    }

    private void startCheck() {
        MainActivity activity = this.activity;
        // The checking dialog is shown synchronously, before the launch, and handed to
        // showPairCode along with value.
        AlertDialog progress = activity.showCheckingDialog();
        // DEFAULT start schedules the block at once on the dispatcher of activity.scope, and the
        // block is cancelled with that scope; this method returns without waiting.
        BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> AccountDialogCoroutineKt.showPairCode(activity, this.value, progress, c));
    }

    private void promptRedeem() {
        MainActivity activity = this.activity;
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setHint(R.string.redeem_hint);
        // The caps flag only asks the keyboard for capitals; lowercase text can still be typed and
        // reaches the listener unchanged.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout ll = activity.createPaddedLayout();
        ll.addView(input);
        // Cancel has a null listener, so it only dismisses the dialog. OK passes value, the
        // EditText itself and kind 1 to CodeDialogListener, which can read the typed text only
        // when clicked.
        new AlertDialog.Builder(activity).setTitle(R.string.redeem_enter).setView(activity.wrapInScrollView(ll))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new CodeDialogListener(activity, this.value, input, 1)).show();
    }

    private void copyReferral() {
        String code = this.value;
        // A null value throws here, before anything reaches the clipboard.
        Intrinsics.checkNotNullParameter(code, "code");
        activity.copyToClipboard(R.string.referral_label, code);
    }

    private void confirmDelete() {
        MainActivity activity = this.activity;
        // Nothing happens until the positive button is pressed; then MainDialogStringListener kind
        // 0 gets value.
        new AlertDialog.Builder(activity).setTitle(R.string.delete_account).setMessage(R.string.delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete_account, new MainDialogStringListener(activity, this.value, 0))
                .show();
    }

    /** A code prompt under [title]; OK hands the code to CodeDialogListener [kind]. */
    private void promptPair(int title, int kind) {
        MainActivity activity = this.activity;
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setHint(R.string.pair_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout ll = activity.createPaddedLayout();
        ll.addView(input);
        // Same layout as the redeem prompt but with the pair hint; kind is 0 from the default
        // branch and 2 from id 4.
        new AlertDialog.Builder(activity).setTitle(title).setView(activity.wrapInScrollView(ll))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new CodeDialogListener(activity, this.value, input, kind)).show();
    }
}
