package ai.zalvara.tunnel;

import android.util.Log;

import java.util.regex.Matcher;

/**
 * kind selects the behaviour: 0 logs one process output line with endpoints masked; any other
 * value formats a probe entry as text.
 */
public final class TunnelLogMapper implements o2.l_2 {
    public final int kind;
    public final String host;

    public TunnelLogMapper(int kind, String host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object c(Object obj) {
        switch (kind) {
            case 0:
                {
                    String line = (String) obj;
                    p2.m_2 pattern = TunnelProcess.endpointPattern;
                    a1.m_2 match = p2.m_2.a(pattern, line);
                    String redacted;
                    if (match != null) {
                        // Copies the text between matches unchanged and puts a replacement in
                        // place of each match.
                        int length = line.length();
                        StringBuilder builder = new StringBuilder(length);
                        int position = 0;
                        do {
                            Matcher matcher = (Matcher) match.b;
                            builder.append(line, position, a1.f_2.M(matcher.start(), matcher.end()).d);
                            u2.d groups = (u2.d) match.n();
                            int step = 1;
                            String matchedHost = u2.f_2.z0((String) groups.get(1));
                            String host = this.host;
                            String replacement;
                            // Only the known host stays readable; every other endpoint is masked.
                            if (host.length() > 0 && matchedHost.equals(host)) {
                                replacement = matcher.group();
                            } else {
                                replacement = "[host]";
                            }
                            builder.append(replacement);
                            position = a1.f_2.M(matcher.start(), matcher.end()).e + 1;
                            CharSequence input = (CharSequence) match.c;
                            int end = matcher.end();
                            // An empty match must advance by one to avoid matching the same spot again.
                            if (matcher.end() != matcher.start()) {
                                step = 0;
                            }
                            int next = end + step;
                            int inputLength = input.length();
                            // Cleared first, so the loop ends when no later match exists or the
                            // next start is past the input end.
                            match = null;
                            if (next <= inputLength) {
                                Matcher nextMatcher = matcher.pattern().matcher(input);
                                if (nextMatcher.find(next)) {
                                    match = new a1.m_2(nextMatcher, input);
                                }
                            }
                        } while (position < length && match != null);
                        // Text after the last match is copied unchanged.
                        if (position < length) {
                            builder.append(line, position, length);
                        }
                        redacted = builder.toString();
                    } else {
                        redacted = line.toString();
                    }
                    Log.i("AwgProcess", "awg: " + redacted);
                    return a2.i_2.a;
                }
            default:
                {
                    ProbeEntry e = (ProbeEntry) obj;
                    return e.host + ":" + e.port + (p2.h_2.a(e.endpointId, this.host) ? "*" : "") + (e.partial ? "~" : "");
                }
        }
    }
}
