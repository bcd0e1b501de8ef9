package almeRel;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mmregistry.IMetamodelIdentifier;

import com.elredor.generalStore.model.IModelContext;

/**
 * Holder for late intialization of
 * {@link IModelContext#setDB(IMDFModelAccess)}. A
 * {@link ModelContext} has an id and an
 * {@link IMetamodelIdentifier}
 * which are set during construction of the instance.
 *
 *
 */
public class ModelContext implements IModelContext {
    /**
     * The
     * {@link IMDFModelAccess} this
     * context is valid for.
     */
    private IMDFModelAccess<?,?> modelAccess;
    /**
     * The id of the model context.
     */
    private String _contextId;
    /**
     * The
     * {@link IMetamodelIdentifier} for the model with
     * which
     * {@link #_contextId} can be resolved.
     */
    private IMetamodelIdentifier _metamodelIdentifier;

    /**
     * Constructor. Sets the {@link #_contextId contextId} and the
     * contexts {@link IMetamodelIdentifier}.
     *
     * @param contextId the contexts id.
     * @param modelMetamodelId the MetamodelIdentifier of the model which hold the
     * context with
     * {@link #_contextId contextId}.
     */
    public ModelContext(String contextId, IMetamodelIdentifier modelMetamodelId) {
        // The id is fixed once constructed; the metamodel identifier may be replaced later.
        _contextId = contextId;
        _metamodelIdentifier = modelMetamodelId;
    }

    /**
     * {@inheritDoc}
     */
    public IMDFModelAccess<?,?> getDB() {
        return this.modelAccess;
    }

    /**
     * {@inheritDoc}
     */
    public void setDB(IMDFModelAccess<?,?> conn) {
        // The model access is set after construction, so getDB returns null until this is called.
        this.modelAccess = conn;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Adds the model access to the default identity string, which shows null before setDB is
        // called.
        return super.toString() + " DB=" + this.getDB();
    }

    /**
     * @return the context id
     */
    public String getId() {
        return this._contextId;
    }

    /**
     * @return the metamodel identifier
     */
    public IMetamodelIdentifier getMetamodelIdentifier() {
        return this._metamodelIdentifier;
    }

    /**
     * Sets the metamodel identifier.
     *
     * @param mmId the metamodel identifier
     */
    public void setMetamodelIdentifier(IMetamodelIdentifier mmId) {
        _metamodelIdentifier = mmId;
    }
}
