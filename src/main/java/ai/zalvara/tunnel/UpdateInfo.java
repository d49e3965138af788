/*
 * Value object for an offered update: build number, version name, optional notes, an optional
 * single URL and a list of URLs. getMergedUrls joins the list and the single URL into one ordered
 * list without repeats. equals, hashCode and toString cover all five fields.
 */
package ai.zalvara.tunnel;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/** An available update. */
public final class UpdateInfo {
    public final String buildNumber;
    public final String versionName;
    public final String notes;
    public final String url;
    /**
     * Stored by reference, and equals and hashCode call into it directly, so it must not be null.
     */
    public final ArrayList urls;

    public UpdateInfo(String buildNumber, String versionName, String notes, String url, ArrayList urls) {
        this.buildNumber = buildNumber;
        this.versionName = versionName;
        this.notes = notes;
        this.url = url;
        this.urls = urls;
    }

    public final List getMergedUrls() {
        List list;
        String str = this.url;
        if (str != null) {
            list = CollectionsKt.listOf(str);
        } else {
            list = CollectionsKt.emptyList();
        }
        // Appends url after the list, and distinct then keeps each first occurrence in order: urls
        // [a, b] with url a gives [a, b], with url c gives [a, b, c], and with a null url gives
        // [a, b].
        return CollectionsKt.distinct(CollectionsKt.plus(this.urls, list));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo version = (UpdateInfo) obj;
        // buildNumber and versionName are dereferenced here, so they must be non-null; notes and
        // url may be null.
        if (!this.buildNumber.equals(version.buildNumber) || !this.versionName.equals(version.versionName) || !Intrinsics.areEqual(this.notes, version.notes) || !Intrinsics.areEqual(this.url, version.url) || !this.urls.equals(version.urls)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int f = ViewFactory.hashCombineString(this.buildNumber.hashCode() * 31, 31, this.versionName);
        String str = this.notes;
        if (str == null) {
            // A null notes or url hashes like an empty string, but equals still tells the two
            // apart, which is allowed.
            str = "";
        }
        int hashCode = (f + str.hashCode()) * 31;
        String str2 = this.url;
        if (str2 == null) {
            str2 = "";
        }
        int hashCode2 = str2.hashCode();
        ArrayList arrayList = this.urls;
        return arrayList.hashCode() + ((hashCode2 + hashCode) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Update(buildNumber=");
        sb.append(this.buildNumber);
        sb.append(", versionName=");
        sb.append(this.versionName);
        sb.append(", notes=");
        ViewFactory.appendFourParts(sb, this.notes, ", url=", this.url, ", urls=");
        sb.append(this.urls);
        sb.append(')');
        return sb.toString();
    }
}
