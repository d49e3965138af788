/*
 * Handles clicks in three modes. Modes 0 and 1 pass a RoadEntry and its label to
 * MainActivity.onRoadEntryClicked. Mode 2 reads a transfer code from an EditText, applies it
 * through Bootstrap if it passes every check, and shows the outcome in a status TextView. A code
 * passes only if it starts with "VSETI1.", decodes as Base64, opens as a SignedEnvelope under the
 * built-in public key, and parses as JSON with kind "doors" or "bootstrap". It also needs an
 * issuedAt newer than the stored doorsAt. Each failing stage maps to UNREADABLE, NOT_OURS or
 * OLDER.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import org.json.JSONObject;

public final class TransferCodeClickListener implements View.OnClickListener {
    /**
     * Modes 0 and 1 expect first to be a RoadEntry and second a String; mode 2 expects an EditText
     * and a TextView, and a mismatch fails the casts in onClick.
     */
    public final int mode;
    public final MainActivity activity;
    public final Object first;
    public final Object second;

    /**
     * Mode comes from the caller; only 0 and 1 fit the RoadEntry and label pair this constructor
     * stores.
     */
    public TransferCodeClickListener(MainActivity activity, RoadEntry entry, String label, int mode) {
        this.mode = mode;
        this.activity = activity;
        first = entry;
        second = label;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Object second = this.second;
        MainActivity activity = this.activity;
        Object first = this.first;
        switch (mode) {
            case 0:
                {
                    RoadEntry entry = (RoadEntry) first;
                    String label = (String) second;
                    int[] ids = MainActivity.ID_TABLE;
                    // Throws on a null view, since onRoadEntryClicked is given the clicked view.
                    Intrinsics.checkNotNull(view);
                    activity.onRoadEntryClicked(view, entry, label);
                    return;
                }
            case 1:
                {
                    RoadEntry entry = (RoadEntry) first;
                    String label = (String) second;
                    int[] ids = MainActivity.ID_TABLE;
                    Intrinsics.checkNotNull(view);
                    activity.onRoadEntryClicked(view, entry, label);
                    return;
                }
            default:
                {
                    EditText input = (EditText) first;
                    TextView status = (TextView) second;
                    TunnelSupport unreadable = TunnelSupport.UNREADABLE;
                    TunnelSupport notOurs = TunnelSupport.NOT_OURS;
                    TunnelSupport older = TunnelSupport.OLDER;
                    Editable editable = input.getText();
                    String code;
                    if (editable != null) {
                        code = editable.toString();
                    } else {
                        code = null;
                    }
                    String pinnedKey = BuildConfig.CONTROL_PLANE_PUBLIC_KEY;
                    // Decoded on every click; these bytes are the key handed to openEnvelope.
                    byte[] key = Base64Utils.presentCodec.decode(pinnedKey, 0, pinnedKey.length());
                    AtomicLong sequence = Bootstrap.SEQUENCE;
                    // The stored doorsAt, or 0 when nothing is stored, so on first use any
                    // positive issuedAt counts as newer.
                    long doorsAt = activity.getSharedPreferences("bootstrap", Context.MODE_PRIVATE).getLong("doorsAt", 0L);
                    Object result;
                    if (code != null) {
                        // Drop all whitespace before parsing the code.
                        StringBuilder builder = new StringBuilder();
                        for (int index = 0; index < code.length(); index++) {
                            char charAt = code.charAt(index);
                            if (!CharsKt.isWhitespace(charAt)) {
                                builder.append(charAt);
                            }
                        }
                        String compact = builder.toString();
                        Intrinsics.checkNotNullExpressionValue(compact, "toString(...)");
                        // Case-sensitive check made after whitespace removal: "VSETI1. abc"
                        // becomes "VSETI1.abc" and passes, while "vseti1.abc" is unreadable.
                        if (StringsKt.startsWith(compact, "VSETI1.", false)) {
                            String payload = StringsKt.removePrefix(compact, "VSETI1.");
                            // A bare prefix with nothing after it is reported as unreadable.
                            if (payload.length() != 0) {
                                Object decoded;
                                try {
                                    // Decode errors are caught and wrapped as a failure, so the
                                    // next step turns them into null instead of throwing out of
                                    // the click handler.
                                    decoded = Base64Utils.presentFallbackCodec.decode(payload, 0, payload.length());
                                } catch (Throwable error) {
                                    decoded = ResultKt.createFailure(error);
                                }
                                // A Result.Failure is treated as no value. A payload that does not
                                // decode is unreadable; a decrypt or JSON failure below reports
                                // not-ours.
                                byte[] sealed = (byte[]) (decoded instanceof Result.Failure ? null : decoded);
                                if (sealed != null) {
                                    Object opened;
                                    try {
                                        // Any exception from openEnvelope is captured here and
                                        // ends as not-ours rather than unreadable.
                                        opened = SignedEnvelope.openEnvelope(sealed, key);
                                    } catch (Throwable error) {
                                        opened = ResultKt.createFailure(error);
                                    }
                                    String json = (String) (opened instanceof Result.Failure ? null : opened);
                                    if (json != null) {
                                        Object parsed;
                                        try {
                                            parsed = new JSONObject(json);
                                        } catch (Throwable error) {
                                            parsed = ResultKt.createFailure(error);
                                        }
                                        JSONObject object = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
                                        if (object != null) {
                                            String kind = object.optString("kind");
                                            long issuedAt;
                                            // Both parts must hold: kind is exactly "doors" or
                                            // "bootstrap", and issuedAt is positive. A missing
                                            // issuedAt defaults to 0 and fails, and issuedAt is
                                            // only read once kind matches.
                                            if ((Intrinsics.areEqual(kind, "doors") || Intrinsics.areEqual(kind, "bootstrap"))
                                                    && (issuedAt = object.optLong("issuedAt", 0L)) > 0L) {
                                                // Strictly newer only: a code whose issuedAt equals
                                                // the stored doorsAt is reported as older without
                                                // being applied.
                                                if (issuedAt > doorsAt) {
                                                    // The transfer is applied first and the doors are
                                                    // reloaded afterwards. The reloaded count decides
                                                    // the outcome, so an applied transfer that yields no
                                                    // doors is still reported as older.
                                                    Bootstrap.applyTransfer(activity, json);
                                                    int size = Bootstrap.loadDoors(activity).size();
                                                    if (size > 0) {
                                                        result = new Applied(size);
                                                    } else {
                                                        result = older;
                                                    }
                                                } else {
                                                    result = older;
                                                }
                                            } else {
                                                result = notOurs;
                                            }
                                        } else {
                                            result = notOurs;
                                        }
                                    } else {
                                        result = notOurs;
                                    }
                                } else {
                                    result = unreadable;
                                }
                            } else {
                                result = unreadable;
                            }
                        } else {
                            result = unreadable;
                        }
                    } else {
                        result = unreadable;
                    }
                    // Made visible on every mode-2 click, whatever the outcome.
                    status.setVisibility(View.VISIBLE);
                    int message;
                    if (result instanceof Applied) {
                        message = R.string.transfer_applied;
                    } else if (result.equals(older)) {
                        message = R.string.transfer_older;
                    } else if (result.equals(notOurs)) {
                        message = R.string.transfer_not_ours;
                    } else {
                        // Every path above assigns one of the four outcomes, so this throw only
                        // closes the exhaustive match.
                        if (!result.equals(unreadable)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        message = R.string.transfer_unreadable;
                    }
                    status.setText(message);
                    return;
                }
        }
    }

    /**
     * Always mode 2, pairing the code input with the status text that reports the result.
     */
    public TransferCodeClickListener(EditText input, MainActivity activity, TextView status) {
        mode = 2;
        first = input;
        this.activity = activity;
        second = status;
    }
}
