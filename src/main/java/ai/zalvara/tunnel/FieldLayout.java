/*
 * Names three ways to arrange a field's label and value.
 */
package ai.zalvara.tunnel;

public enum FieldLayout {
    ONE_LINE,
    LABEL_ABOVE,
    ALL_STACKED
}
