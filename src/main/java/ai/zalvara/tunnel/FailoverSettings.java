/*
 * Immutable holder for failover tuning values. The constructor stores each of its twenty-four
 * arguments as given, with no validation, defaulting or interpretation. equals, hashCode and
 * toString all read those same twenty-four fields, so two holders built from equal arguments
 * compare equal and hash alike. A new field needs adding to the constructor and to all three
 * methods, or equality and hashing drift apart.
 */
package ai.zalvara.tunnel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

// Failover tuning values; any of them may be null.
public final class FailoverSettings {
	public final Integer failGate;

	public final Boolean retryOnNoLink;

	public final Long graceSecondsUdp;

	public final Integer stallTxKb;

	public final Long stallSeconds;

	public final Boolean restoreOnCheck;

	public final Boolean parallelDial;

	public final Double upgradeIfBetterX;

	public final Boolean moveWithhold;

	public final Long moveWindowSeconds;

	public final Integer deathBackoffMax;

	public final Long longLifeSeconds;

	/**
	 * Declared here between longLifeSeconds and betterSearch, but the constructor takes it as the
	 * nineteenth argument, after ladderResetSeconds; positional callers must follow the
	 * constructor order, not this declaration order.
	 */
	public final Integer slowReadings;

	public final Boolean betterSearch;

	public final Long ladderResetSeconds;

	/**
	 * Raw List types: element types are not checked here, and equals and hashCode rely on each
	 * element's own equals and hashCode.
	 */
	public final List onNoLink;
	public final List onLinkLoss;
	public final List onStall;
	public final List onSlow;


	public final Integer slowHopLossPct;

	public final Integer slowHopRttMs;

	/**
	 * Declared before slowBetterPct, but the constructor takes slowBetterPct as the twenty-second
	 * argument and this one as the twenty-third.
	 */
	public final Long slowCooldownSeconds;

	public final Integer slowBetterPct;

	public final Long slowBenchSeconds;

	/**
	 * Each argument is assigned by reference with no null check or copy, so a list the caller
	 * later changes also changes this holder's equals and hashCode.
	 */
	public FailoverSettings(Integer failGate, Boolean retryOnNoLink, Long graceSecondsUdp, Integer stallTxKb, Long stallSeconds, Boolean restoreOnCheck, Boolean parallelDial, Double upgradeIfBetterX, Boolean moveWithhold, Long moveWindowSeconds, Integer deathBackoffMax, Long longLifeSeconds, List onNoLink, List onLinkLoss, List onStall, List onSlow, Boolean betterSearch, Long ladderResetSeconds, Integer slowReadings, Integer slowHopLossPct, Integer slowHopRttMs, Integer slowBetterPct, Long slowCooldownSeconds, Long slowBenchSeconds) {
		this.failGate = failGate;
		this.retryOnNoLink = retryOnNoLink;
		this.graceSecondsUdp = graceSecondsUdp;
		this.stallTxKb = stallTxKb;
		this.stallSeconds = stallSeconds;
		this.restoreOnCheck = restoreOnCheck;
		this.parallelDial = parallelDial;
		this.upgradeIfBetterX = upgradeIfBetterX;
		this.moveWithhold = moveWithhold;
		this.moveWindowSeconds = moveWindowSeconds;
		this.deathBackoffMax = deathBackoffMax;
		this.longLifeSeconds = longLifeSeconds;
		this.onNoLink = onNoLink;
		this.onLinkLoss = onLinkLoss;
		this.onStall = onStall;
		this.onSlow = onSlow;
		this.betterSearch = betterSearch;
		this.ladderResetSeconds = ladderResetSeconds;
		this.slowReadings = slowReadings;
		this.slowHopLossPct = slowHopLossPct;
		this.slowHopRttMs = slowHopRttMs;
		this.slowBetterPct = slowBetterPct;
		this.slowCooldownSeconds = slowCooldownSeconds;
		this.slowBenchSeconds = slowBenchSeconds;
	}


	@Override
	public final boolean equals(Object other) {
		// The same instance short-circuits to true; anything that is not a FailoverSettings, null
		// included, gives false; otherwise fields are compared in constructor order, stopping at
		// the first mismatch.
		if (this != other) {
			if (!(other instanceof FailoverSettings)) return false;
			FailoverSettings that = (FailoverSettings) other;
			// Intrinsics.areEqual is null-safe: two nulls match, a null against a value does not,
			// and otherwise the boxed value's equals decides.
			if (!Intrinsics.areEqual(this.failGate, that.failGate)) return false;
			if (!Intrinsics.areEqual(this.retryOnNoLink, that.retryOnNoLink)) return false;
			if (!Intrinsics.areEqual(this.graceSecondsUdp, that.graceSecondsUdp)) return false;
			if (!Intrinsics.areEqual(this.stallTxKb, that.stallTxKb)) return false;
			if (!Intrinsics.areEqual(this.stallSeconds, that.stallSeconds)) return false;
			if (!Intrinsics.areEqual(this.restoreOnCheck, that.restoreOnCheck)) return false;
			if (!Intrinsics.areEqual(this.parallelDial, that.parallelDial)) return false;
			// Double.equals treats NaN as equal to NaN but 0.0 and -0.0 as different, which stays
			// consistent with Double.hashCode below.
			if (!Intrinsics.areEqual(this.upgradeIfBetterX, that.upgradeIfBetterX)) return false;
			if (!Intrinsics.areEqual(this.moveWithhold, that.moveWithhold)) return false;
			if (!Intrinsics.areEqual(this.moveWindowSeconds, that.moveWindowSeconds)) return false;
			if (!Intrinsics.areEqual(this.deathBackoffMax, that.deathBackoffMax)) return false;
			if (!Intrinsics.areEqual(this.longLifeSeconds, that.longLifeSeconds)) return false;
			// Lists match only with the same size and pairwise-equal elements in order; an empty
			// list and null do not match.
			if (!Intrinsics.areEqual(this.onNoLink, that.onNoLink)) return false;
			if (!Intrinsics.areEqual(this.onLinkLoss, that.onLinkLoss)) return false;
			if (!Intrinsics.areEqual(this.onStall, that.onStall)) return false;
			if (!Intrinsics.areEqual(this.onSlow, that.onSlow)) return false;
			if (!Intrinsics.areEqual(this.betterSearch, that.betterSearch)) return false;
			if (!Intrinsics.areEqual(this.ladderResetSeconds, that.ladderResetSeconds)) return false;
			if (!Intrinsics.areEqual(this.slowReadings, that.slowReadings)) return false;
			if (!Intrinsics.areEqual(this.slowHopLossPct, that.slowHopLossPct)) return false;
			if (!Intrinsics.areEqual(this.slowHopRttMs, that.slowHopRttMs)) return false;
			if (!Intrinsics.areEqual(this.slowBetterPct, that.slowBetterPct)) return false;
			if (!Intrinsics.areEqual(this.slowCooldownSeconds, that.slowCooldownSeconds)) return false;
			if (!Intrinsics.areEqual(this.slowBenchSeconds, that.slowBenchSeconds)) return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Starts at 0 and folds each field with multiplier 31, in the same order as equals,
		// hashing null as 0; int overflow just wraps. Example: all fields null gives 0, and only
		// slowBenchSeconds = 5L gives Long.hashCode(5) = 5, because every earlier step leaves 0.
		int result = 0;
		result = 31 * result + (this.failGate == null ? 0 : this.failGate.hashCode());
		result = 31 * result + (this.retryOnNoLink == null ? 0 : this.retryOnNoLink.hashCode());
		result = 31 * result + (this.graceSecondsUdp == null ? 0 : this.graceSecondsUdp.hashCode());
		result = 31 * result + (this.stallTxKb == null ? 0 : this.stallTxKb.hashCode());
		result = 31 * result + (this.stallSeconds == null ? 0 : this.stallSeconds.hashCode());
		// A Boolean contributes 1231 for true and 1237 for false, so null, false and true each
		// hash differently.
		result = 31 * result + (this.restoreOnCheck == null ? 0 : this.restoreOnCheck.hashCode());
		result = 31 * result + (this.parallelDial == null ? 0 : this.parallelDial.hashCode());
		result = 31 * result + (this.upgradeIfBetterX == null ? 0 : this.upgradeIfBetterX.hashCode());
		result = 31 * result + (this.moveWithhold == null ? 0 : this.moveWithhold.hashCode());
		result = 31 * result + (this.moveWindowSeconds == null ? 0 : this.moveWindowSeconds.hashCode());
		result = 31 * result + (this.deathBackoffMax == null ? 0 : this.deathBackoffMax.hashCode());
		result = 31 * result + (this.longLifeSeconds == null ? 0 : this.longLifeSeconds.hashCode());
		result = 31 * result + (this.onNoLink == null ? 0 : this.onNoLink.hashCode());
		result = 31 * result + (this.onLinkLoss == null ? 0 : this.onLinkLoss.hashCode());
		result = 31 * result + (this.onStall == null ? 0 : this.onStall.hashCode());
		result = 31 * result + (this.onSlow == null ? 0 : this.onSlow.hashCode());
		result = 31 * result + (this.betterSearch == null ? 0 : this.betterSearch.hashCode());
		result = 31 * result + (this.ladderResetSeconds == null ? 0 : this.ladderResetSeconds.hashCode());
		result = 31 * result + (this.slowReadings == null ? 0 : this.slowReadings.hashCode());
		result = 31 * result + (this.slowHopLossPct == null ? 0 : this.slowHopLossPct.hashCode());
		result = 31 * result + (this.slowHopRttMs == null ? 0 : this.slowHopRttMs.hashCode());
		result = 31 * result + (this.slowBetterPct == null ? 0 : this.slowBetterPct.hashCode());
		result = 31 * result + (this.slowCooldownSeconds == null ? 0 : this.slowCooldownSeconds.hashCode());
		result = 31 * result + (this.slowBenchSeconds == null ? 0 : this.slowBenchSeconds.hashCode());
		return result;
	}

	@Override
	public final String toString() {
		// The printed prefix is "Fields(" rather than the class name; list fields print through
		// their own toString.
		return "Fields(failGate=" + this.failGate + ", retryOnNoLink=" + this.retryOnNoLink + ", graceSecondsUdp=" + this.graceSecondsUdp + ", stallTxKb=" + this.stallTxKb + ", stallSeconds=" + this.stallSeconds + ", restoreOnCheck=" + this.restoreOnCheck + ", parallelDial=" + this.parallelDial + ", upgradeIfBetterX=" + this.upgradeIfBetterX + ", moveWithhold=" + this.moveWithhold + ", moveWindowSeconds=" + this.moveWindowSeconds + ", deathBackoffMax=" + this.deathBackoffMax + ", longLifeSeconds=" + this.longLifeSeconds + ", onNoLink=" + this.onNoLink + ", onLinkLoss=" + this.onLinkLoss + ", onStall=" + this.onStall + ", onSlow=" + this.onSlow + ", betterSearch=" + this.betterSearch + ", ladderResetSeconds=" + this.ladderResetSeconds + ", slowReadings=" + this.slowReadings + ", slowHopLossPct=" + this.slowHopLossPct + ", slowHopRttMs=" + this.slowHopRttMs + ", slowBetterPct=" + this.slowBetterPct + ", slowCooldownSeconds=" + this.slowCooldownSeconds + ", slowBenchSeconds=" + this.slowBenchSeconds + ')';
	}
}
