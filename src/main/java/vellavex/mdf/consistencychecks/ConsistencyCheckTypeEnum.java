package vellavex.mdf.consistencychecks;

/**
 * The kind of a consistency check; a run can exclude checks by kind.
 */
public enum ConsistencyCheckTypeEnum {
	/** checks of the model content: UUIDs, reuses, reuse units */
	MODEL,
	/** checks of the structured synchronisation */
	STRUCTURE
}
