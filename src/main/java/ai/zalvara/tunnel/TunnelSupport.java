package ai.zalvara.tunnel;

/** Why a transfer code was not applied (TransferCodeClickListener): not a code, not ours, or not newer. */
public enum TunnelSupport {
    UNREADABLE,
    NOT_OURS,
    OLDER
}
