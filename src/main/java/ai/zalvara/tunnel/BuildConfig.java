package ai.zalvara.tunnel;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ai.zalvara.vseti";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 24321325;
    public static final boolean DEBUG = false;
    public static final boolean PLAY_BUILD = false;
    /** The system property vseti.controlPlane points the app at another control plane (a test's stand-in). */
    public static final String CONTROL_PLANE_BASE_URL = System.getProperty("vseti.controlPlane", "https://control-plane.example");
    /** Its Ed25519 verify key, base64; the system property vseti.controlPlaneKey sets another. */
    public static final String CONTROL_PLANE_PUBLIC_KEY = System.getProperty("vseti.controlPlaneKey", "cpPBv0CCqePD+Z+zkC4RDifSNZWBsmFl3qfl+G7Ao9w=");
}
