package com.elredor.generalStore.model;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * A domain access context supplies the domain with a specific live 
 * set of metamodel information and access to the model sources.
 *
 */
public interface IModelContext
{
    /**
     * Returns the access to persistent metaSlice data and domain caches for 
     * the current context.
     * 
     * @return access to metaSlice data including all metatypespaces as required for domain access.
     */
    IMDFModelAccess getDB();
    
    /**
     * Returns the context metainformation that is bound to the context instance.
     * 
     * @return the current metamodel identifier. 
     */
    IMetamodelIdentifier getMetamodelIdentifier();

    /**
     * Returns this context's unique id
     */
    String getId();
    
    /**
     * Sets the database access to be used by this context. 
     * @param db
     */
    void setDB(IMDFModelAccess<?,?> db);
    
    /**
     * Replaces the metamodel information bound to this context.
     */
    void setMetamodelIdentifier(IMetamodelIdentifier id);
}
