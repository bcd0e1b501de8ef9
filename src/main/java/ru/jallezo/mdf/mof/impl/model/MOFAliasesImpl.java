/*
 * Each typed Aliases method is one call into the link logic of MOFAssociationProxyImpl. Import
 * objects hold their namespace in importedNamespace and namespaces hold their importers in
 * importer, so both query directions read a feature. A new link is stored through
 * importedNamespace.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;

import javax.jmi.model.Aliases;
import javax.jmi.model.Import;
import javax.jmi.model.Namespace;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association Aliases (Import.importedNamespace and its other end, Namespace.importer).
 */
public class MOFAliasesImpl extends MOFAssociationProxyImpl implements Aliases
{
	public MOFAliasesImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Order is end1 name, type and feature toward end2, then the same for end2; refQuery picks
		// an end by the names importer and imported.
		super(outermostPackage, "Aliases", "importer", Import.class, "importedNamespace", "imported", Namespace.class, "importer");
	}

	public boolean exists(Import importer, Namespace imported)
	{
		return linkExists(importer, imported);
	}

	public Collection getImporter(Namespace imported)
	{
		return end1Of(imported);
	}

	public Namespace getImported(Import importer)
	{
		// Only the first linked namespace is returned, or null when there is none.
		return (Namespace) single(end2Of(importer));
	}

	public boolean add(Import importer, Namespace imported)
	{
		return addLink(importer, imported);
	}

	public boolean remove(Import importer, Namespace imported)
	{
		return removeLink(importer, imported);
	}
}
