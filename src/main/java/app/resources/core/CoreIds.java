/*
 * Holds two fixed int constants that other code reads by name.
 */
package app.resources.core;

/** Layout resource identifiers. */
public final class CoreIds {
    public static final int layout = 2131493055;
    public static final int otherLayout = 2131493063;
}
