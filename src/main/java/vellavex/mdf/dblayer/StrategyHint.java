package vellavex.mdf.dblayer;

/**
 * Tells the dynamic load service what a load request is for.
 */
public enum StrategyHint
{
	/** load the composition tree below an object up to the boundaries of its reuses */
	LoadCompositeTreeBoundaries,
	/** load just the requested objects */
	LoadObjects;

	/**
	 * Read once, when the enum class is loaded, so later changes to the system property have no
	 * effect.
	 */
	private static final boolean FORCE_LOAD_ENTIRE_SCOPE = Boolean.getBoolean("forceLoadEntireScope");

	/**
	 * @return true if activating a scope loads all of its objects at once (system property
	 *         forceLoadEntireScope)
	 */
	public static boolean isForceLoadEntireScope()
	{
		return FORCE_LOAD_ENTIRE_SCOPE;
	}
}
