package app.resources.extra;

/** Style resource identifier. */
public final class ExtraIds {
    /**
     * A compile-time constant, so callers must be recompiled after a change.
     */
    public static final int style = 2131952767;
}
