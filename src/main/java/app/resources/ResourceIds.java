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
}
