package almeRel;

import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * Class which defines a model context with a name.
 */
public class NamedModelContext extends ModelContext {
	/**
	 * The name.
	 *
	 */
	private String name;

	/**
	 * Constructor.
	 *
	 * @param name the name
	 * @param id the context id
	 * @param identifier the metamodel identifier
	 */
	public NamedModelContext(String name, String id, IMetamodelIdentifier identifier) {
		super (id, identifier);
		// The name is kept apart from the id and only adds a label; identity still comes from the
		// id.
		this.name = name;
	}

	/**
	 * Getter for the name
	 */
	public String getName() {
		return this.name;
	}

    /**
     * Getter for the id
     */
    public java.lang.String getId() {
    	// Only delegates to the parent, so name and id stay independent.
    	return super.getId();
    }
}
