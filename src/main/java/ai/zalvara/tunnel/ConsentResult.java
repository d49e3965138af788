/*
 * Plain enum of three constants with no fields or behaviour.
 */
package ai.zalvara.tunnel;

public enum ConsentResult {
    DECLINED,
    OTHER_APP,
    PROFILE
}
