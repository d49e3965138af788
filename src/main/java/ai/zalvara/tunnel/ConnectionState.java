package ai.zalvara.tunnel;

import ai.zalvara.vseti.R;
import kotlin.NoWhenBranchMatchedException;

/** Connection states with their display color and detail text. */
public enum ConnectionState {
    OFF,
    CONNECTING,
    CHECKING,
    ONLINE,
    WRONG_PLACE,
    NO_ANSWER,
    NOT_CARRYING,
    DISCONNECTING,
    FAILED,
    /** The account has no days left, so the tunnel is not started. */
    NO_DAYS;


    /**
     * Several states share each color, so color alone cannot tell states apart.
     */
    public static final int COLOR_WORKING = -13_653_937;
    public static final int COLOR_WAITING = -1_662_163;
    public static final int COLOR_PROBLEM = -3_717_832;
    public static final int COLOR_OFF = -11_117_730;

    /** The color that goes with this state. */
    public final int color() {
        // Cases follow ordinal(), so inserting or reordering constants silently remaps colors.
        // Keep the case numbers in declaration order.
        return switch (ordinal()) {
            case 0 /* OFF */ -> COLOR_OFF;
            case 1 /* CONNECTING */ -> COLOR_WAITING;
            case 2 /* CHECKING */ -> COLOR_WAITING;
            case 3 /* ONLINE */ -> COLOR_WORKING;
            case 4 /* WRONG_PLACE */ -> COLOR_PROBLEM;
            case 5 /* NO_ANSWER */ -> COLOR_PROBLEM;
            case 6 /* NOT_CARRYING */ -> COLOR_WAITING;
            case 7 /* DISCONNECTING */ -> COLOR_WAITING;
            case 8 /* FAILED */ -> COLOR_PROBLEM;
            case 9 /* NO_DAYS */ -> COLOR_PROBLEM;
            // Reached only if a constant is added without a case here.
            default -> throw new NoWhenBranchMatchedException();
        };
    }

    /** Detail-line string resource. Id 0 (OFF and DISCONNECTING) means no detail line. */
    public final int detailResId() {
        // Same ordinal mapping as color(); update both when the constants change.
        return switch (ordinal()) {
            case 0 /* OFF */ -> 0;
            case 1 /* CONNECTING */ -> R.string.connecting_detail;
            case 2 /* CHECKING */ -> R.string.checking;
            case 3 /* ONLINE */ -> R.string.working;
            case 4 /* WRONG_PLACE */ -> R.string.wrong_place;
            case 5 /* NO_ANSWER */ -> R.string.unconfirmed;
            case 6 /* NOT_CARRYING */ -> R.string.not_carrying;
            case 7 /* DISCONNECTING */ -> 0;
            case 8 /* FAILED */ -> R.string.failed_detail;
            case 9 /* NO_DAYS */ -> R.string.account_days_none;
            default -> throw new NoWhenBranchMatchedException();
        };
    }

}
