package app.resources2;

public final class ResourceIds {
	/**
	 * Compile-time constant, so callers inline it. Changing it means recompiling them.
	 */
	public static final int layoutId = 2131689562;
}
