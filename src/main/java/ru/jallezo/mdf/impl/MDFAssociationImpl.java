package ru.jallezo.mdf.impl;

import java.util.Collection;

import javax.jmi.reflect.RefAssociationLink;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFAssociation;

/**
 * Базовая реализация ассоциации MDF.
 */
public abstract class MDFAssociationImpl
    extends     MDFBaseObjectImpl
    implements  MDFAssociation
{
    private RefObject metaobject;
    
	public MDFAssociationImpl(MDFOutermostPackageImpl single)
    {
        super(single);
    }

    /**
	 * Ищет метаобъект по имени среди содержимого метаобъекта пакета и запоминает его.
	 *
	 * @return the meta object of this object.
	 */
	@Override
	public RefObject refMetaObject()
	{
        // Looked up lazily and cached. While the immediate package has no metaobject, null is
        // returned and the lookup is repeated on the next call.
        if (this.metaobject == null){
            RefObject outerPackage = refImmediatePackage().refMetaObject();
            if (outerPackage != null){
                // The package metaobject must be an MDFObjectImpl whose "contents" value is a
                // Collection.
                Collection coll = (Collection)((MDFObjectImpl)outerPackage).mdfGetValue("contents");
                this.metaobject = MDFOutermostPackageImpl.lookup(coll, mdfGetMofName());
            }
        }
        return this.metaobject;
	}
    
    /**
     * Return the name of the meta object.
     */
    public abstract String mdfGetMofName();

    private Collection liveLinks = new MDFUnmodifiableLiveCol();
    /**
     * Возвращает одну и ту же коллекцию связей при каждом вызове.
     */
    @Override
    public final Collection refAllLinks()
    {
        return liveLinks;
    }
    
    private final RefAssociationLink createLink(RefObject end1, RefObject end2)
    {
        return new MDFAssociationLinkImpl(end1, end2);
    }
    
    public void internalAddLink(RefObject end1, RefObject end2) 
    {
    }

    public void internalRemoveLink(RefObject end1, RefObject end2) 
    {
    }

    private MDFAssociationLinkImpl linkCache;
    /**
     * Переиспользует одну закэшированную связь, переинициализируя её концы.
     */
    private MDFAssociationLinkImpl obtainLink(RefObject end1, RefObject end2)
    {
    	// After the first call the same instance is always returned with new ends. A link obtained
    	// earlier changes when this is called again, so it must not be kept.
    	MDFAssociationLinkImpl result;
    	if(linkCache==null){
    		result = new MDFAssociationLinkImpl(end1, end2);
    		linkCache = result;
    	} else {
    		result = linkCache;
    		result.init(end1, end2);
    	}
    	return result;
    }

    @Override
    public Collection refVerify(boolean details)
    {
        throw new RuntimeException();
    }
}
