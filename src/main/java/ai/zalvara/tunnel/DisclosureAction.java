package ai.zalvara.tunnel;

/** What accepting the disclosure goes on to (ActionClickListener3 kind 0). */
public interface DisclosureAction {
    void proceed();
}
