package com.elredor.generalStore.model;

import almeRel.ModelMetadataIndex;

/**
 * Thrown when there is structural inconsistency in the model. A problem occurs
 * because of wrong content in the metadata structure.
 * 
 * 
 */
public class MDFStructureException extends MDFRuntimeException
{    
    private static final long serialVersionUID = -3245593576947308703L;

    private ModelMetadataIndex _mdfStructureInfo;

    /**
     * Creates a new exception.
     * 
     * @param aMessage description message for the exception.
     * @param aStructureInfo is the affected structure info.
     */
    public MDFStructureException(String aMessage, ModelMetadataIndex aStructureInfo)
    {
        super(aMessage);
        // May be null; the getter returns it unchecked.
        _mdfStructureInfo = aStructureInfo;
    }

    /**
     * @return the mdfStructureInfo
     */
    public ModelMetadataIndex getMdfStructureInfo()
    {
        return _mdfStructureInfo;
    }
}
