/*
 * Immutable value for one service entry, holding a slug, a name, domain and CIDR lists, and on and
 * hidden flags. equals, hashCode and toString cover all six fields.
 */
package ai.zalvara.tunnel;

import java.util.List;

public final class ServiceInfo {
    public final String slug;
    public final String name;
    public final Object domains;
    public final Object cidrs;
    public final boolean on;
    public final boolean hidden;

    public ServiceInfo(String str, String str2, List list, List list2, boolean z, boolean z2) {
        this.slug = str;
        this.name = str2;
        // The lists are stored as given, typed as Object, and later compared by their own equals.
        this.domains = list;
        this.cidrs = list2;
        this.on = z;
        this.hidden = z2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceInfo)) {
            return false;
        }
        ServiceInfo serviceInfo = (ServiceInfo) obj;
        // slug, name, domains and cidrs are dereferenced directly, so they must be non-null for
        // equals and hashCode to work.
        return this.slug.equals(serviceInfo.slug) && this.name.equals(serviceInfo.name) && this.domains.equals(serviceInfo.domains) && this.cidrs.equals(serviceInfo.cidrs) && this.on == serviceInfo.on && this.hidden == serviceInfo.hidden;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.hidden) + ((Boolean.hashCode(this.on) + ((this.cidrs.hashCode() + ((this.domains.hashCode() + ViewFactory.hashCombineString(this.slug.hashCode() * 31, 31, this.name)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Service(slug=" + this.slug + ", name=" + this.name + ", domains=" + this.domains + ", cidrs=" + this.cidrs + ", on=" + this.on + ", hidden=" + this.hidden + ")";
    }
}
