package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The phone screen, twin of {@link TvActivity}: the screen is built in code, with no layouts.
 */
public class MainActivity extends Activity {

    public TextView titleView;
    public TextView statusView;
    public Button tunnelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding((int) (24 * dp), (int) (24 * dp), (int) (24 * dp), (int) (24 * dp));

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        titleView = title;
        root.addView(title);

        TextView status = new TextView(this);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = (int) (16 * dp);
        status.setLayoutParams(statusParams);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(16);
        statusView = status;
        root.addView(status);

        // The big round tunnel button, coloured by the state like every other surface.
        Button button = new Button(this);
        int side = (int) (180 * dp);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(side, side);
        buttonParams.topMargin = (int) (32 * dp);
        button.setLayoutParams(buttonParams);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(20);
        tunnelButton = button;
        root.addView(button);

        setContentView(root);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    /** Shows the state every surface shows: the pill word, its detail line and the button. */
    public void render() {
        TunnelState state = TunnelState.OFF;
        String line = getString(state.getLabel());
        if (state.getDetail() != 0) line = line + " · " + getString(state.getDetail());
        statusView.setText(line);
        tunnelButton.setText(state.getButtonLabel());
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(state.getColour());
        tunnelButton.setBackground(disc);
    }
}
