package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.MultiplicityType;

import org.xml.sax.Attributes;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Reads a metamodel given in the OMG MOF 1.4 XMI 1.1 form (Model:Class, Model:Attribute, ...,
 * the features as attributes or as Model.&lt;Type&gt;.&lt;feature&gt; elements, links by
 * xmi.id/xmi.idref) into a MOFModelPackageImpl. It supplies the MOF names of the metaclasses and
 * associations, the MOF enumerations and the MultiplicityType struct; the feature types are
 * those of the MOF implementation, so the features of the extended MOF are read as well.
 */
public class MOFModelPackageXMIReader extends XMI11ReaderSAX2
{
	public MOFModelPackageXMIReader()
	{
	}

	/**
	 * The element name without a namespace prefix: "Model:Class" and "Class" both give "Class".
	 */
	private static String localName(String name)
	{
		return name.substring(name.lastIndexOf(':') + 1);
	}

	/**
	 * Strips the namespace prefix and then a leading "Model.", so "Model:Class" and "Model.Class"
	 * both look up "Class". The result is null when no MOF metaclass has that name.
	 */
	public Class<?> getClass4LocalName(String name)
	{
		String local = localName(name);
		if (local.startsWith("Model."))
			local = local.substring("Model.".length());
		return MOFModelPackageImpl.getInterfaceForMofName(local);
	}

	public Class<?> getClassClass(String nsURI, String name)
	{
		Class<?> instanceInterface = getClass4LocalName(name);
		// An unknown element name gives null here instead of asking for the proxy of a null
		// interface.
		return instanceInterface == null ? null : MOFModelPackageImpl.getClassProxyInterface(instanceInterface);
	}

	public String getQualifiedName(String nsURI, String name)
	{
		// The nsURI is ignored, and the prefix is always replaced by "Model.": "Model:Class" gives
		// "Model.Class".
		return "Model." + localName(name);
	}

	public Class<?> getAssociationClass(String namesp, String name)
	{
		return MOFModelPackageImpl.getAssociationInterface(localName(name));
	}

	public Object getEnumValue(Class enumClass, String label)
	{
		return MOFModelPackageImpl.getEnumValue(enumClass, label);
	}

	/**
	 * MultiplicityType is the only MOF struct; its fields come as lower, upper, isOrdered,
	 * isUnique.
	 */
	public Object getStructObject(Class structClass, List fields)
	{
		// Any struct other than MultiplicityType is rejected.
		if (structClass != MultiplicityType.class)
			throw new IllegalArgumentException("unknown struct " + structClass.getName());
		// Fields are taken by position and trimmed. Fewer than four fields throws
		// IndexOutOfBoundsException, and a non-numeric bound throws NumberFormatException. A flag
		// is true only for "true", in any case.
		return new MOFMultiplicityTypeImpl(Integer.parseInt(((String) fields.get(0)).trim()),
				Integer.parseInt(((String) fields.get(1)).trim()),
				Boolean.valueOf(((String) fields.get(2)).trim()).booleanValue(),
				Boolean.valueOf(((String) fields.get(3)).trim()).booleanValue());
	}

	/**
	 * Keeps the xmi.id and xmi.uuid of the element, so the metamodel elements keep the ids of the
	 * file, then sets the features given as attributes.
	 */
	public void processElementAttributes(MDFObject e, Attributes atts)
	{
		String xmiId = atts.getValue("xmi.id");
		if (xmiId != null)
			e.mdfSetXmiId(xmiId);
		String uuid = atts.getValue("xmi.uuid");
		if (uuid != null)
			e.mdfSetUUID(uuid);
		// The ids are set before the features given as attributes are applied.
		super.processElementAttributes(e, atts);
	}

	/**
	 * The type of a feature of the MOF implementation (a multi-valued one is a List); features
	 * kept by single implementation classes, such as TypedElement.type, MofPackage.nsURI and
	 * MofFile.fileExtensions, are found through their getters.
	 */
	protected Class<?> getFeatureType(MDFObject e, String feature)
	{
		if (e instanceof MOFModelElementImpl) {
			MOFFeature f = ((MOFModelElementImpl) e).feature(feature);
			// A feature this element does not declare falls through to the getter-based lookup of
			// the superclass.
			if (f != null)
				return f.many ? List.class : f.type;
		}
		return super.getFeatureType(e, feature);
	}
}
