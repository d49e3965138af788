/*
 * A one-argument callback with two modes chosen by kind. Kind 0 takes a process output line and
 * masks every endpoint matched by TunnelProcess.endpointPattern, except one whose host equals the
 * stored host. It then writes the result to the Android log. Other kinds format an Endpoint as
 * host:port with markers, using the stored string as the endpoint id to flag.
 */
package ai.zalvara.tunnel;

import android.util.Log;

import java.util.regex.Matcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class TunnelLogMapper implements Function1 {
    public final int kind;
    public final String host;

    public TunnelLogMapper(int kind, String host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                {
                    String line = (String) obj;
                    Regex pattern = TunnelProcess.endpointPattern;
                    // Only the first match is found here; a line with no match is logged
                    // unchanged.
                    Matcher match = pattern.toPattern().matcher(line);
                    if (!match.find()) {
                        match = null;
                    }
                    String redacted;
                    if (match != null) {
                        int length = line.length();
                        StringBuilder builder = new StringBuilder(length);
                        int position = 0;
                        // Copies the text before each match, then either the match itself or a
                        // mask, until the line ends or no match remains.
                        do {
                            Matcher matcher = match;
                            builder.append(line, position, matcher.start());
                            int step = 1;
                            // Brackets around group 1 are removed before comparing, so a bracketed
                            // host such as [::1] compares as ::1. With an empty stored host, every
                            // match is masked.
                            String matchedHost = StringsKt.removeSurrounding(matcher.group(1), "[", "]");
                            String host = this.host;
                            String replacement;
                            // Only the known host stays readable; every other endpoint is masked.
                            if (host.length() > 0 && matchedHost.equals(host)) {
                                replacement = matcher.group();
                            } else {
                                replacement = "[host]";
                            }
                            builder.append(replacement);
                            position = matcher.end();
                            CharSequence input = line;
                            int end = matcher.end();
                            // An empty match must advance by one to avoid matching the same spot again.
                            if (matcher.end() != matcher.start()) {
                                step = 0;
                            }
                            int next = end + step;
                            int inputLength = input.length();
                            match = null;
                            // After an empty match at the very end of the line, next exceeds the
                            // length and the search stops.
                            if (next <= inputLength) {
                                // A fresh matcher searches from next, so matching resumes where
                                // the previous match ended.
                                Matcher nextMatcher = matcher.pattern().matcher(input);
                                if (nextMatcher.find(next)) {
                                    match = nextMatcher;
                                }
                            }
                        } while (position < length && match != null);
                        // Appends any text left after the last match.
                        if (position < length) {
                            builder.append(line, position, length);
                        }
                        redacted = builder.toString();
                    } else {
                        redacted = line.toString();
                    }
                    Log.i("AwgProcess", "awg: " + redacted);
                    return Unit.INSTANCE;
                }
            default:
                {
                    Endpoint e = (Endpoint) obj;
                    return e.host + ":" + e.port + (Intrinsics.areEqual(e.endpointId, this.host) ? "*" : "") + (e.partial ? "~" : "");
                }
        }
    }
}
