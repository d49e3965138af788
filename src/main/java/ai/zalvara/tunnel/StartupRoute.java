/*
 * Four constants whose ordinals and names follow their declaration order.
 */
package ai.zalvara.tunnel;

public enum StartupRoute {
    MAIN,
    WIDGET,
    SUPPORT,
    WAIT;

}
