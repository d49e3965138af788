package ai.zalvara.tunnel;

/**
 * Has no members, so implementing it adds no methods or behavior.
 */
public interface ResultMarker {
}
