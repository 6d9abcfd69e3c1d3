package app.resources;

/**
 * Helper to store resource id
 */
public final class ResourceIds {
    /**
     * Fixed resource id, assigned once in the static initializer.
     */
    public static final int resourceId;

    static {
        resourceId = 2131297236;
    }

    /**
     * Compile-time constant, so callers inline it. Changing it means recompiling them.
     */
    public static final int layoutId = 2131689562;
}
