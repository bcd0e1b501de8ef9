package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import com.elredor.generalStore.utilities.ICollectionFilter;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Filters all objects, for which the user has {@link MDFRightAccess#READ_LITERAL} access rights.
 */
public class MDFObjectAccessFilter
        implements ICollectionFilter
{
    private MDFOutermostPackageImpl _repository;
    
    public MDFObjectAccessFilter(MDFOutermostPackageImpl repository)
    {
        _repository = repository;
    }

	/* (non-Javadoc)
     * @see com.elredor.generalStore.utilities.ICollectionFilter#passes(java.lang.Object)
     */
    @Override
    public boolean passes(Object collectionElement) 
    {
        // An MDF object passes only if it is readable and is in scope, on the scope boundary, or
        // navigable out of scope.
        if (collectionElement instanceof MDFObject)
        {
        	//if read access for normal objects is not given don't include it in the results.
        	MDFObject object = (MDFObject)collectionElement;
        	if(object.hasReadAccess() &&
        	 (object.mdfIsInScope() || object.mdfIsInScopeBoundary() || object.mdfIsOutOfScopeNavigable()))
        	{
        		return true;
        	}
        }
        else if (collectionElement instanceof MDFObjectProxy)
        {
        	return true;
        }
        else if (collectionElement instanceof MDFNoReadAccessProxy && _repository.isRightsManagementActive() == false)
        {
        	return true;
        }
        
        return false;
    }    

    /* (non-Javadoc)
     * @see com.elredor.generalStore.utilities.ICollectionFilter#detachModelReferences()
     */
    @Override
    public void detachModelReferences()
    {
        // After detaching, passes must not be given no-read-access proxies, because that check
        // reads the repository.
        _repository = null;        
    }
}
