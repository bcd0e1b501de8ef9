/*
 * Abstract base for package objects that finds its MOF meta object on first request and caches it
 * in a field. Top-level packages look it up by MOF name in the repository's meta model; nested
 * packages go through the Import entries of their parent's meta object. The association lookups
 * and the namespace URI always return null.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.IModelBridge;

import java.util.Collection;

import javax.jmi.model.Import;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFPackage;

public abstract class MDFPackageImpl extends MDFBaseObjectImpl implements MDFPackage
{

	protected MDFPackageImpl() {
		
	}
	
	/**
	 * Constructs and initializes the artifact's fields.
	 */	
	protected MDFPackageImpl( MDFOutermostPackageImpl anOutermostPackage )
	{
		super( anOutermostPackage );
	}

    /**
     * Cache for refMetaObject. It stays null when the lookup finds nothing, so the lookup runs
     * again on the next call.
     */
    private RefObject metaobject;

    /**
     * @see javax.jmi.reflect.RefObject#refMetaObject()
     */
    @Override
	public RefObject refMetaObject() {
        if (this.metaobject == null) {

            RefPackage refPackage = refImmediatePackage();
            // No enclosing package means an outermost package, so the name is resolved among the
            // meta model's root objects.
            if (refPackage == null) {
                MDFOutermostPackage metaModel = repository.getMetaModel();

                // Without a loaded meta model there is nothing to resolve against; the message
                // carries the bridge's meta model definition, or "<<unknown>>" when there is no
                // bridge.
                if (metaModel == null) {
                    IModelBridge bridge = mdfGetOutermostPackage().getBridge();
                    String info = "<<unknown>>";
                    if (bridge != null) {
                        info = bridge.getMetaModelDefinition();
                    }

                    throw new RuntimeException("the meta model is not loaded:" + info);
                } else {
                    this.metaobject = MDFOutermostPackageImpl.lookup(
                            metaModel.getRoots(), mdfGetMofName());
                }

            } else {
                // The parent's meta object lists Import objects under "contents"; the Import named
                // by mdfGetMofName supplies the imported namespace. If the parent meta object or
                // that Import is missing, the result stays null.
                RefObject mof = refPackage.refMetaObject();
            	if (mof != null) {
                    RefObject mofImport = MDFOutermostPackageImpl.lookup(
                            (Collection<?>) ((MDFObjectImpl) mof).mdfGetValue("contents"),
                            mdfGetMofName());

                    if (mofImport != null){
                        this.metaobject = ((Import) mofImport).getImportedNamespace();
                    }
                }
            }
        }

        return this.metaobject;
    }

    @Override
	public abstract String mdfGetMofName();
    
    /* (non-Javadoc)
     * @see ru.jallezo.mdf.ext.MDFObject#refVerify(boolean)
     */
    @Override
    public Collection refVerify(boolean checkComposition) 
    {
        throw new RuntimeException();
    }	
    
    public MDFBaseObject getMetaObject_2(Class<?> clazz) {
        return ((MDFOutermostPackage) this.refOutermostPackage()).getMetaObject_2(clazz);
    }

    /**
     * The association lookups below return null for every argument.
     */
    @Override
    public Collection refGetAllAssociations()
    {
        return null;
    }

    @Override
    public RefAssociation refGetAssociation( RefObject theF1Instance )
    {
        return null;
    }		
	
    @Override
    public RefAssociation refGetAssociation( String aName )
    {
        return null;
    }

	@Override
	public String getNsURI() {
		return null;
	}	
}
