package vellavex.mdf.xmisynchronize;

import vellavex.modelbridge.io.IModelExportFilter;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Interface describing a model filter to filter the metamodel prior to export.
 */
public interface IXMIMDFModelFilter extends IModelExportFilter<MDFObject> {
    
    /**
     * Determines if a metaclass has been filtered or not.
     * @param aPackage the metaclass to check.
     * @return <code>true</code> if the metaclass has been filtered.
     */
    boolean isMetaClassFiltered(MDFObject aPackage);

    /**
     * Determines if a metaattribute has been filtered or not.
     * @param aTCN the TCN of the metaclass.
     * @param aAttribute the metaattribute.
     * @return <code>true</code> if the metaattribute has been filtered.
     */
    boolean isMetaAttributeFiltered(String aTCN, MDFObject aAttribute);

    /**
     * Determines if a metareference has been filtered or not.
     * @param aTCN the TCN of the metaclass.
     * @param aReference the metareference.
     * @return <code>true</code> if the metareference has been filtered.
     */
    boolean isMetaReferenceFiltered(String aTCN, MDFObject aReference);
   
    
}
