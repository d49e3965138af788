package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

/// A candidate paired with its verdict.
public final class ProbeResult {
	public final TransportCandidate candidate;
	public final TunnelMarker verdict;public ProbeResult(TransportCandidate candidate, TunnelMarker verdict) {
		this.candidate = candidate;
		this.verdict = verdict;
	}

	/// The value carried by a measured verdict, else null.
	public final Double measuredValue() {
		TunnelMarker verdict = this.verdict;
		RateResult measured;
		if (verdict instanceof RateResult) {
			measured = (RateResult) verdict;
		} else {
			measured = null;
		}
		// Any verdict other than RateResult yields null, which callers must handle before
		// unboxing.
		if (measured != null) {
			return measured.rateKBps;
		}
		return null;
	}

	@Override
	public final boolean equals(Object other) {
		if (this != other) {
			if (!(other instanceof ProbeResult)) return false;
			ProbeResult that = (ProbeResult) other;
			if (!Intrinsics.areEqual(this.candidate, that.candidate)) return false;
			if (!Intrinsics.areEqual(this.verdict, that.verdict)) return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// candidate and verdict are dereferenced without null checks, so both must be set.
		int result = this.candidate.hashCode();
		result = 31 * result + this.verdict.hashCode();
		return result;
	}

	@Override
	public final String toString() {
		// The label reads "Result", not the class name.
		return "Result(candidate=" + this.candidate + ", verdict=" + this.verdict + ')';
	}
}
