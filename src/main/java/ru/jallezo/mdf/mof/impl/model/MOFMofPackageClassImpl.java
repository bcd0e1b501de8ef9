/*
 * Acts as the class proxy for MofPackage instances. It creates packages through the repository,
 * either blank or with six attribute values set in order, and answers reflective queries about its
 * packages, its MOF name and its all-of-type collection. Most feature accessors pass straight to
 * MDFClassImpl. Struct and enum creation end in an exception for every argument. The outermost
 * package, the immediate package and the all-of-type collection are each looked up from the
 * repository on first use and cached in fields.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;
import javax.jmi.reflect.WrongSizeException;

import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFMofPackageClassImpl extends MDFClassImpl  implements MofPackageClass
{
	public void mdfSetValue(java.lang.String featureName,
							Object value)
	{
		super.mdfSetValue(featureName,value);
	}
	public void mdfSetValueByID(int featureID, Object value)
	{
		switch(featureID){
			default:
		}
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
		return super.mdfGetValue(featureName);
	}
	public void mdfGetReferences(java.util.Map references)
	{
		super.mdfGetReferences(references);
	}
	public void mdfRemoveValue(java.lang.String featureName,
							   Object value)
	{
		super.mdfRemoveValue(featureName,value);
	}
	public MOFMofPackageClassImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}
	public final MofPackage createMofPackage()
	{
		return (MofPackage)repository.create(MofPackage.class);
	}
	public final MofPackage createMofPackage(String name,
											 String annotation,
											 boolean isRoot,
											 boolean isLeaf,
											 boolean isAbstract,
											 VisibilityKind visibility)
	{
		// The cast relies on the repository creating a MOFMofPackageImpl for MofPackage. The
		// attributes are then set one by one, in parameter order.
		MOFMofPackageImpl element = (MOFMofPackageImpl)repository.create(MofPackage.class);
		element.setName(name);
		element.setAnnotation(annotation);
		element.setRoot(isRoot);
		element.setLeaf(isLeaf);
		element.setAbstract(isAbstract);
		element.setVisibility(visibility);
		return element;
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
	public RefObject refCreateInstance(List args)
	{
		// A null list throws NullPointerException. Zero arguments create a blank package. Exactly
		// six arguments map by position to name, annotation, isRoot, isLeaf, isAbstract and
		// visibility. Any other count throws WrongSizeException, so a three-element list fails. A
		// six-element list whose third entry is not a Boolean fails with ClassCastException at the
		// cast.
		if(args==null)
			throw new NullPointerException();
		if(args.size()==0){
			return createMofPackage();
		}else if(args.size()==6){
			return createMofPackage(
					(String)args.get(0),
					(String)args.get(1),
					((Boolean)args.get(2)).booleanValue(),
					((Boolean)args.get(3)).booleanValue(),
					((Boolean)args.get(4)).booleanValue(),
					(VisibilityKind)args.get(5)
			);
		}else
			throw new WrongSizeException(null);
	}
	/**
	 * Every non-null name ends in TypeMismatchException and null ends in NullPointerException;
	 * args is never read.
	 */
	public RefStruct refCreateStruct(String structName,
									 List args)
	{
		if(structName==null)
			throw new NullPointerException();
		else
			throw new TypeMismatchException(null,null,null);
	}
	/**
	 * As with the name overload, a null definition throws NullPointerException and any other
	 * throws TypeMismatchException.
	 */
	public RefStruct refCreateStruct(RefObject structTypeDef,
									 List args)
	{
		if(structTypeDef==null)
			throw new NullPointerException();
		throw new TypeMismatchException(null,null,null);
	}

	/**
	 * Enum creation follows the struct rule: null throws NullPointerException and any non-null
	 * name throws TypeMismatchException, whatever arg holds.
	 */
	public RefEnum refCreateEnum(String enumName,
								 String arg)
	{
		if(enumName==null)
			throw new NullPointerException();
		else
			throw new TypeMismatchException(null,null,null);
	}
	public RefEnum refCreateEnum(RefObject enumTypeDef,
								 String arg)
	{
		if(enumTypeDef==null)
			throw new NullPointerException();
		else
			throw new TypeMismatchException(null,null,null);
	}
	/**
	 * Both package fields are filled on first use from the same ModelPackage meta object key, so
	 * the two getters return the result of that one lookup kind.
	 */
	private ModelPackage outermostPackage = null;

	public RefPackage refOutermostPackage()
	{
		if(outermostPackage == null){
			outermostPackage = (ModelPackage)repository.getMetaObject(ModelPackage.class);
		}
		return outermostPackage;
	}
	private ModelPackage immediatePackage = null;

	public RefPackage refImmediatePackage()
	{
		if(immediatePackage == null){
			immediatePackage = (ModelPackage)repository.getMetaObject(ModelPackage.class);
		}
		return immediatePackage;
	}
	/**
	 * Returns the fixed MOF name Package, not a Java class name.
	 */
	public String mdfGetMofName()
	{
		return "Package";
	}
	public String refMofId()
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
	public Class mdfGetInstanceInterfaceClass()
	{
		return MofPackage.class;
	}
	public void mdfAddValueBefore(String featureName, Object value,Object featureElement)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
	public void mdfModifyValue(String featureName, Object value, Object newValue)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
	public Object mdfInvokeOperation(String operationName, List args)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}
	public Class mdfGetInterfaceClass()
	{
		return MofPackageClass.class;
	}
	private Collection allOfTypeCollection = null;

	public Collection refAllOfType()
	{
		// Built on the first call with a single entry, the MofPackageClass meta object, wrapped in
		// MDFAllTypeCollection. Later calls return that same collection.
		if(allOfTypeCollection == null){
			List v = new ArrayList();
			v.add(repository.getMetaObject(javax.jmi.model.MofPackageClass.class));
			allOfTypeCollection = new MDFAllTypeCollection(v);
		}
		return allOfTypeCollection;
	}
}
