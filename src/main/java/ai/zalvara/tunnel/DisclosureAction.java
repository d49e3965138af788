package ai.zalvara.tunnel;

/** What accepting the disclosure goes on to (TargetClickListener kind 0). */
public interface DisclosureAction {
    void proceed();
}
