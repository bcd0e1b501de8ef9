/*
 * Gives typed access to an Import's visibility, clustering flag and imported namespace, all held
 * in the shared feature store. The ImportClass proxy is looked up once and cached on the first
 * refGetClass call.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Import;
import javax.jmi.model.ImportClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Import; the imported namespace lists it as importer.
 */
public class MOFImportImpl extends MOFModelElementImpl implements Import
{
	public MOFImportImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public VisibilityKind getVisibility()
	{
		return (VisibilityKind) get(MOFFeature.I_VISIBILITY);
	}

	public void setVisibility(VisibilityKind value)
	{
		set(MOFFeature.I_VISIBILITY, value);
	}

	public boolean isClustered()
	{
		return getBoolean(MOFFeature.IS_CLUSTERED);
	}

	public void setClustered(boolean value)
	{
		set(MOFFeature.IS_CLUSTERED, Boolean.valueOf(value));
	}

	public Namespace getImportedNamespace()
	{
		return (Namespace) get(MOFFeature.IMPORTED_NAMESPACE);
	}

	/**
	 * IMPORTED_NAMESPACE is paired with Namespace.importer, so this goes through the generic store
	 * that keeps the opposite end in step.
	 */
	public void setImportedNamespace(Namespace value)
	{
		set(MOFFeature.IMPORTED_NAMESPACE, value);
	}

	public Class mdfGetInterfaceClass()
	{
		return Import.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		// Repository lookup only while the cache is empty.
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(ImportClass.class);
		}
		return cachedMetaClass;
	}
}
