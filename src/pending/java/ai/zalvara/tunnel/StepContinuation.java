package ai.zalvara.tunnel;

/**
 * Holds GuidedDriver.probeCandidate's locals across a suspension.
 */
public final class StepContinuation extends h2.b_2 {
    public GuidedDriver state;
    public TransportCandidate owner;
    public o2.l_2 callback;
    public String tag;
    public Object result;
    public int flags;
    public final GuidedDriver machine;

    public StepContinuation(GuidedDriver machine, h2.b_2 completion) {
        super(completion);
        this.machine = machine;
    }

    @Override
    public final Object i(Object result) {
        this.result = result;
        // Sets the top bit of flags, then re-enters probeCandidate with null arguments and this
        // object.
        this.flags |= Integer.MIN_VALUE;
        return this.machine.probeCandidate((TransportCandidate) null, (String) null, this);
    }
}
