/*
 * Holds the source object, changed feature name and ownership value that evaluators read, and can
 * refresh the ownership from a provider. The ownership stays as given at construction until
 * rereadOwnership replaces it, so it must be reread before evaluating if the provider's answer may
 * have changed.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IOwnershipInfoProvider;

public abstract class AbstractOwnershipValidationInfo implements IOwnershipValidationInfo
{

    protected MDFObject _source;

    protected String _mdfFeature;

    protected MDFOwnershipEnum _ownership;

    public AbstractOwnershipValidationInfo(MDFObject source, String mdfFeature, MDFOwnershipEnum ownership)
    {
        _source = source;
        _mdfFeature = mdfFeature;
        _ownership = ownership;
    }
    
    /**
     * Leaves the feature name null, so the evaluators in this package refuse any case that needs a
     * detailed check.
     */
    public AbstractOwnershipValidationInfo(MDFObject source, MDFOwnershipEnum ownership)
    {
        _source = source;
        _ownership = ownership;
    }

    @Override
    public MDFObject getSource()
    {
        return _source;
    }

    @Override
    public String getMdfFeature()
    {
        return _mdfFeature;
    }

    @Override
    public MDFOwnershipEnum getOwnership()
    {
        return _ownership;
    }
    
    /**
     * Asks the provider only when the target has an ownership defining artifact; otherwise yields
     * ARTIFACT_HAS_NO_OWNERSHIP, which both evaluators accept.
     */
    public static MDFOwnershipEnum readOwnershipFromProvider(IOwnershipInfoProvider provider, MDFObject target)
    {
        MDFObject ownershipDefiningArtifact = target.getOwnershipDefiningArtifact();
        MDFOwnershipEnum ownership = MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;
        if (ownershipDefiningArtifact != null)
            ownership = provider.getOwnershipForMdfObject(ownershipDefiningArtifact);
        return ownership;
    }

    @Override
    public void rereadOwnership(IOwnershipInfoProvider provider)
    {
        _ownership = readOwnershipFromProvider(provider, getSource());
    }

    /**
     * Default implementation of OwnershipOtherSide does nothing
     * @return null
     */
    @Override
    public MDFOwnershipEnum getOwnershipOtherSide()
    {
        return null;
    }
    
    /**
     * Returns false if the object is removed or null
     */
    @Override
    public boolean isValidForEvaluation()
    {
        // The null test comes first so mdfIsRemoved is never called on a null source.
        if ((_source == null) || (_source.mdfIsRemoved()))
            return false;
        return true;
    }

}
