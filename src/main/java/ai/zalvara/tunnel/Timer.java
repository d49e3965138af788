/*
 * Value holder for the online-time footnote: equality, hash and string form depend only on text,
 * so two Timers with the same string compare equal.
 */
package ai.zalvara.tunnel;

import java.util.Objects;

/** The footnote while online: the formatted online time. */
public final class Timer extends LineInfo {
    public final String text;

    public Timer(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof Timer && Objects.equals(text, ((Timer) obj).text));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return "Timer(text=" + text + ")";
    }
}
