package app.resources.compat;

/** String resource identifier. */
public final class CompatIds {
    /**
     * A compile-time constant, so callers copy this value in when compiled.
     */
    public static final int text = 2131886456;
}
