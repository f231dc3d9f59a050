/*
 * Exposes two constant int values and declares no methods or mutable state.
 */
package app.resources.widget;

/** View resource identifiers. */
public final class WidgetIds {
    public static final int view = 2131296818;
    public static final int otherView = 2131296955;
}
