/*
 * Equality and hashing cover the target service and a fixed method description. Since every field
 * except target holds the same value in all instances, two handlers are equal exactly when their
 * services are equal, which lets a registry find or remove the same handler again. toString goes
 * through Kotlin's Reflection.renderLambdaToString.
 */
package ai.zalvara.tunnel;

import java.io.Serializable;

// Callable reference to TunnelService.autoSwitchAfterLinkLoss, invoked with the reason "link-loss".
public final class LinkLossHandler implements kotlin.jvm.functions.Function0, kotlin.jvm.internal.FunctionBase, Serializable {
    public final Object target;
    public final Class targetClass;
    public final String methodName;
    public final String methodSignature;
    public final boolean enabled;
    public final int code;
    public final int flags;

    public LinkLossHandler(TunnelService receiver) {
        this.target = receiver;
        this.targetClass = TunnelService.class;
        this.methodName = "autoSwitchAfterLinkLoss";
        this.methodSignature = "autoSwitchAfterLinkLoss$app_tv(Ljava/lang/String;)V";
        this.enabled = false;
        this.code = 0;
        // 0 >> 1 is 0, so flags is always 0.
        this.flags = 0 >> 1;
    }

    @Override
    public final int getArity() {
        return this.code;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LinkLossHandler) {
                LinkLossHandler other = (LinkLossHandler) o;
                if (enabled == other.enabled && code == other.code && flags == other.flags
                        && kotlin.jvm.internal.Intrinsics.areEqual(target, other.target) && targetClass.equals(other.targetClass)
                        && methodName.equals(other.methodName) && methodSignature.equals(other.methodSignature)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final Object invoke() {
        // The constructor only accepts a TunnelService, so this cast cannot fail for instances
        // built here.
        TunnelService service = (TunnelService) this.target;
        service.autoSwitchAfterLinkLoss("link-loss");
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final int hashCode() {
        Object target = this.target;
        // A null target would add 0; 1231 and 1237 are Boolean.hashCode of true and false, and
        // here the constant is always 1237 because enabled is false.
        int hash = (target != null ? target.hashCode() : 0) * 31;
        return ((ViewFactory.hashCombineString(ViewFactory.hashCombineString((targetClass.hashCode() + hash) * 31, 31, methodName), 31,
                methodSignature) + (enabled ? 1231 : 1237)) * 31 + code) * 31 + flags;
    }

    @Override
    public final String toString() {
        return kotlin.jvm.internal.Reflection.renderLambdaToString(this);
    }
}
