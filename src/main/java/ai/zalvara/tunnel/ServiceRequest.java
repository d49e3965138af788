/*
 * Immutable value for a service request with an id, text, status, an optional name and a domain
 * list. equals, hashCode and toString cover all five fields.
 */
package ai.zalvara.tunnel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceRequest {
    public final String id;
    public final String text;
    public final String status;
    public final String name;
    public final Object domains;

    public ServiceRequest(String str, String str2, String str3, String str4, List list) {
        this.id = str;
        this.text = str2;
        this.status = str3;
        this.name = str4;
        // The list is stored as given, typed as Object, and later compared by its own equals.
        this.domains = list;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceRequest)) {
            return false;
        }
        ServiceRequest serviceRequest = (ServiceRequest) obj;
        // Only name is compared null-safely, while id, text, status and domains are dereferenced,
        // so they must be non-null here and in hashCode.
        return this.id.equals(serviceRequest.id) && this.text.equals(serviceRequest.text) && this.status.equals(serviceRequest.status) && Intrinsics.areEqual(this.name, serviceRequest.name) && this.domains.equals(serviceRequest.domains);
    }

    public final int hashCode() {
        int hashCombineString = ViewFactory.hashCombineString(ViewFactory.hashCombineString(this.id.hashCode() * 31, 31, this.text), 31, this.status);
        String str = this.name;
        // A null name adds 0 to the hash, matching equals, where two null names count as equal.
        return this.domains.hashCode() + ((hashCombineString + (str == null ? 0 : str.hashCode())) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ServiceRequest(id=");
        sb.append(this.id);
        sb.append(", text=");
        sb.append(this.text);
        sb.append(", status=");
        ViewFactory.appendFourParts(sb, this.status, ", name=", this.name, ", domains=");
        sb.append(this.domains);
        sb.append(")");
        return sb.toString();
    }
}
