package ai.zalvara.tunnel;

/** Carries a stable error code and an optional detail next to the message. */
public final class CodedException extends Exception {
    public final String code;
    public final String detail;

    /**
     * code and detail are stored as given, with no null check on either.
     */
    public CodedException(String code, String detail, String message) {
        super(message);
        this.code = code;
        this.detail = detail;
    }
}
