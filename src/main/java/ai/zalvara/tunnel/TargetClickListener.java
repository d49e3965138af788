/*
 * One click listener whose behaviour is chosen by kind, with target and payload cast to what that
 * kind needs. Kinds 0, 3, 4 and 6 write to shared preferences before acting, so the stored state
 * already reflects the click when the follow-up step runs. Kind 1 copies a string and kind 2
 * toggles a panel. Kind 5 records a rating vote and opens a follow-up dialog. Any other kind hands
 * the payload bar to a Function1 held in target.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

public final class TargetClickListener implements android.view.View.OnClickListener {

    public final int kind;
    public final java.lang.Object target;
    public final java.lang.Object payload;

    public TargetClickListener(int kind, java.lang.Object target, java.lang.Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (kind) {
            case 0: {
                android.content.Context context = (ai.zalvara.tunnel.MainActivity) target;
                DisclosureAction action = (DisclosureAction) payload;
                // Stores a fixed version string under acceptedVersion before proceed() runs;
                // apply() updates the in-memory preferences at once and writes to disk later.
                context.getSharedPreferences("disclosure", android.content.Context.MODE_PRIVATE).edit().putString("acceptedVersion", "2026-10-22").apply();
                action.proceed();
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.copyToClipboard(R.string.transfer_clip_label, (String) payload);
                activity.showMessageRes(R.string.copied);
                break;
            }
            case 2: {
                android.widget.TextView content = (android.widget.TextView) target;
                android.widget.TextView toggleText = (android.widget.TextView) payload;
                // willShow is true for both INVISIBLE and GONE, so an INVISIBLE panel becomes
                // VISIBLE and a visible one becomes GONE, with the label switched to match.
                boolean willShow = content.getVisibility() != android.view.View.VISIBLE;
                content.setVisibility(willShow ? android.view.View.VISIBLE : android.view.View.GONE);
                toggleText.setText(willShow ? R.string.list_shared_hide : R.string.list_shared_show);
                break;
            }
            case 3: {
                android.content.Context context = (MainActivity) target;
                android.app.AlertDialog dialog = (android.app.AlertDialog) payload;
                // Remember the kill count at which this prompt was seen.
                context.getSharedPreferences("tunnel", android.content.Context.MODE_PRIVATE).edit()
                        .putInt("killprompt.seenAtCount",
                                context.getSharedPreferences("tunnel", android.content.Context.MODE_PRIVATE)
                                        .getInt("session.killCount", 0))
                        .apply();
                // With no stored session.killCount the saved value is 0; the dialog closes only
                // after the write is queued.
                dialog.dismiss();
                break;
            }
            case 4: {
                android.content.Context context = (MainActivity) target;
                android.widget.TextView banner = (android.widget.TextView) payload;
                android.content.SharedPreferences prefs = context.getSharedPreferences(
                        "tunnel", android.content.Context.MODE_PRIVATE);
                prefs.edit().remove("region.unavailable").apply();
                // The stored flag is removed as well, not only the banner hidden.
                banner.setVisibility(android.view.View.GONE);
                break;
            }
            case 5: {
                MainActivity activity = (MainActivity) target;
                ai.zalvara.tunnel.RatingLevel level =
                        (ai.zalvara.tunnel.RatingLevel) payload;
                int levelValue = level.value;
                // The cycle stays 0 unless the activity has a profile with rating data.
                long cycle = 0;
                Params cfg = activity.profile;
                if (cfg != null && cfg.rating != null) {
                    Rating r = cfg.rating;
                    if (r != null) {
                        cycle = r.cycle;
                    }
                }
                // Record the vote locally, keyed to the current cycle.
                android.content.SharedPreferences vote = activity.getSharedPreferences("rating",
                        android.content.Context.MODE_PRIVATE);
                // Stored as the level value and the cycle joined by a colon, so level value 2 in
                // cycle 7 is saved as 2:7; a later vote overwrites it.
                vote.edit().putString("vote", levelValue + ":" + cycle).apply();
                activity.refreshUi();
                String token = AccountStore.loadInstallToken(activity);
                // The coroutine is launched only when an install token is stored; the vote is kept
                // locally either way.
                if (token != null) {
                    kotlinx.coroutines.BuildersKt.launch(activity.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new TunnelCoroutine(token, levelValue, ""));
                }
                // For GOOD with review available, a stored reviewUrl leads to a dialog whose
                // positive button passes that url to MainDialogStringListener with kind 3. A
                // missing url falls back to the review input dialog.
                if (level == RatingLevel.GOOD && !AppUtils.isReviewUnavailable(activity)) {
                    ai.zalvara.tunnel.Params current = activity.profile;
                    java.lang.String url = (current != null && current.rating != null)
                            ? current.rating.reviewUrl : null;
                    if (url != null) {
                        android.widget.LinearLayout layout = activity.createPaddedLayout();
                        java.lang.String body = activity.getString(R.string.rating_review_body);
                        layout.addView(activity.createBodyText(body));
                        layout.addView(activity.createChatLinkView());
                        new android.app.AlertDialog.Builder(activity)
                                .setTitle(R.string.rating_review_title)
                                .setView(activity.createBottomSheet(layout))
                                .setPositiveButton(R.string.rating_review_action,
                                        new ai.zalvara.tunnel.MainDialogStringListener(activity, url, 3))
                                .setNegativeButton(R.string.rating_later, null)
                                .show();
                    } else {
                        activity.showInputDialog(levelValue, R.string.rating_review_title,
                                R.string.rating_review_body, R.string.rating_review_hint);
                    }
                } else if (level == RatingLevel.GOOD) {
                    // GOOD with review unavailable gets the same review input dialog as a GOOD
                    // vote with no url.
                    activity.showInputDialog(levelValue, R.string.rating_review_title,
                            R.string.rating_review_body, R.string.rating_review_hint);
                } else if (level == RatingLevel.FINE) {
                    android.widget.LinearLayout layout = activity.createPaddedLayout();
                    java.lang.String body = activity.getString(R.string.rating_fine_body);
                    layout.addView(activity.createBodyText(body));
                    layout.addView(activity.createChatLinkView());
                    // FINE shows text and the chat link with only a close button, and asks for no
                    // input.
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle(R.string.rating_review_title)
                            .setView(activity.createBottomSheet(layout))
                            .setPositiveButton(R.string.rating_close, null)
                            .show();
                } else {
                    // Every other level opens the feedback input dialog instead of the review one.
                    activity.showInputDialog(levelValue,
                            R.string.rating_feedback_title, R.string.rating_feedback_body,
                            R.string.rating_feedback_hint);
                }
                break;
            }
            case 6: {
                android.content.Context context = (MainActivity) target;
                kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) payload;
                // Same kill-count write as kind 3, queued before the action is invoked.
                context.getSharedPreferences("tunnel", android.content.Context.MODE_PRIVATE).edit()
                        .putInt("killprompt.seenAtCount",
                                context.getSharedPreferences("tunnel", android.content.Context.MODE_PRIVATE)
                                        .getInt("session.killCount", 0))
                        .apply();
                action.invoke();
                break;
            }
            default: {
                // Reached by any kind outside 0 to 6.
                kotlin.jvm.functions.Function1 action = (kotlin.jvm.functions.Function1) target;
                android.widget.LinearLayout bar = (android.widget.LinearLayout) payload;
                action.invoke(bar);
                break;
            }
        }
    }
}
