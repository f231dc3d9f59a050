package app.resources.misc;

/** View resource identifier. */
public final class MiscIds {
    /**
     * Callers inline this constant value, so any change needs them recompiled.
     */
    public static final int view = 2131296989;
}
