/*
 * Stores extension and mimeType in the shared feature store but keeps mofFiles in its own field,
 * linked both ways with MofFile. A list is attached through mdfSetValueByID. The list's add,
 * remove and set hooks (elementAdded, elementRemoved, elementSetAt) update the MofFile side
 * through its internal methods, then log undo steps and fire indexed events. The MofFile side
 * changes this list through internalRefByMofFiles484973443 and internalUnrefByMofFiles484973443.
 * Every lookup by name or id answers mofFiles here and passes any other feature to the superclass.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;
import java.util.Map;

import javax.jmi.model.FileExtension;
import javax.jmi.model.FileExtensionClass;
import javax.jmi.model.MofFile;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed FileExtension; its mofFiles list (feature id 484973443) is kept two-way with
 * each MofFile's fileExtensions list (feature id 1879054845).
 */
public class MOFFileExtensionImpl extends MOFModelElementImpl implements FileExtension
{
	public MOFFileExtensionImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public String getExtension()
	{
		return (String) get(MOFFeature.EXTENSION);
	}

	public void setExtension(String value)
	{
		set(MOFFeature.EXTENSION, value);
	}

	public String getMimeType()
	{
		return (String) get(MOFFeature.MIME_TYPE);
	}

	public void setMimeType(String value)
	{
		set(MOFFeature.MIME_TYPE, value);
	}

	/**
	 * Stays null until mdfSetValueByID attaches a list; reads before that get a detached wrapper.
	 */
	private List<MofFile> mofFiles;

	public List<MofFile> getMofFiles()
	{
		// Runs before the null test, so the check applies whether or not a list is attached.
		checkExists();
		// While no list has been assigned, each call returns a fresh wrapper that attaches itself
		// through mdfSetValueByID on its first add.
		if (mofFiles == null) {
			return new MDFFeatureListWrapper(this, 484973443, true);
		}
		return mofFiles;
	}

	public void mdfSetValueByID(int featureID, Object value)
	{
		switch (featureID) {
			case 484973443:
				// Takes any List without checking its elements; other ids fall through to the
				// superclass.
				mofFiles = (List) value;
				break;
			default:
				super.mdfSetValueByID(featureID, value);
		}
	}

	public void elementAdded(MDFListImpl source, int featureId, int index, Object element)
	{
		switch (featureId) {
			case 484973443:
				((MOFMofFileImpl) element).internalRefByFileExtensions1879054845(this);
				if (needUndo()) {
					// The add-at and remove-at methods are logged with the element and index;
					// elementRemoved passes the same two in the opposite order.
					logItemAddAt((MDFListImpl) getMofFiles(), _addAtMethod, _removeAtMethod, element, index);
				}
				if (needEvent()) {
					fireItemAddAt("mofFiles", element, index);
				}
				break;
			default:
				super.elementAdded(source, featureId, index, element);
		}
	}

	public void elementRemoved(MDFListImpl source, int featureId, int index, Object element)
	{
		switch (featureId) {
			case 484973443:
				((MOFMofFileImpl) element).internalUnrefByFileExtensions1879054845(this);
				if (needUndo()) {
					logItemRemoveAt((MDFListImpl) getMofFiles(), _removeAtMethod, _addAtMethod, element, index);
				}
				if (needEvent()) {
					fireItemRemoveAt("mofFiles", element, index);
				}
				break;
			default:
				super.elementRemoved(source, featureId, index, element);
		}
	}

	public void elementSetAt(MDFListImpl source, int featureId, int i, Object old, Object element)
	{
		switch (featureId) {
			// Links the new file before unlinking the old one, so the MofFile side sees a set as
			// an add followed by a remove.
			case 484973443:
				((MOFMofFileImpl) element).internalRefByFileExtensions1879054845(this);
				((MOFMofFileImpl) old).internalUnrefByFileExtensions1879054845(this);
				if (needUndo()) {
					logItemSetAt((MDFListImpl) getMofFiles(), _setAtMethod, old, element, i);
				}
				if (needEvent()) {
					fireItemSetAt("mofFiles", old, element, i);
				}
				break;
			default:
				super.elementSetAt(source, featureId, i, old, element);
		}
	}

	public void internalElementAdded(MDFListImpl source, int featureId, Object element)
	{
		// Fires only an add event without an index. Unlike elementAdded, it neither touches the
		// MofFile side nor logs undo.
		if (featureId == 484973443) {
			if (needEvent())
				fireItemAdd("mofFiles", element);
		} else {
			super.internalElementAdded(source, featureId, element);
		}
	}

	public void internalElementRemoved(MDFListImpl source, int featureId, Object element)
	{
		// Counterpart of internalElementAdded: a remove event only, with no index, no undo entry
		// and no MofFile update.
		if (featureId == 484973443) {
			if (needEvent())
				fireItemRemove("mofFiles", element);
		} else {
			super.internalElementRemoved(source, featureId, element);
		}
	}

	/**
	 * Adds without triggering the element hooks; the MofFile side calls this.
	 */
	public void internalRefByMofFiles484973443(MofFile element)
	{
		((MDFListImpl) getMofFiles()).internalAdd(element);
	}

	public void internalUnrefByMofFiles484973443(MofFile element)
	{
		((MDFListImpl) getMofFiles()).internalRemove(element);
	}

	public Object mdfGetValue(String featureName)
	{
		// Access by name mirrors the id switch: mofFiles is answered here and every other name
		// goes to the superclass.
		if ("mofFiles".equals(featureName))
			return getMofFiles();
		return super.mdfGetValue(featureName);
	}

	public Object mdfGetValueAt(String featureName, int i)
	{
		if ("mofFiles".equals(featureName))
			return getMofFiles().get(i);
		return super.mdfGetValueAt(featureName, i);
	}

	public void mdfRemoveValue(String featureName, Object value)
	{
		// Removes through the list rather than the field, so it follows the same path as a caller
		// removing from getMofFiles().
		if ("mofFiles".equals(featureName))
			getMofFiles().remove(value);
		else
			super.mdfRemoveValue(featureName, value);
	}

	public Class mdfGetFeatureType(String featureName)
	{
		if ("mofFiles".equals(featureName))
			return List.class;
		return super.mdfGetFeatureType(featureName);
	}

	public Class mdfGetFeatureElementType(String featureName)
	{
		if ("mofFiles".equals(featureName))
			return MofFile.class;
		return super.mdfGetFeatureElementType(featureName);
	}

	public void mdfGetReferences(Map references)
	{
		// A removed object contributes nothing, not even inherited references, because the early
		// return also skips the superclass call.
		if (mdfIsRemoved())
			return;
		// Puts whatever getMofFiles returns, which is a fresh unattached wrapper while no list is
		// attached.
		references.put("Model.FileExtension.mofFiles", getMofFiles());
		super.mdfGetReferences(references);
	}

	public void mdfGetReferencesInternal(Map<String, Object> references)
	{
		// Has no removed check and unwraps to the underlying list with internalGetList; the cast
		// requires getMofFiles to return an MDFListImpl.
		references.put("Model.FileExtension.mofFiles", ((MDFListImpl) getMofFiles()).internalGetList());
		super.mdfGetReferencesInternal(references);
	}

	/**
	 * The files are cleared first, so each removal unlinks this extension from the file side.
	 */
	public void cleanup()
	{
		getMofFiles().clear();
		super.cleanup();
	}

	public Class mdfGetInterfaceClass()
	{
		return FileExtension.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		if (cachedMetaClass == null) {
			// Looked up only while the cache is empty; later calls reuse the same proxy.
			cachedMetaClass = (MDFClass) repository.getMetaObject(FileExtensionClass.class);
		}
		return cachedMetaClass;
	}
}
