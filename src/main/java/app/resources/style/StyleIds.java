/*
 * Groups three static final int constants, which referencing code inlines at compile time.
 */
package app.resources.style;

/** Attribute resource identifiers. */
public final class StyleIds {
    public static final int attr = 2130968630;
    public static final int secondAttr = 2130969207;
    public static final int thirdAttr = 2130969461;
}
