/*
 * Implements a MofFile model element whose only own feature is a fileExtensions list that is
 * linked both ways with FileExtension objects. Reads and writes by feature name or by numeric id
 * handle that list here and pass every other feature to the MofClass superclass. The list is
 * either the stored field or a fresh wrapper tied to this object and feature id 1879054845. The
 * element hooks keyed by that same id update the opposite side on each FileExtension, log undo
 * entries and fire events. The internalRef/Unref methods let the opposite side change this list
 * through internalAdd and internalRemove.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;
import java.util.Set;

import javax.jmi.model.FileExtension;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofFileClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFMofFileImpl extends MOFMofClassImpl implements MofFile
{
	public MOFMofFileImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public final void setName(java.lang.String name)
	{
		// override with final qualifier
		super.setName(name);
	}

	/**
	 * After the superclass copies its data, each FileExtension that lists the old object has that
	 * slot pointed at this object, so the links survive the swap. For example, an extension with
	 * mofFiles [A, old] ends with [A, this]. The extensions are first copied into an array, so the
	 * loop does not walk the old object's live list while other lists are being changed.
	 */
	public void mdfReplaceData(MDFObject old, Class type)
	{
		super.mdfReplaceData(old,type);

		if((old instanceof MofFile) && MofClass.class.isAssignableFrom(type)){

			MOFMofFileImpl _old = (MOFMofFileImpl)old;
			FileExtension objects[] = _old.getFileExtensions().toArray(new FileExtension[0]);
			for(int i=0,size=objects.length; i<size; i++){
				FileExtension _tmpObject = objects[i];
				int index = _tmpObject.getMofFiles().indexOf(_old);
				_tmpObject.getMofFiles().set(index,this);
			}
			return;
		}
	}
	/**
	 * Null entries gathered by the superclass are dropped before the set is returned.
	 */
	public java.util.Set mdfGetElementContents()
	{
		Set set = super.mdfGetElementContents();
		set.remove(null);
		return set;
	}
	public Class mdfGetInterfaceClass()
	{
		return MofFile.class;
	}
	public void cleanup()
	{
		getFileExtensions().clear();
		super.cleanup();
	}
	public void canBeElementAdded(MDFListImpl source,
								  int featureId,
								  Object element)
	{
		super.canBeElementAdded(source,featureId,element);
	}
	public void canBeElementRemoved(MDFListImpl source,
									int featureId,
									Object element)
	{
		super.canBeElementRemoved(source,featureId,element);
	}
	public void mdfSetValue(java.lang.String featureName,
							Object value)
	{
		if("fileExtensions".equals(featureName)){
			// A collection replaces the extensions; each change runs through the element hooks.
			List list = getFileExtensions();
			// retainAll drops the extensions that are absent from value, and the loop then appends
			// only the new ones. Kept extensions therefore keep their positions, and an extension
			// repeated in value is added once. Example: list [A, B] with value [B, C] becomes [B],
			// then [B, C].
			list.retainAll((java.util.Collection)value);
			for(Object extension : (java.util.Collection)value){
				if(!list.contains(extension)){
					list.add(extension);
				}
			}
		}else
		{
			super.mdfSetValue(featureName,value);
		}
	}
	public void mdfSetValueByID(int featureID, Object value)
	{
		switch(featureID){
			// This is the same id that getFileExtensions gives the list wrapper and that the
			// element hooks switch on. The value becomes the list itself, with no copy, and the
			// plain assignment runs none of the hooks.
			case 1879054845:
				fileExtensions = (List)value;
				break;
			default:
				super.mdfSetValueByID(featureID,value);
		}
	}
	public Class mdfGetFeatureType(java.lang.String featureName)
	{
		return super.mdfGetFeatureType(featureName);
	}
	public Class mdfGetFeatureElementType(java.lang.String featureName)
	{
		Class newFeatureElementType;
		if("fileExtensions".equals(featureName)){
			newFeatureElementType = FileExtension.class;
		}else
		{
			newFeatureElementType = super.mdfGetFeatureElementType(featureName);
		}
		return newFeatureElementType;
	}

	public Object mdfGetValue(java.lang.String featureName)
	{
		Object newValue;
		if("fileExtensions".equals(featureName)){
			newValue = getFileExtensions();
		}else
		{
			newValue = super.mdfGetValue(featureName);
		}
		return newValue;
	}

	public Object mdfGetValueAt(java.lang.String featureName,
								int i)
	{
		Object newValue;
		if("fileExtensions".equals(featureName)){
			newValue =  (Object)getFileExtensions().get(i);
		}else
		{
			newValue = super.mdfGetValueAt(featureName,i);
		}
		return newValue;
	}

	public void mdfGetReferences(java.util.Map references)
	{
		// A removed element reports no references at all, not even the superclass ones.
		if(mdfIsRemoved())
		{
			return;
		}
		references.put("Model.MofFile.fileExtensions", getFileExtensions());
		super.mdfGetReferences(references);
	}

	public void mdfRemoveValue(java.lang.String featureName,
							   Object value)
	{
		if("fileExtensions".equals(featureName)){
			getFileExtensions().remove(value);
		}else
		{
			super.mdfRemoveValue(featureName,value);
		}
	}

	public void mdfGetReferencesInternal(java.util.Map<String, Object> references)
	{
		// Unlike mdfGetReferences, this skips the removal check and stores the backing list from
		// internalGetList. The cast needs getFileExtensions to return an MDFListImpl.
		references.put("Model.MofFile.fileExtensions", ((MDFListImpl)getFileExtensions()).internalGetList());
		super.mdfGetReferencesInternal(references);
	}
	private ru.jallezo.mdf.ext.MDFClass cachedMetaClass = null;

	public RefClass refGetClass()
	{
		// The first call looks up the MofFileClass meta object in the repository, and later calls
		// return the cached one.
		if(cachedMetaClass == null){
			cachedMetaClass = (ru.jallezo.mdf.ext.MDFClass)repository.getMetaObject(MofFileClass.class);
		}
		return cachedMetaClass;
	}

	/**
	 * Stays null until mdfSetValueByID stores a list.
	 */
	private List<FileExtension> fileExtensions = null;

	public List<FileExtension> getFileExtensions()
	{
		checkExists();
		if(fileExtensions == null){
			// While the field is null, each call builds a new wrapper, so two calls return
			// different objects over the same feature.
			return new MDFFeatureListWrapper(this,1879054845,true);
		}
		return fileExtensions;
	}

	public void elementAdded(MDFListImpl source,
							 int featureId,
							 int index,
							 Object element)
	{
		switch(featureId){
			// Links this file on the new extension first, then logs an undo entry that pairs
			// add-at with remove-at at the same index, then fires the event. The element must be a
			// MOFFileExtensionImpl, or the cast fails.
			case 1879054845:
				((MOFFileExtensionImpl)element).internalRefByMofFiles484973443(this);
				if(needUndo())
				{
					logItemAddAt((MDFListImpl)getFileExtensions(),_addAtMethod,_removeAtMethod,element,index);
				}
				if(needEvent())
				{
					fireItemAddAt("fileExtensions",element,index);
				}
				break;
			default:
				super.elementAdded(source,featureId,index,element);
		}
	}
	public void elementRemoved(MDFListImpl source,
							   int featureId,
							   int index,
							   Object element)
	{
		switch(featureId){
			// Mirrors the add case. The undo entry swaps the two methods, so undoing re-adds the
			// element at the index it was removed from.
			case 1879054845:
				((MOFFileExtensionImpl)element).internalUnrefByMofFiles484973443(this);
				if(needUndo())
				{
					logItemRemoveAt((MDFListImpl)getFileExtensions(),_removeAtMethod,_addAtMethod,element,index);
				}
				if(needEvent())
				{
					fireItemRemoveAt("fileExtensions",element,index);
				}
				break;
			default:
				super.elementRemoved(source,featureId,index,element);
		}
	}
	public void elementSetAt(MDFListImpl source,
							 int featureId,
							 int i,
							 Object old,
							 Object element)
	{
		switch(featureId){
			// The new extension is linked before the old one is unlinked. The undo entry records
			// both the old and the new element at position i.
			case 1879054845:
				((MOFFileExtensionImpl)element).internalRefByMofFiles484973443(this);
				((MOFFileExtensionImpl)old).internalUnrefByMofFiles484973443(this);
				if(needUndo())
				{
					logItemSetAt((MDFListImpl)getFileExtensions(),_setAtMethod,old,element,i);
				}
				if(needEvent())
				{
					fireItemSetAt("fileExtensions",old,element,i);
				}
				break;
			default:
				super.elementSetAt(source,featureId,i,old,element);
		}
	}
	/**
	 * Lets a FileExtension record this file on the list without going through the public add path.
	 * The cast needs getFileExtensions to return an MDFListImpl.
	 */
	public void internalRefByFileExtensions1879054845(FileExtension element)
	{
		((MDFListImpl)getFileExtensions()).internalAdd(element);
	}
	public void internalUnrefByFileExtensions1879054845(FileExtension element)
	{
		((MDFListImpl)getFileExtensions()).internalRemove(element);
	}
}
