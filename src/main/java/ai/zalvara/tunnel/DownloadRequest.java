/*
 * Immutable pair of a URL string and a TunnelRoute, with value equality over both fields.
 */
package ai.zalvara.tunnel;

import kotlin.jvm.internal.Intrinsics;

/** An attempt: a URL and the route to use for it. */
public final class DownloadRequest {
    public final String url;
    public final TunnelRoute path;

    public DownloadRequest(String url, TunnelRoute path) {
        this.url = url;
        this.path = path;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadRequest)) {
            return false;
        }
        DownloadRequest downloadRequest = (DownloadRequest) o;
        // url is compared by value but path by reference, so two routes match only when they are
        // the identical object.
        if (!Intrinsics.areEqual(this.url, downloadRequest.url) || this.path != downloadRequest.path) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Throws if url or path is null; for url "a" the hash is path.hashCode() + 97 * 31.
        return this.path.hashCode() + (this.url.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Attempt(url=" + this.url + ", path=" + this.path + ')';
    }
}
