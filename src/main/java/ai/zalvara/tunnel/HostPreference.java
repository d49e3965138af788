package ai.zalvara.tunnel;

/** Marker interface. */
public interface HostPreference {
}
