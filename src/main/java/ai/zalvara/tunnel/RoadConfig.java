/*
 * Immutable value object for one road: a transport name plus separate field groups prefixed awg,
 * tuic, hy2 and reality, any of which may be null. toString, equals and hashCode all walk the same
 * eighteen fields in declaration order. Two configs are equal exactly when every field matches,
 * with null matching only null. Equal configs therefore always hash alike, so the class can serve
 * as a map key or set element.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class RoadConfig {
    public final String transport;
    /**
     * Ports are boxed Integers, so an absent port stays null instead of 0, and equality compares
     * them by value through equals.
     */
    public final Integer awgPort;
    public final String awgServerPub;
    public final String awgAddress;
    public final Integer tuicPort;
    public final String tuicPin;
    public final String tuicSni;
    public final String tuicPassword;
    public final Integer hy2Port;
    public final String hy2Pin;
    public final String hy2Sni;
    public final String hy2Password;
    public final String hy2Obfs;
    public final Integer realityPort;
    public final String realityPublicKey;
    public final String realityShortId;
    public final String realityDest;
    public final String realityUuid;

    /**
     * Stores every argument as given without checks, so any field, including transport, may be
     * null.
     */
    public RoadConfig(String transport, Integer awgPort, String awgServerPub, String awgAddress, Integer tuicPort, String tuicPin, String tuicSni, String tuicPassword, Integer hy2Port, String hy2Pin, String hy2Sni, String hy2Password, String hy2Obfs, Integer realityPort, String realityPublicKey, String realityShortId, String realityDest, String realityUuid) {
        this.transport = transport;
        this.awgPort = awgPort;
        this.awgServerPub = awgServerPub;
        this.awgAddress = awgAddress;
        this.tuicPort = tuicPort;
        this.tuicPin = tuicPin;
        this.tuicSni = tuicSni;
        this.tuicPassword = tuicPassword;
        this.hy2Port = hy2Port;
        this.hy2Pin = hy2Pin;
        this.hy2Sni = hy2Sni;
        this.hy2Password = hy2Password;
        this.hy2Obfs = hy2Obfs;
        this.realityPort = realityPort;
        this.realityPublicKey = realityPublicKey;
        this.realityShortId = realityShortId;
        this.realityDest = realityDest;
        this.realityUuid = realityUuid;
    }

    @Override // java.lang.Object
    public final String toString() {
        // Produces "Road(transport=..., awgPort=..., ..., realityUuid=...)". StringBuilder.append
        // writes a null field as the text "null".
        StringBuilder builder = new StringBuilder("Road(transport=");
        builder.append(this.transport);
        builder.append(", awgPort=");
        builder.append(this.awgPort);
        builder.append(", awgServerPub=");
        // appendFourParts appends value, label, value, label in argument order, which keeps the
        // output sequence identical to the single appends around it.
        ViewFactory.appendFourParts(builder, this.awgServerPub, ", awgAddress=", this.awgAddress, ", tuicPort=");
        builder.append(this.tuicPort);
        builder.append(", tuicPin=");
        builder.append(this.tuicPin);
        builder.append(", tuicSni=");
        ViewFactory.appendFourParts(builder, this.tuicSni, ", tuicPassword=", this.tuicPassword, ", hy2Port=");
        builder.append(this.hy2Port);
        builder.append(", hy2Pin=");
        builder.append(this.hy2Pin);
        builder.append(", hy2Sni=");
        ViewFactory.appendFourParts(builder, this.hy2Sni, ", hy2Password=", this.hy2Password, ", hy2Obfs=");
        builder.append(this.hy2Obfs);
        builder.append(", realityPort=");
        builder.append(this.realityPort);
        builder.append(", realityPublicKey=");
        ViewFactory.appendFourParts(builder, this.realityPublicKey, ", realityShortId=", this.realityShortId, ", realityDest=");
        builder.append(this.realityDest);
        builder.append(", realityUuid=");
        builder.append(this.realityUuid);
        builder.append(")");
        return builder.toString();
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        // Identity shortcut that skips the eighteen field comparisons when both references are the
        // same object.
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here.
        if (!(other instanceof RoadConfig)) {
            return false;
        }
        RoadConfig that = (RoadConfig) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so each
        // comparison is null-safe. The first field that differs ends the check with false.
        if (!Intrinsics.areEqual(this.transport, that.transport)) return false;
        if (!Intrinsics.areEqual(this.awgPort, that.awgPort)) return false;
        if (!Intrinsics.areEqual(this.awgServerPub, that.awgServerPub)) return false;
        if (!Intrinsics.areEqual(this.awgAddress, that.awgAddress)) return false;
        if (!Intrinsics.areEqual(this.tuicPort, that.tuicPort)) return false;
        if (!Intrinsics.areEqual(this.tuicPin, that.tuicPin)) return false;
        if (!Intrinsics.areEqual(this.tuicSni, that.tuicSni)) return false;
        if (!Intrinsics.areEqual(this.tuicPassword, that.tuicPassword)) return false;
        if (!Intrinsics.areEqual(this.hy2Port, that.hy2Port)) return false;
        if (!Intrinsics.areEqual(this.hy2Pin, that.hy2Pin)) return false;
        if (!Intrinsics.areEqual(this.hy2Sni, that.hy2Sni)) return false;
        if (!Intrinsics.areEqual(this.hy2Password, that.hy2Password)) return false;
        if (!Intrinsics.areEqual(this.hy2Obfs, that.hy2Obfs)) return false;
        if (!Intrinsics.areEqual(this.realityPort, that.realityPort)) return false;
        if (!Intrinsics.areEqual(this.realityPublicKey, that.realityPublicKey)) return false;
        if (!Intrinsics.areEqual(this.realityShortId, that.realityShortId)) return false;
        if (!Intrinsics.areEqual(this.realityDest, that.realityDest)) return false;
        return Intrinsics.areEqual(this.realityUuid, that.realityUuid);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Polynomial hash with multiplier 31 over the fields in declaration order, where a null
        // field contributes 0 and overflow wraps silently. Example with only transport "a" (hash
        // 97) and awgPort 1 set: hash 97, then hash2 = 97*31 + 1 = 3008, and each later null field
        // multiplies by 31 again.
        int hash = this.transport == null ? 0 : this.transport.hashCode();
        int hash2 = (hash * 31) + (this.awgPort == null ? 0 : this.awgPort.hashCode());
        int hash3 = (hash2 * 31) + (this.awgServerPub == null ? 0 : this.awgServerPub.hashCode());
        int hash4 = (hash3 * 31) + (this.awgAddress == null ? 0 : this.awgAddress.hashCode());
        int hash5 = (hash4 * 31) + (this.tuicPort == null ? 0 : this.tuicPort.hashCode());
        int hash6 = (hash5 * 31) + (this.tuicPin == null ? 0 : this.tuicPin.hashCode());
        int hash7 = (hash6 * 31) + (this.tuicSni == null ? 0 : this.tuicSni.hashCode());
        int hash8 = (hash7 * 31) + (this.tuicPassword == null ? 0 : this.tuicPassword.hashCode());
        int hash9 = (hash8 * 31) + (this.hy2Port == null ? 0 : this.hy2Port.hashCode());
        int hash10 = (hash9 * 31) + (this.hy2Pin == null ? 0 : this.hy2Pin.hashCode());
        int hash11 = (hash10 * 31) + (this.hy2Sni == null ? 0 : this.hy2Sni.hashCode());
        int hash12 = (hash11 * 31) + (this.hy2Password == null ? 0 : this.hy2Password.hashCode());
        int hash13 = (hash12 * 31) + (this.hy2Obfs == null ? 0 : this.hy2Obfs.hashCode());
        int hash14 = (hash13 * 31) + (this.realityPort == null ? 0 : this.realityPort.hashCode());
        int hash15 = (hash14 * 31) + (this.realityPublicKey == null ? 0 : this.realityPublicKey.hashCode());
        int hash16 = (hash15 * 31) + (this.realityShortId == null ? 0 : this.realityShortId.hashCode());
        int hash17 = (hash16 * 31) + (this.realityDest == null ? 0 : this.realityDest.hashCode());
        // The last field is added without a further multiply, so the final value is hash17 * 31
        // plus realityUuid's hash.
        return (hash17 * 31) + (this.realityUuid != null ? this.realityUuid.hashCode() : 0);
    }
}
