/*
 * Three refresh choices: none, window and force, with no attached behaviour.
 */
package ai.zalvara.tunnel;

public enum RefreshMode {
    NONE,
    WINDOW,
    FORCE
}
