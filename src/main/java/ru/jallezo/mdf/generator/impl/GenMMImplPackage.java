/*
 * Writes the Java source of a MOF package's implementation class, line by line, through the
 * inherited writer helpers (line, sblock, sif, eblock and similar). The constructor drives the
 * whole run. It reads generator properties, writes the class header and a no-argument constructor,
 * then branches on the kind of package. The outermost package gets repository-wide factories,
 * lookups, serialization and capability flags, built from the generator's lists of all classes,
 * associations, packages and enumerations; other packages get only constructors and getNsURI.
 * Every package then gets getters and creators for its own contents, and packages without
 * supertypes also get the JMI reflective methods. Several emitters split large output into
 * numbered helper methods, and some share fields such as associationClassCount and
 * switchCaseCount, so their call order matters.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.mdf.exception.MDFUnkownClassException;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.jmi.model.Association;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.jmi.NameTree;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.impl.IMDFModelSerializationReader;
import ru.jallezo.mdf.impl.IMDFModelSerializationWriter;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFPackageImpl;
import ru.jallezo.mdf.impl.xmi.XMIState;

/**
 * Generates the implementation class of a MOF package.
 *
 */
public final class GenMMImplPackage extends GenMMImplWriter {

	/**
	 * The package whose implementation class is written. It is set before generateClassHeader
	 * runs, read by almost every emitter, and compared by identity in generatePackageIdentityCase.
	 */
	private MofPackage                                   mofPackage                  = null;
	private String                                       _name;
	private String                                       businessHookPrefix;

	/**
	 * Number of getAssociationClass_N methods written by generateAssociationClasses.
	 * generateGetMetaObject reads it afterwards to emit one call per part, so it stays 0 until
	 * that method has run.
	 */
	private int                                          associationClassCount       = 0;
	/**
	 * Both hook flags come from generator properties in the constructor. They decide which class
	 * each case of create_N instantiates (see generateCreateMethodPart).
	 */
	private boolean                                      generateSimpleBehaviorHook;
	private boolean                                      generateBusinessHook;

	// ----------------------------------------------------------------------------

	/**
	 * Generates the package implementation class for the given <code>MofPackage</code>.
	 *
	 * @param generator The generator
	 * @param mofPackage The package
	 * @param jmi The JMI analyzer
	 */
	public GenMMImplPackage(GenMM generator, MofPackage mofPackage, JMIUtil jmi)
	throws IOException, GGenException {
		// The output file is named after the package's implementation class (the name with the
		// "Package" suffix) plus ".java", and it is placed in the package's Java class package.
		super(
				generator,
				jmi.javaClassPackage(mofPackage),
				jmi.nameOfClass(getName(jmi, mofPackage), "Package")
				+ ".java",
				jmi);
		_name = generator.getProperty("impl.repository.name");
		// A flag is on only when its property is exactly "true"; a missing property or any other
		// text leaves it false.
		generateSimpleBehaviorHook = "true".equals(generator.getProperty("simpleBehaviorHook.generate")); 
		generateBusinessHook = "true".equals(generator.getProperty("generateBuisinessHook")); 
		businessHookPrefix = "";
		// The hook prefix is read only when business hooks are on. Without the property it falls
		// back to "G"; when hooks are off it stays the empty string.
		if (generateBusinessHook) {
			businessHookPrefix = generator.getProperty("businessHookPrefix");
			if(businessHookPrefix == null) {
				businessHookPrefix = "G";
			}
		}
		this.mofPackage = mofPackage;
		// The try/finally calls close() even when an emitter throws partway through generation.
		try {
			generateClassHeader();
			// This block is the generated class body. It is closed by the eblock after
			// generateAbstractMethods, so every emitter called below writes members into it.
			sblock();
			line("public "
					+ jmi.nameOfClass(name(mofPackage), "Package")
					+ "()");
			sblock();
			line("super();");

			// The generated constructor of the outermost package calls buildName2EnumMap(), a
			// method that exists only because generateName2EnumMap runs in the outermost branch
			// below. The container-support and rights-management values are written as literals
			// taken from the JMI analyzer at generation time.
			if (isOutermostPackage()) {
				line("setResuableContainerSupport("
						+ (jmi.isGenerateContainerSupport() && jmi.isContainerSupportInOutermostEnabled())
						+ ");");
				line("_isRightsManagementInitiallyEnabled = "+jmi.isAuthorityCheckEnabled()+";");
				line("buildName2EnumMap();");
			}
			eblock();
			if (isOutermostPackage()) {
				generateConstructorsForOutermostPackage(this.mofPackage, "Package");
				generateCreateMetaObject();
				generateCreateInterfaceClassForProxy();
				generateCreateByClassMethod();
				generateGetMetaObject();
				generateXMISupport(mofPackage);
				generateName2EnumMap();
				generateFileBaseClasses();
				generateReuseUnitBaseClasses();
				generateQuickAttributeAccess();
				generateSerializationSupport();
				generateNameUniquenessSuffixSupport();
				generateDetachModelReferences();
				generateGetNsURIs();
				generateHasNamespaceSupport();
				genMdfGetModelInfo(generator.getConverter());
				generateMarkerAttributeTags();
				generateGetMarkerTag();
				generateTimeSliceSupport();
				generateFeatureInfoSupport();
				generateReferenceIteratorSupport();
				
			} else {
				// Nested packages get only their constructors and a getNsURI that returns their
				// own namespace URI; the repository-wide members live on the outermost package.
				generateConstructors(this.mofPackage, "Package");
				generateNsURI(mofPackage);
			}
			// Every package, outermost or not, gets getters and creators for its direct contents.
			// The reflective methods follow only for packages without supertypes.
			generateMethods();
			generateAbstractMethods();

			eblock();
		} finally {
			close();
		}
	}

	private void generateNameUniquenessSuffixSupport() {
		// The override is written at most once. The return leaves both loops, so a further
		// INTERNAL tag that also holds nameUniquenessSuffix does not emit the method again.
		for (Tag tag : _generator.getAllTags()) {
			// Only tags whose id equals the INTERNAL tag name are searched, and only their
			// Attribute elements named nameUniquenessSuffix count. When none exists, no override
			// is written.
			if (MDFTag.INTERNAL.getTagName().equals(tag.getTagId())) {
				for (Object element : tag.getElements()) {
					if (element instanceof Attribute) {
						Attribute attribute = (Attribute) element;
						if ("nameUniquenessSuffix".equals(attribute.getName())) {
							override();
							line("public boolean mdfSupportsNameUniquenessSuffix()");
							sblock();
							line("return true;");
							eblock();
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Emits an override whose generated body always reports quick attribute access as available.
	 */
	private void generateQuickAttributeAccess() {
		override();
		line("public boolean hasQuickAttributeAccess()");
		line("//Generated by GenMMImplPackage#generateQuickAttributeAccess");
		sblock();
		line("return true;");
		eblock();
	}
	
	/**
	 * Write methods are emitted before read methods. Both walk getAllClasses in the same order and
	 * skip abstract classes, so the generated reader consumes the per-class records in the order
	 * the generated writer produced them.
	 */
	private void generateSerializationSupport() {
		generateSerializationWriteMethods();
		generateSerializationReadMethods();
	}
	
	/**
	 * Counts the non-abstract classes. The count is written into the generated code as the initial
	 * capacity of the list of meta classes.
	 */
	private int countConcreteClasses() {
		int result = 0;
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			if (! mofClass.isAbstract()) {
				result++;
			}	
		}
		return result;
	}
	
	private void generateSerializationWriteMethods() {
		// A fresh random ID is drawn on every generation run and written as a constant. The
		// generated reader compares it with the value in the stream twice, so a stream written by
		// code from another generation run normally makes it throw
		// MDFIncorrectSerializationException.
		long serialversionID = new Random().nextLong();
		line("private static final long SERIALVERSION_ID = "+serialversionID +"L;");
		override();
		line("protected long getSerialVersionID()");
		sblock();
		line("return SERIALVERSION_ID;");
		eblock();
		
		override();
		line("public boolean supportsSerialization()");
		sblock();
		line("return true;");
		eblock();
		
		override();
		line("public void internalWriteModel("+IMDFModelSerializationWriter.class.getCanonicalName()+" writer) throws "+IOException.class.getCanonicalName());
		sblock();
		// The list collects meta classes in write order. It is passed into every split part, so
		// the relation pass after the loop sees the classes from all parts.
		line("List<"+MDFClassImpl.class.getCanonicalName()+"> mdfClassesOfOutermost = new "+ArrayList.class.getCanonicalName()+"<>("+countConcreteClasses()+");");
		line( MDFClassImpl.class.getCanonicalName()+" mdfClass = null;");
		int count = 0;
		int count_1 = 0;
		
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			if (! mofClass.isAbstract()) {
				count++;
				// Every 500th concrete class starts a new method. The call to internalWriteModel_N
				// is written into the method currently open, that method is closed, and the new
				// private part opens with its own mdfClass local. With 1200 concrete classes,
				// internalWriteModel holds classes 1 to 499 and calls _0 (500 to 999), which in
				// turn calls _1 (1000 to 1200). The closing lines after the loop therefore land in
				// the last part.
				if (count % 500 == 0) {
					// Methode in mehrere Methoden aufteilen
					line("internalWriteModel_"+ count_1+"(writer, mdfClassesOfOutermost);");
					eblock();
					line("private void internalWriteModel_"+ count_1++ +"("+IMDFModelSerializationWriter.class.getCanonicalName()+" writer, List<"+MDFClassImpl.class.getCanonicalName()+"> mdfClassesOfOutermost) throws "+IOException.class.getCanonicalName());
					sblock();
					line( MDFClassImpl.class.getCanonicalName()+" mdfClass = null;");
				}	
				// For each concrete class, the generated code looks up its meta class through the
				// proxy type, writes its instance artifacts, and keeps the class for the relation
				// pass when the lookup returned non-null.
				line("mdfClass = ("+ MDFClassImpl.class.getCanonicalName()+") internalGetMetaObject("+_jmi.type(mofClass)+"Class.class"+");");
				line("writer.writeInstanceArtifactsOfMDFClass(mdfClass);");
				sif("mdfClass != null");
				  line("mdfClassesOfOutermost.add(mdfClass);");
				eif();
			}
		}
		// The serial version ID is written between the instance pass and the relation pass and
		// again after the relation pass. The generated reader checks it at both points, so a
		// mismatch is reported for the section where it occurred.
		line("writer.writeSerialVersionID(getSerialVersionID());");
		line("//write relations");
		sfor( MDFClassImpl.class.getCanonicalName()+" clazz : mdfClassesOfOutermost");
		  line("writer.writeRelationsOfArtifactsOfProxyClass(clazz);");
		efor();
		line("writer.writeSerialVersionID(getSerialVersionID());");
		eblock();	
	}
	
	private void generateSerializationReadMethods() {
		override();
		line("public void internalReadModel("+IMDFModelSerializationReader.class.getCanonicalName()+" reader) throws "+IOException.class.getCanonicalName()+","+MDFIncorrectSerializationException.class.getCanonicalName());
		sblock();
		// The reader mirrors the writer. For each concrete class, in the same order, it reads an
		// artifact count. Only when the count is positive does it get or create the meta class,
		// read that many instances, and record the class with its count for the relation pass.
		line("int artifactCount = 0;");
		line( MDFClassImpl.class.getCanonicalName()+" mdfClass = null;");
		line("List<"+MDFOutermostPackageImpl.DeSerializationClassCount.class.getCanonicalName()+"> mdfClassesOfOutermost = new "+ArrayList.class.getCanonicalName()+"<>("+countConcreteClasses()+");");
		
		int count = 0;
		int count_1 = 0;
		
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			if (! mofClass.isAbstract()) {
				count++;
				// Splitting follows the writer's rule, so reader part N covers the same classes as
				// writer part N. Each part redeclares artifactCount and mdfClass because they are
				// locals of the generated method.
				if (count % 500 == 0) {
					// Methode in mehrere Methoden aufteilen
					line("internalReadModel_"+ count_1 + "(reader,mdfClassesOfOutermost);");
					eblock();
					line("private void internalReadModel_"+ count_1++ +   "("+IMDFModelSerializationReader.class.getCanonicalName()+" reader, List<"+ MDFOutermostPackageImpl.DeSerializationClassCount.class.getCanonicalName()+"> mdfClassesOfOutermost) throws "+IOException.class.getCanonicalName()+","+MDFIncorrectSerializationException.class.getCanonicalName());
					sblock();
					line("int artifactCount = 0;");
					line( MDFClassImpl.class.getCanonicalName()+" mdfClass = null;");
				}
				line("artifactCount = reader.readArtifactCount();");
				sif("artifactCount > 0");
				  // A missing meta class is constructed with this package and stored in
				  // _metaObjects under its proxy class, so later lookups return the same instance.
				  line("mdfClass = (ru.jallezo.mdf.impl.MDFClassImpl) _metaObjects.get("+_jmi.type(mofClass)+"Class.class);");
				  sif("mdfClass == null");
					line("mdfClass = new "+_jmi.javaClassPackage(container(mofClass))+"."+_jmi.nameOfClass(name(mofClass), "Class")+"( this );");
					line("_metaObjects.put("+_jmi.type(mofClass)+"Class.class, mdfClass);");
				  eif();
				  line("reader.readInstanceArtifactsOfMDFClass(mdfClass,artifactCount);");
				  line("mdfClassesOfOutermost.add(new "+ MDFOutermostPackageImpl.DeSerializationClassCount.class.getCanonicalName()+"(mdfClass,artifactCount));");
				eif();
				
			}
		}
		sif("getSerialVersionID() != reader.readSerialVersionID()");
			line("throw new "+ MDFIncorrectSerializationException.class.getCanonicalName()+"(\"SerialversionID does not match - artifacts and attributes where not read correctly\");");
		eif();
		
		line("//read relations");
		// Relations are read only for the classes recorded with a positive count, each with the
		// count read during the instance pass.
		sfor(MDFOutermostPackageImpl.DeSerializationClassCount.class.getCanonicalName()+" clazzAndCount : mdfClassesOfOutermost");
		  line("reader.readRelationsOfArtifactsOfProxyClass(clazzAndCount.getMdfClass(),clazzAndCount.getCount());");
		efor();
		
		sif("getSerialVersionID() != reader.readSerialVersionID()");
			line("throw new "+ MDFIncorrectSerializationException.class.getCanonicalName()+"(\"SerialversionID does not match - relations where not read correctly\");");
		eif();
		
		
		eblock();	
	}
	
	/**
	 * Emits internalDetachModelReferences. It replaces the cache used by the generated
	 * getMetaObject(RefObject) with a new empty map, so later lookups fill it again from the name
	 * comparisons.
	 */
	private void generateDetachModelReferences() {
		override();
		line("public void internalDetachModelReferences()");
		sblock();
		line("_metaObject2BaseObject = new HashMap();");
		eblock();
	}
	
	/**
	 * Emits a mapping from a class proxy type (XClass) to its instance interface (X), with one
	 * identity comparison per class in the generator's full list. An unknown proxy class raises a
	 * RuntimeException.
	 */
	private void generateCreateInterfaceClassForProxy() {
		println();
		line("protected Class<? extends "+MDFObject.class.getCanonicalName()+"> createInterfaceClassForMetaObjectProxyClass(Class<? extends "+ RefClass.class.getCanonicalName()+"> metaObjectProxyClass)");
		sblock();
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			generateInterfaceClassCase(mofClass, "metaObjectProxyClass");
		} 
		line("throw new RuntimeException(\"Unknow interface: \" + metaObjectProxyClass.getName());");
		eblock();
	}

	private boolean isOutermostPackage() {
		return _jmi.isOutermostPackage(mofPackage);
	}
	
	/**
	 * Generates the methods of the implementation class.
	 *
	 */
	public void generateMethods() {
		// Contents are dispatched by MOF kind. Imports, nested packages and classes get lazy
		// getters, and associations get one only when association meta access is on. Data types
		// are dereferenced first and then get a struct or enum creator. Other data types and other
		// kinds of content produce nothing.
		Object[] contents = mofPackage.getContents().toArray();

		for (int i = 0; i < contents.length; i++) {
			if (contents[i] instanceof Import) {
				generateImportedPackageGetter((Import) contents[i]);
			} else if (contents[i] instanceof MofPackage) {
				generatePackageGetter((MofPackage) contents[i]);
			} else if (contents[i] instanceof MofClass) {
				generateClassGetter((MofClass) contents[i]);
			} else if (contents[i] instanceof Association) {
				if (_jmi.isAssociationMetaAccess())
					generateAssociationGetter((Association) contents[i]);
			} else if (contents[i] instanceof DataType) {
				DataType type = (DataType) _jmi.dereference((DataType) contents[i]);
				if (_jmi.isStruct(type)) {
					generateStructCreator((StructureType) type);
				} else if (_jmi.isEnum(type)) {
					generateEnumCreator((EnumerationType) type);
				}
			}
		}
	}

	/**
	 * Generates the abstract methods of the implementation class
	 *
	 */
	public void rootAbstractMethods() {
		// Written only for packages without supertypes (see generateAbstractMethods); a subpackage
		// inherits these methods from the implementation class it extends.
		refPackageMethods();
		refBaseObjectMethods(mofPackage);
		mdfGetInterfaceClass(mofPackage);
	}

	/**
	 * Generate <code>RefPackage</code> methods.
	 */
	protected void refPackageMethods() {
		// Association lookups are omitted when association meta access is off; the class, package,
		// struct, enum and delete methods are always written.
		generateRefGetClass();
		if (_jmi.isAssociationMetaAccess())
			generateRefGetAssociation();
		generateRefGetPackage();
		generateRefGetAllPackages();
		if (_jmi.isAssociationMetaAccess())
			generateRefGetAllAssociations();
		generateRefGetAllClasses();
		generateRefCreateStruct();
		generateRefCreateEnum();
		generateRefDelete();
	}
	
	/**
	 * <pre>
	 * public RefClass refGetClass(RefObject type) 
	 * {
	 * 	if (type == null) throw new NullPointerException();
	 *
	 *	if (MDFBaseObjectImpl.checkQualifiedName( type, "JMI", "ItemContainer" ))
	 *		return getItemContainerClass();
	 *	throw new InvalidCallException(null);
	 * }
	 * public RefClass refGetClass(String type) 
	 * {
	 * 	if (type == null) throw new NullPointerException();
	 *
	 *	if ("ItemContainer".equals(type))
	 *		return getItemContainerClass();
	 *	throw new InvalidCallException(null);
	 * }
	 * </pre>
	 */
	private void generateRefGetClass()
	{
		println();
		// The RefObject overload matches by full qualified name through checkQualifiedName, while
		// the String overload below compares only the simple name. Both cover only classes
		// directly contained in this package and throw InvalidCallException when nothing matches.
		line("public " + REF_CLASS + " refGetClass(" + REF_OBJECT + " type)");
		sblock();
		nullPointerExceptionControl("type");

		// gehe alle Klassen durch
		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof MofClass) {
				MofClass mofClass = (MofClass) obj;

				sif(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( type, "
						+ _jmi.getQualifiedNameAsParamList(mofClass) + " )");
				line("return get" + _jmi.nameOfInterface(mofClass) + "();");
				eif();
			}
		}
		line("throw new javax.jmi.reflect.InvalidCallException( null );");
		eblock();

		println();
		line("public " + REF_CLASS + " refGetClass(String type)");
		sblock();
		nullPointerExceptionControl("type");

		// gehe alle Klassen durch
		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof MofClass) {
				MofClass mofClass = (MofClass) obj;

				sif("\"" + getName(mofClass) + "\".equals(type)");
				line("return get" + _jmi.nameOfInterface(mofClass) + "();");
				eif();
			}
		}
		line("throw new javax.jmi.reflect.InvalidCallException( null );");
		eblock();
	}

	/**
	 * Generates the <code>refGetAssociation</code> methods.
	 */
	private void generateRefGetAssociation() {
		println();
		// Same structure as refGetClass, restricted to associations directly contained in this
		// package.
		line("public " + REF_ASSOCIATION + " refGetAssociation(" + REF_OBJECT + " association)");
		sblock();
		nullPointerExceptionControl("association");

		// gehe alle Associations durch
		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof Association) {
				Association mofAssociation = (Association) obj;

				sif(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( association, "
						+ _jmi.getQualifiedNameAsParamList(mofAssociation) + " )");
				line("return get" + _jmi.nameOfInterface(mofAssociation) + "();");
				eif();
			}
		}

		line("throw new javax.jmi.reflect.InvalidCallException(null);");
		eblock();

		println();
		line("public " + REF_ASSOCIATION + " refGetAssociation(String association)");
		sblock();
		nullPointerExceptionControl("association");

		// gehe alle Associations durch
		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof Association) {
				Association mofAssociation = (Association) obj;

				sif("\"" + getName(mofAssociation) + "\".equals(association)");
				line("return get" + _jmi.nameOfInterface(mofAssociation) + "();");
				eif();
			}
		}

		line("throw new javax.jmi.reflect.InvalidCallException(null);");
		eblock();
	}

	/**
	 * <pre>
	 * public RefPackage refGetPackage(RefObject nestedPackage) 
	 * {
	 * 	if (nestedPackage == null) throw new NullPointerException();
	 *
	 *	if (MDFBaseObjectImpl.checkQualifiedName( nestedPackage, "JMI" ))
	 *		return getJMIPackage();
	 *	throw new TypeMismatchException(null,null,null);
	 * }
	 *
	 * public RefPackage refGetPackage(String nestedPackage) 
	 * {
	 * 	if (nestedPackage == null) throw new NullPointerException();
	 *
	 * 	if ("JMI".equals(nestedPackage))
	 *		return getJMIPackage();
	 *	throw new TypeMismatchException(null,null,null);
	 * </pre>
	 */
	private void generateRefGetPackage()
	{
		println();
		// Candidates are the nested packages plus imports that are clustered and import a
		// MofPackage; unclustered imports and imports of other namespaces are ignored. A miss
		// throws TypeMismatchException rather than InvalidCallException.
		line("public " + REF_PACKAGE + " refGetPackage(" + REF_OBJECT + " nestedPackage)");
		sblock();
		nullPointerExceptionControl("nestedPackage");

		// gehe alle Pakete durch
		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof MofPackage) {
				MofPackage mofPkg = (MofPackage) obj;

				sif(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( nestedPackage, "
						+ _jmi.getQualifiedNameAsParamList(mofPkg) + " )");
				line("return get" + _jmi.nameOfInterface(mofPkg) + "();");
				eif();
			} else if (obj instanceof Import) {
				Import importedPackage = (Import) obj;
				Namespace importedNamespace = importedPackage.getImportedNamespace();
				if (importedNamespace instanceof MofPackage && importedPackage.isClustered()) {
					MofPackage mofPkg = (MofPackage) importedNamespace;

					sif(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( nestedPackage, "
							+ _jmi.getQualifiedNameAsParamList(mofPkg) + " )");
					line("return get" + _jmi.nameOfInterface(mofPkg) + "();");
					eif();
				}
			}
		}

		line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();

		println();
		line("public " + REF_PACKAGE + " refGetPackage(String nestedPackage)");
		sblock();
		nullPointerExceptionControl("nestedPackage");

		// gehe alle Pakete durch
		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof MofPackage) {
				MofPackage mofPkg = (MofPackage) obj;

				sif("\"" + getName(mofPkg) + "\".equals(nestedPackage)");
				line("return get" + _jmi.nameOfInterface(mofPkg) + "();");
				eif();
			} else if (obj instanceof Import) {
				Import importedPackage = (Import) obj;
				Namespace importedNamespace = importedPackage.getImportedNamespace();
				if (importedNamespace instanceof MofPackage && importedPackage.isClustered()) {
					MofPackage mofPkg = (MofPackage) importedNamespace;

					sif("\"" + getName(mofPkg) + "\".equals(nestedPackage)");
					line("return get" + _jmi.nameOfInterface(mofPkg) + "();");
					eif();
				}
			}
		}

		line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();

	}

	/**
	 * <pre>
	 * private Collection allPackages;
	 *
	 * public Collection refGetAllPackages() 
	 * {
	 * 	if (allPackages == null) 
	 *	{
	 * 		List list = new ArrayList();
	 *
	 *		list.add(repository.getMetaObject(JMIPackage.class));
	 * 		list.add(repository.getMetaObject(ModelPackage.class));
	 *
	 * 		allPackages = Collections.unmodifiableList(list);
	 * 	}
	 *
	 * 	return allPackages;
	 * }
	 * </pre>
	 */
	private void generateRefGetAllPackages()
	{
		println();
		// The generated collection is built on the first call and cached in allPackages as an
		// unmodifiable list. It holds the repository meta objects of the same packages
		// refGetPackage can return.
		line("private java.util.Collection allPackages;");
		println();
		line("public java.util.Collection refGetAllPackages()");
		sblock();
		sif("allPackages == null");

		line("java.util.List list = new java.util.ArrayList();");

		// gehe alle Pakete durch
		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof MofPackage) {
				MofPackage mofPkg = (MofPackage) obj;

				sline("list.add(repository.getMetaObject(");
				println(_jmi.javaInterfacePackage(mofPkg) + "."
						+ _jmi.nameOfInterface(mofPkg) + "Package.class) );");
			} else if (obj instanceof Import) {
				Import importedPackage = (Import) obj;
				Namespace importedNamespace = importedPackage.getImportedNamespace();
				if (importedNamespace instanceof MofPackage && importedPackage.isClustered()) {
					MofPackage mofPkg = (MofPackage) importedNamespace;

					sline("list.add( repository.getMetaObject(");
					println(_jmi.javaInterfacePackage(mofPkg) + "."
							+ _jmi.nameOfInterface(mofPkg) + "Package.class) );");
				}
			}
		}

		line("allPackages = java.util.Collections.unmodifiableList( list );");
		eif();
		line("return allPackages;");
		eblock();
	}

	/**
	 * <pre>
	 * private Collection allAssociations;
	 * private Collection col;
	 *
	 * public Collection refGetAllAssociations() {
	 *     if (allAssociations == null) {
	 *         col = new ArrayList();
	 *         refGetAllAssociationsPart_0();
	 *         allAssociations = Collections.unmodifiableCollection( col );
	 *     }
	 *
	 *     return allAssociations;
	 * }
	 * </pre>
	 */
	private void generateRefGetAllAssociations()
	{

		//prüfe, ob es mehr als 500 Assoziationen existieren
		int partCount = 0;
		// Associations are grouped into parts, and each part becomes its own
		// refGetAllAssociationsPart_N method. A part is written once it exceeds 500 entries, so
		// full parts hold 501. The remainder, even when empty, always becomes one more part. With
		// 1200 associations, parts 0 and 1 hold 501 each, part 2 holds 198, and partCount ends at
		// 3.
		List<Association> associationPart = new ArrayList<Association>();

		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof Association) {
				associationPart.add((Association) obj);
				if (associationPart.size() > 500) {
					generateAssociationsPart(associationPart, partCount++);
					associationPart.clear();
		}
			}
		}
		generateAssociationsPart(associationPart, partCount++);


		println();
		// col is a field rather than a local because the separate part methods append to it.
		// refGetAllAssociations creates it, calls every part in order, and then caches an
		// unmodifiable view.
		line("private java.util.Collection allAssociations;");
		line("private java.util.Collection col;");
		println();
		line("public java.util.Collection refGetAllAssociations()");
		sblock();
		sif("allAssociations == null");
		line("col = new java.util.ArrayList();");


		for (int i = 0; i < partCount; i++) {
			line("refGetAllAssociationsPart_" + i + "();");
		}

		line("allAssociations = java.util.Collections.unmodifiableCollection( col );");
		eif();
		line("return allAssociations;");
		eblock();
	}

	/**
	 * Generates one part of <code>refGetAllAssociations</code> that adds the given associations to <code>col</code>.
	 */
	private void generateAssociationsPart(List associationPart, int count) {
		// Each part method only appends to the shared col field, so it depends on
		// refGetAllAssociations having created col first.
		println();
		line("public void refGetAllAssociationsPart_" + count + "()");
		sblock();

		// gehe alle Assoziationen durch
		for (Object obj : associationPart) {
			Association mofAssociation = (Association) obj;

			sline("col.add( repository.getMetaObject(");
			println(_jmi.javaInterfacePackage(mofAssociation.getContainer()) +
					"." + _jmi.nameOfInterface(mofAssociation)
					+ ".class) );");
		}
		eblock();

	}

	/**
	 * <pre>
	 * private Collection allProxies;
	 *
	 * public Collection refGetAllClasses() 
	 * {
	 * 	if (allProxies == null) 
	 *	{
	 * 		Collection col = new ArrayList(); 
	 *		col.add( repository.getMetaObject(ContentClass.class) );
	 * 		col.add( repository.getMetaObject(ItemContainerClass.class) );
	 * 		col.add( repository.getMetaObject(ItemClass.class) );
	 *
	 * 		allProxies = Collections.unmodifiableCollection(col);
	 * 	}
	 *
	 * 	return allProxies;
	 * }
	 * </pre>
	 */
	private void generateRefGetAllClasses()
	{
		println();
		line("private java.util.Collection allProxies;");
		println();
		line("public java.util.Collection refGetAllClasses()");
		sblock();
		sif("allProxies == null");

		// Unlike refGetAllAssociations, nothing is split here. Each class directly in this package
		// adds the meta object of its XClass proxy interface.
		line("java.util.Collection col = new java.util.ArrayList();");

		// gehe alle Klassen durch
		for (Object obj : mofPackage.getContents()) {
			if (obj instanceof MofClass) {
				MofClass mofClass = (MofClass) obj;

				sline("col.add( repository.getMetaObject(");
				println(_jmi.javaInterfacePackage(mofClass.getContainer()) +
						"." + _jmi.nameOfInterface(mofClass)
						+ "Class.class) );");
			}
		}

		line("allProxies = java.util.Collections.unmodifiableCollection( col );");
		eif();
		line("return allProxies;");
		eblock();
	}

	/**
	 * Generates the method {@code refCreateStruct}.
	 */
	private void generateRefCreateStruct() {
		line("//genRefCreateStruct");
		println();
		line("public " + REF_STRUCT + " refCreateStruct(" + REF_OBJECT
				+ " dataType, java.util.List args)");
		sblock();
		sif("dataType == null");
		line("throw new NullPointerException();");
		eif();

		for (Object obj : mofPackage.getContents()) {
			// Arguments are positional: field i of the struct takes args.get(i), converted to the
			// field's type by convertObjectToExpression. For a struct S with fields x and y, the
			// call emitted is createS( conv(args.get(0)), conv(args.get(1)) ). A list shorter than
			// the field count makes args.get throw.
			if (_jmi.isStruct(obj)) {
				StructureType struct = (StructureType) obj;

				sif("checkQualifiedName( dataType, " +
						_jmi.getQualifiedNameAsParamList(struct) + ")");
				sline("return create" + getName(struct) + "( ");

				List fields = getFields(struct);

				for (int i = 0; i < fields.size(); i++) {
					StructureField field = (StructureField) fields.get(i);

					print(convertObjectToExpression(field.getType(), "args.get(" + i + ")"));

					print((i != fields.size() - 1) ? ", " : "");
				}

				println(");");

				eif();
			}
		}

		line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();
		// The String overload matches the simple struct name instead of the qualified name; the
		// creation call it emits is the same.
		line("public " + REF_STRUCT + " refCreateStruct(String dataType, java.util.List args)");
		sblock();
		sif("dataType == null");
		line("throw new NullPointerException();");
		eif();

		for (Object obj : mofPackage.getContents()) {
			if (_jmi.isStruct(obj)) {
				StructureType struct = (StructureType) obj;

				sif("\"" + getName(struct) + "\".equals(dataType)");
				sline("return create" + getName(struct) + "( ");

				List fields = getFields(struct);

				for (int i = 0; i < fields.size(); i++) {
					StructureField field = (StructureField) fields.get(i);

					print(convertObjectToExpression(field.getType(), "args.get(" + i + ")"));

					print((i != fields.size() - 1) ? ", " : "");
				}

				println(");");

				eif();
			}
		}

		line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();
	}

	private void generateRefCreateEnum()
	{
		println();
		line("public " + REF_ENUM + " refCreateEnum(" + REF_OBJECT + " metaEnum, String literalName)");
		sblock();
		sif("metaEnum == null");
		line("throw new NullPointerException();");
		eif();

		// Mirrors refCreateStruct for enumerations. The matching enum's createX( literalName ) is
		// returned, and an enumeration not directly in this package yields TypeMismatchException.
		// createX itself throws RuntimeException for an unknown literal (see generateEnumCreator).
		for (Object obj : mofPackage.getContents()) {
			if (_jmi.isEnum(obj)) {
				EnumerationType enm = (EnumerationType) obj;

				sif("checkQualifiedName( metaEnum, " + _jmi.getQualifiedNameAsParamList(enm) + ")");
				line("return create" + getName(enm) + "( literalName );");
				eif();
			}
		}

		line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");

		eblock();
		line("public " + REF_ENUM + " refCreateEnum(String metaEnum, String literalName)");

		sblock();
		sif("metaEnum == null");
		line("throw new NullPointerException();");
		eif();

		for (Object obj : mofPackage.getContents()) {
			if (_jmi.isEnum(obj)) {
				EnumerationType enm = (EnumerationType) obj;

				sif("\"" + getName(enm) + "\".equals(metaEnum)");
				line("return create" + getName(enm) + "( literalName );");
				eif();
			}
		}

		line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");

		eblock();
	}

	/**
	 * <pre>
	 * public void refDelete() {
	 * 	throw new RuntimeException("NOT SUPPORTED");
	 * }
	 * </pre>
	 */
	private void generateRefDelete() {
		println();
		line("public void refDelete()");
		sblock();
		line("throw new RuntimeException(\"NOT SUPPORTED\");");
		eblock();
	}

	/**
	 * Generates the abstract methods of the implementation class
	 */
	private void generateAbstractMethods() {
		// Only packages with no supertypes get the reflective methods. A subpackage's class
		// extends its first supertype's implementation class (see generateClassHeader) and
		// inherits them.
		if (mofPackage.getSupertypes().size() == 0)
			rootAbstractMethods();
	}

	/**
	 * Generate the Java compilation unit header
	 */
	private void generateClassHeader() {
		prolog();
		line("package " + _jmi.javaClassPackage(mofPackage) + ";");
		line("import " + HashMap.class.getCanonicalName() + ";");
		line("import " + Map.class.getCanonicalName() + ";");
		line("import " + MDFObject.class.getPackage().getName() + ".*;");
		line("import " + XMIReader.class.getPackage().getName() + ".*;");
		line("import javax.jmi.xmi.*;");
		line("import javax.jmi.reflect.*;");
		line("import " + MDFObjectImpl.class.getPackage().getName() + ".*;");
		line("import " + XMIState.class.getPackage().getName() + ".*;");
		line("import " + getGenerator().getProperty("impl.repository.package") + ".*;");
		line("import " + List.class.getCanonicalName() + ";");
		// With supertypes [A, B], the header reads "public class <Self>Package extends <A's class
		// package>.<A>Package implements <B>Package, <Self>Package". The first supertype becomes
		// the superclass, the rest are implemented as interfaces, and the package's own interface
		// comes last. Without supertypes, the outermost package extends the class named by a
		// property, and other packages extend MDFPackageImpl.
		StringBuffer classHeader = new StringBuffer("public class ");
		classHeader.append(_jmi.nameOfClass(name(mofPackage), "Package"));
		classHeader.append(" extends ");
		List extensions = new ArrayList(mofPackage.getSupertypes());
		if (extensions.size() != 0) {
			MofPackage extPackage = (MofPackage) extensions.remove(0);
			classHeader.append(_jmi.javaClassPackage(extPackage)).append(".")
					.append(_jmi.nameOfClass(name(extPackage), "Package"));
			classHeader.append(" implements ");
			for (int i = 0; i < extensions.size(); i++) {
				classHeader.append(_jmi.type((MofPackage) extensions.get(i))).append("Package");
				classHeader.append(", ");
			}
			classHeader.append(_jmi.type(mofPackage)).append("Package");
		} else {
			if (isOutermostPackage()) {
				// The outermost base class name comes from the gen.name.impl.outermost property
				// and is inserted as written.
				final String outerMostName = getGenerator().getProperties().get("gen.name.impl.outermost");
				classHeader.append(outerMostName).append(" implements ");
			} else {
				classHeader.append(MDFPackageImpl.class.getCanonicalName()).append(" implements ");
			}
			classHeader.append(_jmi.javaInterfacePackage(mofPackage)).append(".")
					.append(_jmi.nameOfInterface(mofPackage)).append("Package");
		}
		line(classHeader);
	}

	/**
	 * Generates the getter for the referenced package
	 *
	 * @param imp the imported package
	 */
	private void generateImportedPackageGetter(Import imp) {
		// Only clustered imports of a MofPackage get a getter. It fetches the package from
		// repository.getMetaObject on the first call and caches it in a field named from the
		// import through NameUtil.getId2.
		final Namespace namespace = imp.getImportedNamespace();
		if (imp.isClustered() && namespace instanceof MofPackage) {
			MofPackage pkg = (MofPackage) namespace;
			String type = _jmi.javaInterfacePackage(pkg) + "."
					+ _jmi.nameOfInterface(pkg) + "Package";
			String variable = "_" + NameUtil.getId2(name(imp));

			line(type + " " + variable + " = null;");
			line("public " + type + " get" + _jmi.nameOfInterface(imp) + "()");
			sblock();
			sif(variable + " == null");
			line(variable + " = (" + type + ")repository.getMetaObject(" + type + ".class);");
			eif();
			line("return " + variable + ";");
			eblock();
		}
	}

	/**
	 * Generates the getter for the package
	 *
	 * @param pkg the <code>MofPackage</code>
	 */
	private void generatePackageGetter(MofPackage pkg) {
		// The same lazy, field-cached getter as for imports, typed with the nested package's
		// interface.
		String type = _jmi.javaInterfacePackage(pkg) + "."
				+ _jmi.nameOfInterface(pkg) + "Package";
		String variable = "_" + NameUtil.getId2(name(pkg));

		line(type + " " + variable + " = null;");
		line("public " + type + " get" + _jmi.nameOfInterface(pkg) + "()");
		sblock();
		sif(variable + " == null");
		line(variable + " = (" + type + ")repository.getMetaObject(" + type + ".class);");
		eif();
		line("return " + variable + ";");
		eblock();
	}

	/**
	 * Generates the getter for the class
	 *
	 * @param cls the <code>MofClass</code>
	 */
	private void generateClassGetter(MofClass cls) {
		// The getter returns the class's XClass proxy, cached in a field whose name is derived
		// from the interface name.
		String type = _jmi.type(cls) + "Class";
		String variable = "_" + NameUtil.getId2(_jmi.nameOfInterface(cls));

		line(type + " " + variable + " = null;");
		line("public " + type + " get" + _jmi.nameOfInterface(cls) + "()");
		sblock();
		sif(variable + " == null");
		line(variable + " = (" + type + ")repository.getMetaObject(" + type + ".class);");
		eif();
		line("return " + variable + ";");
		eblock();
	}

	/**
	 * Generates the getter for the association
	 *
	 * @param association the <code>Association</code>
	 */
	private void generateAssociationGetter(Association association) {
		// Only associations with public visibility get a getter.
		if (VisibilityKindEnum.PUBLIC_VIS == association.getVisibility()) {
			String type = _jmi.type(association);
			String variable = "_" + NameUtil.getId2(name(association));

			line(type + " " + variable + " = null;");
			line("public " + type + " get" + _jmi.nameOfInterface(association) + "()");
			sblock();
			sif(variable + " == null");
			line(variable + " = (" + type + ")repository.getMetaObject( " + type + ".class );");
			eif();
			line("return " + variable + ";");
			eblock();
		}
	}

	/**
	 * Generates the creator component for given <code>StructureType</code>.
	 *
	 * @param structureType The <code>StructureType</code>
	 */
	private void generateStructCreator(StructureType structureType) {
		// Builds the creator signature from the struct fields in order, each typed through
		// scalarType and named after the field. The same buffer is then cleared and reused to
		// build the constructor call, which passes the parameters in the same order. Fields a and
		// b give createS(Ta a, Tb b) returning new <class package>.<S impl>(a, b).
		StringBuffer header = new StringBuffer();

		header.append("public ");
		header.append(_jmi.javaInterfacePackage(structureType.getContainer()));
		header.append(".");
		header.append(_jmi.nameOfInterface(structureType));
		header.append(" create");
		header.append(name(structureType));
		header.append("(");

		List fields = fields(structureType);
		for (int i = 0; i < fields.size(); i++) {
			StructureField field = (StructureField) fields.get(i);

			header.append(_jmi.scalarType(field.getType()));
			header.append(" ");
			header.append(name(field));
			if (i != fields.size() - 1) {
				header.append(", ");
			}
		}

		header.append(") ");

		line(header);

		sblock();

		header.setLength(0);
		header.append("return new ");
		header.append(_jmi.javaClassPackage(structureType.getContainer()));
		header.append(".");
		header.append(_jmi.nameOfClass(name(structureType)));
		header.append("(");

		for (int i = 0; i < fields.size(); i++) {
			header.append(name((StructureField) fields.get(i)));

			if (i != fields.size() - 1) {
				header.append(", ");
			}
		}

		header.append(");");
		line(header);

		eblock();
	}

	/**
	 * Generates the creator for the given <code>EnumerationType</code>.
	 *
	 * @param enumerationType The <code>EnumerationType</code>
	 */
	private void generateEnumCreator(EnumerationType enumerationType) {
		// The generated creator compares the argument with each unprefixed label and returns the
		// constant named by NameUtil.getId3. The constant is taken from the Enum class or the
		// interface, depending on hasEnumInterfaceSupport. An unmatched value, including null,
		// reaches the RuntimeException.
		String type = _jmi.javaInterfacePackage(enumerationType.getContainer()) + "."
				+ _jmi.nameOfInterface(enumerationType);

		line("public " + type + " create" + name(enumerationType) + "(String value)");
		sblock();
		List enumerations = enumerationType.getLabels();
		for (Object enumeration : enumerations) {
			String enm = (String) enumeration;
			String unprefixed = _jmi.unprefixEnumLabel(enumerationType, enm);

			sif("\"" + unprefixed + "\".equals(value)");
			line("return " + _jmi.javaInterfacePackage(enumerationType.getContainer()) + "."
					+ _jmi.nameOfInterface(enumerationType)
					+ (_jmi.hasEnumInterfaceSupport() ? "Enum." : ".")
					+ NameUtil.getId3(_jmi.unprefixEnumLabel(enumerationType, enm)) + ";");
			eif();
		}

		line("throw new RuntimeException();");
		eblock();
	}

	/**
	 * <pre>
	 * public MDFObject create( Class cls ) {
	 * 	if (isReadOnly())
	 *		throw new RuntimeException("Repository is in read-only-mode. Unable to create class: "+cls.getName());
	 *
	 * 	MDFObject retval = null;
	 * 	retval = create_0(cls); if(retval!=null){return retval;}
	 * 	retval = create_1(cls); if(retval!=null){return retval;}
	 *	throw new MDFUnkownClassException("Unknown class: " + cls.getName());
	 * }
	 * </pre>
	 */
	public void generateCreateByClassMethod() {
		// create(Class) is split into create_N parts, one written whenever a part exceeds 100
		// classes. Abstract classes count toward the size but get no case. With 250 classes, the
		// parts hold 101, 101 and 48, and partCount ends at 3, the number of part methods.
		int partCount = 0;
		List<MofClass> classPart = new ArrayList<MofClass>();

		for (MofClass mofClass : getGenerator().getAllClasses()) {
			classPart.add(mofClass);
			if (classPart.size() > 100) {
				generateCreateMethodPart(partCount, classPart);
				classPart = new ArrayList<MofClass>();
				partCount++;
			}
		}
		generateCreateMethodPart(partCount, classPart);
		partCount++;

		println();

		line("public MDFObject create(Class cls)");
		sblock();
		// The generated create refuses to instantiate when the repository is read-only, before any
		// part is consulted. A class no part knows ends in MDFUnkownClassException.
		sif("isReadOnly()");
		line("throw new RuntimeException(\"Repository is in read-only-mode. Unable to create class: \" + cls.getName());");
		eif();

		line("MDFObject retval = null;");
		line("");
		for (int i = 0; i < partCount; i++) {
			line("retval = create_" + i + "(cls);");
			sif("retval!=null");
				line("return retval;");
			eif();
		}
		line("throw new " + MDFUnkownClassException.class.getCanonicalName() + "(\"Unknown class: \" + cls.getName());");

		eblock();
	}

	/**
	 * <pre>
	 * private MDFObject create_0( Class cls ) {
	 * 	if (cls == ItemContainer.class)
	 * 		return new ItemContainerImpl(this);
	 * 	if (cls == Item.class)
	 * 		return new ItemImpl(this);
	 * 	if (cls == Content.class)
	 *		return new ContentImpl(this);
	 *	return null;
	 * }
	 * </pre>
	 */
	private void generateCreateMethodPart(int partCount, List<MofClass> classPart) {
		println();
		line("private MDFObject create_" + partCount + "( Class cls )");
		sblock();
		for (MofClass mofClass : classPart) {
			// A simple behavior hook takes precedence. Otherwise, a business hook is used unless
			// the generator prevents generation for the class's container. Otherwise, the plain
			// implementation class is used. Each instance is constructed with this package.
			if (! mofClass.isAbstract()) {
				sif("cls == " + _jmi.type(mofClass) +".class");
				if(generateSimpleBehaviorHook ) {
					line("return new "+_jmi.getPackageOfBehaviorHookClass(mofClass, generateSimpleBehaviorHook)+"."+_jmi.getNameOfBehaviorHookClass(mofClass, generateSimpleBehaviorHook)+"(this);");
				} else if (generateBusinessHook && ! _jmi.getGenerator().preventGeneration(container(mofClass))){
					line("return new "+_jmi.getPackageOfBehaviorHookClass(mofClass, false)+"."+_jmi.getNameOfBehaviorHookClass(mofClass, false)+"(this);");
				} else {
					line("return new " + _jmi.javaClassPackage(container(mofClass)) + "."
							+ _jmi.nameOfClass(name(mofClass)) + "(this);");
				}
				eif();
			}
		}
		line("return null;");
		eblock();
	}

	/**
	 * <pre>
	 * public MDFBaseObject createMetaObject( Class cls ) {
	 * 	MDFBaseObject retval = null;
	 * 	retval = createMetaObjectProxyIdentity(cls); if(retval!=null){return retval;}
	 *  retval = createMetaObjectAssociationIdentity_0(cls); if(retval!=null){return retval;}
	 *  retval = createMetaObjectAssociationIdentity_1(cls); if(retval!=null){return retval;}
	 * 	retval = createMetaObjectPackageIdentity(cls); if(retval!=null){return retval;}
	 *  throw new MDFUnkownClassException("Unknown class: " + cls.getName());
	 * }
	 * </pre>
	 */
	private void generateCreateMetaObject() {
		// The generated createMetaObject tries class proxies first, then each association part,
		// then packages; the first non-null result wins, and no match throws
		// MDFUnkownClassException. The parts are written before the dispatcher because the number
		// of association parts is known only after they have been written.
		generateMetaObjectProxyIdentity();
		int associationCount = 0;
		if (_jmi.isAssociationMetaAccess())
			associationCount = generateAssociationIdentityParts();
		generateMetaObjectPackageIdentity();

		println();
		line("public MDFBaseObject createMetaObject( Class cls )");
		sblock();
		line("MDFBaseObject retval = null;");
		line("retval = createMetaObjectProxyIdentity(cls);");
		sif("retval!=null");
			line("return retval;");
		eif();
		if (_jmi.isAssociationMetaAccess())
			for (int i = 0; i < associationCount; i++) {
				line("retval = createMetaObjectAssociationIdentity_" + i + "(cls);");
				sif("retval!=null");
				line("return retval;");
				eif();
			}
		line("retval = createMetaObjectPackageIdentity(cls);");
		sif("retval!=null");
			line("return retval;");
		eif();
		line("throw new " + MDFUnkownClassException.class.getCanonicalName() + "(\"Unknown class: \" + cls.getName());");
		eblock();
	}
	/**
	 * <pre>
	 * private MDFBaseObject createMetaObjectPackageIdentity( Class cls ) {
	 * 	if (cls == JMIPackage.class)
	 *			return this;
	 * 	if (cls == ModelPackage.class)
	 *			return new ModelPackageImpl(this);
	 *	return null;
	 * }
	 * </pre>
	 *
	 */
	private void generateMetaObjectPackageIdentity() {
		println();
		line("private MDFBaseObject createMetaObjectPackageIdentity( Class cls )");
		sblock();

		// Covers all packages known to the generator except those named PrimitiveTypes. The
		// package being generated answers with itself.
		for (MofPackage pkg : getGenerator().getAllPackages()) {
			generatePackageIdentityCase(pkg);
		}

		line("return null;");
		eblock();
	}
	/**
	 * <pre>
	 * private MDFBaseObject createMetaObjectAssociationIdentity_0( Class cls ) {
	 * 	if (cls == Contains.class)
	 *			return new ContainsImpl( this );
	 *	return null;
	 * }
	 * </pre>
	 */
	private void generateAssociationIdentityPart(List associations, int partCount) {
		println();
		line("private MDFBaseObject createMetaObjectAssociationIdentity_" + partCount + "( Class cls )");
		sblock();

		for (Object obj : associations) {
			Association association = (Association) obj;
			generateAssociationIdentityCase(association);
		}

		line("return null;");
		eblock();
	}

	/**
	 * @return int part count
	 */
	private int generateAssociationIdentityParts() {
		// Uses the same split rule over all associations as refGetAllAssociations (parts of 501
		// plus the remainder). It returns the number of part methods, which is at least 1 even
		// when there are no associations.
		int partCount = 0;
		List<Object> associationPart = new ArrayList<Object>();

		for (Object obj : getGenerator().getAllAssociations()) {
			associationPart.add(obj);
			if (associationPart.size() > 500) {
				generateAssociationIdentityPart(associationPart, partCount++);
				associationPart.clear();
			}
		}
		generateAssociationIdentityPart(associationPart, partCount++);
		return partCount;
	}

	/**
	 * <pre>
	 * private MDFBaseObject createMetaObjectProxyIdentity( Class cls ) {
	 * 	if (cls == ItemContainerClass.class)
	 * 		return new ItemContainerClassImpl(this);
	 * 	if (cls == ItemClass.class)
	 * 		return new ItemClassImpl(this);
	 *	if (cls == ContentClass.class)
	 * 		return new ContentClassImpl(this);
	 * 	return null;
	 * }
	 * </pre>
	 */
	private void generateMetaObjectProxyIdentity() {
		println();
		line("private MDFBaseObject createMetaObjectProxyIdentity( Class cls )");
		sblock();

		// Every class in the generator's list, abstract or not, gets a proxy case.
		for (MofClass c : getGenerator().getAllClasses()) {
			generateProxyIdentityCase(c);
		}

		line("return null;");
		eblock();
	}

	/**
	 * Generates the identity case of a non-derived association:
	 * <pre>
	 * 	if ( cls == Contains.class ) {
	 * 		return new ContainsImpl( this );
	 * 	}
	 * </pre>
	 */
	private void generateAssociationIdentityCase(Association association) {
		// Derived associations get no case, so createMetaObject continues past them and ends in
		// MDFUnkownClassException unless a package case matches.
		if (!association.isDerived()) {
			sif("cls == " + _jmi.type(association) + ".class");
				line("return new " 
					 + _jmi.javaClassPackage(container(association)) + "."
					 + _jmi.nameOfClass(name(association)) + "( this );");
			eif();
		}
	}
	
	/**
	 * Generates the map from label and enumeration name to the enumeration literal,
	 * split into several methods every 500 enumerations, and the method
	 * <code>forName(String enm, String tnm)</code> that reads it.
	 */
	private void generateName2EnumMap()
	{
		println();
		line("Map _name2Enum = new HashMap();");
		line("private void buildName2EnumMap()");
		sblock();

		// gehe alle Enumerationen durch
		int i = 1;
		for (Object obj : getGenerator().getAllEnumerationTypes()) {
			if (i % 500 == 0) {
				line("buildName2EnumMap_" + (i / 500) + "();");
				eblock();

				line("private void buildName2EnumMap_" + (i / 500) + "()");
				sblock();
			}
			EnumerationType enm = (EnumerationType) obj;
			String enmName = getName(enm);

			// gehe alle Elemente der Enumeration durch
			List lbls = enm.getLabels();
			for (Object _obj : lbls) {
				String lbl = (String) _obj;
				String _lbl = _jmi.unprefixEnumLabel(enm, lbl);

				String or = _jmi.javaInterfacePackage(enm.getContainer())
						+ "." + _jmi.nameOfInterface(enm)
						+ (_jmi.hasEnumInterfaceSupport() ? "Enum." : ".")
						+ NameUtil.getId3(_jmi.unprefixEnumLabel(enm, lbl));

				// The key is the unprefixed label followed directly by the enumeration name. The
				// generated forName reads tnm+enm, so tnm must be the label and enm the
				// enumeration name: forName("Color", "red") looks up "redColor" and returns null
				// when absent.
				line("_name2Enum.put(\"" + _lbl + enmName + "\"" + "," + or + ");");
			}

			i++;
		}

		eblock();

		line("// enm - enumeration name (package)");
		line("public javax.jmi.reflect.RefEnum forName(String enm, String tnm)");

		sblock();
		line("return (javax.jmi.reflect.RefEnum) _name2Enum.get(tnm+enm);");
		eblock();
	}
	
	private void generateFileBaseClasses() {
		// The generated getter fills a HashSet on the first call. It holds the meta class of every
		// class that is a MofFile and has no direct supertype that is also a MofFile; only direct
		// supertypes are checked.
		line(Collection.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + "> _fileBaseClasses = null;");
		line("@Override");
		line("public " + Collection.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + "> getFileBaseClasses()");
		sblock();
		sif("_fileBaseClasses == null");
		line("_fileBaseClasses = new " + HashSet.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + ">();");
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			if (mofClass instanceof MofFile) {
				boolean eligible = true;
				for (MofClass superType : mofClass.getSupertypes()) {
					if (superType instanceof MofFile) {
						eligible = false;
						break;
					}
				}
				if (eligible) {
					line("_fileBaseClasses.add((" + MDFClass.class.getCanonicalName() + ")getMetaObject(" + _jmi.type(mofClass) +"Class.class" + "));");
				}
			}
		}
		eif();
		line("return _fileBaseClasses;");
		eblock();
	}
	
	private void generateReuseUnitBaseClasses() {
		line(Collection.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + "> _reuseUnitBaseClasses = null;");
		line("@Override");
		line("public " + Collection.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + "> getReuseUnitBaseClasses()");
		sblock();
		sif("_reuseUnitBaseClasses == null");
		line("_reuseUnitBaseClasses = new " + HashSet.class.getCanonicalName() + "<" + MDFClass.class.getCanonicalName() + ">();");
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			// Same pattern as getFileBaseClasses, selecting classes tagged
			// RU_AGGREGATION_CONTAINER whose direct supertypes carry no such tag.
			if (_generator.hasTag(mofClass, MDFTag.RU_AGGREGATION_CONTAINER)) {
				boolean eligible = true;
				for (MofClass superType : mofClass.getSupertypes()) {
					if (_generator.hasTag(superType, MDFTag.RU_AGGREGATION_CONTAINER)) {
						eligible = false;
						break;
					}
				}
				if (eligible) {
					line("_reuseUnitBaseClasses.add((" + MDFClass.class.getCanonicalName() + ")getMetaObject(" + _jmi.type(mofClass) +"Class.class" + "));");
				}
			}
		}
		eif();
		line("return _reuseUnitBaseClasses;");
		eblock();
	}

	/**
	 * Generates getMetaObject(RefObject) together with the lookup methods it uses
	 * and throwAmbiguousClassNameException().
	 */
	private void generateGetMetaObject() {
		// The lookup methods are written first because their results drive the dispatcher. nomatch
		// starts as "no classes" and is cleared once any association or package case is written,
		// and associationClassCount is set by generateAssociationClasses before the loop below
		// reads it.
		boolean nomatch = true;
		nomatch = generateClassClassLookup();
		generateThrowAmbiguousClassName();
		if (_jmi.isAssociationMetaAccess())
			nomatch = generateAssociationClasses(nomatch);
		nomatch = generatePackageClass(nomatch);

		println();
		line("Map _metaObject2BaseObject = new HashMap();");
		line("// speed up by lookup first (Re 20030804)");
		line("public javax.jmi.reflect.RefBaseObject getMetaObject(" + REF_OBJECT + " metaobject )");
		sblock();
		
		// The cache is checked first. Each successful lookup is stored under the meta object, so
		// repeated calls skip the name comparisons; internalDetachModelReferences replaces the
		// map.
		line("javax.jmi.reflect.RefBaseObject ob = (javax.jmi.reflect.RefBaseObject) _metaObject2BaseObject.get(metaobject);");
		sif("ob != null");
		line(" return ob;");
		eif();
		
		line("Class c = null;");
		line("c = getClassClass(metaobject);");
		sif("c!=null");
		  line("ob = getMetaObject( c );");
		  line("_metaObject2BaseObject.put(metaobject, ob);");
		  line("return ob;");
		eif();
		
		if (_jmi.isAssociationMetaAccess()) {
			for (int i = 0; i < associationClassCount; i++) {
				line("c = getAssociationClass_" + i + "(metaobject);");
				sif("c!=null");
				  line("ob = getMetaObject( c );");
				  line("_metaObject2BaseObject.put(metaobject, ob);");
				  line("return ob;");
				eif();
			}
		}

		line("c = getPackageClass(metaobject);");
		sif("c!=null");
		  line("ob = getMetaObject( c );");
		  line("_metaObject2BaseObject.put(metaobject, ob);");
		  line("return ob;");
		eif();
		
		// When any lookup case was written, an unmatched meta object raises TypeMismatchException.
		// Only a model with no classes, associations or packages gets a null fallback.
		if (! nomatch) {
			line("throw new javax.jmi.reflect.TypeMismatchException(null, null, metaobject);");
		}
		else {
			line("return null; // this could be a bug???");
		}
		eblock();
	}

	/**
	 * <pre>
	 * public Class getPackageClass(RefObject metaobject) 
	 * {
	 * 	Class c = null;
	 *
	 *	 	if (MDFBaseObjectImpl.checkQualifiedName( metaobject, "JMI" )) 
	 *			c = JMIPackage.class;
	 *		else if (MDFBaseObjectImpl.checkQualifiedName( metaobject, "JMI", "Model" )) 
	 *			c = ModelPackage.class;
	 *		else {
	 *			return null;
	 *		}
	 *	return c;
	 * }
	 * </pre>
	 */
	private boolean generatePackageClass(boolean nomatch)
	{
		println();
		line("public Class getPackageClass("+REF_OBJECT+" metaobject )");
		sblock();

		// Each package case is followed by "else ", so the cases form one if/else-if chain. Its
		// final else block returns null, and a match falls through to return c.
		line("Class c = null;");
		sline();

		// gehe alle Pakete durch
		for (MofPackage mp : getGenerator().getAllPackages()) {
			pelseIf(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( metaobject, " +
					_jmi.getQualifiedNameAsParamList(mp) + " )");
			sline("c = " + _jmi.javaInterfacePackage(mp) +
					"." + _jmi.nameOfInterface(mp));
			println("Package.class;");
			eif();
			sline("else ");
			nomatch = false;
		}
		sblock();
		line("return null;");
		eblock();

		line("return c;");
		eblock();
		return nomatch;
	}

	/**
	 *
	 * <pre>
	public Class getAssociationClass_0( RefObject metaobject ) {
	  if ( MDFBaseObjectImpl.checkQualifiedName( metaobject, my.package, class ) )
		return abc.ddd.NamespaceClass.class;

	  return null;
	}
	 * </pre>
	 */
	private boolean generateAssociationClasses(boolean nomatch) {
		// Parts are split at more than 500 associations, the same rule used by
		// generateAssociationIdentityParts. The counter is reset first and ends equal to the
		// number of getAssociationClass_N methods, at least 1.
		associationClassCount = 0;

		List<Association> associationPart = new ArrayList<Association>();

		for (Object obj : getGenerator().getAllAssociations()) {
			associationPart.add((Association) obj);
			if (associationPart.size() > 500) {
				nomatch = generateAssociationClassPart(nomatch, associationPart, associationClassCount++);
				associationPart.clear();
			}
		}
		nomatch = generateAssociationClassPart(nomatch, associationPart, associationClassCount++);
		return nomatch;
	}
	/**
	* 
	* <pre>
	public Class getAssociationClass_0( RefObject metaobject ) {
	  if ( MDFBaseObjectImpl.checkQualifiedName( metaobject, my.package, class ) )
  		return abc.ddd.NamespaceClass.class;

	  return null;
	}
	public Class getAssociationClass_1( RefObject metaobject ) {
	  if ( MDFBaseObjectImpl.checkQualifiedName( metaobject, my.package, class ) )
	    return abc.ddd.NamespaceClass.class;

	  return null;
	}
	 * </pre>
	 */
	private boolean generateAssociationClassPart(boolean nomatch, List<Association> associationPart, int partCount) {
		println();
		line("public Class getAssociationClass_" + partCount + "(" + REF_OBJECT + " metaobject )");
		sblock();

		for (Object obj : associationPart) {
			Association association = (Association) obj;
			sif(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList(association) + " )");
			sline("return " + _jmi.javaInterfacePackage(association.getContainer()) +
					"." + _jmi.nameOfInterface(association));
			println(".class;");
			eif();
			// Once any association case is written, nomatch becomes false, so getMetaObject ends
			// with an exception rather than null.
			nomatch = false;
		}

		line("return null;");
		eblock();
		return nomatch;
	}
	/**
	 * <pre>
	 * public void throwAmbiguousClassNameException() {
	 * 	throw new MDFAmbiguousClassNameException("The class is ambiguous.");
	 * }
	 * </pre>
	 */
	private void generateThrowAmbiguousClassName() {
		// The nested name switches call this when no parent name matches an ambiguous simple name.
		println();
		line("public void throwAmbiguousClassNameException()");
		sblock();
		line("throw new com.elredor.generalStore.model.MDFAmbiguousClassNameException(\"The class is ambiguous.\");");
		eblock();
	}

	/** Number of cases written into the current getClassClass switch. */
	private int switchCaseCount;

	/**
	 * Generates getClassClass(RefObject), which switches over the reverted qualified
	 * name of the meta object and returns the proxy class of the matching class.
	 *
	 * @return true if there are no classes
	 */
	private boolean generateClassClassLookup() 	{
		// Each class is added to the tree under its qualified name reversed, so the simple name
		// comes first. Top-level entries are simple names; an ambiguous name has children keyed by
		// the next enclosing namespace name. The method returns true when no classes exist, which
		// seeds nomatch.
		NameTree nameTree = new NameTree();
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			String[] sQualifiedNameAsRevertedArray = _jmi.getQualifiedNameAsRevertedArray(mofClass);
			nameTree.add(mofClass, sQualifiedNameAsRevertedArray, 0);
		} 
		generateGetClassClassSwitch(0, nameTree.getChildren().entrySet().iterator());
		return nameTree.getChildren().isEmpty();
	}
	
	/**
	 * The entry iterator is shared across the split methods. When a method has written more than
	 * 800 cases, it ends its switch, returns the result of getClassClass_{n+1}, and the recursive
	 * call consumes the remaining entries. After that call returns, the outer loop finds no
	 * entries left.
	 */
	private void generateGetClassClassSwitch(int counter, Iterator<Map.Entry<String, NameTree<MofClass>>> entrySet) {
		if (counter == 0)
			line("public Class getClassClass(" + REF_OBJECT + " metaobject)");
		else
			line("public Class getClassClass_" + counter +"(" + REF_OBJECT + " metaobject)");
		sblock();
		// The meta object is cast to ModelElement without a check, so any other RefObject raises
		// ClassCastException.
		line("javax.jmi.model.ModelElement modelElement0 = (javax.jmi.model.ModelElement)metaobject;");
		line("String modelElementName0 = modelElement0.getName();");
		
		switchCaseCount = 0;
		sswitch("modelElementName0");

		Map.Entry<String, NameTree<MofClass>> entry = null;
		while(entrySet.hasNext()) {
			entry = entrySet.next();
			String name = entry.getKey();
			NameTree nt = entry.getValue();
			scase("\"" + name + "\"");
			if (nt.isAmbiguous())
				generateNestedClassSwitch(nt, 1);
			else {
				ecaseReturn(_jmi.type((Classifier) nt.getObject()) + "Class.class");
			}
			switchCaseCount++;
			
			// Nested cases also increment switchCaseCount. With 1000 unambiguous simple names,
			// getClassClass gets 801 cases and getClassClass_1 gets the other 199.
			if (switchCaseCount>800) {
				eswitch();
				int nextCounter = counter + 1;
				String nextMethodName = "getClassClass_" + nextCounter;
				line("return " + nextMethodName + "(metaobject);");
				eblock(); // aktuelle methode
				// Dann nächste methode anfangen:
				line("");
				generateGetClassClassSwitch(nextCounter, entrySet);
			}
		}

		// Only the outermost call writes the closing switch, the null return and the block end,
		// and these close whichever split method is still open, which is the last one.
		if (counter == 0) {
			eswitch(); 
			line("return null;");
			eblock();
		}
	}

	/**
	 * Generates the nested switch over the name of the next namespace parent for an ambiguous name.
	 * @param complexNameNT the ambiguous name tree
	 * @param depth the nesting depth
	 */
	private void generateNestedClassSwitch(NameTree complexNameNT, int depth) {
		sblock();

		// At depth d, the generated code climbs one namespace parent from the element used at
		// depth d-1 and switches on its name, matching the d-th entry of the reversed qualified
		// name. For two classes both named Item in packages A and B, the top case "Item" nests a
		// switch with cases "A" and "B".
		line("javax.jmi.model.Namespace modelElement"+depth+" = getNamespaceParent((javax.jmi.model.Namespace)modelElement"+(depth-1)+");");
		line("String modelElementName"+depth+" = modelElement"+depth+".getName();");
		sswitch("modelElementName"+depth);

		NameTree nt = null;
		Map.Entry<String, NameTree<MofClass>> entry = null;
		Iterator<Map.Entry<String, NameTree<MofClass>>> iter = complexNameNT.getChildren().entrySet().iterator();

		while(iter.hasNext()) {
			entry = iter.next();
			String name = entry.getKey();
			nt = (NameTree)entry.getValue();
			scase("\"" + name + "\"");
			if (nt.isAmbiguous())
				generateNestedClassSwitch(nt, depth +1);
			else {
				ecaseReturn(_jmi.type((Classifier) nt.getObject()) + "Class.class");				
			}
			switchCaseCount++;
		}

		eswitch();
		line("throwAmbiguousClassNameException();");
		eblock();
		unindent();
		unindent();
	}

	public void generateGetNsURIs() {
		println();
		line("public java.util.Set<String> getNsURIs()");
		sblock();
		sif("_nsURIs == null");
		line("_nsURIs = new java.util.HashSet<>();");
		Set<String> writtenNsURIs = new HashSet<String>();
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			// Each class's namespace parent is cast to MofPackage, so a class nested in a
			// non-package namespace raises ClassCastException during generation. A URI shared by
			// several classes is written only once.
			String nsURI = ((MofPackage) MDFObjectUtil.getNamespaceParent(mofClass)).getNsURI();
			if (!writtenNsURIs.contains(nsURI)) {
				line("_nsURIs.add(\"" + nsURI + "\");");
				writtenNsURIs.add(nsURI);
			}
		}
		eif();
		line("return _nsURIs;");
		eblock();
	}

	public void generateNsURI(MofPackage pkg) {
		println();
		line("public String getNsURI()");
		sblock();
		// A package without a URI gets a generated method that returns null rather than a string
		// literal.
		if (pkg.getNsURI() != null) {
			line("return \"" + pkg.getNsURI() + "\";");
		} else {
			line("return null;");
		}
		eblock();
	}

	public void generateHasNamespaceSupport() {
		println();
		line("public boolean hasNamespaceSupport()");
		sblock();
		// The answer is fixed at generation time from the JMI analyzer's setting.
		line("return " + Boolean.toString(_jmi.isNamespaceSupport()) + ";");
		eblock();
	}

	public void generateXMISupport(MofPackage pkg) {
		println();
		line("public XMIReader getXMIReader( String xmiVersion )");
		sblock();
		// The generated reader and writer ignore xmiVersion and always return the classes named by
		// the JMI analyzer for this package.
		line("return new " + _jmi.nameOfXMIReader(pkg) + "();");
		eblock();
		println();
		line("public XMIWriter getXMIWriter( String xmiVersion )");
		sblock();
		line("return new " + _jmi.nameOfXMIWriter(pkg) + "();");
		eblock();
	}

	/**
	 * Generates the identity case of a package; the package itself returns <code>this</code>.
	 */
	private void generatePackageIdentityCase(MofPackage pkg) {
		// Packages named PrimitiveTypes get no case. The package being generated returns itself,
		// and every other package is constructed with this package as its argument.
		if (!pkg.getName().equals("PrimitiveTypes")) {
			sif("cls == " + _jmi.javaInterfacePackage(pkg) + "."
					+ _jmi.nameOfInterface(pkg) + "Package.class");
			if (pkg == mofPackage) {
				line("return this;");
			} else {
				line("return new " + _jmi.javaClassPackage(pkg) + "."
						+ _jmi.nameOfClass(name(pkg), "Package") + "(this);");
			}
			eif();
		}
	}

	private void generateProxyIdentityCase(MofClass mofClass) {
		// Maps the proxy type XClass to a new instance of its implementation class, built with
		// this package.
		sif("cls == " + _jmi.type(mofClass) + "Class.class");
		line("return new " + _jmi.javaClassPackage(container(mofClass)) + "."
				+ _jmi.nameOfClass(name(mofClass), "Class") + "( this );");
		eif();
	}

	private void generateInterfaceMetaObjectCase(MofClass mofClass, String variable) {
		sif(variable + " == " + _jmi.type(mofClass) + ".class");
		line("return (" + MDFClass.class.getCanonicalName() + ")getMetaObject("
				+ _jmi.type(mofClass) + "Class.class" + ");");
		eif();
	}

	private void generateInterfaceClassCase(MofClass mofClass, String variable) {
		// Maps the proxy type XClass back to the instance interface X.
		sif(variable + " == " + _jmi.type(mofClass) + "Class.class");
		line("return " + _jmi.type(mofClass) + ".class;");
		eif();
	}

	private void generateCreateMDFOMap() {
		println();
		line(" Map<Class, ICreateMDFObject> map = null;");
		println();
		line("private void initMap()");
		sblock();
		line("map = new HashMap<>();");
		for (MofClass mofClass : getGenerator().getAllClasses()) {
			if (!mofClass.isAbstract()) {
				String key = _jmi.type(mofClass) + ".class";
				String creator = "new ICreateMDFObject(){public MDFObject create(){return new "
						+ _jmi.javaClassPackage(container(mofClass)) + "." + _jmi.nameOfClass(name(mofClass))
						+ "(repository);}}";
				line("map.put(" + key + "," + creator + ");");
			}
		}
		eblock();
		println();
		line("public MDFObject createMDFO( Class cls )");
		sblock();
		sif("map == null");
		line("initMap();");
		eif();
		line("ICreateMDFObject createMDFObject = map.get(cls);");
		line("return createMDFObject.create();");
		eblock();
	}

	private void generateMarkerAttributeTags() {
		String markerTagType = MarkerAttributeTag.class.getCanonicalName();
		// The generated static set holds one constant per marker attribute tag known to the
		// generator, and the generated getter returns that set itself.
		line("private static " + Set.class.getCanonicalName() + "<" + markerTagType
				+ "> _markerAttributeTags = new " + HashSet.class.getCanonicalName() + "<>();");
		sblock();
		for (GenMarkerAttributeTag tag : _generator.getMarkerAttributeTags()) {
			line("_markerAttributeTags.add(" + _jmi.getMarkerAttributeTagConstanfFullyQualified(tag) + ");");
		}
		eblock();
		override();
		line("public " + Set.class.getCanonicalName() + "<" + markerTagType + "> getMarkerAttributeTags()");
		sblock();
		line("return _markerAttributeTags;");
		eblock();
	}

	private void generateGetMarkerTag() {
		// Without marker tags, no override is written. Otherwise the generated switch returns the
		// constant for a known marker string and throws IllegalArgumentException carrying the
		// marker for any other string; a null marker makes the String switch throw
		// NullPointerException.
		if (_generator.getMarkerAttributeTags().isEmpty()) {
			return;
		}
		override();
		line("public " + MarkerAttributeTag.class.getCanonicalName() + " getMarkerTag(String marker)");
		sblock();
		sswitch("marker");
		for (GenMarkerAttributeTag tag : _generator.getMarkerAttributeTags()) {
			scase("\"" + tag.getMarker() + "\"");
			ecaseReturn(_jmi.getMarkerAttributeTagConstanfFullyQualified(tag));
		}
		sDefaultCase();
		line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(marker);");
		eDefaultCase();
		eswitch();
		eblock();
	}

	private void generateTimeSliceSupport() {
		// The override is written only when time-slice generation is on.
		if (_jmi.isGenerateTimeSlice()) {
			override();
			line("public boolean mdfHasTimeSliceSupport()");
			sblock();
			line("return true;");
			eblock();
		}
	}

	/**
	 * Emits an override whose generated body always reports feature info as supported.
	 */
	private void generateFeatureInfoSupport() {
		override();
		line("public boolean supportsFeatureInfo()");
		sblock();
		line("return true;");
		eblock();
	}

	/**
	 * Emits an override whose generated body always reports reference iterators as supported.
	 */
	private void generateReferenceIteratorSupport() {
		override();
		line("public boolean supportsReferenceIterator()");
		sblock();
		line("return true;");
		eblock();
	}
}
