/*
 * Catalogue of a version string, a list of services and an optional next value. enabledEntries
 * flattens the domains of switched-on services into one list, and toJson writes version and
 * services back as JSON. Both walk services in list order. next takes part in equals, hashCode and
 * toString but is not written by toJson.
 */
package ai.zalvara.tunnel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/// Service catalogue: its version, the services and an optional next marker.
public final class ServiceCatalogue {
	public final String version;

	public final List<ServiceInfo> services;

	public final String next;


	public ServiceCatalogue(String version, List<ServiceInfo> services, String next) {
		this.version = version;
		this.services = services;
		this.next = next;
	}

	/// The domains of all services that are switched on.
	public final ArrayList<String> enabledEntries() {
		// First pass keeps only the services whose on flag is true, in list order.
		ArrayList<ServiceInfo> enabled = new ArrayList<>();
		Iterator iterator = this.services.iterator();
		while (iterator.hasNext()) {
			ServiceInfo service = (ServiceInfo) iterator.next();
			if (service.on) {
				enabled.add(service);
			}
		}
		ArrayList<String> entries = new ArrayList<>();
		int size = enabled.size();
		int i = 0;
		while (i < size) {
			ServiceInfo service = enabled.get(i);
			i++;
			// Domains are appended as they are, ordered by service and then by domain, with
			// duplicates kept. Example: A on [a.com, b.com], B off [c.com], C on [a.com] gives
			// [a.com, b.com, a.com]. Empty services, or no service switched on, gives an empty
			// list.
			CollectionsKt.addAll(entries, (Iterable) service.domains);
		}
		return entries;
	}

	/// Encodes the catalogue back to JSON; "hidden" is written only when set.
	public final String toJson() throws JSONException {
		JSONObject root = new JSONObject();
		// org.json removes a key whose value is null, so a null version leaves no version member
		// in the output.
		root.put("version", this.version);
		JSONArray array = new JSONArray();
		Iterator iterator = this.services.iterator();
		while (iterator.hasNext()) {
			ServiceInfo service = (ServiceInfo) iterator.next();
			JSONObject entry = new JSONObject();
			entry.put("slug", service.slug);
			entry.put("name", service.name);
			entry.put("domains", new JSONArray((Collection) service.domains));
			entry.put("cidrs", new JSONArray((Collection) service.cidrs));
			// on is written for every service, whether true or false.
			entry.put("on", service.on);
			if (service.hidden) {
				entry.put("hidden", true);
			}
			array.put(entry);
		}
		root.put("services", array);
		String json = root.toString();
		return json;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder("Catalogue(version=").append(this.version).append(", services=").append(this.services).append(", next=");
		return ViewFactory.appendTwoAndBuild(sb, this.next, ")");
	}

	@Override
	public final boolean equals(Object other) {
		if (this != other) {
			if (!(other instanceof ServiceCatalogue)) return false;
			ServiceCatalogue that = (ServiceCatalogue) other;
			if (!Intrinsics.areEqual(this.version, that.version)) return false;
			if (!Intrinsics.areEqual(this.services, that.services)) return false;
			if (!Intrinsics.areEqual(this.next, that.next)) return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// version is hashed without a null check, so a null version throws here, while a null next
		// contributes 0.
		int result = this.version.hashCode();
		result = 31 * result + this.services.hashCode();
		result = 31 * result + (this.next == null ? 0 : this.next.hashCode());
		return result;
	}
}
