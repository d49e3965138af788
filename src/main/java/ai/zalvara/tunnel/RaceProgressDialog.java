/*
 * Builds and refreshes a dialog that reports race progress. show() builds the whole view tree,
 * storing each widget in a field, and does nothing while its dialog is still on screen. fill()
 * calls show() first and then writes a JSON progress object into those widgets, so it can be
 * called again for each new progress. Clicks on the action label go to ClickDispatcher with id 3
 * and this object, and shown records whether the last fill was finished.
 */
package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Non-cancelable race progress dialog, built in code from plain widgets.
public final class RaceProgressDialog {
    public final Activity activity;
    public final MainActivityAction callbacks;
    /**
     * Read once; dp sizes below are multiplied by it and truncated, so 20 dp at density 2.75
     * becomes 55 px.
     */
    public final float density;
    /**
     * These widget fields stay null until the first show(); fill depends on show having set them.
     */
    public TextView network;
    public TextView stage;
    public TextView count;
    public ProgressBar bar;
    public TextView summary;
    public LinearLayout note;
    public TextView noteText;
    public TextView noteCandidate;
    public LinearLayout rows;
    public TextView action;
    /**
     * Null before the first show; replaced by a fresh dialog whenever the previous one is no
     * longer showing.
     */
    public AlertDialog dialog;
    /**
     * Set only by fill: true after a finished progress, false otherwise.
     */
    public boolean shown;

    public RaceProgressDialog(Activity activity, MainActivityAction callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    public final void show() {
        Dialog current = this.dialog;
        // A visible dialog is reused, so repeated fills keep a single window; if it has been
        // dismissed, every widget field is rebuilt and points at the new views.
        if (current == null || !current.isShowing()) {
            Context host = this.activity;
            AlertDialog.Builder b = new AlertDialog.Builder(host);
            float d = this.density;
            int pad = (int) (20 * d);
            TextView title = this.createLabel(20.0F, true);
            title.setText(R.string.race_title);
            title.setPadding(0, 0, 0, (int) (2 * d));
            TextView netw = this.createLabel(13.0F, false);
            netw.setAlpha(0.7F);
            int gap = (int) (12 * d);
            netw.setPadding(0, 0, 0, gap);
            // The network line stays hidden until fill gets a netKind.
            netw.setVisibility(View.GONE);
            this.network = netw;
            this.stage = this.createLabel(15.0F, true);
            this.count = this.createLabel(15.0F, false);
            TextView summary = this.createLabel(16.0F, false);
            summary.setVisibility(View.GONE);
            this.summary = summary;
            ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(false);
            this.bar = bar;
            TextView tv = this.createLabel(14.0F, false);
            tv.setAlpha(0.7F);
            this.noteText = tv;
            TextView c = this.createLabel(14.0F, false);
            c.setAlpha(0.7F);
            this.noteCandidate = c;
            LinearLayout ln = new LinearLayout(host);
            ln.setOrientation(LinearLayout.HORIZONTAL);
            ln.setGravity(Gravity.CENTER_VERTICAL);
            // The note row (spinner, step text, candidate) starts hidden; fill shows it only while
            // running.
            ln.setVisibility(View.GONE);
            ProgressBar spinner = new ProgressBar(host, null, android.R.attr.progressBarStyleSmall);
            spinner.setIndeterminate(true);
            int spinnerSize = (int) (16 * d);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(spinnerSize, spinnerSize);
            int margin = (int) (8 * d);
            sp.rightMargin = margin;
            ln.addView(spinner, sp);
            TextView noteText = this.noteText;
            // The field was just set above, so in this flow the check passes; reached otherwise,
            // it throws UninitializedPropertyAccessException naming the field.
            if (noteText == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("noteText");
                throw null;
            }
            // -2 is WRAP_CONTENT; width 0 with weight 1 lets the step text fill the remaining
            // width, while the candidate keeps its own width on the right.
            ln.addView(noteText, new LinearLayout.LayoutParams(0, -2, 1.0F));
            TextView noteCandidate = this.noteCandidate;
            if (noteCandidate == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("noteCandidate");
                throw null;
            }
            ln.addView(noteCandidate);
            this.note = ln;
            LinearLayout rows = new LinearLayout(host);
            rows.setOrientation(LinearLayout.VERTICAL);
            this.rows = rows;
            TextView action = this.createLabel(16.0F, true);
            action.setGravity(Gravity.CENTER);
            action.setPadding(0, gap, 0, gap);
            // ClickDispatcher gets this object, so it can read shown and the dialog.
            action.setOnClickListener(new ClickDispatcher(3, this));
            this.action = action;
            LinearLayout head = new LinearLayout(host);
            head.setOrientation(LinearLayout.HORIZONTAL);
            TextView stage = this.stage;
            if (stage == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("stage");
                throw null;
            }
            head.addView(stage, new LinearLayout.LayoutParams(0, -2, 1.0F));
            TextView count = this.count;
            if (count == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("count");
                throw null;
            }
            head.addView(count);
            LinearLayout body = new LinearLayout(host);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(pad, margin, pad, 0);
            body.addView(title);
            TextView network = this.network;
            if (network == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("network");
                throw null;
            }
            body.addView(network);
            body.addView(head);
            ProgressBar progress = this.bar;
            if (progress == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("bar");
                throw null;
            }
            // -1 is MATCH_PARENT, so the bar spans the body width.
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, -2);
            barParams.topMargin = margin;
            body.addView(progress, barParams);
            TextView summaryView = this.summary;
            if (summaryView == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("summary");
                throw null;
            }
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
            summaryParams.topMargin = margin;
            body.addView(summaryView, summaryParams);
            LinearLayout note = this.note;
            if (note == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("note");
                throw null;
            }
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
            noteParams.topMargin = (int) (10 * d);
            body.addView(note, noteParams);
            LinearLayout rowsView = this.rows;
            if (rowsView == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("rows");
                throw null;
            }
            LinearLayout.LayoutParams rowsParams = new LinearLayout.LayoutParams(-1, -2);
            rowsParams.topMargin = gap;
            body.addView(rowsView, rowsParams);
            TextView actionView = this.action;
            if (actionView == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("action");
                throw null;
            }
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
            actionParams.topMargin = gap;
            actionParams.bottomMargin = gap;
            body.addView(actionView, actionParams);
            // The scroll view lets a long result list scroll inside the fixed window height.
            ScrollView scroll = new ScrollView(host);
            scroll.addView(body);
            // Not cancelable: the back key and outside touches leave it open, and only code closes
            // it.
            AlertDialog created = b.setView(scroll).setCancelable(false).create();
            this.dialog = created;
            if (created != null) {
                created.show();
            }
            Dialog shownDialog = this.dialog;
            if (shownDialog != null) {
                Window w = shownDialog.getWindow();
                if (w != null) {
                    DisplayMetrics dm = host.getResources().getDisplayMetrics();
                    // The window is set to 94% of screen width and 90% of height; a 1080×2400 px
                    // screen gives 1015×2160. A dim of 0.92 nearly blacks out what lies behind.
                    w.setLayout((int) (dm.widthPixels * 0.94F), (int) (dm.heightPixels * 0.9F));
                    w.setDimAmount(0.92F);
                }
            }
        }
    }

    /**
     * Fills the dialog from a saved progress (guidedProgress): the network, the stage, the
     * count and bar, the step and candidate under test, one row per result and, once finished, the
     * outcome. A finished test is marked shown, so the action closes it instead of cancelling.
     */
    public final void fill(JSONObject progress) {
        show();
        boolean finished = progress.optBoolean("finished", false);
        // isNull is true for a missing key and for JSON null, and both become Java null here;
        // optString alone would give text instead.
        String netKind = progress.isNull("netKind") ? null : progress.optString("netKind");
        // 8 is View.GONE and 0 is View.VISIBLE.
        network.setVisibility(netKind == null ? 8 : 0);
        network.setText(netKind);
        // Any stage but "exits", including a missing one, shows the roads label.
        stage.setText("exits".equals(progress.optString("stage")) ? R.string.race_stage_exits : R.string.race_stage_roads);
        int total = progress.optInt("total");
        int index = finished ? total : progress.optInt("index");
        // index is the zero-based step under test, so the count shows index+1 capped at total:
        // running with index 2 of 5 shows 3 of 5 while the bar sits at 2. When finished, both read
        // total.
        count.setText(activity.getString(R.string.race_count, Math.min(index + (finished ? 0 : 1), total), total));
        // The max is kept at least 1, so a total of 0 still gives a valid bar, with the count
        // showing 0 of 0.
        bar.setMax(Math.max(total, 1));
        bar.setProgress(index);
        String phase = progress.isNull("phase") ? null : progress.optString("phase");
        String candidate = progress.isNull("candidate") ? null : progress.optString("candidate");
        // The note is visible only while running and when the phase or the candidate is present.
        note.setVisibility(!finished && (phase != null || candidate != null) ? 0 : 8);
        noteText.setText(phase == null ? "" : activity.getString(phaseLabel(phase)));
        noteCandidate.setText(candidate == null ? "" : LaunchRegistry.pathLabel(candidate,
                progress.isNull("candidateRegion") ? null : progress.optString("candidateRegion"), null));
        // Rows are rebuilt from scratch on every fill, so they match the latest results array
        // without duplicates.
        rows.removeAllViews();
        JSONArray results = progress.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            // optJSONObject gives null for a non-object entry, and the next line would then throw
            // NullPointerException.
            JSONObject result = results.optJSONObject(i);
            String verdict = result.optString("verdict");
            // "ok" shows the rate rounded, so 812.6 becomes 813; "wrongExit" gets its own label,
            // and any other verdict, missing included, reads as did not carry.
            String word = "ok".equals(verdict) ? activity.getString(R.string.race_rate, Math.round(result.optDouble("rateKBps")))
                    : activity.getString("wrongExit".equals(verdict) ? R.string.race_wrong_exit : R.string.race_did_not_carry);
            TextView row = createLabel(14.0F, false);
            row.setText(LaunchRegistry.pathLabel(result.optString("transport"),
                    result.isNull("region") ? null : result.optString("region"), word));
            rows.addView(row);
        }
        String adopted = progress.isNull("adopted") ? null : progress.optString("adopted");
        summary.setVisibility(finished ? 0 : 8);
        // With an adopted transport the summary names its tag; without one, the kept label is
        // shown. The summary itself is visible only once finished.
        summary.setText(adopted != null ? activity.getString(R.string.race_adopted, LaunchRegistry.transportTag(adopted))
                : activity.getString(R.string.race_kept));
        action.setText(finished ? R.string.race_close : R.string.race_cancel);
        shown = finished;
    }

    /**
     * Only three phase names get their own label; "measure", any unknown name and an empty phase
     * all get the measure label.
     */
    private static int phaseLabel(String phase) {
        switch (phase) {
            case "confirm":
                return R.string.race_phase_confirm;
            case "saving":
                return R.string.race_phase_saving;
            case "landing":
                return R.string.race_phase_landing;
            default:
                return R.string.race_phase_measure;
        }
    }

    public final TextView createLabel(float size, boolean bold) {
        TextView tv = new TextView(this.activity);
        // Sizes are in sp, so labels follow the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }
}
