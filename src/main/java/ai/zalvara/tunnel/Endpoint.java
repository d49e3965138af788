/*
 * Immutable value describing one server endpoint: its identity and address, a transport name,
 * per-protocol settings that may be null, rate figures and a list of alternative roads.
 * withSshTransport and withRoad derive new endpoints through copy$default, which keeps identity,
 * address, region and rate fields from the source and takes transport and every protocol setting
 * from its arguments. withRoad resets to ssh and then overlays one RoadConfig, so the result
 * describes a single road and carries no road list. equals compares every field, with roads
 * compared as lists.
 */
package ai.zalvara.tunnel;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class Endpoint {
    public final Integer awgPort;
    public final String awgServerPub;
    public final String awgAddress;
    public final boolean partial;
    public final Integer capacityMbps;
    public final boolean recommended;
    public final String endpointId;
    public final String host;
    public final String hy2Password;
    public final String hy2Obfs;
    public final String hy2Pin;
    public final Integer hy2Port;
    public final String hy2Sni;
    public final String hostKey;
    /**
     * Plain int, so it is always present, unlike the Integer per-protocol ports, which
     * withSshTransport sets to null.
     */
    public final int port;
    public final Integer probeMbps;
    /**
     * Stored as given and not copied, so later changes to the caller's list show through here and
     * in equals and hashCode.
     */
    public final List<RoadConfig> roads;
    public final String realityDest;
    public final String realityPublicKey;
    public final Integer realityPort;
    public final String realityShortId;
    public final String realityUuid;
    public final String region;
    /**
     * Matched exactly and case-sensitively by isHy2 and isTuic; withSshTransport sets it to ssh,
     * and withRoad sets it to the road's transport or ssh.
     */
    public final String transport;
    public final String tuicPassword;
    public final String tuicPin;
    public final Integer tuicPort;
    public final String tuicSni;

    /**
     * Only roads is null-checked, and checkNotNullParameter throws when it is null; every other
     * reference argument may be null.
     */
    public Endpoint(String endpointId, String host, int port, String hostKey, String region, String transport, List<RoadConfig> roads, Integer awgPort, String awgServerPub, String awgAddress, Integer tuicPort, String tuicPin, String tuicSni, String tuicPassword, Integer hy2Port, String hy2Pin, String hy2Sni, String hy2Password, String hy2Obfs, Integer realityPort, String realityPublicKey, String realityShortId, String realityDest, String realityUuid, Integer probeMbps, boolean recommended, Integer capacityMbps, boolean partial) {
        Intrinsics.checkNotNullParameter(roads, "roads");
        this.endpointId = endpointId;
        this.host = host;
        this.port = port;
        this.hostKey = hostKey;
        this.region = region;
        this.transport = transport;
        this.roads = roads;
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
        this.probeMbps = probeMbps;
        this.recommended = recommended;
        this.capacityMbps = capacityMbps;
        this.partial = partial;
    }

    /**
     * Builds a new Endpoint from the source's endpointId, host, port, hostKey, region, probeMbps,
     * recommended, capacityMbps and partial, with transport and every protocol field taken from
     * the arguments as passed, nulls included. Of mask, only bit 0x40 is read, and the other bits
     * change nothing here.
     */
    public static Endpoint copy$default(Endpoint endpoint, String transport, Integer awgPort, String awgServerPub, String awgAddress, Integer tuicPort, String tuicPin, String tuicSni, String tuicPassword, Integer hy2Port, String hy2Pin, String hy2Sni, String hy2Password, String hy2Obfs, Integer realityPort, String realityPublicKey, String realityShortId, String realityDest, String realityUuid, int mask) {
        // Roads are kept only when bit 0x40 of the mask is set, otherwise they are cleared
        List roads = (mask & 0x40) != 0 ? endpoint.roads : CollectionsKt.emptyList();
        // Cannot fail for an endpoint built by the constructor, whose roads were already checked;
        // the new Endpoint checks the list again.
        Intrinsics.checkNotNullParameter(roads, "roads");
        return new Endpoint(endpoint.endpointId, endpoint.host, endpoint.port, endpoint.hostKey, endpoint.region, transport, roads, awgPort, awgServerPub, awgAddress, tuicPort, tuicPin, tuicSni, tuicPassword, hy2Port, hy2Pin, hy2Sni, hy2Password, hy2Obfs, realityPort, realityPublicKey, realityShortId, realityDest, realityUuid, endpoint.probeMbps, endpoint.recommended, endpoint.capacityMbps, endpoint.partial);
    }

    public final Integer getCapacityMbps() {
        return this.capacityMbps;
    }

    public final String getHost() {
        return this.host;
    }

    public final int getPort() {
        return this.port;
    }

    public final Integer getTuicPort() {
        return this.tuicPort;
    }

    /**
     * Null-safe comparison: a null transport gives false, and so does any other spelling such as
     * HY2.
     */
    public final boolean isHy2() {
        return Intrinsics.areEqual(this.transport, "hy2");
    }

    /**
     * Same exact comparison as isHy2, against tuic.
     */
    public final boolean isTuic() {
        return Intrinsics.areEqual(this.transport, "tuic");
    }

    /**
     * Every protocol field is taken from roadConfig, so a road field left null stays null and does
     * not fall back to this endpoint's value. Example: a road with a null transport and tuicPort
     * 443 gives transport ssh, tuicPort 443 and an empty road list.
     */
    public final Endpoint withRoad(RoadConfig roadConfig) {
        Intrinsics.checkNotNullParameter(roadConfig, "road");
        // Only the identity, address, region and rate fields of this intermediate copy reach the
        // result, because the copy below replaces transport and all protocol fields.
        Endpoint endpointWithSshTransport = withSshTransport();
        String str = roadConfig.transport;
        // A road without its own transport is treated as ssh.
        if (str == null) {
            str = "ssh";
        }
        // 251658271 is 0x0F00001F. Bit 0x40 is clear, so the returned endpoint has the roads from
        // CollectionsKt.emptyList().
        return copy$default(endpointWithSshTransport, str, roadConfig.awgPort, roadConfig.awgServerPub, roadConfig.awgAddress, roadConfig.tuicPort, roadConfig.tuicPin, roadConfig.tuicSni, roadConfig.tuicPassword, roadConfig.hy2Port, roadConfig.hy2Pin, roadConfig.hy2Sni, roadConfig.hy2Password, roadConfig.hy2Obfs, roadConfig.realityPort, roadConfig.realityPublicKey, roadConfig.realityShortId, roadConfig.realityDest, roadConfig.realityUuid, 251658271);
    }

    /**
     * Nulls every protocol field and sets transport to ssh. Mask 251658335 has bit 0x40 set, so,
     * unlike withRoad, the road list is kept.
     */
    public final Endpoint withSshTransport() {
        return copy$default(this, "ssh", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 251658335);
    }

    /**
     * Folds the fields in the same order equals compares them, using multiplier 31. The leading
     * fields go through ViewFactory helpers; the rest are added inline, with null counting as 0
     * and booleans going through Boolean.hashCode. int overflow wraps silently. When adding a
     * field, add it here and in equals together.
     */
    public int hashCode() {
        int hashHost = ViewFactory.hashCombineString((this.endpointId == null ? 0 : this.endpointId.hashCode()) * 31, 31, this.host);
        int hashTransport = ViewFactory.hashCombineString(ViewFactory.hashCombineString(ViewFactory.hashCombineString(ViewFactory.hashCombine(this.port, hashHost, 31), 31, this.hostKey), 31, this.region), 31, this.transport);
        // roads adds List.hashCode, which depends on the hashCode of each element in order.
        int iHashCombine = (((this.roads.hashCode() + hashTransport) * 31) + (this.awgPort == null ? 0 : this.awgPort.hashCode())) * 31;
        String str = this.awgServerPub;
        int iHashCode = (iHashCombine + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.awgAddress;
        int iHashCode2 = (iHashCode + (str2 == null ? 0 : str2.hashCode())) * 31;
        Integer num = this.tuicPort;
        int iHashCode3 = (iHashCode2 + (num == null ? 0 : num.hashCode())) * 31;
        String str3 = this.tuicPin;
        int iHashCode4 = (iHashCode3 + (str3 == null ? 0 : str3.hashCode())) * 31;
        String str4 = this.tuicSni;
        int iHashCode5 = (iHashCode4 + (str4 == null ? 0 : str4.hashCode())) * 31;
        String str5 = this.tuicPassword;
        int iHashCode6 = (iHashCode5 + (str5 == null ? 0 : str5.hashCode())) * 31;
        Integer num2 = this.hy2Port;
        int iHashCode7 = (iHashCode6 + (num2 == null ? 0 : num2.hashCode())) * 31;
        String str6 = this.hy2Pin;
        int iHashCode8 = (iHashCode7 + (str6 == null ? 0 : str6.hashCode())) * 31;
        String str7 = this.hy2Sni;
        int iHashCode9 = (iHashCode8 + (str7 == null ? 0 : str7.hashCode())) * 31;
        String str8 = this.hy2Password;
        int iHashCode10 = (iHashCode9 + (str8 == null ? 0 : str8.hashCode())) * 31;
        String str9 = this.hy2Obfs;
        int iHashCode11 = (iHashCode10 + (str9 == null ? 0 : str9.hashCode())) * 31;
        Integer num3 = this.realityPort;
        int iHashCode12 = (iHashCode11 + (num3 == null ? 0 : num3.hashCode())) * 31;
        String str10 = this.realityPublicKey;
        int iHashCode13 = (iHashCode12 + (str10 == null ? 0 : str10.hashCode())) * 31;
        String str11 = this.realityShortId;
        int iHashCode14 = (iHashCode13 + (str11 == null ? 0 : str11.hashCode())) * 31;
        String str12 = this.realityDest;
        int iHashCode15 = (iHashCode14 + (str12 == null ? 0 : str12.hashCode())) * 31;
        String str13 = this.realityUuid;
        int iHashCode16 = (iHashCode15 + (str13 == null ? 0 : str13.hashCode())) * 31;
        Integer num4 = this.probeMbps;
        int iHashCode17 = (((iHashCode16 + (num4 == null ? 0 : num4.hashCode())) * 31) + Boolean.hashCode(this.recommended)) * 31;
        Integer num5 = this.capacityMbps;
        return ((iHashCode17 + (num5 != null ? num5.hashCode() : 0)) * 31) + Boolean.hashCode(this.partial);
    }

    /**
     * Writes the fields in constructor order and labels endpointId as id. Some label and value
     * runs go through ViewFactory.appendFourParts, and roads uses the list's own toString.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("Endpoint(id=");
        sb.append(this.endpointId);
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", hostKey=");
        sb.append(this.hostKey);
        sb.append(", region=");
        ViewFactory.appendFourParts(sb, this.region, ", transport=", this.transport, ", roads=");
        sb.append(this.roads);
        sb.append(", awgPort=");
        sb.append(this.awgPort);
        sb.append(", awgServerPub=");
        ViewFactory.appendFourParts(sb, this.awgServerPub, ", awgAddress=", this.awgAddress, ", tuicPort=");
        sb.append(this.tuicPort);
        sb.append(", tuicPin=");
        sb.append(this.tuicPin);
        sb.append(", tuicSni=");
        ViewFactory.appendFourParts(sb, this.tuicSni, ", tuicPassword=", this.tuicPassword, ", hy2Port=");
        sb.append(this.hy2Port);
        sb.append(", hy2Pin=");
        sb.append(this.hy2Pin);
        sb.append(", hy2Sni=");
        ViewFactory.appendFourParts(sb, this.hy2Sni, ", hy2Password=", this.hy2Password, ", hy2Obfs=");
        sb.append(this.hy2Obfs);
        sb.append(", realityPort=");
        sb.append(this.realityPort);
        sb.append(", realityPublicKey=");
        ViewFactory.appendFourParts(sb, this.realityPublicKey, ", realityShortId=", this.realityShortId, ", realityDest=");
        ViewFactory.appendFourParts(sb, this.realityDest, ", realityUuid=", this.realityUuid, ", probeMbps=");
        sb.append(this.probeMbps);
        sb.append(", recommended=");
        sb.append(this.recommended);
        sb.append(", capacityMbps=");
        sb.append(this.capacityMbps);
        sb.append(", partial=");
        sb.append(this.partial);
        sb.append(")");
        return sb.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Also returns false for null, since instanceof is false for null.
        if (!(obj instanceof Endpoint)) {
            return false;
        }
        Endpoint endpoint = (Endpoint) obj;
        // Reference fields use the null-safe Intrinsics.areEqual, so two nulls match. Integer
        // fields compare by value rather than by boxed identity, and roads compare element by
        // element through List.equals.
        return Intrinsics.areEqual(this.endpointId, endpoint.endpointId) && Intrinsics.areEqual(this.host, endpoint.host) && this.port == endpoint.port && Intrinsics.areEqual(this.hostKey, endpoint.hostKey) && Intrinsics.areEqual(this.region, endpoint.region) && Intrinsics.areEqual(this.transport, endpoint.transport) && Intrinsics.areEqual(this.roads, endpoint.roads) && Intrinsics.areEqual(this.awgPort, endpoint.awgPort) && Intrinsics.areEqual(this.awgServerPub, endpoint.awgServerPub) && Intrinsics.areEqual(this.awgAddress, endpoint.awgAddress) && Intrinsics.areEqual(this.tuicPort, endpoint.tuicPort) && Intrinsics.areEqual(this.tuicPin, endpoint.tuicPin) && Intrinsics.areEqual(this.tuicSni, endpoint.tuicSni) && Intrinsics.areEqual(this.tuicPassword, endpoint.tuicPassword) && Intrinsics.areEqual(this.hy2Port, endpoint.hy2Port) && Intrinsics.areEqual(this.hy2Pin, endpoint.hy2Pin) && Intrinsics.areEqual(this.hy2Sni, endpoint.hy2Sni) && Intrinsics.areEqual(this.hy2Password, endpoint.hy2Password) && Intrinsics.areEqual(this.hy2Obfs, endpoint.hy2Obfs) && Intrinsics.areEqual(this.realityPort, endpoint.realityPort) && Intrinsics.areEqual(this.realityPublicKey, endpoint.realityPublicKey) && Intrinsics.areEqual(this.realityShortId, endpoint.realityShortId) && Intrinsics.areEqual(this.realityDest, endpoint.realityDest) && Intrinsics.areEqual(this.realityUuid, endpoint.realityUuid) && Intrinsics.areEqual(this.probeMbps, endpoint.probeMbps) && this.recommended == endpoint.recommended && Intrinsics.areEqual(this.capacityMbps, endpoint.capacityMbps) && this.partial == endpoint.partial;
    }
}
