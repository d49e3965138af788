/*
 * Value type for one extra service: equals, hashCode and toString all use exactly the three
 * fields, so instances with an equal id, name and domain list count as the same key in sets and
 * maps.
 */
package ai.zalvara.tunnel;

import java.util.ArrayList;

// An extra service: its id, its name and the domains that belong to it.
public final class ExtraServiceInfo {
    public final String id;
    public final String name;
    /**
     * Stored as given and not copied; changing the list later changes this object's equals and
     * hashCode, and that breaks it as a key already held in a hash set or map.
     */
    public final ArrayList domains;

    public ExtraServiceInfo(String id, String name, ArrayList domains) {
        this.id = id;
        this.name = name;
        this.domains = domains;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ExtraServiceInfo) {
                ExtraServiceInfo other = (ExtraServiceInfo) o;
                // A null field in this object throws NullPointerException here; the domain lists
                // compare by ArrayList.equals, so order and duplicates matter.
                if (id.equals(other.id) && name.equals(other.name) && domains.equals(other.domains)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = ViewFactory.hashCombineString(id.hashCode() * 31, 31, name);
        return domains.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "ExtraService(id=" + id + ", name=" + name + ", domains=" + domains + ")";
    }
}
