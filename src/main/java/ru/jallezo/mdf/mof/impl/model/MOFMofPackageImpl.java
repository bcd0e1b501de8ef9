/*
 * Implements a MofPackage model element that adds one plain string attribute, nsURI, to the
 * GeneralizableElement superclass. The attribute is handled by name in mdfSetValue and mdfGetValue
 * and is kept in a field. All other features, list hooks and reference queries pass to the
 * superclass. Package-level reflective queries go through refGetClass, which fetches the
 * MofPackageClass meta object from the repository once and caches it.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jmi.model.MofPackage;
import javax.jmi.model.MofPackageClass;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFMofPackageImpl extends MOFGeneralizableElementImpl implements MofPackage
{
	public MOFMofPackageImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}
	public void mdfReplaceData(MDFObject old, Class type)
	{
		super.mdfReplaceData(old,type);

		if((old instanceof MofPackage) && MofPackage.class.isAssignableFrom(type)){

			MOFMofPackageImpl _old = (MOFMofPackageImpl)old;

			return;
		}
	}
	/**
	 * Null entries gathered by the superclass are removed before the set is returned.
	 */
	public java.util.Set mdfGetElementContents()
	{
		Set set = super.mdfGetElementContents();
		set.remove(null);
		return set;
	}
	public Class mdfGetInterfaceClass()
	{
		return MofPackage.class;
	}
	public void cleanup()
	{
		super.cleanup();
	}
	public void canBeElementAdded(MDFListImpl source,
								  int featureId,
								  Object element)
	{
		super.canBeElementAdded(source,featureId,element);
	}
	public void elementAdded(MDFListImpl source,
							 int featureId,
							 int index,
							 Object element)
	{
		super.elementAdded(source,featureId,index,element);
	}
	public void elementRemoved(MDFListImpl source,
							   int featureId,
							   int index,Object element)
	{
		super.elementRemoved(source,featureId,index,element);
	}
	public void mdfSetValue(java.lang.String featureName,
							Object value)
	{
		// The value is cast to String, so a non-String value fails with ClassCastException, while
		// null is stored as null.
		if("nsURI".equals(featureName)){
			setNsURI((String)value);
		}else
		{
			super.mdfSetValue(featureName,value);
		}
	}
	public void mdfSetValueByID(int featureID, Object value)
	{
		super.mdfSetValueByID(featureID,value);
	}
	public Class mdfGetFeatureElementType(java.lang.String featureName)
	{
		return super.mdfGetFeatureElementType(featureName);
	}
	public Class mdfGetFeatureType(java.lang.String featureName)
	{
		return super.mdfGetFeatureType(featureName);
	}
	public Object mdfGetValue(java.lang.String featureName)
	{
		if("nsURI".equals(featureName)){
			return getNsURI();
		}
		return super.mdfGetValue(featureName);
	}
	public void mdfGetReferences(java.util.Map references)
	{
		// A removed element reports nothing, and the superclass is not asked.
		if(mdfIsRemoved())
		{
			return;
		}
		super.mdfGetReferences(references);
	}
	public void mdfRemoveValue(java.lang.String featureName,
							   Object value)
	{
		super.mdfRemoveValue(featureName,value);
	}
	public Object refGetValue(RefObject feature)
	{
		return super.refGetValue(feature);
	}
	public Object refGetValue(String featureName)
	{
		return mdfGetValue(featureName);
	}
	public void refSetValue(RefObject feature,
							Object value)
	{
		super.refSetValue(feature,value);
	}
	public void refSetValue(String featureName,
							Object value)
	{
		mdfSetValue(featureName,value);
	}
	public Object refInvokeOperation(RefObject operation,
									 List args)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
	public Object refInvokeOperation(String operation,
									 List args)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
	/**
	 * These three delegate to the class proxy from refGetClass, so an instance reports the same
	 * meta object and packages as its class.
	 */
	public RefObject refMetaObject()
	{
		return refGetClass().refMetaObject();
	}
	public RefPackage refImmediatePackage()
	{
		return refGetClass().refImmediatePackage();
	}
	public RefPackage refOutermostPackage()
	{
		return refGetClass().refOutermostPackage();
	}
	public String refMofId()
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
	private ru.jallezo.mdf.ext.MDFClass cachedMetaClass = null;

	public RefClass refGetClass()
	{
		// The field is read once into a local. On a miss the repository lookup fills the field,
		// and the field, not the local, is returned.
		MDFClass result = cachedMetaClass;
		if(result == null){
			cachedMetaClass = (ru.jallezo.mdf.ext.MDFClass)repository.getMetaObject(MofPackageClass.class);
		}
		return cachedMetaClass;
	}
	public Collection refVerify(boolean deep)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
	public List internalGetOppositeCollection(int id, Object element)
	{
		return super.internalGetOppositeCollection(id,element);
	}
	/**
	 * Holds the value without any check. It is null until setNsURI, directly or through
	 * mdfSetValue with nsURI, assigns it.
	 */
	private java.lang.String _nsURI;

	public java.lang.String getNsURI()
	{
		return _nsURI;
	}

	public void setNsURI(java.lang.String value)
	{
		_nsURI = value;
	}
}
