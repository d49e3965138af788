package ai.zalvara.tunnel;

import java.util.List;

/**
 * Kind 0 looks up the url; any other kind downloads it.
 */
public final class DownloadCoroutine extends h2.f_2 implements o2.p_2 {
    public final int kind;
    public final String url;

    public DownloadCoroutine(int kind, f2.d continuation, String url) {
        super(2, continuation);
        this.kind = kind;
        this.url = url;
    }

    @Override
    public final Object b(Object obj, Object obj2) {
        v2.s_2 scope = (v2.s_2) obj;
        f2.d continuation = (f2.d) obj2;
        switch (kind) {
            case 0:
                return ((DownloadCoroutine) h(continuation, scope)).i(a2.i_2.a);
            default:
                return ((DownloadCoroutine) h(continuation, scope)).i(a2.i_2.a);
        }
    }

    @Override
    public final f2.d h(f2.d continuation, Object obj) {
        switch (kind) {
            case 0:
                return new DownloadCoroutine(0, continuation, url);
            default:
                return new DownloadCoroutine(1, continuation, url);
        }
    }

    @Override
    public final Object i(Object obj) {
        String url = this.url;
        switch (kind) {
            case 0:
                {
                    a1.f_2.L(obj);
                    List entries = Fetcher.ENTRIES;
                    return Fetcher.lookup(url);
                }
            default:
                {
                    a1.f_2.L(obj);
                    List entries = Fetcher.ENTRIES;
                    // The url is checked non-null only on the download path.
                    p2.h_2.e(url, "url");
                    return Fetcher.download(url, 2097152, 45000, false, null);
                }
        }
    }
}
