package ai.zalvara.tunnel;

public final class SearchRouteContinuation extends h2.b_2 {

    public int attempt;
    public boolean done;
    public GuidedDriver driver;
    public int flags;
    public RaceState state;
    public p2.m_2 scope;
    public long startTime;
    public int step;
    public final GuidedDriver owner;
    public Object result;

    public SearchRouteContinuation(GuidedDriver guidedDriver, h2.b_2 completion) {
        super(completion);
        this.owner = guidedDriver;
    }

    @Override
    public final Object i(Object obj) {
        this.result = obj;
        // Re-enters searchBestRoute with this object holding the saved fields and result. The high
        // bit set in flags marks the call as a resume.
        this.flags |= Integer.MIN_VALUE;
        return this.owner.searchBestRoute(null, null, null, null, null, false, this);
    }
}
