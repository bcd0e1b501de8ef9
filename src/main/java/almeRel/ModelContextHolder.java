package almeRel;

/**
 * Class which defines a model context which can be used by multiple objects.
 */
public class ModelContextHolder {
	/**
	 * The model context.
	 *
	 */
	private ModelContext context;

	/**
	 * Constructor.
	 *
	 * @param context the model context
	 */
	public ModelContextHolder(ModelContext context) {
		// One context instance can be shared by several holders.
		this.context = context;
	}

	/**
	 * Getter for the model context.
	 *
	 * @return the model context
	 */
	protected ModelContext getContext() {
		return context;
	}

	/**
	 * Getter for the context id.
	 *
	 * @return the context id
	 */
	protected String getContextId() {
		// Throws NullPointerException if the held context is null.
		return context.getId();
	}
}
