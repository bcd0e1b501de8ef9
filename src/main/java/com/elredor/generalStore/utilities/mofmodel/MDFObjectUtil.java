package com.elredor.generalStore.utilities.mofmodel;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.utilities.Pair;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Feature;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.Tag;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.log.Log;
import com.elredor.generalStore.model.ICheckoutable;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.MofFile;
import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefPackage;
import almeRel.NameProviderLookup;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.LastParentInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.exception.MDFUnkownClassException;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.tools.m2m.utility.GMetaModelUtilities;
import almeRel.ObjectCollector;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.mdf.deletion.DeletePropagationHelper;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;
import almeRel.CheckedOutInDatabaseState;
import ru.jallezo.mdf.ext.MDFFeatured;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import java.text.MessageFormat;
import java.util.concurrent.Callable;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerTypeImpl;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Stack;
import java.util.StringTokenizer;
import javax.jmi.reflect.RefEnum;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFRichText;
import vellavex.commonresources.utils.ElementCounter;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.collections.Generifier;
import vellavex.utilities.collections.Ref;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import com.elredor.generalStore.model.MDFRuntimeException;
import javax.jmi.model.Import;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.consistencychecks.IConsistencyCheckService;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.service.OSGiServiceUse;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.utilities.IAdditionalModelConstrain;
import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.impl.DefaultSerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;


/**
 * util class for MDFObject, access to metamodel information
 * 
 */
@SuppressWarnings({ "restriction", "deprecation" })
public class MDFObjectUtil {

    

    /**
     * key built from the XMI id and the UUID of an object
     */
    static class ElementKey {

        private String uuid;
        private String xmiId;

        public ElementKey(MDFObject mdfObject) {
            this.xmiId = mdfObject.mdfGenXmiId();
            this.uuid = mdfObject.getUUID();
        }}

    public static final class ClassifierNameObjectCreator implements
            IMDFObjectCreatorReplaceClassifier<String> {

        public MDFObject createByName(MDFOutermostPackage outermostPackage, String classifierName) throws GModelBridgeException {
            IModelBridge modelBridge = outermostPackage.getBridge();
            return modelBridge.createMDFObjectByName(classifierName);
        }

        @Override
        public MDFObject create(MDFOutermostPackage outermostPackage,
                String classifiersName) throws GModelBridgeException {
            return createByName(outermostPackage, classifiersName);
        }
    }
    
    public interface IMDFObjectCreatorReplaceClassifier<T_Classification> {
        MDFObject create(MDFOutermostPackage outermostPackage,
                T_Classification anyTypeInformation)
                throws GModelBridgeException;}

    /**
     * A listener that collects status information from refused actions
     * 
     */
    public interface IRefuseCopyActionListener extends
            IMDFRefusedActionListener {
        MultiStatus getStatus();
    }
    
    public interface IRelationConflictHandler {

        /**
         * Handle the case when the objects at both sides of a 1 to ? relation
         * are different.
         * 
         * @param objectAtTof1Side the object on the ? side
         * @param rolename the roleName on the side of the object
         * @param currentObjectAt1Side the current object on the 1 side
         * @param newObjectAt1Side the new object on the 1 side
         * @param objectToCopy the original object to be copied in the
         *            context of which the problem occured
         * @return an IStatus object that will be added to the status of the
         *         copy operation
         */
        IStatus handleConflictAtTo1Relation(MDFObject objectAtTof1Side,
                String rolename, MDFObject currentObjectAt1Side,
                MDFObject newObjectAt1Side, MDFObject objectToCopy);}
    
    
    public static final class ClassObjectCreator implements
            IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> {

        public MDFObject createObject(MDFOutermostPackage outermostPackage,
                Class<? extends MDFObject> uuidInformation)
                throws GModelBridgeException {
            try {
                return outermostPackage.create(uuidInformation);
            } catch (Exception e) {
                throw new GModelBridgeException(
                        "error while creating object to classifier "
                                + uuidInformation, e);
            }
        }

        @Override
        public MDFObject create(MDFOutermostPackage outermostPackage,
                Class<? extends MDFObject> classifiersName)
                throws GModelBridgeException {
            return createObject(outermostPackage, classifiersName);
        }
    }
    
    // Read once at class load from a system property; it is false unless the property is set to
    // "true".
    private static final boolean DISABLE_REQUIRES_SHARED_LOCK_TAG = Boolean
            .getBoolean("disableRequiresSharedLockTag");

    private static final int LOCALCACHESIZE = 4;

    private static int cacheCounter = 0;

    public static final String DEFAULT_BRANCH_NAME = "-";

    /**
     * Default revision string of a branch.
     */
    public static final String DEFAULT_BRANCH_REVISION = "0";

    private static final String VALID_REVISION_FOR_BRANCH_RENAMING = "0";

    private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

    // This format is shared and not thread safe; its time zone is set to UTC in the static block
    // below.
    private static DateFormat DATE_TIME_FORMATTER = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss,S Z");

    // Wrapper classes of the primitive types, including Void, kept for type lookups.
    private static final Set<Class<?>> BOXING_TYPES = new HashSet<Class<?>>(
            Arrays.asList(new Class<?>[] { Byte.class, Short.class,
                    Integer.class, Long.class, Float.class, Double.class,
                    Boolean.class, Character.class, Void.class }));

    static {
        DATE_TIME_FORMATTER.setTimeZone(MDFObjectUtil.TIMEZONE_UTC);
    }

    /**
     * A common instance of an IMDFObjectCreatorReplaceClassifier that just
     * creates an object by the given interface class
     */
    public static final IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> INTERFACE_CLASS_MDF_OBJECT_CREATOR = new ClassObjectCreator();

    public static final IMDFObjectCreatorReplaceClassifier<String> CLASSIFIER_STRING_MDF_OBJECT_CREATOR = new ClassifierNameObjectCreator();

    /**
     * small ring cache of the last computed super type collections
     */
    @SuppressWarnings("unchecked")
    private static Pair<MofClass, Set<MofClass>>[] superTypeCollectionCache = new Pair[LOCALCACHESIZE];

    private static final DateFormat DATE_TIME_FORMATTER_OLD_DATE = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm");

    private static final DateFormat DATE_TIME_FORMATTER_OLD_DATE2 = new SimpleDateFormat(
            "dd.MM.yyyy");

    public static final String CALENDAR_CACHE = "calendarCache";

    /**
     * revision incrementor that always returns revision "0"
     */
    private static final MDFObject.IRevisionIncrementor NEW_BRANCH_REVISION_INCREMENTOR = new MDFObject.IRevisionIncrementor() {
        @Override
        public String incrementRevision(String revision) {
            return "0";
        }
    };
	
    
    // Null is returned for any element that is not a RefObject.
    public static String getClassifiersName(IM2MModelElement um2ModelElement) {
        if (um2ModelElement instanceof RefObject) {
            return ((RefObject) um2ModelElement).refGetType();
        }

        return null;
    }
    /**
     * from meta-attribute
     * 
     */
    public static Set<Attribute> getAllAttributes(MDFObject mdfObject) {
        Collection<MofClass> allTypes = MDFObjectUtil.getAllTypes(mdfObject);
        Set<Attribute> retVal = new HashSet<Attribute>();
        for (MofClass mofClass : allTypes) {
			for (Object modelElement : mofClass.getContents()) {
	            if (modelElement instanceof Attribute) {
	                Attribute attr = (Attribute) modelElement;
	                retVal.add(attr);
	            }
	        }
		}
        return retVal;
    }
    
	@SuppressWarnings("unchecked")
	public static Set<StructuralFeature> getAllFeatures(MDFObject mdfObject) {
		Collection<MofClass> allTypes = MDFObjectUtil
				.getAllTypes(mdfObject);
		Set<StructuralFeature> retVal = new HashSet<StructuralFeature>();
		for (MofClass mofClass : allTypes) {
			for (ModelElement modelElement : (List<ModelElement>) mofClass
					.getContents()) {
				if (modelElement instanceof StructuralFeature) {
					StructuralFeature attr = (StructuralFeature) modelElement;
					retVal.add(attr);
				}
			}
		}
		return retVal;
	}

    /**
     * returns only the attributes declared in this class, not those of its
     * super classes
     * 
     * @param c
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<Attribute> getAttributesOfThisClass(MofClass c) {
        List<Attribute> results = new ArrayList<Attribute>();
        // A null class gives an empty list, not null.
        if (c == null) {
            return results;
        }

        Collection<ModelElement> contents = c.getContents();
        for (ModelElement o : contents) {
            if (o instanceof Attribute) {
                Attribute a = (Attribute) o;
                results.add(a);
            }
        }
        return results;
    }
    
    /**
     * get all metaclasses that isTypeOf a given metaclass
     * 
     * @param m
     * @return
     */
    @SuppressWarnings("unchecked")
    public static final Set<MofClass> getTypeOfClasses(
            MofClass m) {
        Set<MofClass> retVal = new HashSet<MofClass>();

        // classes already visited
        Set<MofClass> isTypeOfClasses = new HashSet<MofClass>();

        LinkedList<MofClass> classesToCheck = new LinkedList<MofClass>();
        classesToCheck.add(m);

        while (classesToCheck.size() > 0) {
            MofClass current = classesToCheck.removeFirst();
            // Each class is handled once; the set breaks cycles and repeated supertypes in the
            // hierarchy.
            if (isTypeOfClasses.add(current)) {

                for (Object t : current.getTypedElements()) {
                    if (t instanceof AssociationEnd) {
                        AssociationEnd ae = (AssociationEnd) t;
                        AssociationEnd notThisEnd = null;
                        // Only the first end other than this one is taken, which assumes a binary
                        // association.
                        for (Object elem : ((Association) ae.getContainer())
                                .getContents()) {
                            if (elem instanceof AssociationEnd && elem != ae) {
                                notThisEnd = (AssociationEnd) elem;
                                break;
                            }
                        }
                        if (notThisEnd == null) {
                            
                            // no other end in the association
                            continue;
                        }
                        // Has the other end of the current role is a tag
                        // called "isTypeOf", we have found a element belongs it
                        // a type role
                        for (Tag tag : notThisEnd.getTag()) {
                            // Only the tag id is compared; any tag value is ignored, and a class
                            // is added once per matching tag but the set keeps it single.
                            if (("isTypeOf").equals(tag.getTagId())) {
                                Classifier c = notThisEnd.getType();
                                if (c instanceof MofClass) {
                                    retVal.add((MofClass) c);
                                }
                            }
                        }
                    }
                }
                // The walk goes breadth first up through the supertypes, so typed elements of
                // inherited classes are checked too.
                classesToCheck.addAll(current.getSupertypes());
            }
        }

        return retVal;
    }


    
    /**
     * get all references objects that are role according to the element
     * containing a "isTypeOf" tag
     * 
     * 
     * @param mdfObject
     */
    public static final Set<MDFObject> getTypeObjects(MDFObject mdfObject) {

        Set<MDFObject> retVal = new HashSet<MDFObject>();

        for (String typeOfRelationName : mdfObject
                .mdfGetTypeOfRelationNames()) {
            Object value = mdfObject.mdfGetValue(typeOfRelationName);
            if (value instanceof MDFObject) {
                retVal.add((MDFObject) value);
            } else if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    if (element instanceof MDFObject) {
                        retVal.add((MDFObject) element);
                    }
                }
            }
        }
        return retVal;

    }

    public static final Set<MDFObject> getInstancesOfTypeObjects(
            MDFObject mdfObject) {
        // Objects of the MOF metamodel package itself have no instance-of references, so an empty,
        // unmodifiable set is returned.
        if (mdfObject.mdfGetOutermostPackage() instanceof MOFModelPackageImpl) {
            return Collections.emptySet();
        }
        Set<MDFObject> retVal = new HashSet<MDFObject>();

        // Get incoming type objects by following instanceof references.
        @SuppressWarnings("unchecked")
        Iterator<MDFReference> iterator = mdfObject
                .mdfCreateReferenceIterator(
                        MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET, false);
        while (iterator.hasNext()) {
            MDFReference reference = iterator.next();
            for (MDFObject referencedObject : reference) {
                // Removed objects still reachable through a reference are left out of the result.
                if (!referencedObject.mdfIsRemoved()) {
                    retVal.add(referencedObject);
                }
            }
        }

        return retVal;
    }

    @SuppressWarnings("unchecked")
    public static final Set<MDFObject> getInstancesOfRequiresCheckinAndTypeObjects(
            MDFObject mdfObject) {
        // The same early exit as getInstancesOfTypeObjects; the returned empty set is
        // unmodifiable.
        if (mdfObject.mdfGetOutermostPackage() instanceof MOFModelPackageImpl) {
            return Collections.emptySet();
        }
        Set<MDFObject> retVal = new HashSet<MDFObject>();

        // Get incoming type objects by following instanceof references.
        Iterator<MDFReference> iterator = mdfObject
                .mdfCreateReferenceIterator(
                        MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET, false);
        while (iterator.hasNext()) {
            MDFReference reference = iterator.next();
            for (MDFObject referencedObject : reference) {
                if (!referencedObject.mdfIsRemoved()) {
                    retVal.add(referencedObject);
                }
            }
        }

        // objects at the other side of relations that require a checkin
        for (String relationName : ((MDFObjectImpl) mdfObject)
                .mdfGetOtherSideRequiresCheckinRelationNames()) {
            Object value = mdfObject.mdfGetValue(relationName);
            // A multi-valued relation arrives as a feature list wrapper whose members are added
            // one by one; any other value, including null, is added as it is.
            if (value instanceof MDFFeatureListWrapper) {
                for (MDFObject relatedObject : (Iterable<MDFObject>) (MDFFeatureListWrapper) value) {
                    retVal.add(relatedObject);
                }
            } else {
                retVal.add((MDFObject) value);
            }
        }

        return retVal;
    }

    /**
     * get the instances of roles that the current object 'plays'. Only those
     * objects are considered which are in different modelContainers.
     * 
     * 
     * @param mdfObject
     * @param masterVersionMDFObject
     * @return a map with a string of the name of the role that this type plays
     *         and a set of roles
     * 
     */
    public static final Map<String, Set<MDFObject>> getRoleNamesWithInstancesOfTypeObjects(
            MDFObject mdfObject, MDFObject masterVersionMDFObject) {

        if (mdfObject.mdfGetOutermostPackage() instanceof MOFModelPackageImpl) {
            return Collections.emptyMap();
        }
        Map<String, Set<MDFObject>> retVal = new HashMap<String, Set<MDFObject>>();

        // Get incoming type objects by following instanceof references.
        @SuppressWarnings("unchecked")
        Iterator<MDFReference> iterator = mdfObject
                .mdfCreateReferenceIterator(EnumSet
                        .of(MDFReferenceIteratorKind.INSTANCE_OF));
        while (iterator.hasNext()) {
            MDFReference reference = iterator.next();
            Set<MDFObject> instancesToAdd = new HashSet<MDFObject>();
            boolean sameModelRangeReference = false;
            for (MDFObject referencedObject : reference) {

                MContainerType<?> referencedObjectsContextType = referencedObject
                        .mdfGetMDFContainer().mdfGetContainerType();
                MContainerType<?> objectsContextType = masterVersionMDFObject
                        .mdfGetMDFContainer().mdfGetContainerType();

                // Only referenced objects in a different container type and not in the same
                // context as the master version object are counted.
                if (referencedObjectsContextType != objectsContextType
                        && !MDFObjectUtil.isInSameContext(referencedObject,
                                masterVersionMDFObject)) {

                    // a reference that refers to objects in different context
                    if (!sameModelRangeReference) {
                        // first object that we have found for a reference
                        // to different context
                        retVal.put(reference.getRoleName(), instancesToAdd);
                        sameModelRangeReference = true;
                    }
                    // collect all objects pointed to by this
                    // reference
                    instancesToAdd.add(referencedObject);

                }

            }
        }
        return retVal;
    }
    
	/**
	 * get a list of the AssociationEnds of the associations to which the given
	 * class is related to.
	 * 
	 * @param mdfObject
	 * @return
	 */
	public static final Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(
			MDFObject mdfObject) {
		// Without a bridge the ends are computed from the metaclass; with one, the bridge's stored
		// result is used and the computation is only the fallback when it has none.
		IMDFModelBridge bridge = (IMDFModelBridge) mdfObject
				.mdfGetOutermostPackage().getBridge();

		if (bridge == null) {
			return getAssociationEnds((MofClass) mdfObject.refMetaObject());
		} else {
			Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = bridge
					.getMetamodelDependantStorage().getAssociationEnds(
							(MofClass) mdfObject.refMetaObject());

			if (associationEnds != null) {
				return associationEnds;
			} else {
				return getAssociationEnds((MofClass) mdfObject.refMetaObject());
			}
		}
	}

	/**
	 * get a list of the AssociationEnds of the associations to which the given
	 * class is related to.
	 * 
	 * @param c
	 * @return
	 */
	public static Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(
			MofClass c) {
		// A linked set keeps the discovery order: ends of the class itself come before those of
		// its supertypes.
		Collection<Pair<AssociationEnd, AssociationEnd>> ret = new LinkedHashSet<Pair<AssociationEnd, AssociationEnd>>();

		// Get the direct inheritance hierarchy
		Set<MofClass> visitedMofClasses = new HashSet<MofClass>();
		LinkedList<MofClass> mofClassesToVisit = new LinkedList<MofClass>();
		mofClassesToVisit.add(c);

		while (mofClassesToVisit.size() > 0) {
			MofClass currentElement = mofClassesToVisit.removeFirst();
			if (visitedMofClasses.add(currentElement)) {
				for (Object t : currentElement.getTypedElements()) {
					if (t instanceof AssociationEnd) {
						AssociationEnd ae = (AssociationEnd) t;

						for (Object elem : ((Association) ae
								.getContainer()).getContents()) {
							if (elem instanceof AssociationEnd && elem != ae) {
								ret.add(new Pair<AssociationEnd, AssociationEnd>(
										ae, (AssociationEnd) elem));
								// Only the first other end is paired, which assumes a binary
								// association.
								break; // Continue with the next typed
										// element.
							}
						}
					}
				}

				// Add all superclasses of the current class
				mofClassesToVisit.addAll(currentElement.getSupertypes());
			}
		}

		return ret;
	}
    
    /**
     * get all attributes from the class and its inherited classes.
     * <p>
     * 
     * @param c
     * @return all attributes from class and inherited classes, may be an empty
     *         Collection but never <code>null</code>
     */
    public static Set<Attribute> getAllAttributes(MofClass c) {
        return getAllAttributes(c, false);
    }
    /**
     * @param nameOnly if true, only the names of the attributes are collected
     */
    @SuppressWarnings("unchecked")
    public static Set getAllAttributes(MofClass c, boolean nameOnly) {
        Collection<MofClass> superClasses = getAllTypes(c);
        Set retVal = new HashSet();
        for (MofClass elem : superClasses) {
            for (Object t : (List<ModelElement>) elem
                    .getContents()) {
                if (t instanceof Attribute) {
                    addFeature((Feature) t, retVal, nameOnly);
                }
            }
        }
        return retVal;
    }
    
    public static List<Attribute> getProtectedAttributesOfThisClass(MofClass c) {

        List<Attribute> genralizationAttr = new ArrayList<Attribute>();
        for (Object o : c.getContents()) {
            if ((o instanceof Attribute)) {
                Attribute a = (Attribute) o;
                if (a.getVisibility()
                        .equals(VisibilityKindEnum.PROTECTED_VIS)) {
                    genralizationAttr.add(a);
                }
            }

        }
        return genralizationAttr;
    }
    
    /**
     * this methode searched all protected attributes for only one class or for
     * all generalization classes
     * 
     * @param c
     * @param generalization
     * @return
     */
    public static List<Attribute> getProtectedAttributes(MofClass c,
            boolean generalization) {
        List<Attribute> retAttribute = new ArrayList<Attribute>();

        if (generalization) {
            for (MofClass mofClass : getAllTypes(c)) {
                retAttribute
                        .addAll(getProtectedAttributesOfThisClass(mofClass));

            }

        } else {
            // Without generalization, the list comes from this class alone.
            retAttribute = getProtectedAttributesOfThisClass(c);
        }
        return retAttribute;

    }
    
    /**
     * 
     * @param c
     * @return
     */
    public static Set<Reference> getAllReferences(MofClass c) {
        return getAllReferences(c, false);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Set getAllReferences(MofClass c, boolean nameOnly) {

        Collection<MofClass> superClasses = getAllTypes(c);

        Set retVal = new HashSet();
        for (MofClass elem : superClasses) {
            for (Object t : (List<ModelElement>) elem
                    .getContents()) {
                if (t instanceof Reference) {
                    addFeature((Feature) t, retVal, nameOnly);
                }
            }
        }

        return retVal;
    }
    
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addFeature(Feature f, Set retVal, boolean nameOnly) {
		// With nameOnly the set holds feature names, so two features of the same name in different
		// classes collapse to one entry.
		if (nameOnly) {
			retVal.add(f.getName());
		} else {
			retVal.add(f);
		}
	}
    
    public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(
            MDFObject mdfObject, Class<T_Result> type, String name) {
        return getMetaClassInformation((MofClass) mdfObject.refMetaObject(),
                type, name);
    }
    
    /**
     * get the ModelElement of the metaclass and match
     * 
     * @param mdfObject
     * @param type has to be a ModelElement,which you search for attribute is
     *            the Attribute.class
     * @param name the name of the searched ModelElement
     * @param value the value, which the feature should have to match
     * @return if any, the searched metaelement
     */
    public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(
            MDFObject mdfObject, Class<T_Result> type, String name, Object value) {
        Collection<T_Result> features = getMetaClassInformation(mdfObject, type,
                name);

        T_Result result = null;
        Collection<T_Result> resultCol = new HashSet<T_Result>();

        for (T_Result feature : features) {
            try {
                Object unknown = mdfObject.mdfGetValue(feature.getName());
                // A feature matches when both its current value and the wanted value are null, or
                // when the current value equals the wanted value.
                if (unknown == null && value == null) {
                    resultCol.add(feature);
                }
                if (unknown != null && unknown.equals(value)) {
                    resultCol.add(feature);
                }
            } catch (Exception e) {
                // the value of the feature could not be read
                return null;
            }
        }

        return resultCol;
    }

    @SuppressWarnings("unchecked")
	public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(
			MofClass c, Class<T_Result> type, String name) {

		// The same walk as getAllTypes is repeated here so the result is also recorded in the ring
		// cache for the next lookup of this class.
		Set<MofClass> zwi = new HashSet<MofClass>();
		findSuperTypes(c, zwi, new HashSet<MofClass>());
		updateSuperTypeCache(c, zwi);

		// An empty hierarchy, or a query with neither type nor name, gives a new empty set and not
		// null.
		if (zwi.isEmpty() || (name == null && type == null)) {
			return new HashSet<T_Result>();
		}
		Collection<T_Result> retValue = new HashSet<T_Result>();

		T_Result element = null;
		for (MofClass aClass : zwi) {
			for (Object modelElement : (List<ModelElement>) aClass
					.getContents()) {
				if (modelElement instanceof ModelElement) {
					element = (T_Result) modelElement;
					// Without a type, every contained element whose name equals the given name is
					// returned; element names are assumed non-null here, since equals is called on
					// them.
					if (type == null) {
						if (element.getName().equals(name)) {
							retValue.add(element);
						}
					} else {
						if (type.isInstance(modelElement)) {
							// A null name with a type given means every element of that type in
							// the hierarchy is returned.
							if (name == null
									|| element.getName().equals(name)) {
								retValue.add(type.cast(element));
							}
						}
					}

				}
			}
		}
		return retValue;
	}
    
    private static void updateSuperTypeCache(MofClass mofClass,
			Set<MofClass> mofClasses) {
		// The pair stores the set itself, not a copy, so a later change to the returned set would
		// also change what later cache hits hand out.
		Pair<MofClass, Set<MofClass>> superTypeMofClassesPair = new Pair<MofClass, Set<MofClass>>(
				mofClass, mofClasses);
		superTypeMofClassesPair.setValue1(mofClass);
		superTypeMofClassesPair.setValue2(mofClasses);
		// The counter is kept in the range 0 to LOCALCACHESIZE - 1, so with a size of 4 the fifth
		// stored class overwrites slot 0 and the cache always holds the last four computed
		// classes.
		MDFObjectUtil.superTypeCollectionCache[cacheCounter % LOCALCACHESIZE] = superTypeMofClassesPair;
		cacheCounter = (cacheCounter + 1) % LOCALCACHESIZE;
	}

    /**
     * test if object has the metaclass-information, which is a subfeature of
     * the type
     * 
     * @param mdfObject
     * @param type
     * @param name
     * @return
     */
    public static <T_Result extends ModelElement> boolean isInMetaClass(
            MDFObject mdfObject, Class<T_Result> type, String name) {
        // True when at least one element of the hierarchy matches the type and name.
        if (getMetaClassInformation(mdfObject, type, name).size() == 0) {
            return false;
        } else {
            return true;
        }
    }
    public static Collection<MofClass> getAllTypes(MDFObject mdfObject) {
        // A null object gives an empty, unmodifiable list.
        if (mdfObject != null) {
            return getAllTypes((MofClass) mdfObject.refMetaObject());
        } else {
            return Collections.emptyList();
        }
    }

    public static Collection<MofClass> getAllTypes(MofClass c) {
        return getAllTypes(c, false);
    }

    public static Collection getAllTypes(MofClass c, boolean nameOnly) {
        if (c == null) {
            return new HashSet<MofClass>();
        }
        // The name-only walk does not use or fill the ring cache.
        if (nameOnly) {
            Set<String> retval = new HashSet<String>();
            return findSuperTypesOnlyName(c, retval,
                    new HashSet<MofClass>());
        }
        Set<MofClass> retval = new HashSet<MofClass>();
        findSuperTypes(c, retval, new HashSet<MofClass>());
        updateSuperTypeCache(c, retval);
        return retval;
    }

    @SuppressWarnings("unchecked")
    private static Collection<MofClass> findSuperTypes(MofClass c,
            Collection<MofClass> a, Set<MofClass> visited) {

        if (c == null) {
            return a;
        }
        // A hit in the ring cache copies that class's stored super type set into the result and
        // stops, so the supertypes are not walked again; the cached set already holds the class
        // itself.
        for (int i = 0; i < LOCALCACHESIZE; i++) {
            Pair<MofClass, Set<MofClass>> types = superTypeCollectionCache[i];
            if (types != null && c.equals(types.getValue1())) {
                a.addAll((Collection<MofClass>) types.getValue2());
                return a;
            }

        }

        // Reaching a class already in the result stops the walk, which keeps diamond inheritance
        // from adding or visiting a branch twice.
        if (a.contains(c)) {
            return a;
        }
        a.add(c);
        // The visited set is shared by the whole recursion, so each supertype is entered at most
        // once even when several subclasses name it.
        for (MofClass t : c.getSupertypes()) {
            if (visited.add(t)) {
                findSuperTypes(t, a, visited);
            }
        }

        return a;
    }
    
    @SuppressWarnings("unchecked")
    private static Collection findSuperTypesOnlyName(MofClass c,
            Collection a, Set<MofClass> visited) {

        if (c == null) {
            return a;
        }

        // Classes are compared by name here, so two distinct classes of the same name stop the
        // walk at the second.
        if (a.contains(c.getName())) {
            return a;
        }
        a.add(c.getName());
        for (MofClass t : c.getSupertypes()) {
            if (visited.add(t)) {
                findSuperTypesOnlyName(t, a, visited);
            }
        }
        return a;
    }

    
    public static AssociationEnd getOppositeAssociationEnd(AssociationEnd ae) {
        try {
            if (ae == null) {
                return null;
            }
            Iterator<?> iterator = ((Association) ae.getContainer())
                    .getContents().iterator();
            // This expects the association to hold its two ends as its first two contents; a
            // missing second end throws, the exception is printed and null is returned.
            AssociationEnd one = (AssociationEnd) iterator.next();
            if (one.equals(ae)) {
                return (AssociationEnd) iterator.next();
            } else if (((AssociationEnd) iterator.next()).equals(ae)) {
                return one;
            } else {
                // Null is returned when neither of the first two contents is the given end.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void addToReference(MDFObject mdfO, String rName, MDFObject toPut) {
        connectWithObject(mdfO, rName, toPut);
    }

    @SuppressWarnings("unchecked")
    private static void connectWithObject(MDFObject mdfO, String rOpp,
            MDFObject toPut) {
        // A multi-valued feature is returned as a collection and the object is appended to it; a
        // single-valued feature is overwritten instead.
        Object opp = mdfO.mdfGetValue(rOpp);
        if (opp instanceof Collection) {
            ((Collection<Object>) opp).add(toPut);
        } else {
            mdfO.mdfSetValue(rOpp, toPut);
        }
    }

    public static List<?> getPossibleEnumerationValues(MDFObject mdfO,
            String enumName) {
        return getPossibleEnumerationValues(mdfO, enumName, null);
    }
    
    public static List<?> getPossibleEnumerationValuesFromAttributeName(MDFObject mdfO,
            String attributeName, String possibleDefault) {
        Collection<?> allAttrForContainer = MDFObjectUtil.getMetaClassInformation(mdfO,
                Attribute.class, attributeName);

        // This assumes at least one attribute with the given name exists; an unknown name throws
        // from next().
        Attribute attr = (Attribute) allAttrForContainer.iterator().next();
        return getPossibleEnumerationValues(mdfO, attr.getType().getName(), possibleDefault);
    }
    
    @SuppressWarnings({ "unchecked" })
    public static List<?> getPossibleEnumerationValues(MDFObject mdfO,
            String enumName, String firstAsDefault) {
        List<?> attributes = ((IModelBridge) mdfO.mdfGetOutermostPackage()
                .getBridge()).getAllEnumerations();
        // Null, not an empty list, is returned when no enumeration has the given name.
        List<Object> retVal = null;
        for (EnumerationType ei : (List<EnumerationType>)attributes) {
            if (ei.getName().equals(enumName)) {
                retVal = new ArrayList<Object>();
                // The optional default entry always comes first, ahead of the enumeration labels.
                if (firstAsDefault != null) {
                    retVal.add(firstAsDefault);
                }
                retVal.addAll(ei.getLabels());
                break;
            }
        }
        return retVal;
    }
    
    public static boolean isEnumeratedAttribute(MDFObject mdfO,
            String attributeName) {
        Collection<Attribute> allAttrForContainer = MDFObjectUtil
                .getMetaClassInformation(mdfO, Attribute.class, attributeName);

        if (allAttrForContainer.isEmpty()) {
            return false;
        } else {
            // When several attributes in the hierarchy share the name, any one of them may be the
            // one checked, since the source is a hash set.
            Attribute attr = allAttrForContainer.iterator().next();
            return attr.getType() instanceof EnumerationType;
        }
    }

    public static Collection<String> getAllAttributesNames(MDFObject mdfObject) {
        Collection<Attribute> metaClassInformation = getAllAttributeMetaObjects(mdfObject);

        Collection<String> names = new HashSet<String>();
        for (Attribute attribute : metaClassInformation) {
            names.add(attribute.getName());
        }
        return names;
    }
    
    public static Collection<Attribute> getAllAttributeMetaObjects(
            MDFObject mdfObject) {
        // A null name with the Attribute type returns every attribute of the whole hierarchy.
        return getMetaClassInformation(mdfObject, Attribute.class, null);
    }

    public static MofClass getTypeClass(MDFObject mdfObject) {
        return (MofClass) mdfObject.refMetaObject();
    }

    public static String getFullType(MDFObject mdfObject) {
        // The canonical name is null for classes that have none, such as anonymous classes.
        return mdfObject.mdfGetInterfaceClass().getCanonicalName();
    }

    /**
     * Returns a list of names of the <code>AssociationEnd</code>s
     * that are
     * available to connect the given <code>MDFObject</code> with its children.
     *
     * 'Available' means that the <code>MDFObject</code> plays the role
     * of the aggregating <code>MDFObject</code>.
     *
     * @param object
     *            the <code>MDFObject</code> playing the role of the aggregating
     *            <code>MDFObject</code> of the <code>AssociationEnd</code>s.
     * @return the <code>List<String></code> with the names of the available
     *         <code>AssociationEnd</code>s.
     */
    public static List<String> getAvailableChildrenRoleNames(final MDFObject object) {
        // The result keeps every matching role name in order of the type hierarchy, so a name seen
        // in two types appears twice.
        final List<String> roleNames = new LinkedList<String>();
        // Walking all types makes references inherited from supertypes count as well as those
        // declared on the object's own class.
        final Collection<MofClass> mofObjectTypes = getAllTypes(object);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    // A reference names a child role when the opposite end, the one held by this
                    // object, is composite; the referenced end itself is the child side.
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        final String roleName = ae.getName();
                        roleNames.add(roleName);
                    }
                }
            }
        }
        return roleNames;
    }

    /**
     * Returns all potential children interfaces of given object.
     * 
     * @param object
     *            part of composite
     * @return All children types.
     */
    public static List<Class<? extends RefObject>> getAllChildrenInterfaces(final MDFObject object) {
        final List<Class<? extends RefObject>> children = new ArrayList<Class<? extends RefObject>>();
        // Role names whose feature type cannot be resolved throw IllegalArgumentException and are
        // skipped, so the list holds only resolvable roles.
        for (final String role : getAvailableChildrenRoleNames(object)) {
            try {
                final Class<?> actualTypes = object.mdfGetFeatureType(role);
                // Multi-valued roles report a collection type, so the element type is read
                // instead; a collection of non-RefObject elements is dropped.
                if (Collection.class.isAssignableFrom(actualTypes)) {
                    final Class<?> elementType = object.mdfGetFeatureElementType(role);
                    if (RefObject.class.isAssignableFrom(elementType)) {
                        children.add(elementType.asSubclass(RefObject.class));
                    }
                } else if (RefObject.class.isAssignableFrom(actualTypes)) {
                    children.add(actualTypes.asSubclass(RefObject.class));
                }
            } catch (final IllegalArgumentException ignore) {
            }
        }
        // Callers get a read-only view and cannot add to the list.
        return Collections.unmodifiableList(children);
    }

    /**
     * Tests if the <code>MDFObject potentialChild</code> can be a child of the
     * <code>MDFObject potentialFather</code>.
     *
     * @param potentialFather
     *            the <code>MDFObject</code> to test for being a potential
     *            father.
     * @param potentialChild
     *            the <code>MDFObject</code> to test for being a potential
     *            child.
     * @return <code>true</code> if the <code>MDFObject potentialChild</code> can
     *         be a child of the <code>MDFObject potentialFather</code>.
     *         <code>false</code> otherwise.
     */
    public static boolean canBeParent(final MDFObject potentialFather, final MDFObject potentialChild) {
        // The second value of each pair is read as the end opposite the father; only composite
        // ends there make the father the owner.
        final Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(potentialFather);
        for (final Pair<AssociationEnd, AssociationEnd> pair : associationEnds) {
            final AssociationEnd ae = pair.getValue2();
            if (AggregationKindEnum.COMPOSITE.equals(ae.getAggregation())) {
                // The check is by runtime interface of the declared feature type, so a subtype
                // instance of the child role's type is also accepted.
                if (potentialFather.mdfGetFeatureType(ae.getName()).isInstance(potentialChild)) {
                    return true;
                }
            }
        }
        // False also when the father has no associations at all.
        return false;
    }

    // Unlike the children variant, this tests the referenced end itself for composite, meaning the
    // far side owns mofObject, and then keeps only ends whose type name is one of parent's
    // supertype names.
    public static List<String> getAvailableParentRoleNames(final MDFObject mofObject, final MDFObject parent) {
        final List<String> roleNames = new LinkedList<String>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofObject);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (ae.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        // Matching is by simple type name, so two metaclasses with the same name
                        // in different packages are not told apart.
                        if (isSubtypeOf(parent, ae.getType().getName())) {
                            final String roleName = ae.getName();
                            roleNames.add(roleName);
                        }
                    }
                }
            }
        }
        return roleNames;
    }

    // Same rule as the MDFObject overload, applied to a metaclass without an instance.
    public static List<String> getAvailableChildrenRoleNames(final MofClass mofClass) {
        final List<String> roleNames = new LinkedList<String>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        final String roleName = ae.getName();
                        roleNames.add(roleName);
                    }
                }
            }
        }
        return roleNames;
    }

    public static List<Reference> getAvailableChildrenReferences(MDFObject mofObject) {
        // Assumes the meta object of every MDFObject is a MofClass; anything else fails with
        // ClassCastException.
        return getAvailableChildrenReferences((MofClass) mofObject.refMetaObject());
    }

    // Keeps references whose referenced end is composite, that is, references pointing from this
    // class to its owner.
    public static List<Reference> getAvailableParentReferences(MofClass mofClass) {
        List<Reference> references = new ArrayList<Reference>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (ae.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        references.add((Reference) e);
                    }
                }
            }
        }
        return references;
    }

    public static List<Reference> getAvailableChildrenReferences(final MofClass mofClass) {
        final List<Reference> references = new LinkedList<Reference>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    // Kept when this class's own end is composite, so the reference leads to a
                    // child.
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        references.add(ref);
                    }
                }
            }
        }
        return references;
    }

    // Returns the declared child types, one entry per child reference, so duplicates are possible.
    public static List<Classifier> getAvailableChildrens(final MofClass mofClass) {
        final List<Classifier> roleNames = new ArrayList<Classifier>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        final Classifier c = ae.getType();
                        roleNames.add(c);
                    }
                }
            }
        }
        return roleNames;
    }

    // An upper bound of -1 stands for an unbounded multiplicity; for example upper 1 gives false,
    // upper 5 or -1 gives true.
    public static boolean isMultiple(MultiplicityType multiplicity) {
        if (multiplicity.getUpper() > 1 || multiplicity.getUpper() == -1) {
            return true;
        }
        return false;
    }

    // Keys are reference names; a later type in the hierarchy with the same reference name
    // overwrites the earlier entry.
    public static Map<String, Pair<Class<?>, Set<Attribute>>> getAvailableChildrensAttribute(
            MDFOutermostPackage outerMostPackage, MofClass mofClass, boolean multipleOnly,
            Class<? extends RefObject> objectFilter) {
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        Map<String, Pair<Class<?>, Set<Attribute>>> map = new HashMap<String, Pair<Class<?>, Set<Attribute>>>();
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    String label = ((Reference) e).getName();
                    // A fresh set is made per reference so map values never share one attribute
                    // set.
                    Set<Attribute> attributes = new HashSet<Attribute>();
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        // Stays null when the multiplicity filter rejects the end, and the
                        // instanceof test below then skips it.
                        Classifier c = null;
                        // keep only ends whose multiplicity matches multipleOnly
                        if ((multipleOnly && isMultiple(ae.getMultiplicity())) //
                                || (!multipleOnly && !isMultiple(ae.getMultiplicity()))) {
                            c = ae.getType();
                        }
                        if (c instanceof MofClass) {
                            // The outermost package must be the MDFOutermostPackageImpl
                            // implementation; other implementations cause a ClassCastException.
                            RefClass o = (RefClass) ((MDFOutermostPackageImpl) outerMostPackage).getMetaObject(c);
                            if (o instanceof MDFClass) {
                                Class<?> clazz = ((MDFClass) o).mdfGetInstanceInterfaceClass();
                                // A null filter accepts every child interface; otherwise only
                                // subtypes of the filter are kept.
                                if ((objectFilter == null) || objectFilter.isAssignableFrom(clazz)) {
                                    Set<Attribute> attribs = getAllAttributes((MofClass) c);
                                    attributes.addAll(attribs);
                                    map.put(label, new Pair<Class<?>, Set<Attribute>>(clazz, attributes));
                                }
                            }
                        }
                    }
                }
            }

        }
        return map;
    }

    public static List<AssociationEnd> getAvailableChildrensAssociationEnd(final MofClass mofClass) {
        final List<AssociationEnd> associationEnd = new LinkedList<AssociationEnd>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        associationEnd.add(ae);
                    }
                }
            }
        }
        return associationEnd;
    }

    // Returns null both when the attribute is unknown and when its value is null; callers cannot
    // tell the two apart.
    public static Object getAttributeValueFromMDFObject(MDFObject mofObject, String attributeName) {
        Object value = null;
        try {
            value = mofObject.mdfGetValue(attributeName);
        } catch (IllegalArgumentException ignore) {
        }
        return value;
    }

    public static List<String> getAvailableAttributeNames(final MDFObject mofObject) {
        final Collection<Attribute> col = getAllAttributes(mofObject);
        final List<String> attrNames = new LinkedList<String>();
        for (final Attribute a : col) {
            attrNames.add(a.getName());
        }
        return attrNames;
    }

    public static List<String> getAvailableAttributeNames(final MofClass mofClass) {
        final Collection<Attribute> col = getAllAttributes(mofClass);
        final List<String> attrNames = new LinkedList<String>();
        for (final Attribute a : col) {
            attrNames.add(a.getName());
        }
        return attrNames;
    }

    // Attribute names are map keys, so a name repeated in the hierarchy keeps the type of the last
    // one seen.
    public static HashMap<String, String> getAvailableAttributeTypes(final MDFObject mofObject) {
        final Collection<Attribute> col = getAllAttributes(mofObject);
        final HashMap<String, String> attrTypes = new HashMap<String, String>();
        for (final Attribute a : col) {
            String aName = a.getType().getName();
            attrTypes.put(a.getName(), aName);
        }
        return attrTypes;
    }

    // The argument must be an Attribute; anything else throws ClassCastException.
    public static String getAttributeType(Object o) {
        return ((Attribute) o).getType().getName();
    }

    // All references are listed here, whatever their aggregation, including parent and child
    // roles.
    public static List<String> getAllReferenceRoleNames(final MDFObject mofObject) {
        final List<String> roleNames = new LinkedList<String>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofObject);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    {
                        final String roleName = ae.getName();
                        roleNames.add(roleName);
                    }
                }
            }
        }
        return roleNames;
    }

    public static List<String> getAvailableReferenceRoleNames(final MDFObject mofObject) {
        final List<String> roleNames = new LinkedList<String>();
        final Collection<MofClass> myTypes = getAllTypes(mofObject);
        for (final MofClass type : myTypes) {
            final Collection<ModelElement> contents = type.getContents();
            for (final ModelElement e : contents) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd refEnd = ref.getReferencedEnd();
                    final AssociationEnd opAe = getOppositeAssociationEnd(refEnd);
                    // Plain references only: this end is not composite and the opposite end has no
                    // aggregation, which excludes both parent and child links.
                    if (!refEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)
                            && opAe.getAggregation().equals(AggregationKindEnum.NONE)) {
                        final String roleName = refEnd.getName();
                        roleNames.add(roleName);
                    }
                }
            }
        }
        return roleNames;
    }

    public static List<AssociationEnd> getAvailableReferenceRoles(final MofClass mofClass) {
        final List<AssociationEnd> roles = new LinkedList<AssociationEnd>();
        final Collection<MofClass> myTypes = getAllTypes(mofClass);
        for (final MofClass type : myTypes) {
            final Collection<ModelElement> contents = type.getContents();
            for (final ModelElement e : contents) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd refEnd = ref.getReferencedEnd();
                    final AssociationEnd opAe = getOppositeAssociationEnd(refEnd);
                    if (!refEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)
                            && opAe.getAggregation().equals(AggregationKindEnum.NONE)) {
                        roles.add(refEnd);
                    }
                }
            }
        }
        return roles;
    }

    // Abstract metaclasses are left out by default.
    public static List getAllPossibleTypesInModel(MDFObject mdfObject) {
        return getAllPossibleTypesInModel(mdfObject, false);
    }

    public static List<MofClass> getAllPossibleTypesInModel(MDFObject mdfObject, boolean includeAbstract) {
        MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
        return getAllPossibleTypesInModel(outermostPackage, includeAbstract);
    }

    // Breadth-first walk over nested packages; a class reachable through several packages is added
    // once per package that reports it.
    public static List<MofClass> getAllPossibleTypesInModel(MDFOutermostPackage outermostPackage, boolean includeAbstract) {

        List<MofClass> ret = new LinkedList<MofClass>();
        List<RefPackage> packages = new LinkedList<RefPackage>(outermostPackage.refGetAllPackages());
        while (!packages.isEmpty()) {
            RefPackage curPackage = packages.remove(0);
            Collection<RefClass> refClasses = curPackage.refGetAllClasses();
            for (RefClass curClass : refClasses) {
                MofClass curMOFClass = (MofClass) curClass.refMetaObject();
                // Abstract classes are skipped unless includeAbstract is set.
                if (curMOFClass.isAbstract() && !includeAbstract) {
                    continue;
                } else {
                    ret.add(curMOFClass);
                }

            }
            // Sub-packages are queued after the current package's classes, so outer package
            // classes come first in the result.
            packages.addAll(curPackage.refGetAllPackages());
        }
        return ret;
    }

    /**
     * Returns the <code>AssociationEnd</code> that has that rolename as the
     * attribute of this <code>MDFObject</code> that is equal to the given name.
     *
     * @param roleName
     *            the name of the <code>AssociationEnd</code>.
     * @return the <code>AssociationEnd</code> or <code>null</code> if the
     *         <code>AssociationEnds</code> could not be found.
     * @throws IllegalStateException
     *             if the rolename has been found more than once.
     */
    public static AssociationEnd getAssociationEnd(MDFObject obj, String roleName) {
        // A null lookup result means no matching reference information, reported as null rather
        // than an exception.
        Collection metaClassInformation = getMetaClassInformation(obj, Reference.class, roleName);
        if (metaClassInformation == null)
            return null;
        // More than one reference with the role name is treated as an inconsistent metamodel.
        if (metaClassInformation.size() > 1)
            throw new IllegalStateException("Multiple associationends found for rolename ('" + roleName
                    + "') at getAssociationEnd(...) in ModelElement.java.");
        // A new iterator is made each time; the collection holds at most one element here.
        if (metaClassInformation.iterator().hasNext()) {
            final Reference ref = (Reference) metaClassInformation.iterator().next();
            return ref.getReferencedEnd();
        } else {
            return null;
        }
    }

    // Delegates to a.equals(b); a null a throws NullPointerException.
    public static boolean equals(MDFObject a, MDFObject b) {
        return a.equals(b);
    }

    public static boolean isSubtypeOf(MDFObject thisMdf, MDFObject thatMdf) {
        // True when thatMdf's metaclass is among thisMdf's own type and supertypes, so an object
        // is a subtype of its own type.
        if (getAllTypes(thisMdf).contains((MofClass) thatMdf.refMetaObject())) {
            return true;
        }
        return false;
    }

    public static boolean isSubtypeOf(MofClass thisMofClass, MofClass thatMofClass) {
        return getAllTypes(thisMofClass).contains(thatMofClass);
    }

    public static boolean isFile(MofClass mc) {
        // The checked set stops the recursion from visiting a supertype twice when the hierarchy
        // is a diamond.
        return isFile(mc, new vellavex.utilities.collections.HashSet());
    }

    private static boolean isFile(MofClass mc, Set<MofClass> checked) {
        if (mc instanceof MofFile) {
            return true;
        }
        for (Object supertype : mc.getSupertypes()) {
            MofClass member = (MofClass) supertype;
            // add returns false for an already visited supertype, so it is not walked again.
            if (checked.add(member) && isFile(member, checked)) {
                return true;
            }
        }
        return false;
    }

    // Both parts lose their package qualifier; for example a.b.Shop with role x.items gives
    // "Shop.items".
    public static String getFullyQualifiedRolename(ICheckoutable checkoutable, String roleName) {
        String typeName = checkoutable.getObjectClass();

        // strip the package qualifier from the object class name
        int lastDotIndex = typeName.lastIndexOf('.');
        if (lastDotIndex > -1) {
            return typeName.substring(lastDotIndex + 1) + "." + shortenName(roleName);
        } else {
            return typeName + "." + shortenName(roleName);
        }

    }

    /**
     * Tests if the <code>MDFObject</code> (or an instance of a
     * <code>MDFObject</code> subtype) inherits from the <code>MofClass</code>
     * with name <code>typeName</code>.
     *
     * @param typeName
     *            the name of the type
     * @return <code>true</code> if the <code>MDFObject</code> inherits from the
     *         <code>MofClass</code> with name <code>typeName</code>,
     *         <code>false</code> otherwise.
     */
    public static boolean isSubtypeOf(MDFObject mdfobj, String typeName) {
        // Compares simple names only, so any supertype with that name matches.
        final Collection types = getAllTypes(mdfobj);
        for (final Iterator it = types.iterator(); it.hasNext(); ) {
            final MofClass aMofClass = (MofClass) it.next();
            if (aMofClass.getName().equals(typeName))
                return true;
        }
        return false;
    }

    /**
     * Tests if the MofClass or one of its supertypes has the name typeName
     *
     * @param typeName the name of the type
     * @return <code>true</code> if the <code>MofClass</code> inherits from the
     * <code>MofClass</code> with name <code>typeName</code>,
     * <code>false</code> otherwise.
     */
    public static boolean isSubtypeOf(MofClass mofClass, String typeName) {
        final Collection types = getAllTypes(mofClass);
        for (final Iterator it = types.iterator(); it.hasNext(); ) {
            final MofClass aMofClass = (MofClass) it.next();
            if (aMofClass.getName().equals(typeName))
                return true;
        }
        return false;
    }

    /**
     * Tests whether the <code>MDFObject</code> contains an
     * <code>AssociationEnd</code> between it and the children (where this
     * <code>MDFObject</code> plays the role of the aggregating
     * <code>MDFObject</code>) with the specified <code>rolename</code>.
     *
     * @param rolename
     *            the <code>String</code> representing the name of the
     *            <code>AssociationEnd</code>.
     * @return <code>true</code> if this <code>MDFObject</code> is connected to
     *         a child <code>MDFObject</code> with the specified
     *         <code>rolename</code>, <code>false</code> otherwise.
     */
    public static boolean isChildRole(MDFObject mdfObject, String rolename) {
        final List<String> o = getAvailableChildrenRoleNames(mdfObject);
        return o.contains(rolename);
    }

    /**
     * Tests if the passed rolename exists as a non-composite reference from
     * this class whose opposite end has no aggregation.
     *
     * @param rolename
     *            the rolename to search for
     * @return true, if such a reference with the given rolename exists,
     *         otherwise false
     */
    public static boolean isReferenceRole(MDFObject mofObject, final String rolename) {
        final List<String> o = getAvailableReferenceRoleNames(mofObject);
        return o.contains(rolename);
    }

    public static String getElementName(IM2MModelElement obj) {
        // A registered name provider takes precedence over the model bridge.
        final IMDFNameProvider prov = NameProviderLookup.findNameProvider(obj);
        if (prov != null) {
            return prov.getName(obj);
        } else {
            if (obj instanceof MDFObject) {
                IModelBridge bridge = (IModelBridge) ((MDFObject) obj).mdfGetOutermostPackage().getBridge();
                return (bridge).getNameOfElement(obj);
            } else {
                // Elements that are not MDFObjects and have no provider all get the same fixed
                // name.
                return "eObject";
            }

        }
    }

    public static void setElementName(MDFObject obj, String newName) {
        final IMDFNameProvider prov = NameProviderLookup.findNameProvider(obj);
        // The bridge is used when there is no provider or when the provider's setName returns
        // null.
        if (prov == null || prov.setName(obj, newName) == null) {
            IModelBridge bridge = (IModelBridge) obj.mdfGetOutermostPackage().getBridge();
            bridge.setNameOfElement(obj, newName);

        }
    }

    /**
     * Removes all &quot;namespace-qualifier&quot;s from the given name. This
     * means the following transformation: <code>my.package.Junk</code> will be
     * <code>Junk</code> after calling <code>shortenName(...)</code>.
     *
     * @param name
     *            the name to shorten
     * @return the supplied name with all &quot;qualifier&quot;s removed
     */
    public static final String shortenName(final String name) {
        // Only the part after the last dot is kept; a name ending in a dot becomes empty.
        final int lastDotIndex = name.lastIndexOf('.');
        if (lastDotIndex > -1) {
            return name.substring(lastDotIndex + 1);
        } else {
            return name;
        }
    }

    /**
     * Attempts to retrieve the <code>MofClass</code> under which a class with
     * name <code>className</code> is stored in the meta model of the given
     * bridge.
     * <p>
     * <code>null</code> will be returned when the meta class cannot be found.
     *
     * @param className
     *            the name of the <code>MofClass</code> to retrieve
     * @param bridge
     *            the <code>IMDFModelBridge</code> to use
     * @return the <code>MofClass</code> if the class exists in the given
     *         model, otherwise <code>null</code>
     */
    @SuppressWarnings("deprecation")
    public static MofClass getMetaObject(String className, IMDFModelBridge<?, ?, ?> bridge) {
        // The class name is normalised first so local name lookup in the bridge matches.
        className = getCorrectClassTypeName(bridge.getGenericExtend(), className, null);
        Class<?> clazz = bridge.getClassFromLocalName(className);
        Class metaClazz;
        try {
            metaClazz = bridge.getClassClassFromInterface(clazz);
            return (MofClass) bridge.getGenericExtend().getMetaObject_2(metaClazz).refMetaObject();
        } catch (ClassNotFoundException e) {
            // A missing class is logged and reported as null rather than thrown.
            Log.logException("", e);
        }
        return null;
    }

    /**
     * Retrieves the <code>MofClass</code> of the given interface class in the
     * meta model represented by the <code>Outermostpackage</code>
     * <code>outerMostPackage</code>.
     *
     * @param clazz
     *            the interface class whose <code>MofClass</code> to retrieve
     * @param outerMostPackage
     *            the <code>Outermostpackage</code> to use
     * @return the <code>MofClass</code> of the given class
     */
    public static MofClass getMetaObject(Class<? extends MDFObject> clazz, MDFOutermostPackage outerMostPackage) {
        // getMDFClass must return a non-null class; otherwise this throws NullPointerException.
        return (MofClass) getMDFClass(outerMostPackage, clazz).refMetaObject();
    }

    /**
     * Tries to get the nearest common parent of <code>a</code> and
     * <code>b</code>.
     *
     * @param a
     *            the first <code>MDFObject</code> to check.
     * @param b
     *            the second <code>MDFObject</code> to check.
     * @return the nearest common parent of the two <code>MDFObject</code>s or
     *         <code>null</code> if none could be found.
     */
    public static final MDFObject findNearestCommonParent(final MDFObject a, final MDFObject b) {
        // Collects a and all its composite ancestors, then walks up from b; the first shared
        // ancestor is the nearest. If a is an ancestor of b, a is returned.
        MDFObject commonParent = null;
        final Set<MDFObject> elements = new HashSet<MDFObject>();
        MDFObject elt = a;
        while (elt != null) {
            elements.add(elt);
            elt = elt.refImmediateComposite();
        }
        elt = b;
        while (elt != null) {
            if (elements.contains(elt)) {
                commonParent = elt;
                break;
            }
            elt = elt.refImmediateComposite();
        }
        return commonParent;
    }

    /**
     * Tries to get the nearest common parent of <code>a</code> and
     * <code>b</code>, but this implementation of the method also considers
     * parts of the model tree that are detached and handles them as if they
     * belonged to the tree.
     *
     * @param a
     *            the first <code>MDFObject</code> to check.
     * @param b
     *            the second <code>MDFObject</code> to check.
     * @return the nearest common parent of the two <code>MDFObject</code>s or
     *         <code>null</code> if none could be found.
     */
    public static final MDFObject findNearestCommonParentForDetechedArtifacts(final MDFObject a, final MDFObject b) {
        MDFObject commonParent = null;
        final Set<MDFObject> elements = new HashSet<MDFObject>();
        MDFObject elt = a;
        // The outermost package of a is used for both chains, so b must belong to the same package
        // for its detached parents to be found.
        final MDFOutermostPackageImpl o = (MDFOutermostPackageImpl) a.mdfGetOutermostPackage();
        while (elt != null) {

            elements.add(elt);
            // Where an element has no composite, the last known parent recorded by the package
            // continues the chain across the detached part.
            if (elt.refImmediateComposite() != null) {
                elt = elt.refImmediateComposite();
            } else {
                LastParentInfo lpi = o.getLastParentObject(elt);
                // No recorded last parent ends the chain.
                if (lpi == null) {
                    break;
                } else {
                    elt = (MDFObject) lpi.getLatParent();
                }
            }
        }
        elt = b;
        while (elt != null) {
            if (elements.contains(elt)) {
                commonParent = elt;
                break;
            }
            if (elt.refImmediateComposite() != null) {
                elt = elt.refImmediateComposite();
            } else {
                LastParentInfo lpi = o.getLastParentObject(elt);
                if (lpi == null) {
                    break;
                } else {
                    elt = (MDFObject) lpi.getLatParent();
                }
            }

        }
        return commonParent;
    }

    // Only the first tag whose id matches decides the result; later tags with the same id are
    // never checked.
    public static boolean hasTag(final List<?> tags, final MDFTag mdfTag, final Object... values) {
        for (final Object tagObject : tags) {
            final Tag tag = (Tag) tagObject;
            if (mdfTag.getTagName().equals(tag.getTagId())) {
                // Without values, a matching tag id alone is enough.
                if (values.length > 0) {
                    final List tagValues = tag.getValues();
                    if (tagValues.isEmpty()) {
                        return false;
                    }
                    // Values must match in count and order; an empty tag never matches when values
                    // are given.
                    if (tagValues.size() != values.length) {
                        return false;
                    }
                    int index = 0;
                    boolean allSame = true;
                    for (final Object o : tagValues) {
                        // Each expected value is compared through its toString() against the
                        // stored tag value.
                        if (!o.equals(values[index++].toString())) {
                            allSame = false;
                            break;
                        }
                    }
                    return allSame;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns all MDFTags which are available in the given {@link ModelElement}
     * .
     *
     * @param modelElement
     *            the model element whose MDFtags are to be retrieved
     * @return the set of MDFTags available in the {@link ModelElement}
     */
    public static Set<MDFTag> getMDFTags(final ModelElement modelElement) {
        final Set<MDFTag> tags = new HashSet<MDFTag>();
        final Iterator<Tag> iterator = modelElement.getTag().iterator();
        while (iterator.hasNext()) {
            final Tag tag = iterator.next();
            final String tagId = tag.getTagId();
            // Only tags whose id is a known MDFTag name are returned; other tags are ignored.
            for (final MDFTag mdfTag : MDFTag.values()) {
                if (mdfTag.getTagName().equals(tagId)) {
                    tags.add(mdfTag);
                }
            }
        }
        return tags;
    }

    /**
     * Stores a reference of all containing children recursively inside the
     * given <code>Collection&lt;T_ElementType&gt;</code> <code>destination</code>.
     * <p>
     * The type <code>T_ElementType</code> of the <code>Collection</code> should
     * fit that of the destination <code>RefObject</code>.
     * <p>
     * Note that this will store the references for ALL children (and children
     * of children) of a <code>RefObject</code>. Use of this method is
     * discouraged. Instead, one should add a method in the model to return only
     * the type of children needed.
     *
     * @param refObject
     *            the <code>RefObject</code> whose children to handle
     * @param destination
     *            the <code>Collection&lt;T_ElementType&gt;</code> to store in
     */
    public static <T_ElementType extends RefObject> void getAllChildrenRecursive(final RefObject refObject,
            final Collection<T_ElementType> destination, boolean hintDBtoLoadSubTree) {
        // A null destination makes the call a no-op, so no database hint is sent.
        if (destination == null) {
            return;
        }
        if (refObject instanceof MDFObject && hintDBtoLoadSubTree) {
            MDFOutermostPackage mdfop = ((MDFObject) refObject).mdfGetOutermostPackage();
            // Hints the database to load the whole subtree before traversal so children are not
            // fetched one at a time.
            mdfop.getDB().hintSubtreeTraverse((MDFObject) refObject);
        }
        internalGetAllChildrenRecursive(refObject, destination);

    }

    public static <T_ElementType extends RefObject> Collection<T_ElementType> getAllChildrenRecursive(
            final RefObject refObject) {
        // A set gives the result without duplicates.
        Set<T_ElementType> s = new HashSet<T_ElementType>();
        getAllChildrenRecursive(refObject, s);
        return s;
    }

    public static <T_ElementType extends RefObject> void getAllChildrenRecursive(final RefObject refObject,
            final Collection<T_ElementType> destination) {
        // This overload always sends the database subtree hint.
        getAllChildrenRecursive(refObject, destination, true);
    }

    private static <T_ElementType extends RefObject> void internalGetAllChildrenRecursive(final RefObject refObject,
            final Collection<T_ElementType> destination) {
        final Set<?> contents = refObject.refGetElementContents();
        if (contents.size() > 0) {
            // Direct children are added before descending, so parents precede their descendants in
            // ordered destinations.
            destination.addAll((Collection<? extends T_ElementType>) contents);
            final Iterator<?> iterator = contents.iterator();
            while (iterator.hasNext()) {
                final T_ElementType curNode = (T_ElementType) iterator.next();
                internalGetAllChildrenRecursive(curNode, destination);
            }
        }
    }

    public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(final MDFObject object,
            final Collection<T_ElementType> destination, final Class<T_ElementType> filterType) {
        getAllChildrenRecursive(object, destination, filterType, true);
    }

    public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(final MDFObject object,
            final Collection<T_ElementType> destination, final Class<T_ElementType> filterType,
            boolean hintDbManager) {
        // A null destination or filter skips both the hint and the traversal.
        if (destination == null || filterType == null) {
            return;
        }
        if (hintDbManager) {
            // Unlike the RefObject overload, the object is not checked for null before calling
            // into it.
            MDFOutermostPackage mdfop = object.mdfGetOutermostPackage();
            mdfop.getDB().hintSubtreeTraverse(object);
        }
        internalGetAllChildrenRecursive(object, destination, filterType);
    }

    private static <T_ElementType extends MDFObject> void internalGetAllChildrenRecursive(final MDFObject object,
            final Collection<T_ElementType> destination, final Class<T_ElementType> filterType) {
        final Set<?> contents = object.refGetElementContents();
        if (contents.size() > 0) {
            final Iterator<?> iterator = contents.iterator();
            while (iterator.hasNext()) {
                final T_ElementType curNode = (T_ElementType) iterator.next();
                // Children that fail the filter are still descended into, so matching
                // grandchildren are found beneath non-matching parents.
                if (filterType.isAssignableFrom(curNode.getClass())) {
                    destination.add(curNode);
                }
                internalGetAllChildrenRecursive(curNode, destination, filterType);
            }
        }
    }
	
	
	/**
	 * Executes the given {@link CallableAdapter} for every child of notifier. The child is set
	 * as the callable's argument.
	 */
	public static <T_CallException extends Exception> void executeForEachChild (
			MDFObject notifier, CallableAdapter<Void, MDFObject,T_CallException> callable) throws T_CallException {
		// Hint the subtree to get better performance
		notifier.mdfGetOutermostPackage().getDB().hintSubtreeTraverse (notifier);
		// Hints the whole subtree under notifier before the recursion so the database can prepare
		// for a traversal that visits every level.
		internalExecuteForEachChild(notifier,callable);		
	}
	
	/**
	 * Depth-first, pre-order: each child is passed to the callable before its own children. The
	 * notifier itself is never passed. The same callable instance is reused, so its input is
	 * overwritten on every call.
	 */
	private static <T_CallException extends Exception> void internalExecuteForEachChild (
			MDFObject parent, CallableAdapter<Void, MDFObject,T_CallException> callable) throws T_CallException {
		for (MDFObject obj : parent.mdfGetElementContents()) {
			callable.setInput(obj);
			callable.call();
			internalExecuteForEachChild(obj,callable);
		}
	}	
	
	/**
	 * Executes the given {@link CallableAdapter} for every child of notifier. The child is set
	 * as the callable's argument. If call returns false, the given object will not be traversed.
	 */
	public static <T_CallException extends Exception> void executeForChild (MDFObject notifier, CallableAdapter<Boolean, MDFObject,T_CallException> callable) throws T_CallException {
		// Hint the subtree to get better performance
		notifier.mdfGetOutermostPackage().getDB().hintSubtreeTraverse (notifier);
		// Like internalExecuteForEachChild, except that a false result from the callable prunes
		// that child's subtree.
		internalExecuteForChild(notifier,callable);
	}
	
	/**
	 * The children are walked in mdfGetElementContents order. A child is passed to the callable
	 * even when a sibling returned false; only the descent below it is skipped.
	 */
	private static <T_CallException extends Exception> void internalExecuteForChild(MDFObject parent, CallableAdapter<Boolean, MDFObject,T_CallException> callable) throws T_CallException {
		for (MDFObject obj : parent.mdfGetElementContents()) {
			callable.setInput(obj);
			if (callable.call()) {
				// Recurses through the public method, so the subtree hint is issued again for
				// every child that returned true.
				executeForChild(obj, callable);
			}
		}
	}
	
	public static Class<? extends RefClass> getClassClass(MDFObject mdfObject, MofClass classifier){
		MDFOutermostPackage mdfop = mdfObject.mdfGetOutermostPackage();
		return (((MDFOutermostPackageImpl)mdfop).getClassClass(classifier)).asSubclass(RefClass.class );
	}
	
	public static Class<? extends RefClass> getClassClass(MDFObject mdfObject){
		MofClass classifier = (MofClass)mdfObject.refMetaObject();
		return getClassClass(mdfObject,classifier);
	}
	
	@SuppressWarnings("unchecked")
	public static List<MDFObject> putListAccordingDescentOrder(List<MDFObject> list){
		List<MDFObject> copyList = new ArrayList<MDFObject>(list);
		List<MDFObject> helperList = new ArrayList<MDFObject>();
		while(!copyList.isEmpty()){
			MDFObject greatestInCurrentList = copyList.get(0);
			for (int i = 0; i < copyList.size(); i++) {
				MDFObject currentObjectToCheck = copyList.get(i);
				// Switches to any later element that lies below the current candidate, so the
				// element removed on each pass has no remaining descendant after it in the scan.
				if(MDFObjectUtil.isDescendant(greatestInCurrentList, currentObjectToCheck)){
					greatestInCurrentList = currentObjectToCheck;
				}
			}
			// remove(Object) uses equals and drops only the first match, so duplicates in the
			// input are emitted once per occurrence.
			copyList.remove(greatestInCurrentList);
			helperList.add(greatestInCurrentList);
		}
		return helperList;
	}
	
	
	/**
	 * Checks whether the given collection contains composite objects the contents of which
	 * is already within one of the other input objects. These children will be removed from the
	 * result.
	 * If not, the collection will be left untouched.
	 * 
	 * @param <T_Result>
	 * @param elems
	 */
	@SuppressWarnings("unchecked")
	public static <T_Result extends RefObject> Collection<T_Result> getRootsOfDisjunctSubtreesAndDeleteChilds (Collection<T_Result> elems) {
		// Map the XMI ids of all elements that are not removed
		Map<String, T_Result> uuidToRefObjectMap = new HashMap<String, T_Result>();
		for (T_Result elem : elems) {
			if (!elem.refIsRemoved()) {
				// Keyed by XMI id rather than by identity, so ancestors are matched through
				// getXMIID.
				uuidToRefObjectMap.put(elem.getXMIID(), elem);		
			}
		}
		
		// Mark every element that has one of the elements among its composites
		Set<T_Result> toRemove = new HashSet<T_Result>();
		for (T_Result elem : elems) {
			// Walks the whole composite chain, not just the immediate parent, so grandchildren of
			// a listed element are removed too.
			RefObject parent = elem.refImmediateComposite();
			while (parent != null) {
				T_Result parentRemove = uuidToRefObjectMap.get(parent.getXMIID());
				if (parentRemove != null) {
					toRemove.add(elem);
					break;
				}				
				parent = parent.refImmediateComposite();
			}
		}
		
		// When nothing is removed, the original collection instance is returned, not a copy.
		if (toRemove.size() > 0) {
			Collection<T_Result> newElems = new ArrayList<T_Result>();
			for (T_Result elem : elems) {
				if (!toRemove.contains(elem)) {
					newElems.add(elem);
				}
			}
			elems = newElems;
		}
		
		return elems;
	} 
	
	public static <T_Result extends RefObject> Set<T_Result> extractRoots(Collection<T_Result> elems) {
		
		// The result is a new set, so duplicates collapse and the input order is lost.
		Set<T_Result> result = new HashSet<T_Result>(elems);
		
		for(Iterator<T_Result> iter = result.iterator(); iter.hasNext(); ) {
			T_Result obj = iter.next();
			RefObject container = obj.refImmediateComposite();
			while (container != null) {
				if (result.contains(container)) {
					// Removing during the scan does not change the outcome. Every element's
					// ancestor chain is walked to the top, so a child whose parent was removed is
					// still caught by any higher ancestor still in the set.
					iter.remove();
					break;
				}
				container = container.refImmediateComposite();
			}
		}
		return result;
	}
	
	/**
	 * Checks whether the given element is a (transitive) child of the ancestor.
	 * Identical objects are not considered descendants.
	 * 
	 * @param potentialDescendant
	 * @param ancestor
	 */
	public static boolean isDescendant(MDFObject potentialDescendant, MDFObject ancestor) {
		// An object is never its own descendant. Climbs the composite chain until it reaches
		// ancestor (true) or runs out of parents (false).
		if (ancestor != potentialDescendant) {
			MDFObject element = potentialDescendant;
			do {
				if (element.refImmediateComposite() == null) {
					return false;
				}
				// Compares by reference (!=), not equals.
				element = element.refImmediateComposite();
			} while (element!=ancestor);
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Returns all elements of a particular type.
	 * 
	 * @param <T_RefObject>
	 * @param mdfop
	 * @param rootType
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		// Throws at runtime if the type is not registered in this outermost package. Use
		// getAllOfTypeSafe when that is possible.
		RefClass refClass = (RefClass) mdfop.getMetaObject (rootType);
		return refClass.refAllOfType();
	}
	
	/**
	 * Returns all elements of a particular type (no subtype).
	 * 
	 * @param <T_RefObject>
	 * @param mdfop
	 * @param rootType
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfExactType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		RefClass refClass = (RefClass) mdfop.getMetaObject (rootType);
		// refAllOfClass excludes instances of subtypes, unlike refAllOfType.
		return refClass.refAllOfClass();
	}
	
	/**
	 * Works just like getAllOfType, but returns an empty collection if the type is unknown.
	 * 
	 * @param <T_RefObject>
	 * @param mdfop
	 * @param rootType
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypeSafe (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		if (!isClassInOutermost(mdfop, rootType)) {
			return Collections.emptyList();	
		}
		return getAllOfType (mdfop, rootType);
	}
	
	/**
	 * Works just like getAllOfTypeSafe, but returns the first element of that type 
	 * or null if there is none.
	 * 
	 * @param <T_RefObject>
	 * @param mdfop
	 * @param rootType
	 * @return first element of type rootType from {@link #getAllOfTypeSafe(MDFOutermostPackage, Class)}
	 */
	public static <T_RefObject extends RefObject> T_RefObject getFirstOfTypeSafe (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		Collection<T_RefObject> allOfType = getAllOfTypeSafe(mdfop, rootType);
		// Returns the first element in the collection's iteration order, which is not necessarily
		// a stable order.
		return (allOfType != null && allOfType.size()>0) ? allOfType.iterator().next() : null; 
	}

	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfTypeSafe (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		if (!isClassInOutermost(mdfop, rootType)) {
			return Collections.emptyList();	
		}
		return getAllLoadedOfType (mdfop, rootType);
	}

	/**
	 * @code getAllOfType() throws an runtime exception and crash the application, if no
	 * 				such RefClass exist
	 * @param mdfop the MDFOutermostPackage
	 * @param rootType the rootType 
	 * @return true if class wit rootType exists in MDFOutermostPackage, else false
	 */
	public static boolean isClassInOutermost(MDFOutermostPackage mdfop,
			Class<? extends RefClass> rootType) {
		// Resolves the class again by name through the class's own loader. Any failure to load or
		// register the class is reported as false instead of being thrown.
		ClassLoader classloader = rootType.getClassLoader();
		try {
			MDFClass metaObject = (MDFClass) mdfop.getMetaObject(classloader.loadClass(rootType.getName()));
			if (metaObject != null)
				return true;
		} catch (MDFUnkownClassException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
		return false;
	}
	
	public static Collection<Class<?>> getMandatoryTypesAsClass(MDFOutermostPackage mdfop) {
		// The service reference is released in the finally block on every path, including when an
		// exception is thrown.
		BundleContext bundle = MDFActivator.getDefault().getBundle().getBundleContext();
		ServiceReference sr = null;
		try {			
			sr = MetamodelMetadataServiceHelper.getServiceReference(
					bundle, mdfop.getBridge().getMetamodelIdentifier());
			IMetamodelMetadata mmm = 
					(IMetamodelMetadata)bundle.getService(sr);
			// Metadata that is not MDF-specific yields an empty list.
			if (mmm instanceof IMDFMetamodelMetadata) {
				IMDFMetamodelMetadata mdfMetaData = (IMDFMetamodelMetadata)mmm;
				
				Collection<String> mandatoryNames = mdfMetaData.getMandatoryMetaClasses();

				Collection<Class<?>> mandatoryClasses = new ArrayList<Class<?>>();
				
				for (String name: mandatoryNames) {
					try {
						mandatoryClasses.add(mdfop.getBridge().getClassForName(name));
					} catch (ClassNotFoundException e) {
						// Names that cannot be resolved to a class are logged and skipped, so the
						// result may hold fewer classes than there are mandatory names.
						Log.logException("", e);
					}					
				}
				return mandatoryClasses;
			}
		} finally {
			if (sr != null)
				bundle.ungetService(sr);
		}
		return Collections.emptyList();
	}
	
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypes(
			MDFOutermostPackage mdfop, Collection<Class<?>> rootTypes){
		
		// Asks the dynamic load service to load the types first, so that refAllOfType also sees
		// objects not yet in memory. When no load service exists, only objects already loaded are
		// found.
		loadAllOfTypes(mdfop, rootTypes);
		
		// A set, because the type lists of a type and its subtype overlap.
		Collection<T_RefObject> allElements = new HashSet<T_RefObject>();
		
		for (Class<?> rootType : rootTypes) {
			RefClass refClass = (RefClass) mdfop.getMetaObject (rootType);
			allElements.addAll(refClass.refAllOfType());
		}
		
		return allElements;
	}
	
	private static void loadAllOfTypes(MDFOutermostPackage mdfop, Collection<Class<?>> rootTypes) {
		IDynamicLoadService loadService = mdfop.getDB().getDynamicLoadService();
		if (loadService != null)
			loadService.loadAllOfType(null, rootTypes, new NullProgressMonitor());
	}
	
	/**
	 * Like getAllOfType, but refAllLoadedOfType returns only objects already in memory.
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType) {
		RefClass refClass = (RefClass) mdfop.getMetaObject (rootType);
		return refClass.refAllLoadedOfType();
	}
	/**
	 * Loads all objects of the given type contained in the given composite.
	 * 
	 * @param mdfop
	 * @param rootType
	 * @param composite
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType, RefObject composite) {
		return getAllOfType(mdfop, rootType, composite, false);
	}
	
	/**
	 * Returns all already loaded objects of the given type contained in the given composite.
	 * 
	 * @param mdfop
	 * @param rootType
	 * @param composite
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType, RefObject composite) {
		return getAllOfType(mdfop, rootType, composite, true);
	}
	
	/**
	 * Filters the type's instances down to those anywhere below composite. The composite itself is
	 * never included. The result is read-only.
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType (MDFOutermostPackage mdfop, Class<? extends RefClass> rootType, RefObject composite, boolean loadedOnly) {
		
		Collection<T_RefObject> allOfType = null;
		if (loadedOnly) {
			allOfType = getAllLoadedOfType(mdfop, rootType);
		} else {
			allOfType = getAllOfType(mdfop, rootType);			
		}
		
		Collection<T_RefObject> inComposite = new ArrayList<T_RefObject>();
		
		for (T_RefObject obj : allOfType) {
			if (isDeepComposite(composite, obj)) {
				inComposite.add(obj);
			}
		}
		return Collections.unmodifiableCollection(inComposite);		
	}
	

	/**
	 * Recursive walk up refImmediateComposite, comparing with equals. Returns false for an object
	 * with no container, and for the composite itself.
	 */
	public static <T_RefObject extends RefObject> boolean isDeepComposite(
			RefObject composite, RefObject obj) {
		
		RefObject immediateComposite = obj.refImmediateComposite();
		
		if (immediateComposite == null) {
			return false;
		}
		
		if (immediateComposite.equals(composite)) {
			return true;
		} else {
			return isDeepComposite(composite, immediateComposite);
		}
	}

	/**
	 * Collects all instances of a given type within a certain subtree. 
	 * If you favor speed over accuracy use MDFObjectUtil.getAllOfType...
	 * See {@link ObjectCollector#collectObjects(MDFObject)}
	 * 
	 * @param longClassName
	 * @param predecessor
	 * @param includeSubtypes
	 */
	public static List<MDFObject> getAllInstancesOfType (String longClassName, MDFObject predecessor, boolean includeSubtypes) {
		return getAllInstancesOfType(longClassName, predecessor, includeSubtypes, true);
	} 

	public static List<MDFObject> getAllInstancesOfType (String longClassName, MDFObject predecessor, boolean includeSubtypes, boolean considerCrossBoundaryContainments) {
		// Walks the subtree through ObjectCollector instead of querying type extents. This is
		// slower but follows containments across boundaries when requested.
		ObjectCollector collector = new ObjectCollector(longClassName, includeSubtypes, considerCrossBoundaryContainments);
		return collector.collectObjects(predecessor);
	}

	/**
	 * Returns the Reference for the given name, if found, else null.
	 * @param mofClass
	 * @param name
	 */
	public static Reference getReferenceByName(MofClass mofClass, String name) {
		
		for (Reference r : MDFObjectUtil.getAllReferences(mofClass)) {
			// Returns the first reference whose name matches exactly (case-sensitive), in the
			// order given by getAllReferences.
			if (r.getName().equals(name)) {
				
				return r;
			}
		}	
		return null;
	}

	/**
	 * Returns the Reference for the given name, if found, else null.
	 * @param mofObject
	 * @param name
	 */
	public static Reference getReferenceByName(MDFObject mofObject, String name) {
		if (mofObject != null) {
			return getReferenceByName((MofClass)mofObject.refMetaObject(), name);
		}
		return null;
	}

	public static String getAttributeNLS(MDFObject mofObject, String name) {
		return getAttributeNLS((MofClass)mofObject.refMetaObject(), name);
	} 
	/**
	 * Returns the nls name of the attribute with the given name, if found, else null.
	 * @param mofClass
	 * @param name
	 */
	public static String getAttributeNLS(MofClass mofClass, String name) {
		for (Attribute a : MDFObjectUtil.getAllAttributes(mofClass)) {
			if (a.getName().equals(name)) {
				
				return a.refNLSName();
			}
		}	
		return null;
	}

	
	/**
	 * Returns the attribute with the given name, if found, else null.
	 * @param mofClass
	 * @param name
	 */
	public static Attribute getAttributeByName(MofClass mofClass, String name) {
		for (Attribute a : MDFObjectUtil.getAllAttributes(mofClass)) {
			if (a.getName().equals(name)) {
				return a;
			}
		}	
		return null;
	}

	/**
	 * Returns the attribute with the given name, if found, else null.
	 * @param mofObject
	 * @param name
	 */
	public static Attribute getAttributeByName(MDFObject mofObject, String name) {
		if (mofObject != null) {
			return getAttributeByName((MofClass)mofObject.refMetaObject(), name);
		} else {
			return null;
		}
	}

	/**
	 * Returns all concrete sub types of classesImplementing
	 * 
	 * @param classesImplementing
	 * @param mdfop
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Class<? extends RefObject>> getConcreteSubTypes (
			Collection<Class<? extends RefObject>> classesImplementing, MDFOutermostPackage mdfop) {
			
		Collection<Class<? extends RefObject>> refclasses = new HashSet<Class<? extends RefObject>>();
		// Interfaces whose class class cannot be found are logged and skipped.
		for (Class<? extends RefObject> implementing: classesImplementing) {			
			MofClass mofClass = null;
			
			Class<?> classClass;
			try {
				classClass = 
						((IMDFModelBridge) mdfop.getModelBridge()).getClassClassFromInterface(implementing);
			} catch (ClassNotFoundException e) {
				Log.logException("", e);
				continue;
			}
			
			RefClass refClass = (RefClass) mdfop.getMetaObject (classClass);
			mofClass = (MofClass) refClass.refMetaObject();
					
			// getAllSubTypes includes mofClass itself, so a concrete input type appears in the
			// result along with its concrete subtypes.
			Collection subtypes = new ArrayList<MofClass>(getAllSubTypes(mofClass, false));		
			
			for (Object obj : subtypes) {
				if (obj instanceof MofClass
						&& !((MofClass)obj).isAbstract()) {
					MofClass cl = (MofClass) obj;
					Class<?> classFromLocalName = mdfop.getBridge().getClassFromLocalName(cl.getName(), getNsURI(cl));

					// Subtypes without a resolvable Java class, or whose class is not a RefObject,
					// are dropped silently.
					if (classFromLocalName != null) {
						if (RefObject.class.isAssignableFrom (classFromLocalName)) {
							refclasses.add(classFromLocalName.asSubclass(RefObject.class));
						}
					}							
				} 

			}
		}
		return refclasses;		
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Collection getAllSubTypes(MofClass classifier, boolean returnNames) {
		Collection type = null;
		// A null classifier gives an immutable empty set. Otherwise the result is a mutable
		// HashSet.
		if (classifier == null) {
			type = Collections.emptySet();
		} else {
			type = new HashSet();
			findAllSubTypes(classifier, (Set) type, returnNames);
		}
		return type;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void findAllSubTypes(MofClass clazz, Set set, boolean returnNames) {

		// The contains check is redundant for a Set, but it means a type reachable along several
		// subtype paths is stored once.
		addWithoutDuplicate(set, returnNames, clazz);

		for (Iterator it = clazz.getSubtypes().iterator(); it.hasNext();) {
			findAllSubTypes((MofClass) it.next(), set, returnNames);
		}
	}

	@SuppressWarnings("unchecked")
	private static void addWithoutDuplicate(Collection supers, boolean returnNames, MofClass clazz) {
		if (returnNames) {
			if (!supers.contains(clazz.getName())) {
				supers.add(clazz.getName());
			}
		} else {
			if (!supers.contains(clazz)) {
				supers.add(clazz);
			}
		}
	}

	public static Collection getOwnComposites(MofClass mofClass) {
		return getOwnComposites(mofClass, false);
	}

	@SuppressWarnings("unchecked")
	public static Collection getOwnComposites(MofClass mofClass, boolean getNamesOnly) {

		Collection compositeRefs = new HashSet();

		for (Reference ref : getAllReferences(mofClass)) {
			// A reference is counted as composite when the end opposite its referenced end has
			// COMPOSITE aggregation.
			AssociationEnd notContaining = getOppositeAssociationEnd(ref.getReferencedEnd());

			if (AggregationKindEnum.COMPOSITE.equals(notContaining.getAggregation())) {
				if (getNamesOnly) {
					compositeRefs.add(ref.getName());
				} else {
					compositeRefs.add(ref);
				}
			}
		}
		return compositeRefs;
	}

	public static Collection getOwnComposites(MDFObject elem) {
		return getOwnComposites(elem, false);
	}

	public static Collection getOwnComposites(MDFObject elem, boolean getNamesOnly) {

		if (elem == null) {
			return Collections.EMPTY_LIST;
		}

		MofClass mofClass = (MofClass) elem.refMetaObject();
		return getOwnComposites(mofClass, getNamesOnly);

	}
	

	public static void copyAllPossibleAttributes(MDFObject from, MDFObject to)
	{
		copyAllPossibleAttributes(from, to, false);
	}

	public static void copyAllPossibleAttributes(MDFObject from, MDFObject to, boolean copyAllValues)
	{
		// Reads each attribute's value from `to` and writes it into `from`. Volatile attributes,
		// UUID and XMIID are never copied.
		IModelBridge<?,?,?,?> bridge = from.mdfGetOutermostPackage().getBridge();
		
		for (Attribute a : MDFObjectUtil.getAllAttributes(from)) 
		{
			String attributeName = a.getName();

			if (bridge.isVolatileAttribute(attributeName) || "UUID".equals(attributeName) || "XMIID".equals(attributeName))
			{
				continue;
			}

			Object value = MDFObjectUtil.getAttributeValueFromMDFObject(to, attributeName);

			// Unless copyAllValues is set, null source values never overwrite anything.
			if (value == null
					&& !copyAllValues)
			{
				continue;
			}			
			
			Object currentValue = MDFObjectUtil.getAttributeValueFromMDFObject(from, attributeName);

			// Existing values are only overwritten if they are empty collections or still hold a
			// pseudo-default value.
			if (currentValue == null
				|| currentValue instanceof Collection && ((Collection<?>) currentValue).isEmpty()
				|| copyAllValues)
			{
				setValueIfTypeIsSame(from, to, attributeName, value);
			}
			else 
			{						
				String defaultValue = null;

				// The default is taken from feature info when the package supports it. Otherwise
				// it is taken from the metamodel's initial value.
				if (from.mdfGetOutermostPackage().supportsFeatureInfo())
				{
					Object obj = from.mdfGetInitialValue(attributeName);

					if (obj != null)
					{
						defaultValue = obj.toString();
					}
				}
				else
				{
					defaultValue = a.getInitialValue();

					if (defaultValue != null && currentValue instanceof Double)
					{
						// The default is normalised through Double so that, for example, "1"
						// compares equal to a current value whose string form is "1.0".
						defaultValue = Double.valueOf(defaultValue).toString();
					}
				}
				
				
				// The value is copied only if the target still holds its default and the incoming
				// value differs from that default.
				if (defaultValue != null
						&& defaultValue.equals(currentValue.toString())
						&& !defaultValue.equals(value.toString()))
				{
					setValueIfTypeIsSame(from, to, attributeName, value);
				} 
				else 
				{ 
					// Empty strings and zero numbers are treated as pseudo-default values
					if (currentValue instanceof String
							&& currentValue.equals("")
							&& value instanceof String
							&& !value.equals("")) 
					{						
						// This branch writes directly, without the feature-type check that
						// setValueIfTypeIsSame applies.
						from.mdfSetValue(attributeName, value);
					}
					else if(currentValue instanceof Number 
							&& value instanceof Number	
							&& ((Number)currentValue).doubleValue() == 0.0d
							&& ((Number)value).doubleValue() != 0.0d)
					{
						setValueIfTypeIsSame(from, to, attributeName, value);
					}
				}
			}
		}
	}

	private static void setValueIfTypeIsSame(MDFObject from, MDFObject to, String attributeName, Object value)
	{
		try
		{
			Class<?> toFeatureType = to.mdfGetFeatureType(attributeName);
			Class<?> fromFeatureType = from.mdfGetFeatureType(attributeName);

			// Writes only when both objects report the same feature type. An unknown attribute
			// name raises IllegalArgumentException, which is swallowed.
			if (toFeatureType.equals(fromFeatureType))
			{			
				from.mdfSetValue(attributeName, value);
			}
		} 
		catch (IllegalArgumentException e) {} // ignored without logging
		
	}

	private static AssociationEnd getOppositeAssocioationEnd(GMetaModelUtilities mdfUtil, MofClass classToSearchFor, String roleName, IModelBridge<?, ?, ?, ?> bridge)
	{
		Reference find = mdfUtil.getReferenceForRoleNameAndClassifier(getNsURI(classToSearchFor), classToSearchFor.getName(), roleName, bridge);

		if (find != null)
		{
			return getOppositeAssociationEnd(find.getReferencedEnd());
		}

		return null;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IStatus copyAllPossibleRelations(MDFObject fromObj, MDFObject toObj, boolean handleStarToToOneRelations, boolean overrideExisting)
	{
		//Try new way if available
		if (!((MDFOutermostPackageImpl)toObj.mdfGetOutermostPackage()).supportsReferenceIterator())
		{
			return copyAllPossibleRelationsSlow(fromObj, toObj, handleStarToToOneRelations, overrideExisting);
		}
		
		Collection<IStatus> stats = new ArrayList<IStatus>();
		
		AbstractMultiValueMap newRelations = new MultiValueMap();
	
		MDFObjectImpl copyFrom = (MDFObjectImpl) toObj;
		// Iterates the references of toObj and adds its related objects to fromObj.
		Iterator<?> iterator = copyFrom.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL_ASSOCIATIONS, MDFReferenceIteratorKind.COMPOSITE_CHILDREN), false);
		while(iterator.hasNext())
		{
			MDFReference ref = (MDFReference) iterator.next();
			MDFRelationInfo relationInfo = ref.getRelationInfo();
			// Unless handleStarToToOneRelations is set, only relations that are multiple on the
			// source side are collected.
			if (handleStarToToOneRelations || relationInfo.isToSourceMultiple()) 
			{
				for (MDFObject toRel : ref) 
				{
					newRelations.put(relationInfo, toRel);
				}
			}
		}
		//finally add all found relations
		for (Map.Entry entry : (Set<Map.Entry>) newRelations.entrySet()) 
		{
			MDFRelationInfo info = (MDFRelationInfo) entry.getKey();
			List<MDFObject> value = (List<MDFObject>) entry.getValue();
			Object mdfGetValue;
			try {
				mdfGetValue =  fromObj.mdfGetValue(info.getName());
			} catch (IllegalArgumentException e)
			{
				//Relation name does not exist in fromObj, skip it
				continue;
			}
			
			for (MDFObject obj : value) 
			{								
				try {
					if (info.isToTargetMultiple()) 
					{
						// Multi-valued targets are extended in place, without duplicates.
						// Single-valued targets are replaced only if overrideExisting is set or
						// the slot is empty. For a single-valued relation with several collected
						// objects, the last one written wins.
						if (!((List<MDFObject>)mdfGetValue).contains(obj)) 
						{
							((List<MDFObject>)mdfGetValue).add(obj);
						}
					}
					else
					{
						if (overrideExisting || mdfGetValue == null) 
						{
							fromObj.mdfSetValue(info.getName(), obj);
						}
					}					
				} catch (GIllegalModelAccessException e) {
					// A locked element is not fatal. It is recorded as a warning and the loop
					// continues.
					MDFObject locked = fromObj.mdfGetOutermostPackage().getElementByUUID(e.getProtectedObjectInfo().getUUID());
					stats.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", locked));
				}
			}
		}
	
		if (!stats.isEmpty())
		{
			// Returns a MultiStatus with code 2 that lists the locked elements. Otherwise returns
			// OK.
			return new MultiStatus("vellavex.mdf", 2, stats.toArray(new IStatus[stats.size()]), com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
		} else
			return Status.OK_STATUS;
	}

  /**
   * Older form of the relation copy that neither skips composite relations nor filters related
   * objects.
   */
  @Deprecated
  private static IStatus copyAllPossibleRelationsSlow(MDFObject target, MDFObject source,
      boolean includeTo_1, boolean overwriteTo_1) {
    Collection<IStatus> exceptionAccumulator = new ArrayList<IStatus>();

    String targetTypeName = getClassifiersName(target);
    String targetTypeNsURI = getNsURI(target);
    GMetaModelUtilities metaModelUtilities = GMetaModelUtilities.getGM2MMetaModelUtilities();
    IMDFModelBridge bridge = target.mdfGetOutermostPackage().getBridge();
    Set<String> targetRoleNames =
        metaModelUtilities.getRoleNamesForClassifierName(targetTypeNsURI, targetTypeName, bridge);

    MofClass sourceMofClass = getTypeClass(source);

    String compositeRelationName = source.mdfGetImmediateCompositeAttribute();
    MDFObject compositeParent = source.refImmediateComposite();
    String compositeOppositeName = "";
    if (compositeParent != null) {
      compositeOppositeName =
          getOppositeAssocioationEnd(metaModelUtilities, getTypeClass(compositeParent),
              compositeRelationName, bridge).getName();
    }

    for (String currentRoleName : targetRoleNames) {

      // Skips the role leading back to the source's composite parent.
      if (compositeOppositeName.equals(currentRoleName)) {
        continue;
      }

      AssociationEnd oppAssEnd =
          getOppositeAssocioationEnd(metaModelUtilities, sourceMofClass, currentRoleName, bridge);

      // Without includeTo_1, roles with a to-1 opposite end are skipped.
      if (oppAssEnd == null || !includeTo_1 && oppAssEnd.getMultiplicity().getUpper() == 1) {
        continue;
      }

      Object value = getAttributeValueFromMDFObject(source, currentRoleName);
      try {
        if (value instanceof Collection<?>) {
          Collection<Object> collValues =
              (Collection<Object>) getAttributeValueFromMDFObject(target, currentRoleName);
          // Copies the source collection first, so adding to the target cannot disturb this
          // iteration.
          for (Object valueElem : new ArrayList<Object>((Collection<?>) value)) {
            if (!collValues.contains(valueElem)) { // do not create duplicates
              collValues.add(valueElem);
            }
          }
        } else if (overwriteTo_1
            || getAttributeValueFromMDFObject(target, currentRoleName) == null && value != null) {
          target.mdfSetValue(currentRoleName, value);
        }
      } catch (GIllegalModelAccessException e) {
        MDFObject protectedElement =
            target
                .mdfGetOutermostPackage()
                .getElementByUUID(e.getProtectedObjectInfo().getUUID());
        exceptionAccumulator.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf",
            protectedElement));
      }
    }
    if (!exceptionAccumulator.isEmpty()) {
      return new MultiStatus(
          "vellavex.mdf",
          IStatus.WARNING,
          exceptionAccumulator.toArray(new IStatus[0]),
          com.elredor.generalStore.model.transfer.Messages
              .getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"),
          null);
    }

    return Status.OK_STATUS;
  }

  public static IStatus copyAllExternalRelations(MDFObject target, MDFObject source,
      boolean includeTo_n, boolean includeTo_x) {
    return copyExternalRelations(target, source, source, null, includeTo_n, includeTo_x, null);
  }

  public static IStatus copyAllExternalRelations(MDFObject target, MDFObject source,
      MDFObject relationTarget, boolean includeTo_n, boolean includeTo_x) {
    return copyExternalRelations(target, source, relationTarget, null, includeTo_n, includeTo_x,
        null);
  }

  /**
   * Copies relations of source onto target for every role name of the target's classifier,
   * skipping the composite role and composite relations. relationTargets, if not null, restricts
   * which related objects are copied; relatedModelContext excludes related objects that are it or
   * lie inside it. Locked elements yield a WARNING MultiStatus instead of aborting.
   */
  public static IStatus copyExternalRelations(final MDFObject target, final MDFObject source,
      final MDFObject relatedModelContext, final Set<MDFObject> relationTargets,
      final boolean includeTo_n, final boolean includeTo_x,
      final IRelationConflictHandler conflictHandler) {
    // The whole copy runs with container synchronization disabled on the target's outermost
    // package; the status returned by the callable is returned unchanged.
    return ((MDFOutermostPackageImpl) target.mdfGetOutermostPackage())
        .runDisabledSyncContainers(new ICallable<IStatus, RuntimeException>() {

          @Override
          public IStatus call() {
            Collection<IStatus> exceptionAccumulator = new ArrayList<IStatus>();

            String targetTypeName = getClassifiersName(target);
            String targetTypeNsURI = getNsURI(target);
            GMetaModelUtilities metaModelUtilities = GMetaModelUtilities.getGM2MMetaModelUtilities();
            IMDFModelBridge bridge = target.mdfGetOutermostPackage().getBridge();
            Set<String> targetRoleNames =
                metaModelUtilities.getRoleNamesForClassifierName(targetTypeNsURI, targetTypeName,
                    bridge);

            MofClass sourceMofClass = getTypeClass(source);

            String compositeRelationName = source.mdfGetImmediateCompositeAttribute();
            MDFObject compositeParent = source.refImmediateComposite();
            String compositeOppositeName = "";
            if (compositeParent != null) {
              compositeOppositeName =
                  getOppositeAssocioationEnd(metaModelUtilities,
                      getTypeClass(compositeParent), compositeRelationName, bridge).getName();
            }

            for (String currentRoleName : targetRoleNames) {

              // Skips the role leading back to the source's composite parent, so the target is
              // never attached to that parent through the copy.
              if (compositeOppositeName.equals(currentRoleName)) {
                continue;
              }

              AssociationEnd oppAssEnd =
                  getOppositeAssocioationEnd(metaModelUtilities, sourceMofClass, currentRoleName,
                      bridge);

              // A null opposite end means the source type has no such role. Without includeTo_n,
              // roles whose opposite end has an upper multiplicity of 1 are skipped.
              if (oppAssEnd == null
                  || isCompositeRelation(target, currentRoleName)
                  || (!includeTo_n && oppAssEnd.getMultiplicity().getUpper() == 1)) {
                continue;
              }

              Object value = getAttributeValueFromMDFObject(source, currentRoleName);
              try {
                if (value instanceof Collection<?>) {

                  Collection<MDFObject> collValues =
                      (Collection<MDFObject>) getAttributeValueFromMDFObject(target, currentRoleName);

                  // Iterates over a snapshot array of the source collection, so adding to the
                  // target collection cannot disturb this loop even when source and target share a
                  // relation end.
                  for (Object valueElem : ((Collection<?>) value).toArray()) {
                    if (relationTargets != null && !relationTargets.contains(valueElem)) {
                      continue;
                    }

                    // Prevents duplicates in the target relation.
                    if (collValues.contains(valueElem)) { // do not create duplicates
                      continue;
                    }
                    // Related objects that are relatedModelContext itself or nested inside it are
                    // not linked, so relations into that context are not copied.
                    if (isObjectInCompositeChain((MDFObject) valueElem, relatedModelContext)) {
                      continue;
                    }
                    collValues.add((MDFObject) valueElem);
                  }

                } else {
                  Object targetAttrValue =
                      getAttributeValueFromMDFObject(target, currentRoleName);
                  // With includeTo_x an existing to-1 value is overwritten; otherwise the value is
                  // set only when the target slot is empty and the source has a value.
                  if (includeTo_x || targetAttrValue == null && value != null) {
                    if (relationTargets != null && !relationTargets.contains(value)) {
                      continue;
                    }
                    if (isObjectInCompositeChain((MDFObject) value, relatedModelContext)) {
                      continue;
                    }
                    target.mdfSetValue(currentRoleName, value);
                  } else if (conflictHandler != null && !ObjectUtils.equalsSafely(value, targetAttrValue)) {
                    IStatus status =
                        conflictHandler.handleConflictAtTo1Relation(source, currentRoleName,
                            (MDFObject) value, target, (MDFObject) targetAttrValue);
                    if (!status.isOK()) {
                      return status;
                    }
                  }
                }
              } catch (GIllegalModelAccessException e) {
                MDFObject protectedElement =
                    target
                        .mdfGetOutermostPackage()
                        .getElementByUUID(e.getProtectedObjectInfo().getUUID());
                exceptionAccumulator.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf",
                    protectedElement));
              }
            }
            // Returns WARNING if any role hit a locked element, otherwise OK.
            if (!exceptionAccumulator.isEmpty()) {
              return new MultiStatus(
                  "vellavex.mdf",
                  IStatus.WARNING,
                  exceptionAccumulator.toArray(new IStatus[0]),
                  com.elredor.generalStore.model.transfer.Messages
                      .getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"),
                  null);
            }

            return Status.OK_STATUS;
          }

        });
  }

  /**
   * Walks from container upward through its composite parents and returns true if contained is
   * found on that chain. The walk stops at the model root, and the root itself is never compared.
   */
  private static boolean isObjectInCompositeChain(MDFObject container, MDFObject contained) {
    if (contained.equals(container)) {
      return true;
    }
    MDFObjectImpl parent = (MDFObjectImpl) container.refImmediateComposite();
    if (parent.mdfIsModelRoot()) {
      return false;
    }
    return isObjectInCompositeChain(parent, contained);
  }

  public static IStatus copyAllPossibleRelations(MDFObject target, MDFObject source,
      boolean omitSingleUpdateValues) {
    return copyAllPossibleRelations(target, source, omitSingleUpdateValues, true);
  }

  /**
   * Clears relation roles of source whose opposite end is to-n. Roles with a to-1 opposite end, or
   * unknown to the source type, are left untouched; null values are skipped.
   */
  public static void clearAllRelations(MDFObject source) {
    String typeName = getClassifiersName(source);
    String typeNsURI = getNsURI(source);
    GMetaModelUtilities metaModelUtilities = GMetaModelUtilities.getGM2MMetaModelUtilities();
    IMDFModelBridge bridge = source.mdfGetOutermostPackage().getBridge();
    Set<String> fromRoleNames =
        metaModelUtilities.getRoleNamesForClassifierName(typeNsURI, typeName, bridge);

    MofClass sourceMofClass = MDFObjectUtil.getTypeClass(source);

    for (String currentRoleName : fromRoleNames) {
      AssociationEnd oppAssEnd =
          getOppositeAssocioationEnd(metaModelUtilities, sourceMofClass, currentRoleName, bridge);

      if (oppAssEnd == null || oppAssEnd.getMultiplicity().getUpper() == 1) {
        continue;
      }

      Object value = getAttributeValueFromMDFObject(source, currentRoleName);
      if (value == null) {
        continue;
      }
      if (value instanceof Collection<?>) {
        ((Collection<? extends Object>) getAttributeValueFromMDFObject(source, currentRoleName))
            .clear();
      } else {
        source.mdfSetValue(currentRoleName, null);
      }
    }
  }

  /**
   * Copies lock and checkout state only when both objects are CheckedOutInDatabaseState; otherwise
   * nothing happens.
   */
  public static void copyAllPossibleMetainfos(MDFObject target, MDFObject source) {
    if (target instanceof CheckedOutInDatabaseState && source instanceof CheckedOutInDatabaseState) {
      CheckedOutInDatabaseState correspondingCI = (CheckedOutInDatabaseState) source;
      CheckedOutInDatabaseState currentCI = (CheckedOutInDatabaseState) target;
      currentCI.setLockStatus(correspondingCI.isLocked());
      currentCI.setSharedLockStatus(correspondingCI.isSharedLocked());
      currentCI.setCheckoutStatus(correspondingCI.isCheckedout());
      currentCI.setDBCheckoutStatus(correspondingCI.isCheckedoutInDatabase());
      currentCI.setNewestRevisionStatus(correspondingCI.isNewestRevision());
      currentCI.setRecreatedLocallyStatus(correspondingCI.isRecreatedLocally());
    }
  }

  /**
   * sets the actual element as child of the parent of the target element, replacing the target.
   */
  public static void setSameParentOfElement(MDFObject target, MDFObject element) {
    setSameParentOfElement(target, element, true);
  }

  /**
   * sets the actual element as child of the parent of the target element. The target is removed
   * from its parent if {@code remove} is set.
   */
  public static void setSameParentOfElement(MDFObject target, MDFObject element, boolean remove) {
    // Elements without a composite parent are left unchanged.
    MDFObjectImpl parent = (MDFObjectImpl) target.refImmediateComposite();
    if (parent != null) {
      String compositionAttribute = target.mdfGetImmediateCompositeAttribute();
      Class<?> compositionType = parent.mdfGetFeatureType(compositionAttribute);
      // For a collection composition the element only goes into the same feature if its class fits
      // the feature's element type; otherwise another child reference of the parent is searched.
      if (Collection.class.isAssignableFrom(compositionType)) {
        Class<?> containedClass = parent.mdfGetFeatureElementType(compositionAttribute);
        if (containedClass.isAssignableFrom(element.getClass())) {
          if (List.class.isAssignableFrom(compositionType)) {
            List<MDFObject> list = (List<MDFObject>) parent.mdfGetValue(compositionAttribute);
            // The element takes the target's former index, so list order is kept. idx is read
            // before removal, because removing shifts the later entries.
            int idx = list.indexOf(target);
            if (remove) {
              list.remove(idx);
            }
            list.add(idx, element);
          } else {
            List<MDFObject> list = (List<MDFObject>) parent.mdfGetValue(compositionAttribute);
            if (remove) {
              list.remove(target);
            }
            list.add(element);
          }
        } else {
          // the element does not fit into the target's feature, use another child reference
          Reference correspondingRef = getParentChildReference(element, parent);
          if (correspondingRef != null) {
            Object value = parent.mdfGetValue(correspondingRef.getName());
            // Only list-valued references receive the element; if none fits, the element is not
            // added, but the target may still be removed.
            if (value instanceof List) {
              ((List<MDFObject>) value).add(element);
            }
            if (remove) {
              List<MDFObject> list = (List<MDFObject>) parent.mdfGetValue(compositionAttribute);
              list.remove(list.indexOf(target));
            }
          }
        }
      } else {
        // For a single-valued composition, setting the element replaces the target regardless of
        // remove; an element of a type that does not fit leaves the parent unchanged.
        if (compositionType.isAssignableFrom(element.getClass())) {
          parent.mdfSetValue(compositionAttribute, element);
        }
      }
    }
  }

  public static void addToParent(MDFFeatured newChild, MDFFeatured parent,
      String compositionAttribute) {
    // Collection-valued composition features are assumed to be lists here.
    Class<?> compositionType = parent.mdfGetFeatureType(compositionAttribute);
    if (Collection.class.isAssignableFrom(compositionType)) {
      ((List<MDFFeatured>) parent.mdfGetValue(compositionAttribute)).add(newChild);
    } else {
      parent.mdfSetValue(compositionAttribute, newChild);
    }
  }

  public static void removeFromParent(MDFObject toRemove) {
    MDFObjectImpl parent = (MDFObjectImpl) toRemove.refImmediateComposite();
    if (parent != null) {
      String compositionAttribute = toRemove.mdfGetImmediateCompositeAttribute();
      Class<?> compositionType = parent.mdfGetFeatureType(compositionAttribute);
      if (Collection.class.isAssignableFrom(compositionType)) {
        List<MDFObject> list = (List<MDFObject>) parent.mdfGetValue(compositionAttribute);
        list.remove(toRemove);
      } else {
        // A single-valued composition is cleared by setting it to null.
        parent.mdfSetValue(compositionAttribute, null);
      }
    }
  }

  /**
   * Deletes the element together with everything the delete propagation gathers, and returns that
   * gathered set. Already removed objects are skipped.
   */
  public static Collection<RefObject> deleteElement(MDFObject element) {
    Collection<RefObject> elementsToDelete =
        DeletePropagationHelper.getInstance().gatherObjectsToDelete(
            element,
            new NullProgressMonitor());
    try {
      for (RefObject current : elementsToDelete) {
        if (!current.refIsRemoved()) {
          current.refDelete();
        }
      }
    } catch (GIllegalModelAccessException e) {
      Log.logException("An error occured during deletion.", e, new Object[0]);
    }
    return elementsToDelete;
  }

	public static <T_Classification> MDFObject replaceClassifier(final MDFObject target, final T_Classification classifier,
			final IMDFObjectCreatorReplaceClassifier<T_Classification> creator, final boolean reattachToParent,
			final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo, final boolean replaceAllReuses, final boolean detachOldReuses) throws GModelBridgeException {
		if (target == null)
			return null;

		MDFObject answer;

		final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) target.mdfGetOutermostPackage();

		// true if access is checked and the object was not checked out before the replacement
		final boolean checkedOutBefore = outermost.isCheckAccess() ? !target.mdfIsCheckedOut() : false;

		// Changing a checked-in element, or one whose immediate composite is checked in, is only
		// tolerated while an ignore-check-in-states result is active; otherwise the replacement is
		// refused before anything is modified.
		if (outermost.isCheckAccess() && (!target.mdfIsCheckedOut() ||
				(target.refImmediateComposite() != null && !target.refImmediateComposite().mdfIsCheckedOut()))) {
			if (outermost.getIgnoreCheckInStatesAndLocksResult() == null)
				throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.", target);
		}

		// With replaceAllReuses false only the target itself is replaced; otherwise every reuse of
		// it is, and more than one reuse requires reattachToParent, because the replacements
		// cannot otherwise be placed back.
		final Set<? extends MDFObject> reuses = replaceAllReuses ? getReUsesOfObject(target, true, false, false, MDFObject.class) : Collections.singleton(target);
		if (reuses.size() > 1 && !reattachToParent)
			throw new IllegalArgumentException(MessageFormat.format("Object {0}:{1}/{2} has more than one reuse. In order to replace it with the classifier {3} reattach-to-parent has to be true.",
					target.mdfGetInterfaceClass(),
					target.getUUID(),
					target.getXMIID(),
					classifier));

		// Scopes and container synchronisation stay disabled for the whole replacement, so the
		// half-built state (new element created, old one not yet deleted) is never synchronised.
		try (MDFOutermostPackageImpl.MDFAutoCloseable closeable = outermost.getMdfScopeHandler().execWithDisabledScope()) {
			answer = outermost.runDisabledSyncContainers(new Callable<MDFObject>() {
				private MDFObject replacement = null;

				@Override
				public MDFObject call() throws Exception {
					final Map<MDFObject, ElementKey> mappingForNewElementToOldOB = new HashMap<MDFObject, MDFObjectUtil.ElementKey>();
					final Map<MDFObject, String> mappingFromChildrenToOldUUID = new HashMap<MDFObject, String>();

					// One composed UUID is built once and shared by all replacements of the
					// reuses, so they keep one object identity and differ only where later steps
					// change it.
					final ComposedUUID newUUID = new ComposedUUID();
					newUUID.setRevision(target.mdfGetRevision());
					newUUID.setRoot(target.mdfIsMDFContainerRoot());
					newUUID.setObjectUUID(UUIDFactory.createUUID());
					if (!target.mdfIsMDFContainerRoot())
						newUUID.setContextUUID(UUIDFactory.createUUID());
					if (outermost.getDB().getDatabaseSupportKnowledge().hasBranchSupport())
						newUUID.setBranchUUID(UUIDFactory.createUUID());

					for (MDFObject reuse : reuses) {

						final MDFObject test = creator.create(reuse.mdfGetOutermostPackage(), classifier);

						// The replacement needs its own XMI id now, because the identifier restore
						// loop below overwrites it with the old one only for copied elements.
						test.mdfGenXmiId(); // ensure new created xmi id (if xmi id creation is disabled!!!)
						// A replacement whose classifier can never be a container root must not
						// carry the root flag, even if the target was a root.
						if (!test.mdfIsPossibleMDFContainerRoot())
							newUUID.setRoot(false);

						final String uuid;
						if (outermost.hasReusableContainerSupport())
							uuid = newUUID.toString();
						else
							uuid = UUIDFactory.createUUID();

						if (test.getUUID() == null)
							test.mdfSetUUID(uuid);

						// Removed reuses get an empty replacement: no attributes, relations or
						// parent are copied and no identifiers are restored, but they still count
						// as the replacement if they are the target.
						if (!reuse.refIsRemoved()) {
							// deleted are not copied !!!
							copyAllPossibleAttributes(test, reuse);

							copyAllPossibleMetainfos(test, reuse);

							copyAllPossibleRelations(test, reuse, true);

							// An override map takes precedence over reattachToParent; a reuse
							// missing from the map is left without a parent.
							if (overrideReattachTo != null) {
								// use explicit parent information from the parameter overrideReattachTo if available
								final Pair<String, MDFObject> location = overrideReattachTo.get(reuse);
								if (location != null)
									addToParent(test, location.getValue2(), location.getValue1());
							} else if (reattachToParent) {
								setSameParentOfElement(reuse, test);
								// Without a composite inside a container type, a possible
								// container root is turned into a container instance.
								if (test.refImmediateComposite() == null && test.mdfGetMDFContainer() instanceof MContainerType) {
									if (test.mdfIsPossibleMDFContainerRoot()) {
										((MDFObjectImpl)test).morphToInstance(null);
									}
								} else if (test.refImmediateComposite() == null) {
									// UUID of the complete sub-model has to be updated with the new Context Id
									final ComposedUUID newRootUuid = newUUID.clone();
									String contextUUID = newRootUuid.getContextUUID();
									if (contextUUID == null) {
										contextUUID = UUIDFactory.createUUID();
										newRootUuid.setContextUUID(contextUUID);
									}

									ComposedUUID oldUUID;
									((MDFObjectImpl) test).mdfInternalSetUUID(newRootUuid.toString());
									Collection<MDFObject> collect = new HashSet<MDFObject>();
									getAllChildrenRecursive(test, collect);

									for (final MDFObject child : collect) {
										// Nested container roots keep their own UUID, since they
										// open their own context.
										if (child.mdfIsMDFContainerRoot())
											continue;
										oldUUID = ComposedUUIDParser.parseComposedUUID(child.getUUID());
										oldUUID.setContextUUID(contextUUID);
										mappingFromChildrenToOldUUID.put(child, child.getUUID());
										((MDFObjectImpl) child).mdfInternalSetUUID(oldUUID.toString());
									}
								}
							} else {
								// Without reattaching, the replacement becomes a standalone
								// context with a new context id, and its related objects are moved
								// to its container.
								final ComposedUUID newRootUuid = newUUID.clone();
								newRootUuid.setContextUUID(UUIDFactory.createUUID());
								((MDFObjectImpl) test).mdfInternalSetUUID(newRootUuid.toString());
								((MDFObjectImpl)test).updateMDFContainerOfRelatedObjects(null);
							}
							mappingForNewElementToOldOB.put(test, new ElementKey(reuse));
						}

						if (reuse == target)
							replacement = test;
					}

					// delete old element! !!
					ComposedUUID oldUUID = ComposedUUIDParser.parseComposedUUID(target.getUUID());
					// The old reuses are deleted only after all replacements exist, so every copy
					// above could still read from them.
					for (MDFObject reuse : reuses) {
						if (detachOldReuses)
							((MDFObjectImpl) reuse).mdfDetach();

						reuse.mdfDeleteInContext();
					}

					// Predecessor revisions of the replaced object stop being marked as newest.
					setPredecessorsToNotLatest(oldUUID, outermost);

					// restore the identifiers of the replaced elements on the new elements
					for (Map.Entry<MDFObject, ElementKey> pair : mappingForNewElementToOldOB.entrySet()) {
						final ElementKey elementKey = pair.getValue();

						String oldUUIDEntry = elementKey.uuid;
						String oldXMIID = elementKey.xmiId;
						MDFObjectImpl newWrapper = (MDFObjectImpl) pair.getKey();
						// A null old XMI id means id generation was disabled; then the generated
						// UUID stays, while the null XMI id is still written.
						if (oldXMIID != null) // en-/dis-abled generation of xmiId
							newWrapper.mdfInternalSetUUID(oldUUIDEntry);
						newWrapper.mdfInternalSetXmiId(oldXMIID);

						// An element that counted as not yet checked out (see above) is recorded
						// as checked out in the ignore result.
						if(checkedOutBefore) {
							outermost.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(MDFObjectWrapper.wrap(newWrapper), ModifiableState.CHECKED_OUT);
						}
					}

					// The temporary context UUIDs of the children are reverted, so they keep their
					// original identities.
					for (Map.Entry<MDFObject, String> pair : mappingFromChildrenToOldUUID.entrySet()) {
						((MDFObjectImpl) pair.getKey()).mdfInternalSetUUID(pair.getValue());
					}

					return replacement;
				}

			});
		} catch (Exception e) {
			Log.logException("error while replacing classifier", e);
			// Runtime exceptions are logged and rethrown; checked ones are logged and turn the
			// result into null.
			if(e instanceof RuntimeException)
				throw (RuntimeException) e;
			answer = null;
		}

		return answer;
	}

	private static void setPredecessorsToNotLatest(ComposedUUID uuid, MDFOutermostPackageImpl outermost) {
		Collection<? extends MDFObject> reuses = getGetAllPredecessorReuses(outermost, uuid);

		for (MDFObject reuse : reuses) {
			((CheckedOutInDatabaseState) reuse).setNewestRevisionStatus(false);
		}
	}

	/**
	 * Defaults: all reuses are replaced and old reuses are not detached.
	 */
	public static MDFObject replaceClassifier(final MDFObject target, final String classifier, final boolean reattachToParent, final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo) throws GModelBridgeException {
		return replaceClassifier(target, classifier, reattachToParent, overrideReattachTo, true, false);
	}

	public static MDFObject replaceClassifier(final MDFObject target, final String classifier, final boolean reattachToParent, final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo,
			final boolean replaceAllReuses, final boolean detachOldReuses) throws GModelBridgeException {
		return replaceClassifier(target, classifier, CLASSIFIER_STRING_MDF_OBJECT_CREATOR, reattachToParent, overrideReattachTo, replaceAllReuses, detachOldReuses);
	}

	public static MDFObject replaceClassifier(final MDFObject target, final Class<? extends MDFObject> classifier, final boolean reattachToParent, final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo,
			final boolean replaceAllReuses, final boolean detachOldReuses) throws GModelBridgeException {
		return replaceClassifier(target, classifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent, overrideReattachTo, replaceAllReuses, detachOldReuses);
	}

	/**
	 * Same defaults as the string variant: replace all reuses, no detach.
	 */
	public static MDFObject replaceClassifier(final MDFObject target, final Class<? extends MDFObject> classifier, final boolean reattachToParent, final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo) throws GModelBridgeException {
		return replaceClassifier(target, classifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent, overrideReattachTo, true, false);
	}

	/**
	 * Copies an element by creation and using the attribute
	 * <b>copyAllPossibleAttributes</b> and <b>copyAllPossibleRelations</b>.
	 * 
	 * @param toCopy
	 *             - the Element to Copy
	 * @return new element with all attributes of the old
	 */
	public static MDFObject copyElement(MDFObject toCopy) {
		MDFObject copy = null;
		if (toCopy != null) {
			String qualifiedName = toCopy.mdfGetQualifiedType();
			IModelBridge bridge = (IModelBridge) (toCopy.mdfGetOutermostPackage()).getBridge();
			try {

				copy = bridge.createMDFObjectByName(qualifiedName);
			} catch (GModelBridgeException e) {
				Log.errorMessage("Could not create element of type {0}", qualifiedName);
			}

			if (copy != null) {
				// ensure new UUID
				copy.mdfSetUUID(UUIDFactory.createUUID());
				// ensure new XMI_ID
				copy.mdfGenXmiId();
				copyAllPossibleAttributes(copy, toCopy);
				// Relations are copied with false here, unlike replaceClassifier which passes
				// true.
				copyAllPossibleRelations(copy, toCopy, false);
			}
		}
		return copy;
	}

	/**
	 * Merges without a caller status; a new MultiStatus is created.
	 */
	public static IStatus mergeObjects(MDFObject leading, MDFObject handed) {
		return mergeObjects(leading, handed, null);
	}

	public static MultiStatus mergeObjects(MDFObject leading, MDFObject handed, MultiStatus resultStatus) {
		return mergeObjects(leading, handed, resultStatus, true);
	}

	public static MultiStatus mergeObjects(MDFObject leading, MDFObject handed, MultiStatus resultStatus, boolean checkTypes) {
		return mergeObjects(leading, handed, resultStatus, checkTypes, false);
	}

	public static MultiStatus mergeObjects(MDFObject leading, MDFObject handed, MultiStatus resultStatus, boolean checkTypes, boolean overwriteAttributes) {
		MultiStatus mergeStatus = resultStatus;
		if (resultStatus == null) {

			mergeStatus = new MultiStatus(
					"vellavex.mdf", 
					0,
					com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.merge.multiStatus.message"), 
					null);
		}

		// With checkTypes false, differing type classes are accepted; merging an object into
		// itself is always cancelled.
		boolean noCheckAndSameClasses = getTypeClass(leading).equals(getTypeClass(handed));
		if (!checkTypes)
			noCheckAndSameClasses = true;

		// A cancelled merge adds a CANCEL entry and leaves both objects unchanged.
		if (!noCheckAndSameClasses || leading.equals(handed)) {
			mergeStatus.add(new Status(IStatus.CANCEL, "vellavex.mdf",
					com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeCancelled.message", leading.getUUID(), handed.getUUID())));

			return mergeStatus;
		}

		// Es wird ueber die Kinder des obligatorischen multiplicity One
		// navigiert.
		for (AssociationEnd ass : getAvailableChildrensAssociationEnd(getTypeClass(leading))) {
			// Only single-valued child ends are merged recursively, and only when both sides hold
			// a value and they differ.
			if (ass.getMultiplicity().getUpper() == 1) {

				MDFObject o_1 = (MDFObject) leading.mdfGetValue(ass.getName());

				if (o_1 != null) {

					// Da eine UpperGrenze von 1 existiert ist nur ein Value
					// erlaubt
					// also get.
					MDFObject o_2 = (MDFObject) handed.mdfGetValue(ass.getName());
					if (o_2 != null && !o_1.equals(o_2)) {
						mergeStatus = mergeObjects(o_1, o_2, mergeStatus);
					}
				}
			}
		}

		copyAllPossibleAttributes(leading, handed, overwriteAttributes);
		copyAllPossibleRelations(leading, handed, true, false);

		// Das Löschen muss am Ende stehen

		if (!handed.refIsRemoved()) {
			try {
				handed.mdfDeleteInContext();
			} catch (GIllegalModelAccessException e) {
				final String message = com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message", e.getProtectedObjectInfo().getUUID(), e.getProtectedObjectInfo().getMofClassName());
				Log.errorMessage(message, e.getProtectedObjectInfo());
				final MDFObject object = leading.mdfGetOutermostPackage().getElementByUUID(e.getProtectedObjectInfo().getUUID());
				mergeStatus.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", message, e, object));
			}
		}
		return mergeStatus;
	}

	/**
	 * Merges two objects in a way that the handed object will be replaced by the leading.
	 * This method is usable for Reused objects, Objects that have a predecessor in a lower or higher contained branch.
	 * This method analyses the UUID of the objects of the innermost container.
	 * 
	 * @param leading the Object that should be kept
	 * @param handed the Object that should be deleted
	 * @return a MultiStatus of informations and warnings generated during merging
	 */
	public static IStatus mergeReusedObjects(MDFObject leading, MDFObject handed) {
		return mergeReusedObjects(leading, handed, null, true);
	}

	/**
	 * Merges two objects in a way that the handed object will be replaced by the leading.
	 * This method is usable for Reused objects, Objects that have a predecessor in a lower or higher contained branch.
	 * This method analyses the UUID of the objects of the innermost container.
	 * 
	 * @param leading the Object that should be kept
	 * @param handed the Object that should be deleted
	 * @param resultStatus a MultiStatus that this method can add IStatus Objects to.
	 * @return a MultiStatus of informations and warnings generated during merging
	 */	
	public static MultiStatus mergeReusedObjects(MDFObject leading, MDFObject handed, MultiStatus resultStatus, boolean checkTypes) {
		// Objects that are not reuses of each other are merged the plain way.
		if (!isReuse(leading, handed))
			return mergeObjects(leading, handed, resultStatus, checkTypes);

		MultiStatus mergeStatus = resultStatus;
		if (resultStatus == null) {

			mergeStatus = new MultiStatus(
					"vellavex.mdf", 
					0,
					com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.merge.multiStatus.message"), 
					null);
		}

		boolean noCheckAndSameClasses = getTypeClass(leading).equals(getTypeClass(handed));
		if (!checkTypes)
			noCheckAndSameClasses = true;

		if (!noCheckAndSameClasses || leading.equals(handed)) {
			mergeStatus.add(new Status(IStatus.CANCEL, "vellavex.mdf",
					com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeCancelled.message", leading.getUUID(), handed.getUUID())));

			return mergeStatus;
		}

		// Container synchronisation stays off during the whole recursive merge and is restored
		// when the block exits.
		try (MDFOutermostPackageImpl.MDFAutoCloseable closeable = ((MDFOutermostPackageImpl) leading.mdfGetOutermostPackage()).execWithDisabledSyncContainers();) {

			// Es wird ueber die Kinder des obligatorischen multiplicity One
			// navigiert.
			for (AssociationEnd ass : getAvailableChildrensAssociationEnd(getTypeClass(leading))) {
				if (ass.getMultiplicity().getUpper() == 1) {
					Object leadValue = leading.mdfGetValue(ass.getName());
					if (leadValue instanceof MDFObject) {
						Object hadedValue = handed.mdfGetValue(ass.getName());
						if (hadedValue instanceof MDFObject && !leadValue.equals(hadedValue)) {
							mergeStatus = mergeReusedObjects((MDFObject) leadValue, (MDFObject) hadedValue, mergeStatus, checkTypes);
						}
					}
				} else {
					Object leadValue = leading.mdfGetValue(ass.getName());
					if (leadValue instanceof Collection<?>) {
						Object handedValue = handed.mdfGetValue(ass.getName());
						if (handedValue instanceof Collection<?>) {
							// The collections are copied first, because the nested merges delete
							// handed elements and would otherwise change the lists being iterated.
							List<?> leadList = new ArrayList<>((Collection<?>) leadValue);
							List<?> handedList = new ArrayList<>((Collection<?>) handedValue);
							for (Object leadElement :  leadList) {
								for (Object handedElement :  handedList) {
									// Elements already removed by an earlier pair in this loop are
									// skipped.
									if (leadElement instanceof MDFObject && handedElement instanceof MDFObject && !((MDFObject) leadElement).refIsRemoved() && !((MDFObject) handedElement).refIsRemoved()) {
										if (!leadElement.equals(handedElement)) {
											// Reused container roots are merged as reuses; other
											// pairs only when version id and local reuse sequence
											// match, so unrelated elements are not combined.
											if (((MDFObject) leadElement).mdfIsMDFContainerRoot() && isReuse((MDFObject) leadElement, (MDFObject) handedElement)) {
												mergeStatus = mergeReusedObjects((MDFObject) leadElement, (MDFObject) handedElement, mergeStatus, checkTypes);
											} else {
												// generate uuid objects
												ComposedUUID leadingUUID = ComposedUUIDParser.parseComposedUUID(((MDFObject) leadElement).getUUID());
												ComposedUUID handedUUID = ComposedUUIDParser.parseComposedUUID(((MDFObject) handedElement).getUUID());

												if (ObjectUtils.equalsSafely(leadingUUID.getVersionID(), handedUUID.getVersionID()) &&
														ObjectUtils.equalsSafely(leadingUUID.getLocalReuseSequence(), handedUUID.getLocalReuseSequence())) {
													// only elements with the same version and local reuse sequence are merged
													mergeStatus = mergeObjects((MDFObject) leadElement, (MDFObject) handedElement, mergeStatus, checkTypes);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			copyAllPossibleAttributes(leading, handed);
			copyAllPossibleRelations(leading, handed, true, false);

			// Das Löschen muss am Ende stehen

			if (!handed.refIsRemoved()) {
				try {
					handed.mdfDeleteInContext();
				} catch (GIllegalModelAccessException e) {
					final String message = com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message", e.getProtectedObjectInfo().getUUID(), e.getProtectedObjectInfo().getMofClassName());
					Log.errorMessage(message, e.getProtectedObjectInfo());
					final MDFObject object = leading.mdfGetOutermostPackage().getElementByUUID(e.getProtectedObjectInfo().getUUID());
					mergeStatus.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", message, e, object));
				}
			}
			return mergeStatus;
		}
	}

	/**
	 * Returns the root element of the containment hierarchy of a MDFObject.
	 * 
	 * @param current the MDFObject
	 * @return the outermost composite of the given MDFObject
	 */
	public static MDFObject getRootOfModel(MDFObject current) {
		MDFObject result = current;
		MDFObject parent = current.refImmediateComposite();
		// Walks up until no composite remains; an object without a composite is its own root.
		while (parent != null) {
			result = parent;
			parent = result.refImmediateComposite();
		}
		return result;
	}

	/**
	 * Creates a temporary containment for the given MDFOutermostPackage. This
	 * method makes it possible to temporary add MDFObjects to be able to
	 * execute methods like copy necessary attributes to other objects.
	 * 
	 * @param mdfop
	 *            the MDFOutermostPackage the temporary MDFOutermostPackage has the same
	 *            metamodel as the given one
	 * @return a temporary the MDFOutermostPackage with the same metamodel
	 */
	public MDFOutermostPackage getTemporaryOutermostPackage(MDFOutermostPackage mdfop) {

		// save metamodelId
		IMetamodelIdentifier mmId = mdfop.getModelBridge().getMetamodelIdentifier();

		// get the bundle context
		BundleContext bctx = MDFActivator.getDefault().getBundle()
				.getBundleContext();
		// create a new model bridge
		IMDFModelBridge modelBridgeFactory = (IMDFModelBridge) BridgeFactoryHelper
				.createBridge(bctx, mmId);
		// release the bridge factory
		BridgeFactoryHelper.releaseBridgeFactory(bctx);

		// The bridge factory is released before this call; only the created bridge is used.
		return modelBridgeFactory.getGenericExtend();
	}

	/**
	 * Collects recursive all children that are not containerRoots, beginning on
	 * the given root element.
	 * 
	 * @param rootElement 
	 *                       - the object to start searching
	 * @return - a set of all children objects
	 */
	public static Set<MDFObject> getDependentChildrenRecursivly(
			MDFObject rootElement) {

		Set<MDFObject> collectedElements = new HashSet<MDFObject>();

		// Container roots and everything below them are skipped, since they belong to another
		// container.
		for (final MDFObject object : rootElement.mdfGetElementContents()) {
			if (object.mdfIsMDFContainerRoot()) {
				continue;
			} else {
				collectedElements.add(object);
				collectedElements.addAll(getDependentChildrenRecursivly(object));
			}
		}
		return collectedElements;
	}

	public static boolean isContentOfNearestCommonParentChangeable(MDFObject reference, MDFObject currentObject) {
		MDFObject nearestCommonParent = findNearestCommonParent(reference, currentObject);
		// False if the two objects have no common parent.
		if (nearestCommonParent != null && isChangeableRegardingCheckinState(nearestCommonParent)) {
			return true;
		}

		return false;
	}

	public static boolean isChangeableRegardingCheckinState(MDFObject object) {
		// Changeable when checked out, when the container root was recreated locally, or when the
		// UUID holds a relative revision.
		if (object.mdfIsCheckedOut() || ((CheckedOutInDatabaseState) (object.mdfGetMDFContainer().mdfGetRoot())).isRecreatedLocally() || ComposedUUIDParser.parseComposedUUID(object.getUUID()).isRelativeRevision()) {
			return true;
		}
		return false;
	}

	public static String[] getNLSEnumValues(final EnumerationType enumType) {
		final String[] values = getEnumValues(enumType);
		final String[] nlsNames = new String[values.length];
		// The NLS names keep the order of the enum values, index for index.
		for (int i = 0; i < values.length; i++) {
			nlsNames[i] = enumType.refNLSName(values[i]);
		}
		return nlsNames;
	}

	public static Collection<Classifier> getAllSuperClasses(
			final RefObject refObject) {
		return getAllSuperClasses((Classifier) refObject.refMetaObject());
	}

	public static Collection<Classifier> getAllSuperClasses(
			final Classifier classifier) {
		// A set, so a superclass reached on several paths appears only once.
		final HashSet<Classifier> classifiers = new HashSet<Classifier>(50);
		getAllSuperClasses(classifiers, classifier);
		return classifiers;
	}

    /**
     * The class is added before its supertypes, depth first. A supertype that can be reached
     * through several paths is added once per path unless the collection removes duplicates.
     */
    private static void getAllSuperClasses(Collection<Classifier> list, Classifier cls) {
        list.add(cls);

        for (MofClass superClass : cls.getSupertypes()) {
            getAllSuperClasses(list, superClass);
        }
    }

    /**
     * Find all association ends of an object which still have links to objects outside the context to clone.
     * @param sourceOutermostPackage The outermost package where the given object exists.
     * @param objectsToClone Objects which will be cloned for a reusage in another assembly. The mesh opened because of the clone process will be calculated
     * @param ddmOutermostPackage Destination outermost package
     * @param associationFilter Filter which allows to change which association ends should be considered in the end
     * @return Map of objects with list of association ends for which open links were detected.
     */
    public static Map<MDFObject, Set<String>> findOpenAssociationEnds(MDFOutermostPackage sourceOutermostPackage, List<MDFObject> objectsToClone, MDFOutermostPackage ddmOutermostPackage, IAssociationFilter associationFilter) {
        // Only the open association ends are returned. The map of relations whose targets need no
        // lock is dropped.
        return findOpenAssociationEndsAndNoLockNeedingExternalRelations(sourceOutermostPackage, objectsToClone, ddmOutermostPackage, associationFilter).getValue1();
    }

    public static Pair<Map<MDFObject,Set<String>>,Map<MDFObject,Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage sourceOutermostPackage,List<MDFObject> rootObjectsToClone,MDFOutermostPackage ddmOutermostPackage,IAssociationFilter associationFilter)
    {
        return findOpenAssociationEndsAndNoLockNeedingExternalRelations(sourceOutermostPackage, rootObjectsToClone, ddmOutermostPackage, associationFilter,false);
    }

    public static Pair<Map<MDFObject,Set<String>>,Map<MDFObject,Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage sourceOutermostPackage,List<MDFObject> objectsToClone,MDFOutermostPackage ddmOutermostPackage,IAssociationFilter associationFilter,boolean copyObligatoryRelations)
    {
        // A null or empty list gives two empty, immutable maps, and no clone run takes place.
        if ( null==objectsToClone || 0==objectsToClone.size()) {
            Map<MDFObject,Set<String>> emptyMap=Collections.emptyMap();
            return new Pair<>(emptyMap,emptyMap);
        }

        MDFObjectImpl.CloneEnvironment cloneEnvironment=internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(sourceOutermostPackage, objectsToClone, ddmOutermostPackage, associationFilter,copyObligatoryRelations);
        if ( null==cloneEnvironment)
        {
            Map<MDFObject,Set<String>> emptyMap=Collections.emptyMap();
            return new Pair<>(emptyMap,emptyMap);
        }
        // Either map can be missing in the environment. In that case an empty immutable map is
        // returned in its place, so callers never get null.
        Map<MDFObject,Set<String>> openAssociationEnds=Collections.emptyMap();
        Map<MDFObject,Set<String>> associationEndsWithoutNeedForExternalRelations=Collections.emptyMap();
        if ( null!=cloneEnvironment._openAssociationMap) {
            openAssociationEnds=cloneEnvironment._openAssociationMap;
        }
        if ( null!=cloneEnvironment._relationsSetByTargetNeedNoLock) {
            associationEndsWithoutNeedForExternalRelations = cloneEnvironment._relationsSetByTargetNeedNoLock;
        }
        return new Pair<>(openAssociationEnds, associationEndsWithoutNeedForExternalRelations);
    }

    /**
     * @return set of ids associated with given objectsToClone, these object relations own lock and thus external objects attached to these relations do not need to retain their lock.
     */
    public static Set<String> findOpenAssociationEndsAndNoLockNeedingExternalRelationsAsSet(MDFOutermostPackage sourceOutermostPackage,List<MDFObject> objectsToClone,MDFOutermostPackage ddmOutermostPackage,IAssociationFilter associationFilter)
    {
        // The associations found for every object are merged into one set. If the run yields no
        // environment, the result is an immutable empty set.
        Set<String> ret=new HashSet<>();

        MDFObjectImpl.CloneEnvironment cloneEnvironment=internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(sourceOutermostPackage, objectsToClone, ddmOutermostPackage, associationFilter,false);
        if ( null!=cloneEnvironment) {
            for (Set<String> associationIds : cloneEnvironment._relationsSetByTargetNeedNoLock.values()) {
                ret.addAll(associationIds);
            }
        }else{
            ret=Collections.emptySet();
        }
        return ret;
    }
    
    public static Map<MDFObject, Set<String>> findOpenAssociationEndsAndExternalRelationsAsSet(MDFOutermostPackage srcOp, List<MDFObject> objectsToClone, MDFOutermostPackage ddmOp, IAssociationFilter associationFilter) {
        
        // Obligatory relations are included in this run. The result is the environment's external
        // relation table when there is one, and otherwise an empty immutable map.
        MDFObjectImpl.CloneEnvironment cloneEnvironment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(srcOp, objectsToClone, ddmOp, associationFilter, true);
        if ( cloneEnvironment != null && cloneEnvironment._allExternalRelations != null) {
            return cloneEnvironment._allExternalRelations;
        } 
        return Collections.emptyMap();
    }

    private static MDFObjectImpl.CloneEnvironment internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage sourceOutermostPackage,List<MDFObject> objectsToClone,MDFOutermostPackage ddmOutermostPackage,IAssociationFilter associationFilter,boolean copyObligatoryRelations)
    {
        try {
            if ( null==objectsToClone || 0==objectsToClone.size())
            {
                return null;
            }

            // Do not send event while this run through
            MDFOutermostPackage.EVENT_POLICY oldPolicy = sourceOutermostPackage.getEventPolicy();
            try {
                sourceOutermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);

                MDFObjectImpl.CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(sourceOutermostPackage);
                boolean oldMode=cloneEnvironment._openExternalRelationTable;
                // The previous value is kept in oldMode and written back just before the
                // environment is returned, so callers see the original setting.
                cloneEnvironment._openExternalRelationTable=false; // We only want to detect open Associations, therefore it is enough to have unlinked elements in the open association lists
                cloneEnvironment._withAttributes = false;
                cloneEnvironment._copyExternalRelations = false;

                cloneEnvironment._fillOpenAssociationsSet = true;
                // With these flags the clone run only records association ends that would stay
                // open. Attributes and external relations are not copied, because the clones are
                // thrown away.
                cloneEnvironment._onlyFillOpenAssociationSet = true;
                cloneEnvironment._destinationOutermostPackage = ddmOutermostPackage; // Needed for calculating open association ends
                // The destination counts as foreign when it differs from the package of the first
                // object to clone. The other objects are not checked, so they are assumed to share
                // that first object's package. The list is known to be non-empty here because of
                // the check above.
                cloneEnvironment._foreignDestinationOutermostPackage=!ddmOutermostPackage.equals(objectsToClone.iterator().next().mdfGetOutermostPackage());
                cloneEnvironment._copyObligatoryRelations=copyObligatoryRelations;

                MDFOutermostPackageImpl outermostPackageImpl=(MDFOutermostPackageImpl)ddmOutermostPackage;
                try(MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable=outermostPackageImpl.execWithDisabledStructuredSyncCheck()){
                    try(MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable2=outermostPackageImpl.execWithChangeDocumentationDisabled())

                    {
                        // operationStarted is paired with operationFinished in the finally block
                        // below, so the destination package leaves the operation even if cloning
                        // or deleting fails.
                        outermostPackageImpl.operationStarted();

                        boolean oldCheckLockState = ((MDFOutermostPackageImpl)sourceOutermostPackage).isCheckLockState();
                        try
                        {
                            // Lock checks are disabled since the clones are deleted right afterwards.
                            ((MDFOutermostPackageImpl)sourceOutermostPackage).setCheckLockState(false);
                            // The clones exist only so that the clone run fills the open
                            // association map. They are deleted straight away, so lock checks can
                            // be switched off for the source package during this step.
                            List<MDFObject> clonedObjects=cloneForReusage(sourceOutermostPackage, objectsToClone, cloneEnvironment);
                            for(MDFObject object:clonedObjects)
                            {
                                object.mdfDeleteInContext();
                            }
                        }
                        finally
                        {
                            ((MDFOutermostPackageImpl)sourceOutermostPackage).setCheckLockState(oldCheckLockState);
                            outermostPackageImpl.operationFinished();
                        }

                        // The filter is applied only after the clones are gone and only when open
                        // ends were recorded. A null filter leaves the map exactly as the clone
                        // run produced it.
                        if (cloneEnvironment._openAssociationMap != null && associationFilter!=null)
                        {
                            associationFilter.filterAssociationsEnd(sourceOutermostPackage,cloneEnvironment);
                        }

                        cloneEnvironment._openExternalRelationTable=oldMode;
                        return cloneEnvironment;
                    }
                }
            } catch (Exception e) {
                // Any failure during the run is logged and turns into a null result. The public
                // callers map that null to empty results, so a failed run looks the same as a run
                // that found no open ends.
                Log.logException("", e);
            } finally {
                // The event policy is restored on every path, including when an exception is
                // thrown, so events are only suppressed for the length of this run.
                sourceOutermostPackage.setEventPolicy(oldPolicy);
            }
            return null;
        } catch (Throwable undeclared) {
            // Checked throwables that escape are passed on unchecked, so this method declares no
            // exceptions.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Generates a name without package path.
     * @param objectName The full object name
     * @param containsInstanceName If the package contains an instance name
     * @return The name without the package prefix
     */
    public static String removePackagePrefix(String objectName, boolean containsInstanceName) {
        // For example, "a.b.C" gives "C", or "b.C" when containsInstanceName is true. A name with
        // no dot, a name whose only dot is at index 0, or, when containsInstanceName is true, a
        // name with no second dot before the last one, gives null.
        if(objectName==null)
            return null;
        String className;
        // Find last '.'
        int lastPos = objectName.lastIndexOf(".");
        // A dot at index 0 is treated the same as no dot at all, so ".C" gives null.
        if (lastPos>0) {
            if (containsInstanceName) {
                String tmp = objectName.substring(0, lastPos);
                // Find last '.'
                int lastPos2 = tmp.lastIndexOf(".");
                if (lastPos2>0) {
                    // The cut is made on the full name, so the instance part after the last dot is
                    // kept together with the class name.
                    className = objectName.substring(lastPos2+1);
                } else {
                    className = null;
                }
            } else {
                className = objectName.substring(lastPos+1);
            }
        } else {
            className = null;
        }
        return className;
    }

    /**
     * Generates a copy of the given object for reusage.
     *
     * @param destinationOutermostPackage The context of the cloned stuff
     * @param objectToClone The object which is cloned
     * @return Clone of the object
     */
    public static <T_Result extends MDFObject> T_Result cloneForReusage(MDFOutermostPackage destinationOutermostPackage, T_Result objectToClone) {
        // The single-object overloads return the first clone cast to the interface class of the
        // source object. They return null only when the clone list is empty.
        List<MDFObject> list = cloneForReusage(destinationOutermostPackage, java.util.Collections.singletonList(objectToClone));
        if (!list.isEmpty())
            return (T_Result) objectToClone.mdfGetInterfaceClass().cast(list.get(0));
        else
            return null;
    }

    /**
     * Generates a copy of all objects which might be used for reusage.
     *
     * @param destinationOutermostPackage The context of the cloned stuff
     * @param objectsToClone The objects which will be cloned
     * @return Clones of all elements
     */
    public static List<MDFObject> cloneForReusage(MDFOutermostPackage destinationOutermostPackage, List<MDFObject> objectsToClone) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(destinationOutermostPackage);
        return cloneForReusage(destinationOutermostPackage, objectsToClone,cloneEnvironment);
    }

    public static List<MDFObject> cloneForReusage(MDFOutermostPackage destinationOutermostPackage, MDFObject objectToClone,boolean copyExternalRelationsIfTargetNeedsNoLock) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(destinationOutermostPackage);
        cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock=copyExternalRelationsIfTargetNeedsNoLock;
        return cloneForReusage(destinationOutermostPackage, Collections.singletonList(objectToClone),cloneEnvironment);
    }

    /**
     * Generates a copy of all objects which might be used for reusage.
     *
     * @param outermostPackage The outer package where the files will be copying to
     * @param cloneAttributes If relations to elements outside the objects to copy should be copied
     * @param cloneContextAttributes If context attributes should be copied
     * @param copyExternalRelationsIfTargetNeedsNoLock Do create cloned relations to objects which do not own a checkout state
     *
     * @return Clones of all elements
     */
    public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> objectsToClone, boolean cloneAttributes, boolean cloneContextAttributes,boolean copyExternalRelationsIfTargetNeedsNoLock) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(outermostPackage);
        cloneEnvironment._copyExternalRelations=cloneAttributes;
        cloneEnvironment._copyContextAttributes=cloneContextAttributes;
        cloneEnvironment._fillOpenAssociationsSet=true;
        cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock=copyExternalRelationsIfTargetNeedsNoLock;
        return cloneForReusage(outermostPackage, objectsToClone,cloneEnvironment);
    }

    /**
     * Generates a copy of all objects which might be used for reusage.
     *
     * @param outermostPackage The outer package where the files will be copying to
     * @param cloneAttributes If relations to elements outside the objects to copy should be copied
     * @param cloneContextAttributes If context attributes should be copied
     *
     * @return Clones of all elements
     */
    public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> objectsToClone, boolean cloneAttributes, boolean cloneContextAttributes) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(outermostPackage);
        cloneEnvironment._copyExternalRelations=cloneAttributes;
        cloneEnvironment._copyContextAttributes=cloneContextAttributes;
        cloneEnvironment._fillOpenAssociationsSet=true;
        return cloneForReusage(outermostPackage, objectsToClone,cloneEnvironment);
    }

    /**
     * Generates a copy of all objects which might be used for reusage.
     *
     * @param cloneEnvironment Reusage policy
     * @return Clones of all elements
     */
    private static List<MDFObject> cloneForReusage(MDFOutermostPackage destinationOutermostPackage, List<MDFObject> objectsToClone, MDFObjectImpl.CloneEnvironment cloneEnvironment) {
        try {
            List<MDFObject> ret = new ArrayList<>(objectsToClone.size());
            // Relations are not cloned object by object inside mdfClone. They are handled in one
            // pass after every object has been cloned, so links between objects in the same batch
            // can be resolved.
            cloneEnvironment._cloneRelations = false;
            // Rich text reloading stays disabled only while the try-with-resources block runs, and
            // it is restored even if cloning throws.
            try(MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable=((MDFOutermostPackageImpl)destinationOutermostPackage).execWithDisabledReloadingOfRichTexts()){
                // Rich texts are not reloaded while cloning
                MDFObject clonedObject=null;
                for (MDFObject object : objectsToClone) {
                    // The clones come back in the same order as objectsToClone, so index 0 is the
                    // clone of the first input.
                    clonedObject=((MDFObjectImpl)object).mdfClone(cloneEnvironment);
                    ret.add(clonedObject);
                }

                // Calculate the elements relations
                if(null!=clonedObject) {
                    ((MDFObjectImpl) clonedObject).cloneRelations(cloneEnvironment);
                }
            }

            return ret;
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Creates the base of a MDFCloneEnvironment.
     * @param destinationOutermostPackage Outer package which will be used when new ids are generated inside the clones.
     * @return MDFCloneEnvironment instance with the default filter configuration.
     */
    private static MDFObjectImpl.CloneEnvironment createDefaultCloneEnvironment(MDFOutermostPackage destinationOutermostPackage) {
        return MDFObjectImpl.generateDefaultReusageCloneEnvironment(destinationOutermostPackage);
    }

    /**
     * Generates a copy of the given object for reusage, including its external relations.
     *
     * @param outermostPackage The outer package where the file will be copying to
     * @param objectToClone The object which will be cloned
     * @return Clones of the object
     */
    public static <T_Result extends MDFObject> T_Result cloneForReusageWithExternalRelations(MDFOutermostPackage outermostPackage, T_Result objectToClone) {
        MDFObjectImpl.CloneEnvironment cloneEnvironment=createDefaultCloneEnvironment(outermostPackage);
        cloneEnvironment._copyExternalRelations=true;
        List<MDFObject> list = cloneForReusage(outermostPackage, java.util.Collections.singletonList(objectToClone), cloneEnvironment);
        if (!list.isEmpty())
            return (T_Result) objectToClone.mdfGetInterfaceClass().cast(list.get(0));
        else
            return null;
    }

    /**
     * Returns all possible composite references from the given parent to an element of the given mdfclass.
     * @param child Child object which is about to be  inserted to the parent object.
     * @param parent The parent object to insert the child object to.
     * @return Set of all references between parent and child
     */
    public static Set<Reference> getPossibleCompositeReferences(MDFObject child, MDFObject parent) {
        // The runtime class of the child is used, so references typed to any supertype or
        // interface of it also match.
        return getPossibleCompositeReferences(child.getClass(), parent);
    }

    /**
     * Returns all possible composite references from the given parent to an element of the given mdfclass.
     * @param mdfClass Type of child object which is about to be  inserted to the parent object.
     * @param parent The parent object to insert the child object to.
     * @return Set of all references between parent and child
     */
    public static Set<Reference> getPossibleCompositeReferences(Class<? extends MDFObject> mdfClass, MDFObject parent) {

        Set<Reference> references = new HashSet<Reference>();
        List<Reference> containerReferences = getAvailableChildrenReferences(parent);
        MDFObjectImpl parentObject = (MDFObjectImpl) parent;
        for (Reference containerReference : containerReferences) {
            // For a multi-valued reference the feature type is a Collection, so the element type
            // is checked instead.
            Class clName = parentObject.mdfGetFeatureType(containerReference.getName());
            if(Collection.class.isAssignableFrom(clName)) {
                clName = parentObject.mdfGetFeatureElementType(containerReference.getName());
            }
            // A reference matches when its type is mdfClass itself or one of its supertypes.
            if (clName.isAssignableFrom(mdfClass) ) {
                references.add(containerReference);
            }
        }
        return references;

    }

    /**
     * Returns a composite reference from the given parent to an element of the given mdfclass.
     * @param parent The parent object to insert the child object to.
     * @param mdfClass Type of child object which is about to be inserted to the parent object.
     * @param referenceName Name of the wanted reference, or null to take the first possible one.
     * @return The matching reference, or null if none was found
     */
    public static Reference getCompositReferenceFromParentToChild(MDFObject parent, Class<? extends MDFObject> mdfClass, String referenceName) {
        Set<Reference> references = getPossibleCompositeReferences(mdfClass, parent);
        // Null is returned when no reference fits, or when a name is given and no fitting
        // reference has that name.
        if (references != null && !references.isEmpty()) {
            Reference result = null;
            if (referenceName != null) {
                for (Reference reference : references) {
                    if (reference.getName().equals(referenceName)) {
                        result = reference;
                        break;
                    }
                }
                if (result == null) {
                    return null;
                }
                return result;
            }
            // Without a name, the first element of a HashSet is taken. When several references
            // match, which one is returned is not fixed.
            result = references.iterator().next();
            return result;
        }
        return null;
    }

    /**
     * Check if this object is reused (RU>1).
     * Besides the instances of the containing container type, CheckedOutInDatabaseState#hasReuse() is checked as well.
     * @param element Object to check for a reuse.
     * @return True if the element is reused
     */
    public static boolean isReUsed(MDFObject element) {
        // An element is reused when its container type has more than one instance, or when the
        // element itself reports a reuse. An element without a container, or whose container has
        // no type, is never reused.
        MContainer container = element.mdfGetMDFContainer();
        if(container != null) {
            MContainerType container_type = container.mdfGetContainerType();
            if(container_type != null) {
                int reusageCounter = container_type.mdfGetInstances().size();
                //More than one instance of the container type
                if(reusageCounter > 1)
                    return true;
                else { //Check if the element itself reports a reuse
                    if(element instanceof CheckedOutInDatabaseState) {
                        if(((CheckedOutInDatabaseState)element).hasReuse()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if the parent container of this object is reused (RU>1).
     * @param element Object to check for a reuse of its parent.
     * @return True if the parent container type has more than one instance
     */
    public static boolean isParentReUsed(MDFObject element) {
        // Only the direct parent container is checked. Reuse further up the hierarchy is not
        // looked at here.
        MContainer container = element.mdfGetMDFContainer();
        if(container != null) {
            MContainer parentContainer = container.mdfGetParentContainer();
            if(parentContainer != null) {
                MContainerType container_type = parentContainer.mdfGetContainerType();
                if(container_type != null) {
                    int reusageCounter = container_type.mdfGetInstances().size();
                    //More than one instance of the parent container type
                    if(reusageCounter > 1)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Provide a list with all possible reuses of the contained element, also inclusive the original element.
     *
     * @param element Element to check
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element) {
       return  getReUsesOfObject(element,true);
    }


    /**
     * Provide a list with all possible reuses of the contained element
     *
     * @param element Element to check
     * @param inclusiveOriginal if true, the element itself will be included in the returned set if it is not reused at all by other objects within the same parent(maschine) in one of the ru-sequences.
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element, boolean inclusiveOriginal) {
        return  getReUsesOfObject(element,inclusiveOriginal,false);
    }

    /**
     * Provide a list with all possible reuses of the contained element
     *
     * @param element Element to check
     * @param inclusiveOriginal if true, the element itself will be included in the returned set if it is not reused at all by other objects within the same parent(maschine) in one of the ru-sequences.
     * @param contextSensitiv if true, only those reuse will be returned which are in the same context, otherwise all reuses are returned.
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element, boolean inclusiveOriginal,boolean contextSensitiv) {
        return getReUsesOfObject(element,inclusiveOriginal,contextSensitiv,false);
    }

    /**
     * Provide a list with all possible reuses of the contained element
     * If no reuses exist and inclusiveOriginal is false, nothing is returned, but if inclusiveOriginal==true then the element itself is returned alone.
     *
     * @param element Element to check
     * @param inclusiveOriginal if true, the element itself will be included in the returned set if it is not reused at all by other objects within the same parent(maschine) in one of the ru-sequences.
     * @param contextSensitiv if true, only those reuses will be returned which are in the same context, otherwise all reuses are returned.
     * @param inclusiveExtChilds if true, the element where the context of the given element is above the root of given element also the coresponding reuses of the element are checked, so the given element will be returned even the context does not match, otherwise only the reuses of the context root are considered.
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element, boolean inclusiveOriginal,boolean contextSensitiv,boolean inclusiveExtChilds) {
        // The runtime class of the element is used for the casts, so every reuse found must be an
        // instance of that same class.
        return getReUsesOfObject(element,inclusiveOriginal,contextSensitiv,inclusiveExtChilds,(Class<T_Result>) element.getClass());
    }

    /**
     * Provide a list with all possible reuses of the contained element
     * If no reuses exists and inclusiveOriginal is false, nothing is returned, but if inclusiveOriginal==true then the element itself is returned alone.
     *
     * @param element Element to check
     * @param inclusiveOriginal if true, the element itself will be included in the returned set if it is not reused at all by other objects within the same parent(maschine) in one of the ru-sequences.
     * @param contextSensitiv if true, only those reuses will be returned which are in the same context, otherwise all reuses are returned.
     * @param inclusiveExtChilds if true, the element where the context of the given element is above the root of given element also the coresponding reuses of the element are checked, so the given element will be returned even the context does not match, otherwise only the reuses of the context root are considered.
     * @return List with possible Reuses
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result element, boolean inclusiveOriginal,boolean contextSensitiv,boolean inclusiveExtChilds,Class<T_Result> specificClass) {
        // Elements that are not reused skip the instance scan. They give either a singleton of the
        // element or an immutable empty set.
        if(isReUsed(element)) {
            Set<T_Result> retVal = new HashSet<T_Result>();
            MContainer actContainer = element.mdfGetMDFContainer();
            Collection<MContainerInstance> container = actContainer.mdfGetContainerType().mdfGetInstances();
            MDFOutermostPackage outerPackage = element.mdfGetOutermostPackage();
            for (Object temp : container) {
                if (temp instanceof MContainerInstance)
                if (inclusiveOriginal || !actContainer.equals(temp)) {
                    MContainerInstance instanceContainer = (MContainerInstance) temp;
                    MDFObject act = null;
                    // A container root maps to the root of each instance. Any other element is
                    // found by rewriting the context part of its composed UUID to the UUID of the
                    // instance.
                    if (element.mdfIsMDFContainerRoot()) {//here to are the roots in the specific containers
                        act = instanceContainer.mdfGetRoot();
                    } else {
                        ComposedUUID oid = ComposedUUIDParser.parseComposedUUID(element.getUUID());
                        oid.setContextUUID(instanceContainer.getUUID());
                        act = outerPackage.getElementByUUID(oid.toString());
                    }
                    if (act != null) {
                        // An object that was found is kept when context checks are off. It is also
                        // kept when contextSensitiv is set without inclusiveExtChilds and the
                        // element is not a container root. Otherwise it must pass isInSameContext.
                        if (!contextSensitiv || (contextSensitiv && !inclusiveExtChilds && !element.mdfIsMDFContainerRoot()) || isInSameContext(element, act, inclusiveExtChilds))
                            retVal.add(specificClass.cast(act));
                    }
                }
            }
            // The original is added again at the end. In a set this has no effect if the scan
            // already found it.
            if (inclusiveOriginal)
                retVal.add(element);
            // The returned set is unmodifiable.
            return Collections.unmodifiableSet(retVal);
        } else {
            if(inclusiveOriginal) {
                return Collections.singleton(element);
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Additional function for checking the checkout state for new children of reused parents. Here the checkout is considered inclusive the reused parents.
     * @param element Element to get reuses from.
     * @param inclusiveOriginal If the original element should be added in the returned set
     * @return Reuses of the element
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForNewChildren(T_Result element, boolean inclusiveOriginal) {
        if(isReUsed(element)) {
            Set<T_Result> retVal = new HashSet<>();
            ComposedUUID oid = ComposedUUIDParser.parseComposedUUID(element.getUUID());
            MContainer actContainer = element.mdfGetMDFContainer();
            Collection<MContainerInstance> container = actContainer.mdfGetContainerType().mdfGetInstances();

            for (Object temp : container) {
                if (temp instanceof MContainerInstance)
                    if (inclusiveOriginal || !actContainer.equals(temp)) {
                        MContainerInstance instanceContainer = (MContainerInstance) temp;
                        MDFObject act = null;
                        // Here reuses are looked up by object UUID inside each instance, not
                        // through a rewritten composed UUID as getReUsesOfObject does.
                        act = instanceContainer.mdfGetElementByTypeUUID( oid.getObjectUUID());
                        if (act != null) {
                            // A reuse is kept only if it is checked out, or if its reused parent
                            // that is the same as the element's is checked out.
                            if(MContainerTypeImpl.isCheckOutOrSameReusedParentIsCheckedOut(actContainer, instanceContainer)) {
                                retVal.add((T_Result) element.getClass().cast(act));
                            }
                        }
                    }
            }
            if(inclusiveOriginal) {
                retVal.add(element);
            }
            return Collections.unmodifiableSet(retVal);
        } else {
            if(inclusiveOriginal) {
                return Collections.singleton(element);
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Additional function for checking the checkout state for deleted reused parents. Here the checkout is considered inclusive the reused parents.
     * @param element Element to get reuses from.
     * @param inclusiveOriginal If the original element should be added in the returned set
     * @return Reuses of the element
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForDelete(T_Result element, boolean inclusiveOriginal) {
        if(isReUsed(element)) {
            Set<T_Result> retVal = new HashSet<>();
            ComposedUUID oid = ComposedUUIDParser.parseComposedUUID(element.getUUID());
            MContainer actContainer = element.mdfGetMDFContainer();
            Collection<MContainerInstance> container = actContainer.mdfGetContainerType().mdfGetInstances();

            for (Object temp : container) {
                if (temp instanceof MContainerInstance)
                    if (inclusiveOriginal || !actContainer.equals(temp)) {
                        MContainerInstance instanceContainer = (MContainerInstance) temp;
                        MDFObject act = null;
                        act = instanceContainer.mdfGetElementByTypeUUID( oid.getObjectUUID());
                        if (act != null) {
                            // Roots of other instances need the shared reused parent to be checked
                            // out. Their own checkout is not enough, unlike non-root reuses.
                            if(act.mdfIsMDFContainerRoot()) {
                                if(MContainerTypeImpl.isSameReusedParentIsCheckedOut(actContainer, instanceContainer)) {
                                    retVal.add((T_Result) element.getClass().cast(act));
                                }
                            } else {
                                if(MContainerTypeImpl.isCheckOutOrSameReusedParentIsCheckedOut(actContainer, instanceContainer)) {
                                    retVal.add((T_Result) element.getClass().cast(act));
                                }
                            }
                        }
                    }
            }
            if(inclusiveOriginal) {
                retVal.add(element);
            }
            return Collections.unmodifiableSet(retVal);
        } else {
            if(inclusiveOriginal) {
                return Collections.singleton(element);
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Get all reuses of an object which have the same parent path.
     *
     * @param elementToCheck Element to get reuses from.
     * @param object Object which parent chain should be compared to the given object.
     * @param replacement Object which should represent the object. If the given replacement is not null only this item will be compared instead of the reuses of the object.
     * @return Set of reuses which have the same parent chain structure compared to the given object.
     */
    public static Set<MDFObject> getReusesWithSameParentPath(MDFObject elementToCheck, MDFObject object, MDFObject replacement) {
        Set<MDFObject> retVal = new HashSet<MDFObject>();
        // Without a replacement, the reuses of object are used, not counting object itself.
        Set<MDFObject> replacements = replacement == null ? getReUsesOfObject(object, false) : Collections.singleton(replacement);
        //Same parent? Directly return here replacement or neighbours
        if(elementToCheck == object)
            return replacements;
        // Only reuses of elementToCheck that are in the same context are considered, and
        // elementToCheck itself is left out.
        Set<MDFObject> reusesOfIterate = getReUsesOfObject(elementToCheck, false, true);
        //Go through the reuses of the given object
        nextCheck: for(MDFObject actToCheck:reusesOfIterate) {
            for(MDFObject possibleParent:replacements) {
                if(isParent(possibleParent, actToCheck) && hasSamePathToParent(elementToCheck, object, actToCheck, possibleParent)) {
                    retVal.add(actToCheck);
                    continue nextCheck;
                }
            }
        }

        return retVal;
    }

    /**
     * The function walks up from child and childReuse in step through refImmediateComposite until
     * it reaches checkToChild or parentReuse. At every level the two parents must be reuses of
     * each other.
     */
    private static boolean hasSamePathToParent(MDFObject child, MDFObject checkToChild, MDFObject childReuse, MDFObject parentReuse) {
        //case child parent founded?
        if(child == checkToChild || childReuse == parentReuse) {
            return isReuse(checkToChild, parentReuse);
        }
        //Check the parent
        MDFObject parent = child.refImmediateComposite();
        MDFObject parent2 = childReuse.refImmediateComposite();
        if(!isReuse(parent, parent2))
            return false;
        //If the child is a container root, check whether the local ru-sequences are equal.
        if(child.mdfIsMDFContainerRoot()) {
            MContainer actContainer = child.mdfGetMDFContainer();
            MContainer reuseContainer = childReuse.mdfGetMDFContainer();
            if(actContainer.mdfGetLocalReuseSequence() != reuseContainer.mdfGetLocalReuseSequence())
                return false;
        }
        //Reuse and check also grand parents
        return hasSamePathToParent(parent, checkToChild, parent2, parentReuse);

    }

    /**
     * Give all reuses of an object which are in the same context and have the same local reuse sequence.
     * @param element Element to get reuses from.
     * @param inclusiveOriginal If the orignial element should be added in the returned set
     * @return List of Objects with same LRS as the given object
     */
    public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectWithSameLRS(T_Result element, boolean inclusiveOriginal) {
        // Unlike the other reuse lookups, isReUsed is not checked first here, and the returned set
        // can be modified.
        Set<T_Result> retVal = new HashSet<T_Result>();
        ComposedUUID oid = ComposedUUIDParser.parseComposedUUID(element.getUUID());
        MContainer actContainer = element.mdfGetMDFContainer();
        Collection<MContainerInstance> container = actContainer.mdfGetContainerType().mdfGetInstances();
        for(Object temp:container) {
            if(temp instanceof MContainerInstance)
            if(!actContainer.equals(temp)) {
                MContainerInstance instanceContainer = (MContainerInstance)temp;
                MDFObject act = null;
                act = instanceContainer.mdfGetElementByTypeUUID( oid.getObjectUUID());
                if(act != null) {
                    //Compare the context and the local reuse sequence
                    if(isInSameContext(element, act) && oid.getLocalReuseSequence() == instanceContainer.mdfGetLocalReuseSequence())
                        retVal.add((T_Result)element.mdfGetInterfaceClass().cast(act));
                }
            }
        }
        if(inclusiveOriginal)
            retVal.add(element);
        return retVal;
    }

    /**
     * Collects everything contained in the instances of the reusable container type one revision
     * before the given UUID. An empty set comes back for a null or relative revision, or a
     * revision of 0 or less.
     */
    public static Set<MDFObject> getGetAllPredecessorReuses(MDFOutermostPackage outermostPackage, ComposedUUID uuid) {
        Set<MDFObject> result = new HashSet<MDFObject>();
        if (uuid.isRevisionNullOrRelativeRevision()) {
            return result;
        }
        if (uuid.isRelativeRevision()) {
            return result;
        }
        if (uuid.getRevisionAsNumber() <= 0) {
            return result;
        }
        // For example, revision 5 looks up revision 4. A revision of 1 looks up revision 0.
        long revision = uuid.getRevisionAsNumber() - 1;
        // This overwrites the revision on the caller's ComposedUUID, so the caller sees the
        // lowered revision after the call.
        uuid.setRevision(String.valueOf(revision));
        String rcUUID = uuid.getVersionID();
        MContainerType<?> type = outermostPackage.getReusableContainerByUUID(rcUUID);
        if (type != null) {
            for (Object containerInstanceAsObject : type.mdfGetInstances()) {
                MContainerInstance<?> containerInstance = (MContainerInstance<?>) containerInstanceAsObject;
                result.addAll(containerInstance.mdfGetContained());
            }
        }

        return result;
    }

    /**
     * Searches for every reference of a reused Object These are objects with
     * the same SuperUUID (UUID without LocalReusageNumber and ContextUUID) and
     * the same MContainerType (ReusableContainerType)
     *
     * @param instance The Requested MDFObject
     * @return the reuses grouped by their parent container, including the requested object itself
     */
    public static <T_Result extends MDFObject> Map<MContainer<?>, Set<T_Result>> getReusesOfObjectContextSensitive(
            T_Result instance) {
        // A HashMap keyed by container, so several reuses under the same parent container end up
        // in one set.
        Map<MContainer<?>, Set<T_Result>> result = new HashMap<MContainer<?>, Set<T_Result>>();
        if (isReUsed(instance)) {
            ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(instance.getUUID());
            MContainer<?> instancecontainer = instance.mdfGetMDFContainer();
            MContainerType<?> containertype = instancecontainer.mdfGetContainerType();

            // The instance's own container is skipped here. The instance itself is added after the
            // loop.
            for (Object reusableContainerInstanceAsObject : containertype.mdfGetInstances()) {
                if (!(reusableContainerInstanceAsObject instanceof MContainerInstance<?>)
                        || instancecontainer.equals(reusableContainerInstanceAsObject)) {
                    continue;
                }
                MContainerInstance<?> reusableContainerInstance = (MContainerInstance<?>) reusableContainerInstanceAsObject;
                // Reuses are matched by the object part of the UUID alone, so each container
                // instance gives at most one candidate.
                MDFObject reuseObject = reusableContainerInstance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
                if (reuseObject != null) {
                    if (isInSameContext(instance, reuseObject)) {
                        MContainer<?> container = reuseObject.mdfGetMDFContainer().mdfGetParentContainer();
                        if (!result.containsKey(container)) {
                            result.put(container, new HashSet<T_Result>());
                        }
                        @SuppressWarnings("unchecked")
                        final T_Result cast = (T_Result) instance.mdfGetInterfaceClass().cast(reuseObject);
                        result.get(container).add(cast);
                    }
                }
            }
        }
        // This runs whether or not the instance is reused, so the map always has at least one
        // entry. Collections.singleton returns an immutable set, so this entry replaces any set
        // the loop built for the same parent container, and callers cannot add to it.
        result.put(instance.mdfGetMDFContainer().mdfGetParentContainer(),
                Collections.singleton(instance));
        return result;
    }

    /**
     * For each instance of the reusable container type, rebuilds the UUID with that instance as
     * context and looks it up. Instances with no matching element are skipped.
     */
    public static Collection<MDFObject> getReusesByUUID(String uuid,
                                                        MDFOutermostPackage outermostPackage) {
        Collection<MDFObject> result = new HashSet<MDFObject>();
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
        String rcUUID = composedUUID.getVersionID();
        MContainerType<?> type = outermostPackage.getReusableContainerByUUID(rcUUID);
        if (type != null) {
            Collection<?> instances = type.mdfGetInstances();
            for (Object instanceAsObject : instances) {
                MContainerInstance<?> instance = (MContainerInstance<?>) instanceAsObject;
                int lrs = instance.mdfGetLocalReuseSequence();
                String contextUUID = instance.getUUID();
                // A root element keeps the instance's local reuse sequence. A non-root element
                // gets -1.
                composedUUID.setLocalReuseSequence(composedUUID.isRoot() ? lrs : -1);
                composedUUID.setContextUUID(contextUUID);
                MDFObject obj = outermostPackage.getElementByUUID(composedUUID.toString());
                if (obj != null) {
                    result.add(obj);
                }
            }
        }
        return result;
    }

    /**
     * Finds every contained element with the same version ID as uuid in the container type named
     * by typeUUID. The object whose full UUID equals uuid is left out.
     */
    public static Collection<MDFObject> getReUsesByUuid(String uuid, String typeUUID,
                                                        MDFOutermostPackage outermostPackage) {
        Collection<MDFObject> result = new HashSet<MDFObject>();
        String versionIdOfParam = ComposedUUIDParser.extractVersionID(uuid);
        MContainerType<?> type = outermostPackage.getReusableContainerByUUID(typeUUID);
        if (type == null) {
            return result;
        }
        Collection<?> instances = type.mdfGetInstances();
        for (Object instanceAsObject : instances) {
            MContainerInstance<?> instance = (MContainerInstance<?>) instanceAsObject;
            Collection<?> contained = instance.mdfGetContained();
            for (Object instanceContainedObject : contained) {
                MDFObject instanceContained = (MDFObject) instanceContainedObject;
                String versionIdOfObj = ComposedUUIDParser.extractVersionID(instanceContained
                        .getUUID());
                // If uuid has no version ID, versionIdOfParam is null and this call throws
                // NullPointerException.
                if (versionIdOfParam.equals(versionIdOfObj)
                        && !uuid.equals(instanceContained.getUUID())) {
                    result.add(instanceContained);
                }
            }
        }
        return result;
    }

    public static void changeAttributeForAllReusesOfObjects(MDFObject obj, String name) {
        // The object's own current value is spread to all reuses, and the reuses do not need to
        // share its context.
        changeAttributeForAllReusesOfObjects(obj, name, obj.mdfGetValue(name), false);
    }

    public static void changeAttributeForAllReusesOfObjects(MDFObject toChange, String name,
                                                            Object value) {
        // An explicit value is only spread to reuses in the same context.
        changeAttributeForAllReusesOfObjects(toChange, name, value, true);
    }

    public static void changeAttributeForAllReusesOfObjects(MDFObject toChange, String name,
                                                            Object value, boolean contextInformationMustBeOfSameContext) {
        Set<MDFObject> reuses = getReUsesOfObject(toChange, contextInformationMustBeOfSameContext);
        for (MDFObject r : reuses) {
            r.mdfSetValue(name, value);
        }
    }

    public static boolean isCheckedOut(ICheckoutable checkoutable) {
        return checkoutable.isCheckedout();
    }

    public static boolean isCheckedIn(ICheckoutable checkoutable) {
        return !isCheckedOut(checkoutable);
    }

    public static boolean isNewObject(RefObject obj) {
        return isNewObject(obj.getXMIID());
    }

    public static boolean isNewObject(String xmiId) {
        // An XMI ID whose first character is a letter counts as new. An empty ID throws
        // StringIndexOutOfBoundsException.
        return Character.isLetter(xmiId.charAt(0));
    }

    public static boolean isLockedByOtherUser(RefObject obj) {
        // A null object, or one nobody has locked, is not treated as locked by another user.
        if (obj != null && obj.refIsLockedByAnyUser()) {
            return !obj.refIsLockedByCurrentUser();
        } else {
            return false;
        }
    }

    public static boolean isInSameContext(MDFObject a, MDFObject b) {
        return isInSameContext(a, b, false);
    }

    /**
     * Unless convertToEndElements is set or one side is a container root, this falls back to
     * isReuse. Otherwise both containers must have the same local reuse sequence and different
     * parent containers whose types are equal. Any missing container or type returns false.
     */
    public static boolean isInSameContext(MDFObject a, MDFObject b,
                                          boolean convertToEndElements) {
        if (!convertToEndElements && !(a.mdfIsMDFContainerRoot() || b.mdfIsMDFContainerRoot())) {
            return isReuse(a, b);
        }

        MContainer<?> containerA = a.mdfGetMDFContainer();
        if (containerA == null) {
            return false;
        }
        MContainer<?> parentContainerA = containerA.mdfGetParentContainer();
        if (parentContainerA == null) {
            return false;
        }

        MContainer<?> containerB = b.mdfGetMDFContainer();
        if (containerB == null) {
            return false;
        }

        int lrsOfContainerA = containerA.mdfGetLocalReuseSequence();
        int lrsOfContainerB = containerB.mdfGetLocalReuseSequence();
        if (lrsOfContainerA != lrsOfContainerB) {
            return false;
        }

        MContainer<?> parentContainerB = containerB.mdfGetParentContainer();
        // Equal parent containers give false, so two objects under the same parent never count as
        // being in the same context here.
        if (parentContainerA.equals(parentContainerB)) {
            return false;
        }

        if (parentContainerB == null) {
            return false;
        }

        MContainerType<?> typeA = parentContainerA.mdfGetContainerType();
        if (typeA == null) {
            return false;
        }

        MContainerType<?> typeB = parentContainerB.mdfGetContainerType();
        return typeA.equals(typeB);
    }

    public static boolean isPrototype(MDFObject object) {
        // Only an object held directly by a container type is a prototype, not one held by a
        // container instance.
        if (object.mdfGetMDFContainer() instanceof MContainerType<?>) {
            return true;
        }
        return false;
    }

    /**
     * Converts the string to the feature's type and writes it only when it differs from the stored
     * value. For rich text and enums the value is always written; a list feature is compared item
     * by item. SimpleDate, BigInteger and BigDecimal features are written even when the value is
     * equal.
     */
    public static void compareAndUpdateAttributeValue(final MDFObject target, final String name, final String value, IModelBridge modelBridge) {
        Class<?> type = null;
        try {
            type = ((MDFFeaturedImpl) target).mdfGetFeatureType(name);
        } catch (IllegalArgumentException e1) {
            throw e1;
        }

        // The old value is read with authority management turned off, so the comparison works even
        // where the current user may not read the feature.
        Object oldValue = ((MDFOutermostPackageImpl) target.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new ICallable<Object, RuntimeException>() {
            @Override
            public Object call() {
                return target.refGetValue(name);
            }
        });

        boolean valueIsEqual;
        if (oldValue == null) {
            // With no old value, only a null new value counts as equal. So any non-null value is
            // written.
            valueIsEqual = value == null;
        }
        //bestimme ob der neue StringWert identisch mit dem alten Wert ist
        else if (isPrimitive(type)) {
            // Primitive-like values are compared as strings. For example, old 3 and new "3" are
            // equal, but "3.0" against a Double 3.0 is also equal, while "03" is not.
            valueIsEqual = ObjectUtils.equalsSafely(value, oldValue.toString());
        } else if (Date.class.isAssignableFrom(type)) {
            valueIsEqual = ObjectUtils.equalsSafely(convertToDate(value), oldValue);
        } else if (MDFRichText.class.isAssignableFrom(type)) {
            valueIsEqual = false;
        } else if (Collection.class.isAssignableFrom(type)) {
            valueIsEqual = false;
        } else if (RefEnum.class.isAssignableFrom(type)) {
            valueIsEqual = false;
        } else {
            Log.errorMessage("unknown feature-type {0}", new Object[]{type});
            valueIsEqual = false;
        }
        try {
            if (type == String.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, value);
                }
            } else if (type == Boolean.class) {
                if (!valueIsEqual) {
                    // A null string writes false. For numeric types below, a null string writes
                    // zero. A string that is not a number throws NumberFormatException, which is
                    // not caught here.
                    target.mdfSetValue(name, (value != null ? Boolean.valueOf(value) : false));
                }
            } else if (type == Byte.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, (value != null ? new Byte(value).byteValue() : 0));
                }
            } else if (type == Short.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, value != null ? new Short(value).shortValue() : (short) 0);
                }
            } else if (type == Integer.class) {
                if ("*".equals(value)) //TODO: Warum wird hier nicht von null auf "*" gesetzt, genau andersrum???
                {
                    target.mdfSetValue(name, new Integer(value));
                } else if (!valueIsEqual) {
                    target.mdfSetValue(name, value != null ? new Integer(value).intValue() : 0);
                }
            } else if (type == Long.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, value != null ? new Long(value).longValue() : 0);
                }
            } else if (type == Float.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, value != null ? new Float(value).floatValue() : 0.0f);
                }
            } else if (type == Double.class) {
                if (!valueIsEqual) {
                    // The literal 0 here is an int that is autoboxed to Integer, not a Double.
                    target.mdfSetValue(name, value != null ? new Double(value).doubleValue() : 0);
                }
            } else if (type == Date.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, convertToDate(value));
                }
            } else if (type == MDFRichText.class) {
                if (!valueIsEqual) {
                    target.mdfSetValue(name, (value != null ? MDFInputOutputUtils.convertExpressionToRichText(value) : null));
                }
            } else if (type == SimpleDate.class) {
                target.mdfSetValue(name, SimpleDate.create(value));
            } else if ((type == BigInteger.class)) {
                target.mdfSetValue(name, value != null ? new BigInteger(value) : new BigInteger("0"));
            } else if (type == BigDecimal.class) {
                target.mdfSetValue(name, value != null ? new BigDecimal(value) : new BigDecimal(0));
            } else if (type == Collection.class || type == List.class) {
                // A List cast is used even when the feature type is Collection. A non-list value
                // throws ClassCastException.
                List oldListValue = (List) target.mdfGetValue(name);
                if (oldListValue != null && oldListValue.size() != 0) {
                    int i = 0;
                    StringTokenizer tokenizer = new StringTokenizer(value, ",");
                    while (tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();
                        valueIsEqual = i < oldListValue.size() && token.equals(oldListValue.get(i++).toString());
                        if (!valueIsEqual) {
                            break;
                        }
                    }
                    valueIsEqual = valueIsEqual && i == oldListValue.size();
                }
                if (!valueIsEqual) {
                    List items = copyCollectionAttributes(value);
                    // Items of another type than the primitive ones are kind values, created
                    // through the model bridge as for a single-valued attribute below.
                    if (!isPrimitive(target.mdfGetFeatureElementType(name))) {
                        String typeName = getMetaClassInformation(target, Attribute.class, name).iterator().next().getType().getName();
                        for (int j = 0; j < items.size(); j++) {
                            items.set(j, modelBridge.createKindMDFObject(typeName, (String) items.get(j)));
                        }
                    }
                    target.mdfSetValue(name, items);
                }
            } else {
                // Any other type is treated as a kind attribute. It is created through the model
                // bridge using the name of the meta attribute's type.
                Collection<Attribute> attributes = getMetaClassInformation(target, Attribute.class, name);
                if (attributes.size() > 0) {
                    if (!valueIsEqual) {
                        if (value != null) {
                            target.mdfSetValue(name, modelBridge.createKindMDFObject(attributes.iterator().next().getType().getName(), value));
                        } else {
                            target.mdfSetValue(name, null);
                        }
                    }
                } else {
                    Log.errorMessage("unhandled type {0}: ob {1} name{2} value {3}", new Object[]{type, target, name, value});
                }
            }
        } catch (IllegalStateException e) {
            // Only IllegalStateException from the setters is logged and swallowed. Any other
            // exception goes to the caller.
            Log.errorMessage(com.elredor.generalStore.model.transfer.Messages.getString("GDBCacheModelManager.the_element_with_uuid{0}_has_the_error_{1}.text"), new Object[]{target.mdfGetUUID(), e.getMessage()});
        }
    }

    public static boolean isPrimitive(Class<?> type) {
        // This is true for Java primitives, String and its subtypes, and the boxed types in
        // BOXING_TYPES.
        if (type.isPrimitive() || String.class.isAssignableFrom(type) || BOXING_TYPES.contains(type)) {
            return true;
        }
        return false;
    }


    /**
     * Splits a comma-separated string into a list of tokens. Empty tokens are dropped, and a null
     * value throws.
     */
    private static List copyCollectionAttributes(String value) {
        List result = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.add(token);
        }
        return result;
    }

    public static String getVersionLessUUID(String uuid) {
        // If parsing fails, the input UUID is logged and returned unchanged, so callers always get
        // a string back.
        try {
            return ComposedUUIDParser.extractVersionLessUUIDWithoutLRS(uuid);
        } catch (Exception e) {
            Log.logException("exception by parsing of uuid {1}: {0}", e, new Object[]{uuid});
        }
        return uuid;
    }

    public static MDFObject getObjectByVersionLessUUID(MDFOutermostPackage outermostPackage,
                                                       String uuid) {
        // Tries an exact lookup first. Otherwise the element is resolved by its object UUID inside
        // the reused container that its context UUID names.
        MDFObject result = outermostPackage.getElementByUUID(uuid);
        if (result == null) {
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            MContainerInstance<?> container = outermostPackage
                    .getReusedContainerByUUID(composedUUID.getContextUUID());
            if (container != null) {
                result = container.mdfGetElementByTypeUUID(composedUUID.getObjectUUID());
            }
        }
        return result;
    }

    public static void unifyReusageUUIDs(MDFOutermostPackage outermostPackage) {
        Collection<MContainerInstance<?>> reusages = outermostPackage.getReusedContainers();
        // The container instances are copied into an array first, because setUUIDForContainer
        // removes and re-adds entries in the same package collection while this loop runs.
        MContainerInstance<?> reusagesArray[] = reusages.toArray(new MContainerInstance<?>[reusages
                .size()]);
        for (MContainerInstance<?> containerInstanceToIterate : reusagesArray) {
            MDFObject root = (MDFObject) containerInstanceToIterate.mdfGetRoot();
            if (root == null) {
                Log.warning("container-instance {0}:{1} has no root-artifact. Unable to harmonize.",
                        new Object[]{containerInstanceToIterate.mdfGetName(),
                                containerInstanceToIterate.getUUID()});
                continue;
            }

            String containerTypeUUID = root.mdfGetTypeUUID();
            // Each reused container instance takes its root's type UUID as its own UUID. Instances
            // without a root are logged and left unchanged.
            setUUIDForContainer(outermostPackage, containerInstanceToIterate, containerTypeUUID,
                    false);
        }

    }

    public static void createNewReusageUUIDs(MDFOutermostPackage outermostPackage) {

        Collection<MContainerInstance<?>> reusages = outermostPackage.getReusedContainers();
        MContainerInstance<?> reusagesArray[] = reusages.toArray(new MContainerInstance<?>[reusages
                .size()]);

        for (MContainerInstance<?> containerInstanceToIterate : reusagesArray) {
            // Every reused container instance gets a fresh random UUID. The contained objects are
            // updated without starting a new version.
            String containerInstanceUUID = UUIDFactory.createUUID();
            setUUIDForContainer(outermostPackage, containerInstanceToIterate,
                    containerInstanceUUID, false);
        }
    }


    public static void createNewUUIDs(MDFOutermostPackage outermostpackage) {
        createNewUUIDsForGivenContainerTypes(outermostpackage, new ArrayList<MContainerType<?>>(outermostpackage.getReusableContainer()));
    }


    public static void createNewUUIDsForGivenContainerTypes(MDFOutermostPackage outermostpackage, Collection<MContainerType<?>> containertypes) {


        for (MContainerType<?> castedReusableContainerToIterate : containertypes) {
            MContainerType<?> reusableContainerToIterate = castedReusableContainerToIterate;
            // The type is removed before its UUID changes and added again afterwards. This way the
            // package does not keep it under the old UUID.
            outermostpackage.removeReusableContainer(reusableContainerToIterate);
            // Branch and revision are cleared, so the type with its new UUID starts without
            // version information.
            reusableContainerToIterate.mdfSetBranch(null);
            reusableContainerToIterate.mdfSetRevision(null);
            String rcUUID = UUIDFactory.createUUID();
            reusableContainerToIterate.mdfUpdateUUIDForContainerType(rcUUID, true);
            outermostpackage.addReusableContainer(reusableContainerToIterate);

            Collection<?> instances = reusableContainerToIterate.mdfGetInstances();

            // The instances are copied, because setUUIDForContainer changes package registrations
            // while the loop runs.
            instances = new ArrayList<Object>(instances);

            for (Object instanceAsObject : instances) {
                MContainerInstance<?> containerInstanceToIterate = (MContainerInstance<?>) instanceAsObject;
                String containerInstanceUUID = UUIDFactory.createUUID();
                setUUIDForContainer(outermostpackage, containerInstanceToIterate,
                        containerInstanceUUID, true);
            }
        }

    }

    /**
     * The instance is taken out of the package registry before its UUID changes and put back
     * afterwards. Then each contained object derives its UUID again. newVersion is passed on to
     * that step.
     */
    private static void setUUIDForContainer(MDFOutermostPackage outermostPackage,
                                            MContainerInstance<?> containerInstanceToIterate,
                                            String containerInstanceUUID, boolean newVersion) {
        outermostPackage.removeReusedContainer(containerInstanceToIterate);
        containerInstanceToIterate.setUUID(containerInstanceUUID);
        outermostPackage.addReusedContainer(containerInstanceToIterate);
        Collection<MDFObject> contained = containerInstanceToIterate.mdfGetContained();
        for (MDFObject objectToIterate : contained) {
            ((MDFObjectImpl) objectToIterate).mdfUpdateUUIDForContainer(newVersion);
        }
    }

    public static Collection<MDFObject> getAllInstancesForUUID(MDFOutermostPackage container,
                                                               String uuid) {
        Collection<MDFObject> result = new ArrayList<MDFObject>();
        // The container type is found by the version ID of the given UUID. Entries that are not
        // container instances are skipped.
        final MContainerType<?> mContainerType = container.getReusableContainerByUUID(ComposedUUIDParser.extractVersionID(uuid));
        if (mContainerType != null) {
            Collection<?> instances = mContainerType.mdfGetInstances();
            for (Object instanceAsObject : instances) {
                if (instanceAsObject instanceof MContainerInstance<?>) {
                    MContainerInstance<?> instance = (MContainerInstance<?>) instanceAsObject;
                    Collection<MDFObject> toAdd = instance.mdfGetContained();
                    for (MDFObject obj : toAdd) {
                        result.add(obj);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Checks whether an MDF-Artefakt is enclosed in a an MContainerType.
     *
     * @param o The artefakt to check
     */
    public static void checkContainer(MDFObject o) {
        // This does nothing for packages without reusable container support. Elements whose
        // container has no type are only traced, not reported.
        if (!o.mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return;
        }
        Collection<MDFObject> contents = o.mdfGetElementContents();
        for (MDFObject element : contents) {
            if (element.mdfGetMDFContainer().mdfGetContainerType() == null) {
                Log.trace("{0} has container without type, UUID {1}", new Object[]{element,
                        element.getUUID()});
            }
            checkContainer(element);
        }
    }

    /**
     * Checks whether an MDF-Artefakt is enclosed in a an MContainer with an
     * correct parent line.
     *
     * @param o The artefakt to check
     */
    public static void checkContainerHierarchy(MDFObject o, Set<RefObject> metaObjects) {
        // metaObjects is shared across the recursion, so each meta object is reported at most
        // once. Only elements that could be container roots are traced.
        if (!o.mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return;
        }
        Collection<MDFObject> contents = o.mdfGetElementContents();
        for (MDFObject element : contents) {
            RefObject metaObject = element.refMetaObject();
            if (element.mdfGetMDFContainer().mdfGetParentContainer() == null
                    && !metaObjects.contains(metaObject)) {
                metaObjects.add(metaObject);
                if (element.mdfIsPossibleMDFContainerRoot()) {
                    Log
                            .trace(
                                    "{0} has container without parent, UUID {1}, Type: {2}, Parent: {3}",
                                    new Object[]{element, element.getUUID(),
                                            element.refNLSName(),
                                            element.refImmediateComposite().refGetElementName()});
                }
            }
            checkContainerHierarchy(element, metaObjects);
        }
    }

    /**
     * Walks the composite tree without recursion and returns the inconsistencies found. Root
     * elements only log a relative revision that lacks the new flag, and that message is not added
     * to the result.
     */
    public static List<String> checkConsistencyOfUUIDs(MDFObject object) {
        Stack<MDFObject> workList = new Stack<MDFObject>();
        workList.push(object);
        List<String> result = new ArrayList<String>();

        EnumSet<MDFReferenceIteratorKind> iteratorEnum = EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);

        while (!workList.isEmpty()) {
            MDFObject ob = workList.pop();
            ComposedUUID obuuid = ComposedUUIDParser.parseComposedUUID(ob.getUUID());
            if (obuuid.isRoot()) {
                if (obuuid.isRelativeRevision() && !ob.refIsNewObject()) {
                    Log
                            .errorMessage("Element with relative Revision but no new flag, Class: {0}, UUID: {1}", new Object[]{ob.refGetType(), obuuid.toString()});
                }
            } else {
                MDFObject root = (MDFObject) ob.mdfGetMDFContainer().mdfGetRoot();
                if (root == null) {
                    // An element whose container has no root is only logged, with a bare message,
                    // and not added to the result.
                    Log.errorMessage("UUID", new Object[]{ob, obuuid.toString()});
                } else if (root instanceof MDFObject) {
                    MDFObject r = root;
                    ComposedUUID rootUUID = ComposedUUIDParser.parseComposedUUID(r.getUUID());
                    // Context, revision and branch are checked in this order, and at most one
                    // mismatch is reported per element. A null value on the root skips that check.
                    if (rootUUID.getContextUUID() != null
                            && !rootUUID.getContextUUID().equals(obuuid.getContextUUID())) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Context UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", new Object[]{ob.refGetType(), obuuid.toString(), rootUUID.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    } else if (rootUUID.getRevision() != null
                            && !rootUUID.getRevision().equals(obuuid.getRevision())) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Revision UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", new Object[]{ob.refGetType(), obuuid.toString(), rootUUID.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    } else if (rootUUID.getBranchUUID() != null
                            && !rootUUID.getBranchUUID().equals(obuuid.getBranchUUID())) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Branch not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", new Object[]{ob.refGetType(), obuuid.toString(), rootUUID.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    }

                    if (obuuid.isRelativeRevision() && !ob.refIsNewObject()) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Element with relative Revision but no new flag, Class: {0}, UUID: {1}, UUID of Root: {2}", new Object[]{ob.refGetType(), obuuid.toString(), rootUUID.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    }

                    MDFObject nearestVersionElementParent = getNearestVersionElementParent(ob);
                    if (nearestVersionElementParent == null) {
                        String errorMessage = MessageFormat
                                .format(
                                        "Non-version element is not contained inside a version element, uuid: {0}", new Object[]{obuuid.toString()});
                        Log.errorMessage(errorMessage, new Object[0]);
                        result.add(errorMessage);
                    } else {
                        // This is a reference comparison. The nearest version element above the
                        // element must be the very same object as its container root.
                        if (nearestVersionElementParent != root) {
                            String errorMessage = MessageFormat
                                    .format(
                                            "Non-Version Element not contained inside its Version Element, non-version uuid: {0}, version element uuid: {1}, contained version element: {2} ", new Object[]{obuuid.toString(), rootUUID.toString(), nearestVersionElementParent.getUUID()});
                            Log.errorMessage(errorMessage, new Object[0]);
                            result.add(errorMessage);
                        }
                    }
                }
            }
            // Only composite children are pushed, so non-containment references never lead the
            // walk out of the tree.
            Iterator<MDFReference> references = ob.mdfCreateReferenceIterator(iteratorEnum);
            for (; references.hasNext(); ) {
                MDFReference r = references.next();
                for (Object reference : r) {
                    MDFObject child = (MDFObject) reference;
                    workList.add(child);
                }
            }
        }

        return result;
    }

	/**
	 * Returns the nearest parent whose composed UUID is a root UUID, or {@code null} if there is none.
	 */
	private static MDFObject getNearestVersionElementParent(MDFObject object) {
		// The start object itself is never returned, even when its own UUID is a root UUID.
		MDFObject parent = object.refImmediateComposite();
		while (parent != null) {
			if (ComposedUUIDParser.parseComposedUUID(parent.getUUID()).isRoot()) {
				return parent;
			}
			parent = parent.refImmediateComposite();
		}
		return null;
	}

	/**
	 * Groups all objects of the package by their type UUID.
	 */
	public static Map<String, Set<MDFObject>> createTypeUUIDToArtifactsCache(MDFOutermostPackage mdfop) {
		Map<String, Set<MDFObject>> typeUUIDToArtifacts = new HashMap<String, Set<MDFObject>>();
		// Objects with an equal type UUID share one set; a null type UUID forms its own group
		// under the null key.
		for (MDFObject artifact : mdfop.getUUID2MDFObject().values()) {
			String typeUUID = artifact.mdfGetTypeUUID();
			if (typeUUIDToArtifacts.containsKey(typeUUID)) {
				typeUUIDToArtifacts.get(typeUUID).add(artifact);
				continue;
			}
			Set<MDFObject> artifacts = new HashSet<MDFObject>();
			artifacts.add(artifact);
			typeUUIDToArtifacts.put(typeUUID, artifacts);
		}
		return typeUUIDToArtifacts;
	}

	public static boolean isOppositeCompositeRelation(MDFObject object, String relationshipName) {
		// Looks at the aggregation of the referenced end itself, while isCompositeRelation looks
		// at the end opposite to it.
		return getReferenceByName(object, relationshipName).getReferencedEnd().getAggregation().equals(
				AggregationKindEnum.COMPOSITE);
	}

	public static boolean isReferenceOrdered(MDFObject object, String relationshipName) {
		return getReferenceByName(object, relationshipName).getMultiplicity().isOrdered();
	}

	public static boolean isCompositeRelation(MDFObject object, String relationshipName) {
		Reference reference = getReferenceByName(object, relationshipName);
		AssociationEnd oppositeAssociationEnd = getOppositeAssociationEnd(reference.getReferencedEnd());
		return AggregationKindEnum.COMPOSITE.equals(oppositeAssociationEnd.getAggregation());
	}

	/**
	 * The context UUID is passed only for container instances; revision and branch are taken from
	 * the container type when there is one, and the reuse sequence only for aliases, otherwise 0.
	 */
	public static String composeUUID(MContainer<?> container, boolean isalias, String localUUID) {
		return ComposedUUIDParser
				.composeUUID(container instanceof MContainerInstance ? container.getUUID() : null,
						isalias, localUUID,
						container.mdfGetContainerType() == null ? null : container
								.mdfGetContainerType().mdfGetRevision(),
						container.mdfGetContainerType() == null ? null : container
								.mdfGetContainerType().mdfGetBranch(),
						isalias ? container.mdfGetLocalReuseSequence() : 0);
	}

	/**
	 * Returns null for a null date; otherwise formats with DATE_TIME_FORMATTER in the JVM default
	 * time zone.
	 */
	public static final synchronized String convertToString(Date date) {
		if (date == null) {
			return null;
		}

		return DATE_TIME_FORMATTER.format(date);
	}

	/**
	 * Wandelt einen {@link String} in ein {@link Date} um. Wenn der String {@code null} oder leer
	 * ist, so wird {@code null} zurückgegeben. Sonst werden nacheinander {@link #parseDate(String)},
	 * {@link #DATE_TIME_FORMATTER} und die beiden älteren Formate versucht. Wenn keines davon klappt,
	 * so wird ein {@link Date} mit null (dem Epochen Zeitpunkt) ausgegeben.
	 */
	public static final Date convertToDate(String date) {
		if (date == null || date.isEmpty()) {
			return null;
		}
		try {
			return parseDate(date);
		} catch (Exception e) {
			// ok, then try something else
		}
		// Parsed second so that strings with an offset other than "+0000", which parseDate
		// rejects, can still be read.
		try {
			return DATE_TIME_FORMATTER.parse(date);
		} catch (ParseException e) {
			// ok, then try something else
		}
		try {
			return DATE_TIME_FORMATTER_OLD_DATE.parse(date);
		} catch (ParseException olde) {
			// ok, then try something else
		}
		try {
			return DATE_TIME_FORMATTER_OLD_DATE2.parse(date);
		} catch (ParseException olde) {
			// nothing more to try
		}
		// an ultima ratio, you understand
		return new Date(0);
	}

	/**
	 * Fixed-position parser for "yyyy/MM/dd HH:mm:ss,S +0000" strings, e.g. "2010/03/05
	 * 14:07:09,123 +0000" gives year 2010, month index 2, day 5, 14:07:09.123 UTC. Separator
	 * characters are skipped by position and not checked, and any other zone than "+0000" is
	 * rejected.
	 */
	public static Date parseDate(String dateStr) throws ParseException {
		int year = Integer.parseInt(dateStr.substring(0, 4)); // yyyy
		// Calendar months are zero-based, so "03" becomes 2.
		int month = Integer.parseInt(dateStr.substring(5, 7)) - 1; // MM
		int date = Integer.parseInt(dateStr.substring(8, 10)); // dd
		int hrs = Integer.parseInt(dateStr.substring(11, 13)); // HH
		int min = Integer.parseInt(dateStr.substring(14, 16)); // mm
		int sec = Integer.parseInt(dateStr.substring(17, 19)); // ss
		// The millisecond digits start at index 20 and run to the next blank, so they may have any
		// length; "5" and "005" both give 5 ms.
		int p		= dateStr.indexOf(" ", 20);
		// A missing blank gives -1; a string shorter than 21 characters instead throws
		// StringIndexOutOfBoundsException from substring, which convertToDate also catches because
		// it catches Exception.
		if (p < 20) {
			throw new ParseException(dateStr, 20);
		}
		int ms = Integer.parseInt(dateStr.substring(20, p));
		String tzStr = dateStr.substring(p + 1);
		// Only UTC is accepted here; other offsets fall through to the SimpleDateFormat parsers in
		// convertToDate.
		if (tzStr.equals("+0000") == false) {
			throw new ParseException(dateStr, p);
		}
		GregorianCalendar calendar = getCalendar();
		// The calendar may be a shared, cached instance, so clearing it drops fields left over
		// from an earlier call; the time zone is then forced to UTC for the same reason.
		calendar.clear();
		calendar.setTimeZone(TIMEZONE_UTC);
		calendar.set(year, month, date, hrs, min, sec);
		// Zero needs no set call because clear() already left the millisecond field at zero.
		if (ms > 0) {
			calendar.set(Calendar.MILLISECOND, ms);
		}
		return calendar.getTime();
	}

	/**
	 * Reuses one GregorianCalendar kept in the "calendarCache" of TempCacheRegistry, creating it
	 * on first use; without that cache a fresh calendar is returned on every call. The cached
	 * instance is shared, so concurrent callers of parseDate work on the same object.
	 */
	private static GregorianCalendar getCalendar() {
		TempCacheRegistry tempCacheRegistry = TempCacheRegistry.getInstance();
		Ref calRef = (Ref) tempCacheRegistry.getCache("calendarCache");
		if (calRef != null) {
			Object calObj = calRef.getValue();
			if (calObj == null) {
				calObj = new GregorianCalendar();
				calRef.setValue(calObj);
			}
			return (GregorianCalendar) calObj;
		} else {
			return new GregorianCalendar();
		}
	}

	/**
	 * Wandelt ein Datum in einen String um im Format:
	 * <blockquote>
	 * <pre>
	 * [-]CCYY-MM-DDThh:mm:ss[Z|(+|-)hh:mm]
	 * </pre>
	 * </blockquote> Das Zeichen <blockquote>
	 *
	 * <pre>
	 * T
	 * </pre>
	 *
	 * </blockquote> trennt ISO 8601-Datums- und Zeit-Elemente. <br>
	 * Die Bezeichner <blockquote>
	 *
	 * <pre>
	 * CC
	 * </pre>
	 *
	 * </blockquote> und <blockquote>
	 *
	 * <pre>
	 * YY
	 * </pre>
	 *
	 * </blockquote> stehen für die Jahrhundert- und Jahresangabe. <br>
	 * Weitere Bezeichner stehen für: <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * MM
	 * </pre>
	 *
	 * </blockquote> = Monat: 01 bis 12, <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * DD
	 * </pre>
	 *
	 * </blockquote> = Tag: 01 bis 31, <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * hh
	 * </pre>
	 *
	 * </blockquote> = wird durch zwei Ziffern von 00 bis 23 dargestellt, da null
	 * Mitternacht anzeigt, <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * mm
	 * </pre>
	 *
	 * </blockquote> = Minuten: 00 bis 59 und <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * ss
	 * </pre>
	 *
	 * </blockquote> = Sekunden: 00 bis 59. <br>
	 * Vornullen sind erforderlich, wenn der Zahlenwert nur eine Ziffer
	 * enthält. <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * (- oder leer)
	 * </pre>
	 *
	 * </blockquote> Die Bezeichner repräsentieren optional entweder <br>
	 * <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * Z
	 * </pre>
	 *
	 * </blockquote> (Zulu) für universelle Zeit oder <blockquote>
	 *
	 * <pre>
	 *
	 *
	 * (+ oder -)hh:mm
	 * </pre>
	 *
	 * </blockquote> für die relative Zeitzonendifferenz zu UTC. <br>
	 *
	 * </blockquote>
	 *
	 * @param createdAt
	 *            Zu speicherndes Datum
	 * @return String, oder {@code null} falls das Datum {@code null} ist oder nicht formatiert werden konnte
	 */
	public static String convertToISO8601String(Date createdAt) {
		if (createdAt == null) {
			return null;
		}
		DateTimeFormatter isoDTFormatter = ISODateTimeFormat.dateTimeNoMillis();
		try {
			// Formatted in the default time zone of DateTime, with its offset written out and
			// milliseconds dropped, so a round trip through convertFromISO8601String loses the
			// millisecond part.
			return new DateTime(createdAt).toString(isoDTFormatter);
		} catch (Exception e) {
			Log.logException("", //$NON-NLS-1$
					e);
		}
		return null;
	}

	/**
	 * Wandelt einen String in ein Datum um. Zugrunde liegt das Format:
	 * <blockquote> [-]CCYY-MM-DDThh:mm:ss[Z|(+|-)hh:mm]
	 *
	 * <pre>
	 *
	 *
	 * CC = jahrhundert, YY = Jahr, MM = Monat (01 bis 12), DD = Tag (01 bis
	 *  31).
	 *
	 *  Vornullen sind dabei erforderlich.
	 *
	 *  hh = Stunden (00 bis 23, da 00 Mitternacht), mm = Minuten (00 bis 59),
	 *  ss = Sekunden (00 bis 59).
	 * </pre>
	 *
	 * </blockquote> Die Zeichen: <blockquote>
	 * <pre>
	 *
	 *
	 * + oder -
	 * </pre>
	 *
	 * </blockquote> repräsentieren optional entweder <blockquote>
	 * <pre>
	 *
	 *
	 * Z = Zulu
	 * </pre>
	 *
	 * </blockquote> (zu UTC bzw. GMT) oder <blockquote>
	 * <pre>
	 *
	 *
	 * +oder-hh:mm
	 * </pre>
	 *
	 * </blockquote> (Plus oder Minus relativ zu UTC bzw. GMT). Das Zeichen <blockquote>
	 * <pre>
	 *
	 *
	 * T
	 * </pre>
	 *
	 * </blockquote> trennt ISO 8601konform Datums- von Zeitwerten.
	 *
	 * @param createdAtField
	 *
	 * @return Datum oder null, falls String kein Datum enthielt
	 *
	 */
	public static Date convertFromISO8601String(String createdAtField) {
		if (createdAtField == null || createdAtField.isEmpty()) {
			return null;
		}
		DateTimeFormatter isoDTFormatter = ISODateTimeFormat.dateTimeNoMillis();
		try {
			return isoDTFormatter.parseDateTime(createdAtField).toDate();
		} catch (Exception e) {
			// Any string that does not match the format gives null rather than an exception.
			return null;
		}
	}

	public static int getIndexOfChildInParentCompositeRelation(MDFObject child) {
		MDFObject parent = child.refImmediateComposite();
		if (parent != null) {
			Object parentAttribute = parent.mdfGetValue(child.mdfGetImmediateCompositeAttribute());
			if (parentAttribute instanceof List) {
				// Returns -1 when the parent holds the child in a single-valued attribute rather
				// than a list, when the child is not in the list, or when there is no parent.
				return ((List) parentAttribute).indexOf(child);
			}
		}
		return -1;
	}

	private static void recursivlyBuildElementCounter(ElementCounter<Class<? extends MDFObject>> hpsInTypeInstances,
			MDFObject baseObj, MContainerInstance<?> cc) {
		// Recursion stops at objects outside the given container instance or not synced, so their
		// subtrees are never counted even if deeper objects would qualify.
		if (cc.mdfGetContained().contains(baseObj) && ((MDFObjectImpl) baseObj).mdfIsSyncedArtefact()) {
			hpsInTypeInstances.add(baseObj.mdfGetInterfaceClass().asSubclass(MDFObject.class));
			for (MDFObject child : baseObj.mdfGetElementContents()) {
				recursivlyBuildElementCounter(hpsInTypeInstances, child, cc);
			}
		}
	}

	public static <T extends MDFObject> Set<T> filterMultipleReusesFromCollection(Collection<T> source) {
		Set<T> result = new HashSet<T>();
		Set<MContainerType> seenContainerTypes = new HashSet<MContainerType>();
		for (T object : source) {
			// Keeps only the first object seen per container type; which one is kept depends on
			// the iteration order of the source collection.
			if (seenContainerTypes.add(object.mdfGetMDFContainer().mdfGetContainerType())) {
				result.add(object);
			}
		}
		return result;
	}

	public static MDFObject getMDFObjectByContainerAndTypeUUID(String uuid, MDFOutermostPackage mdfop) {
		// Direct lookup first; only when it fails is the UUID split into context and object parts
		// and searched inside the reused container.
		MDFObject artifact = mdfop.getElementByUUID(uuid);
		if (artifact == null) {
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			// Without a reused container for the context UUID, or without an object part, the
			// result stays null.
			MContainerInstance container = mdfop.getReusedContainerByUUID(composedUUID.getContextUUID());
			if (container != null) {
				Collection mdfContained = container.mdfGetContained();
				if (composedUUID.getObjectUUID() != null) {
					for (Object containedObj : mdfContained) {
						MDFObject containedMDFObj = (MDFObject) containedObj;
						ComposedUUID innerComposedUUID =
								ComposedUUIDParser.parseComposedUUID(containedMDFObj.getUUID());
						// Matching compares only the object part of the composed UUIDs, ignoring
						// revision and branch; the first match in iteration order wins.
						if (composedUUID.getObjectUUID().equals(innerComposedUUID.getObjectUUID())) {
							return containedMDFObj;
						}
					}
				}
			}
		}
		return artifact;
	}

	/**
	 * Method will create the revision and variant for the input MDFObject. This
	 * will alter the uuid of the artifact and all its children.
	 *
	 * @param object
	 *            MDFObject for which to create the initial revision and the
	 *            initial variant
	 * @return {@link IStatus#OK} if creation was successfull, {@link IStatus#CANCEL}
	 *         if the specified {@link MDFObject} is not a supported artifact. If the
	 *         artifact is already at its revision and variant, {@link IStatus#WARNING}
	 * @see ComposedUUIDParser
	 */
	public static final IStatus createInitialRevisionAndVariant(final MDFObject object) {
		return createInitialRevisionAndVariant(object, "-");
	}

	/**
	 * Method will create the revision and variant for the input MDFObject. This
	 * will alter the uuid of the artifact and all its children.
	 *
	 * @param object
	 *            MDFObject for which to create the initial revision and the
	 *            initial variant
	 * @param inputVariant
	 *            Variant name to use
	 * @return {@link IStatus#OK} if creation was successfull, {@link IStatus#CANCEL}
	 *         if the specified {@link MDFObject} is not a supported artifact. If the
	 *         artifact is already at its revision and variant, {@link IStatus#WARNING}
	 * @see ComposedUUIDParser
	 */
	public static final IStatus createInitialRevisionAndVariant(final MDFObject object, final String inputVariant) {
		// The caller's variant may be replaced below by an inherited one.
		String variant = inputVariant;
		// OK means the object is a container root without a revision or branch yet; WARNING means
		// both already exist; CANCEL covers null objects, objects without a UUID and non-roots.
		IStatus ret = checkArtifactForInitialRevisionAndVariant(object);
		if (!ret.isOK()) {
			if (ret.getSeverity() == IStatus.WARNING) {
				// revision and variant already exist: only refresh the UUIDs of the contained objects
				for (Object element : object.mdfGetMDFContainer().mdfGetContained()) {
					((MDFObjectImpl) element).mdfUpdateUUIDForContainer();
				}
				return ret;
			} else {
				return ret;
			}
		}
		MDFObject parentArtifact = object.refImmediateComposite();
		// Only the default variant "-" on a newly created object is replaced by the parent's
		// variant, and only when that inherited variant is itself something other than "-".
		if (parentArtifact != null && "-".equals(variant)) {
			if (object.refIsNewObject()) {
				String parentBranch = parentArtifact.mdfGetBranch();
				if (parentBranch != null) {
					String parentVariant = object.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(
							parentBranch);
					if (parentVariant != null && !"-".equals(parentVariant)) {
						// inherit parent variant
						variant = parentVariant;
					}
				}
			}
		}
		// The object part of the current UUID becomes the branch UUID, and its name is registered
		// before the object is morphed onto that branch.
		String uuid = ComposedUUIDParser.extractObjectUUID(object.getUUID());
		object.mdfGetOutermostPackage().addBranchUuid2Name(uuid, variant);
		object.mdfMorphToRevisionBranch(new MDFObject.IRevisionIncrementor() {
			@Override
			public String incrementRevision(String revision) {
				// A missing or empty revision starts at "0"; an existing revision is kept
				// unchanged rather than incremented.
				if (revision == null || revision.equals("")) {
					return "0";//$NON-NLS-1$
				}
				return revision;
			}
		}, uuid, true, false);
		return Status.OK_STATUS;
	}

	/**
	 * Method will create the revision for the input MDFObject. This
	 * will alter the uuid of the artifact and all its children.
	 *
	 * @param object
	 *            MDFObject for which to create the initial revision
	 * @return {@link IStatus#OK}
	 * @see ComposedUUIDParser
	 */
	public static final IStatus createInitialRevision(final MDFObject object) {
		// Nothing to do without reusable container support or for objects that are not container
		// roots; both cases still report OK.
		if (!object.mdfGetOutermostPackage().hasReusableContainerSupport()
				|| !object.mdfIsMDFContainerRoot()) {
			return Status.OK_STATUS;
		}
		ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());
		// A revision already present is left alone, so repeated calls have no further effect.
		if (parsedUUID.getRevision() != null) {
			return Status.OK_STATUS;
		}
		object.mdfMorphToRevisionBranch(NEW_BRANCH_REVISION_INCREMENTOR, null, true, false);
		return Status.OK_STATUS;
	}

	/**
	 * Method will create the revision and variant for the input MDFObject. This
	 * will alter the uuid of the artifact and all its children.
	 *
	 * @param object
	 *            MDFObject for which to create the initial revision and the
	 *            initial variant
	 * @param branchName
	 *            Variant name to use
	 * @return {@link IStatus#OK} if creation was successfull, {@link IStatus#CANCEL}
	 *         if the specified {@link MDFObject} is not a supported artifact. If the
	 *         artifact is already at its revision and variant, {@link IStatus#WARNING}
	 * @see ComposedUUIDParser
	 */
	public static final IStatus setInitialRevisionAndVariant(final MDFObject object, final String branchName) {
		IStatus ret = checkArtifactForInitialRevisionAndVariant(object);
		if (!ret.isOK()) {
			return ret;
		}
		object.mdfMorphToRevisionBranch(NEW_BRANCH_REVISION_INCREMENTOR, branchName, true, false);
		return Status.OK_STATUS;
	}

	private static IStatus checkArtifactForInitialRevisionAndVariant(MDFObject object) {
		if (object == null || object.getUUID() == null) {
			return Status.CANCEL_STATUS;
		}
		if (!object.mdfIsMDFContainerRoot()) {
			// only container roots get a revision and a variant
			return Status.CANCEL_STATUS;
		}
		// A missing or empty revision, or a missing branch, still needs initialisation; only when
		// both are present is WARNING returned.
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());
		if (composedUUID.getRevision() == null || composedUUID.getRevision().isEmpty()
				|| (composedUUID.getBranchUUID() == null)) {
			return Status.OK_STATUS;
		} else {
			return new Status(IStatus.WARNING, "unknown",
					"initial branch and revision existing");//$NON-NLS-1$
		}
	}

	/**
	 * Returns a list with all children of the choosen {@link MDFObject} which are context freezing points.
	 * @param parent the choosen {@link MDFObject}
	 *
	 */
	public static List<MDFObject> getCheckedOutContextFreezingPointChildren(final MDFObject parent) {
		final List<MDFObject> allChildren = new ArrayList<MDFObject>();
		getAllChildrenRecursive(parent, allChildren);
		final List<MDFObject> contextFreezingPointChildren = new ArrayList<MDFObject>();

		for (final MDFObject child : allChildren) {
			if (child.mdfIsContextFreezingPoint()) {
				contextFreezingPointChildren.add(child);
			}
		}
		return contextFreezingPointChildren;
	}

	/**
	 * Returns the next parent of the chosen object, which is a context freezing point.
	 * @param child The chosen {@link MDFObject}
	 *
	 */
	public static MDFObject getContextFreezingPointParent(final MDFObject child) {
		MDFObject parent = child.refImmediateComposite();
		while (parent != null) {
			if (parent.mdfIsContextFreezingPoint()) {
				return parent;
			}
			parent = parent.refImmediateComposite();
		}
		return null;
	}

	/**
	 * Sets the context freezing point flag of all checked out children which are
	 * marked as a context freezing point.
	 */
	public static void setChildrenContextFreezingPoint(final MDFObject parent, final boolean value) {
		final List<MDFObject> freezingPointChildren = getCheckedOutContextFreezingPointChildren(parent);
		for (final MDFObject freezingPointChild : freezingPointChildren) {
			// The check-out state of each child, not of the parent, decides whether its flag is
			// changed.
			if (freezingPointChild.mdfIsCheckedOut()) {
				freezingPointChild.mdfSetContextFreezingPoint(value);
			}
		}
	}

	/**
	 * Checks whether the given context attribute of the object may be changed. The nearest
	 * context freezing point parent decides, if there is one; otherwise the object itself.
	 * @return true if object can be changed,
	 * 		   false otherwise
	 */
	public static boolean areContextAttributeChangeable(final MDFObject object, final String attributename) {
		MDFObject parent;
		// A frozen attribute on an object that is not checked out is never changeable. Otherwise
		// the nearest freezing point parent decides by its check-out state, and without such a
		// parent the object's own check-out state decides.
		if (object.mdfIsContextFreezingPointAttribute(attributename)
				&& !object.mdfIsCheckedOut()) {
			return false;
		} else if ((parent = getContextFreezingPointParent(object)) != null) {
			if (parent.mdfIsCheckedOut()) {
				return true;
			} else {
				return false;
			}
		} else if (object.mdfIsCheckedOut()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves all reuses of the input MDFObject to a new container type with a new
	 * UUID, which replaces the previous one in the package. <br>
	 * Child containers are released first. <br>
	 *
	 * @param artifact
	 *            MDFObject Artifact that should be released from the multiple ReuseUnits
	 */
	public static void releaseObjectFromReuses(MDFObject artifact) {
		if (artifact == null) {
			return;
		}
		// Objects that are not reused are left untouched, and this also ends the recursion over
		// child containers.
		if (!isReUsed(artifact)) {
			return;
		}
		// release the child containers first
		Collection<MContainer<?>> simpleContainer = artifact.mdfGetMDFContainer().mdfGetChildContainer();
		// Child containers are released before this one so that their new container types exist
		// before the UUIDs of the surrounding artefacts are updated.
		for (MContainer later : simpleContainer) {
			releaseObjectFromReuses(later.mdfGetRoot());
		}

		MDFOutermostPackage mdfop = artifact.mdfGetOutermostPackage();
		MContainerType mdfrc = artifact.mdfGetMDFContainer().mdfGetContainerType();
		// All instances are moved from the original type to a clone that later gets a new UUID, so
		// the released reuses no longer share a type with the original.
		MContainerType newmdfrc = mdfrc.clone();

		// The returned set is iterated twice: once to move the containers, once to update the
		// UUIDs.
		Set reusingArtifacts = getReUsesOfObject(artifact, true, true);
		String newUUID = UUIDFactory.createUUID();

		// Each reusing container is taken out of the package and the old type before being
		// attached to the new type; the new type gets its UUID and is registered only after all
		// moves.
		for (Object simpleArtifact : reusingArtifacts) {
			MContainerInstance c = (MContainerInstance) ((MDFObject) simpleArtifact)
					.mdfGetMDFContainer();
			mdfop.removeReusedContainer(c);
			((MContainerTypeImpl) mdfrc).mdfRemoveInstance(c);
			newmdfrc.mdfAddInstance(c);
		}
		newmdfrc.setUUID(newUUID);
		mdfop.addReusableContainer(newmdfrc);

		//
		// Enforce UUID-update for surrounding artefacts.
		//

		for (Object reusingArtifact : reusingArtifacts) {
			((MDFObjectImpl) reusingArtifact).mdfUpdateUUIDForContainer(true);
		}
	}

	/**
	 * Method checks if the object is on the path to the root.
	 *
	 * @param parent
	 *            {@link MDFObject} to check for
	 * @param child
	 *            {@link MDFObject} to check
	 * @return {@code true} if parent is on the tree path from the child to the
	 *         root, false if not
	 */
	public static boolean isOnPathToRoot(final MDFObject parent, final MDFObject child) {
		MDFObject present = child;
		while (present != null) {
			if (present == parent) {
				return true;
			}
			present = present.refImmediateComposite();
		}
		return false;
	}

	/**
	 * Get all recursive parents from the object to the root.
	 *
	 * @param child
	 *            {@link MDFObject} to track
	 * @return List of the parents, beginning with the immediate parent and
	 *         ending with the root.
	 */
	public static List<MDFObject> getAllParentsStableOrder(
			final MDFObject child) {
		List<MDFObject> result = new ArrayList<MDFObject>();
		MDFObject parent = child.refImmediateComposite();
		while (parent != null) {
			result.add(parent);
			parent = parent.refImmediateComposite();
		}
		return result;
	}

	/**
	 * Get all recursive parents from the object to the root.
	 *
	 * @param child
	 *            {@link MDFObject} to track
	 * @return Set of all parents of the tracked object.
	 */
	public static Set<MDFObject> getAllParents(
			final MDFObject child) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		MDFObject parent = child.refImmediateComposite();
		while (parent != null) {
			result.add(parent);
			parent = parent.refImmediateComposite();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T_RefObject extends RefObject> Class<? extends T_RefObject> getInterfaceClass(T_RefObject refObject) {
		if (refObject == null) {
			return null;
		} else {
			return (Class<? extends T_RefObject>) ((MDFObject) refObject).mdfGetInterfaceClass();
		}
	}

	/**
	 * @deprecated use {@link #getObjectByVersionLessUUID(MDFOutermostPackage, String)}
	 */
	@Deprecated
	public static MDFObject getElementByUUIDWithoutRevision(String uuid, MDFOutermostPackage mdfop) {
		return getObjectByVersionLessUUID(mdfop, uuid);
	}

	/**
	 * Iterates over reuse unit core and boundary collections to track the
	 * objects that have a parent inside the core or the boundary.
	 *
	 * @param reusable
	 *            {@link MDFReuseUnit} to handle
	 * @return Map whose key {@code true} points to such objects of the core and
	 *         whose key {@code false} points to such objects of the boundary.
	 */
	public static Map<Boolean, List<RefObject>> getChildrenReferencedInReuseUnit(
			final MDFReuseUnit reusable) {
		final Map<Boolean, List<RefObject>> ret = new HashMap<Boolean, List<RefObject>>();
		final Collection<MDFObject> core = reusable.mdfGetReuseUnitCore();
		final Collection<MDFObject> boundary = reusable.mdfGetReuseUnitBoundary();
		getChildrenReferencedInReuseUnit(ret, core, boundary, true);
		// Called a second time with the roles swapped, so boundary objects whose parent lies in
		// the core or the boundary go under key false.
		getChildrenReferencedInReuseUnit(ret, boundary, core, false);
		return ret;
	}

	private static void getChildrenReferencedInReuseUnit(Map<Boolean, List<RefObject>> targetMap,
			Collection<MDFObject> elements,
			Collection<MDFObject> boundaryCoreToCompare, boolean key) {
		for (MDFObject object : elements) {
			Set<MDFObject> parents = getAllParents(object);
			for (MDFObject parent : parents) {
				// An object is added once for every parent found in either collection, so an
				// object with several such parents appears several times in the list.
				if (elements.contains(parent) || boundaryCoreToCompare.contains(parent)) {
					List<RefObject> childList = targetMap.get(key);
					if (childList == null) {
						childList = new ArrayList<RefObject>();
						targetMap.put(key, childList);
					}
					childList.add(object);
				}
			}
		}
	}

	/**
	 * Returns a {@link Set} with all XMIIds of the given {@link Collection} of {@link RefObject}s.
	 */
	public static Set<String> getXmiIdFromObjects(Collection<? extends RefObject> objects) {
		// capacity w/ extra capacity to prevent resizing of the underlying hash map
		Set<String> ret = new HashSet<String>(objects.size() * 4 / 3 + 1);

		for (RefObject object : objects) {
			//does not support deleted objects, so check for deleted ones
			//when already deleted, treat object as not existent
			if (object.refIsRemoved()) {
				continue;
			}
			ret.add(object.getXMIID());
		}
		return ret;
	}

	/**
	 * Checks via {@link MDFObject#checkForReuseInHierarchy} whether the candidate
	 * child may be reused below the parent.
	 *
	 * @param parent
	 *            Parent element
	 * @param candidateChild
	 *            Child to check
	 * @return returns {@code true} if the check passes, {@code false} when it
	 *         throws a {@link GIllegalModelAccessException}
	 */
	public static boolean isReusableChild(final MDFObject parent, final MDFObject candidateChild) {
		try {
			parent.checkForReuseInHierarchy(candidateChild);
		} catch (final GIllegalModelAccessException e) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if two artifacts are form multiple reuses.
	 *
	 * @param first
	 *            first candidate
	 * @param second
	 * 			  second candidate
	 * @return true when reuse is taking place.
	 */
	public static boolean isReuse(final MDFObject first, final MDFObject second) {
		MContainer firstContainer = first.mdfGetMDFContainer();
		if (firstContainer == null) {
			return false;
		}

		MContainer secondContainer = second.mdfGetMDFContainer();
		if (secondContainer == null) {
			return false;
		}

		// The same container is not counted as a reuse; distinct containers count only when they
		// share an equal container type, where two null types are also treated as equal.
		if (firstContainer != secondContainer) {
			MContainerType firstContainerType = firstContainer.mdfGetContainerType();
			MContainerType secondContainerType = secondContainer.mdfGetContainerType();
			if (ObjectUtils.equalsSafely(firstContainerType, secondContainerType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks if one object is the direct or indirect parent of the second object.
	 * <p>
	 * <b>Attention:</b> This method just returns a <code>boolean</code> value. If
	 * the first (candidate) parent is indeed the direct or indirect parent of the
	 * second child, we don't know how many generations (steps) lie between.
	 *
	 * @param candidateParent
	 *            Possible parent to test
	 * @param child
	 *            Child to check for
	 * @return Returns {@code true} when candidate parent contains child as a
	 *         direct or indirect child; {@code false} in all other cases
	 */
	public static boolean isParent(MDFObject candidateParent, MDFObject child) {
		// getParentChildHierarchyDifference returns -1 or a value of at least 1, so the check for
		// greater than zero matches every ancestor at any depth.
		if (getParentChildHierarchyDifference(candidateParent, child) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if one object is the direct or indirect parent of the second object
	 * and returns, if possible, the number of generations (steps) between.
	 *
	 * @param candidateParent
	 *            Possible parent to test
	 * @param child
	 *            Child to check for
	 * @return -1 if there is no parent-child relationship between both objects,
	 * 			  otherwise a number greater than zero. 1 means, that {@code candidateParent}
	 * 			  is the <b>direct</b> parent of {@code child}. 2 means, that {@code candidateParent}
	 * 			  is the <b>second level parent / grandparent</b> and so forth...
	 */
	public static int getParentChildHierarchyDifference(MDFObject candidateParent, MDFObject child) {
		// The object itself is never its own parent; counting starts at 1 for the immediate
		// composite.
		int ret = 0;
		MDFObject refParent = child.refImmediateComposite();
		while (refParent != null) {
			ret++;
			if (refParent == candidateParent) {
				return ret;
			}
			refParent = refParent.refImmediateComposite();
		}
		return -1;
	}

	/**
	 * Look for the first parent of certain type.
	 * @param <T_Result> Type of parent-class to return.
	 * @param from Element to start search from.
	 * @param resultType Type information, as cast is not possible with Java.
	 * @return First parent of certain required type, or {@code null} if none found.
	 */
	@SuppressWarnings("unchecked")
	public static <T_Result extends MDFObject> T_Result getParent(MDFObject from, Class<T_Result> resultType) {
		MDFObject ret = from.refImmediateComposite();
		// The interface class must equal the requested type exactly; subtypes do not match. When
		// no parent matches, cast(null) returns null.
		while (ret != null && !ret.mdfGetInterfaceClass().equals(resultType)) {
			ret = ret.refImmediateComposite();
		}
		return resultType.cast(ret);
	}

	public static void collectAllChildReuseUnits(MDFReuseUnit muReuseContainer, Collection<MDFReuseUnit> childReuseUnits) {
		// The given unit itself is added before its nested units, in depth-first order.
		childReuseUnits.add(muReuseContainer);
		for (MDFReuseUnit innerReuseUnit : muReuseContainer.mdfGetContainedReuseUnits()) {
			collectAllChildReuseUnits(innerReuseUnit, childReuseUnits);
		}
	}

	/**
	 * Returns just a StringArray with the values of the labels array
	 */
	@SuppressWarnings("unchecked")
	public static String[] getEnumValues(EnumerationType enumType) {
		List<String> values = Generifier.cast(String.class, enumType.getLabels());
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Return a List of Pairs. Every Pair contains an Enumerationsvalue and the
	 * nlsName of this value.
	 *
	 * @param enumType
	 *            EnumerationType
	 * @return List of Pairs (value,NLS value)
	 */
	public static List<Pair<String, String>> getEnumValuesWithNLS(EnumerationType enumType) {
		String[] vals = getEnumValues(enumType);
		List<Pair<String, String>> values = new ArrayList<Pair<String, String>>(vals.length);

		for (String val : vals) {
			String nlsString = enumType.refNLSName(val);
			Pair<String, String> pair = new Pair<String, String>(val, nlsString);
			values.add(pair);
		}
		return values;
	}

	public static Pair<String, String> getRelationName(RefObject element1, RefObject element2) {
		MofClass mc = (MofClass) element1.refMetaObject();
		Set<Reference> references = MDFObjectUtil.getAllReferences(mc);

		for (Reference ref : references) {
			AssociationEnd end = ref.getReferencedEnd();
			AssociationEnd oppositEnd = getExposedEnd(ref, end);
			if (oppositEnd == null) {
				continue;
			}
			String roleName = oppositEnd.getName();
			String otherRoleName = end.getName();
			if (element1.refHasRole(otherRoleName) && element2.refHasRole(roleName)) {
				Object role1 = element1.refGetValue(otherRoleName);
				// For multi-valued ends, role1 is narrowed to element2 if the list contains it;
				// otherwise it stays the list, and the equality check below then fails.
				if (role1 instanceof MDFFeatureListWrapper) {
					for (Object o : (MDFFeatureListWrapper) role1) {
						if (o == element2) {
							role1 = o;
							break;
						}
					}
				}
				Object role2 = element2.refGetValue(roleName);
				if (role2 instanceof MDFFeatureListWrapper) {
					for (Object o : (MDFFeatureListWrapper) role2) {
						if (o == element1) {
							role2 = o;
							break;
						}
					}
				}
				// Both directions must link the two elements, so a name pair is returned only for
				// an association navigated from both sides.
				if (element2.equals(role1) && element1.equals(role2)) {
					return new Pair<String, String>(otherRoleName, roleName);
				}
			}
		}
		// Null when no reference of the first element's class connects the two elements.
		return null;
	}

	public static AssociationEnd getExposedEnd(Reference ref, AssociationEnd end) {
		Association association = (Association) end.getContainer();
		List<AssociationEnd> elements = new LinkedList<AssociationEnd>();
		addContentsOfType(association.getContents(), AssociationEnd.class, elements);
		// Removing the given end leaves the other end of the association; this relies on the
		// association listing at least one further end, since get(0) on an empty list throws
		// IndexOutOfBoundsException.
		elements.remove(end);
		return elements.get(0);
	}

	/**
	 * Grafts an {@code Object} if it is an instance of the given {@code Class} to the
	 * returned {@code Collection}.
	 */
	@SuppressWarnings("unchecked")
	public static void addContentsOfType(
			final Collection<Object> elements, Class type, final Collection target) {
		addContentsOfType(elements, new Class[] { type }, target);
	}

	/**
	 * Grafts an {@code Object} if it is an instance of any of the given classes
	 * (union) to the returned {@code Collection}.
	 */
	@SuppressWarnings("unchecked")
	public static void addContentsOfType(
			final Collection elements, final Class[] types, final Collection target) {
		for (Object element : elements) {
			// An element matching several of the given classes is added once per matching class.
			for (Class type : types) {
				if (type.isInstance(element)) {
					target.add(element);
				}
			}
		}
	}

	/**
	 * Checks whether an instance is reused in the same context. This means that
	 * the path (composites) all the way to the root are exactly the same.
	 * 
	 * @param recreatedObject
	 *            The recreated object.
	 * @param originalObject
	 *            The original object.
	 * @return true, if the path of the objects is exactly the same, otherwise
	 *         false
	 */
	public static boolean isReusedInSameContext(final MDFObject recreatedObject, final MDFObject originalObject) {
		// Records every ancestor of the recreated object, itself included, keyed by version id.
		// The composite chain must be free of cycles, or this loop never ends.
		final Map<String, MDFObject> versionId2Object = new HashMap<String, MDFObject>();
		for (MDFObject mdfObject = recreatedObject; mdfObject != null; mdfObject = mdfObject.refImmediateComposite()) {
			versionId2Object.put(mdfObject.mdfGetVersionID(), mdfObject);
		}

		// Walks up from the original. The first ancestor whose version id also appears in the
		// recreated chain decides the result: the contexts match only if it is the very same
		// instance.
		for (MDFObject mdfObject = originalObject; mdfObject != null; mdfObject = mdfObject.refImmediateComposite()) {
			if (versionId2Object.containsKey(mdfObject.mdfGetVersionID())) {
				return versionId2Object.get(mdfObject.mdfGetVersionID()) == mdfObject;
			}
		}

		// No shared version id on either path counts as the same context.
		return true;
	}

	public static boolean isRenameOfBranchAllowed(final MDFObject object) {
		boolean allowed = allowRenameBranch(object);
		// A branch rename is refused as soon as any reuse of the object would itself be refused.
		if (allowed && isReUsed(object)) {
			for (final MDFObject reUse : getReUsesOfObject(object, false)) {
				if (!allowRenameBranch(reUse)) {
					allowed = false;
					break;
				}
			}
		}

		return allowed;
	}

	private static boolean allowRenameBranch(final MDFObject object) {
		final boolean hasBranchNameSet = object.mdfGetBranch() != null && object.mdfGetBranch().length() > 0;
		final boolean isMainBranchRevision = "0".equals(object.mdfGetRevision());
		// Casting assumes every MDFObject passed here also implements CheckedOutInDatabaseState.
		// Any other object throws ClassCastException.
		final boolean isNewObject = ((CheckedOutInDatabaseState) object).isRecreatedLocally();
		final boolean notInDatabase = object.refIsNewObject();
		final boolean checkedOutNotInDatabase = ((CheckedOutInDatabaseState) object).isCheckedout()
				&& !((CheckedOutInDatabaseState) object).isCheckedoutInDatabase();
		// Renaming needs all of these: a non-empty branch name, revision "0", an object not
		// recreated locally, and either an object not yet in the database or a checkout not yet
		// stored there.
		if (hasBranchNameSet && isMainBranchRevision && !isNewObject && (notInDatabase || checkedOutNotInDatabase)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAllowedToChangeWithSharedLock(final MDFObject parent, final String roleName) {
		// A null role name, or a role that is not a relation, never permits a change under a
		// shared lock.
		if (roleName != null) {
			final MDFFeatureInfo mdfFeatureInfo = parent.mdfGetClass().mdfGetFeatureInfo(roleName);
			if (mdfFeatureInfo instanceof MDFRelationInfo) {
				final MDFRelationInfo relationInfo = (MDFRelationInfo) mdfFeatureInfo;
				// unordered to-many composites are allowed
				if (relationInfo.isToSourceIsComposite() && relationInfo.isToTargetMultiple() && !relationInfo.isToTargetOrderRelevant()) {
					return true;
				}
				// typeOfs are allowed unless the parent is checked out and the type is complex
				else if (relationInfo.isToSourceIsTypeOf()) {
					// A typeOf relation to a complex type needs more than a shared lock while the
					// parent is checked out.
					if (parent.mdfIsCheckedOut() && relationInfo.isToSourceComplexType()) {
						return false;
					} else {
						return true;
					}
				} else if (relationInfo.isToSourceRequiresSharedLock()) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isTypeOfRole(final MDFObject object, final String value) {
		return object.mdfGetTypeOfRelationNames().contains(value);
	}

	public static boolean isOppositeTypeOfRole(final MDFObject object, final String value) {
		return object.mdfGetOppositeTypeOfRelationNames().contains(value);
	}

	public static boolean isComplexType(final AssociationEnd associationendToSource, final MofClass targetType) {
		// if the relation from this model element to its type is a typeOf-relation
		if (hasTag(associationendToSource.getTag(), MDFTag.TYPE_OF)) {
			// if the object of the relation expands the type (makes it complex)
			return hasTag(targetType.getTag(), MDFTag.COMPLEX_TYPE);
		}
		return false;
	}

	public static boolean isComplexType(final MofClass sourceType) {
		return hasTag(sourceType.getTag(), MDFTag.COMPLEX_TYPE);
	}

	/**
	 * Checks whether any of the given children would be held by a to-one composite reference of the parent, in which case an exclusive lock on the parent is needed.
	 */
	public static boolean isExclusiveLockForParentNeeded(final MDFObject aByParent, final Collection<? extends RefObject> aFromChildren) {
		boolean result = false;
		// The loop goes on after a match, so every child is checked. The result is true if any
		// child lands in a reference with upper multiplicity 1.
		for (final RefObject refObjectCur : aFromChildren) {
			final Reference compositReferenceFromParentToChild = getCompositReferenceFromParentToChild(aByParent, ((MDFObject) refObjectCur).getClass(),
					null);
			if (compositReferenceFromParentToChild != null && compositReferenceFromParentToChild.getMultiplicity().getUpper() == 1) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Calculates a new ReuseSequence which has to be used for the LRS of the given Object
	 * 
	 * @param aParent
	 *            The Parent for which we need to consider all children
	 * @return the new reuseSequenceNumber
	 */
	public static int calculateLocalReuseSequenceNumber(MDFObject aParent, MDFObject newObject) {
		// Without a conflict, the object keeps its current local reuse sequence.
		if (!hasLrsConflict(aParent.mdfGetMDFContainer(), newObject.mdfGetMDFContainer())) {
			return newObject.mdfGetMDFContainer().mdfGetLocalReuseSequence();
		}

		MContainer containerOfParent = aParent.mdfGetMDFContainer();
		// Starting at -1 means the first number handed out is 0 when no sibling of the same
		// container type exists.
		int iMaxLrs = -1;

		//check all children for their LocalReuseSequence and search for the maximum existing one
		for (MContainer childCurrent : (Collection<MContainer>) containerOfParent.mdfGetChildContainer()) {
			MContainerType typeOfChild = childCurrent.mdfGetContainerType();
			// Only siblings of the same container type count, and the object's own container is
			// skipped. For example, siblings with LRS 0, 2 and 5 lead to 6.
			if (newObject.mdfGetMDFContainer().mdfGetContainerType() == typeOfChild && childCurrent != newObject.mdfGetMDFContainer()) {
				iMaxLrs = Math.max(childCurrent.mdfGetLocalReuseSequence(), iMaxLrs);
			}
		}
		iMaxLrs++; //create a new one higher than the maximum

		return iMaxLrs;
	}

	/**
	 * Checks if another child of the parent container has the same container type and the same LRS as the given child.
	 * 
	 * @param aParentOfChildren
	 *            Parent Container
	 * @param aChildToCheck
	 *            Child of this parent that is checked for a conflict.
	 */
	private static boolean hasLrsConflict(final MContainer<?> aParentOfChildren, final MContainer<?> aChildToCheck) {
		int iRelevantLrs = aChildToCheck.mdfGetLocalReuseSequence();

		for (final MContainer childContainerCurrent : aParentOfChildren.mdfGetChildContainer()) {
			final MContainerType typeOfCurrentChild = childContainerCurrent.mdfGetContainerType();

			//Look for a namespace conflict
			if ((aChildToCheck.mdfGetContainerType() == typeOfCurrentChild) && (childContainerCurrent != aChildToCheck)
					&& (childContainerCurrent.mdfGetLocalReuseSequence() == iRelevantLrs)) {
				return true;
			}

		}
		return false;
	}

	public static boolean containsMDFObjectProxies(final MDFObject object) {
		// Without a dynamic load service, nothing is loaded lazily, so there are no proxies to
		// report.
		final IDynamicLoadService dynamicLoadService = object.mdfGetOutermostPackage().getDB().getDynamicLoadService();
		if (dynamicLoadService != null) {
			// Integer.MAX_VALUE is passed as the depth so the whole subtree below the object is
			// searched.
			return dynamicLoadService.anyUnresolvedProxiesBelow(object, Integer.MAX_VALUE);
		}

		return false;
	}

	public static boolean canBeAddedAsCompositeChild(final MDFObject by, final MDFObject from) {
		final Set<Reference> possibleReferences = getPossibleCompositeReferences(by, from);
		if (!possibleReferences.isEmpty()) {
			for (final Reference reference : possibleReferences) {
				// there is a place for this one with can hold more than one element OR the place where this might hold one element is not occupied
				if (reference.getMultiplicity().getUpper() != 1 || !from.mdfHasChildren(reference.getName()))
					break;
			}
		}
		// The result depends only on whether getParentChildReference finds a free or to-many
		// composite reference.
		final Reference parentChildReference = getParentChildReference(by, from);
		return parentChildReference != null;
	}

	public static Reference getParentChildReference(final MDFObject by, final MDFObject from) {
		final Set<Reference> possibleReferences = getPossibleCompositeReferences(by, from);
		Reference result = null;
		if (!possibleReferences.isEmpty()) {
			for (final Reference reference : possibleReferences) {
				// there is a place for this one with can hold more than one element OR the place where this might hold one element is not occupied
				if (reference.getMultiplicity().getUpper() != 1 || !from.mdfHasChildren(reference.getName())) {
					result = reference;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks whether the RequiresSharedLock tag is enabled, i.e. it has not been disabled by the system property disableRequiresSharedLockTag.
	 * 
	 * @return true if the tag has not been disabled manually
	 */
	public static boolean isRequiresSharedLockTagEnabled() {
		return !DISABLE_REQUIRES_SHARED_LOCK_TAG;
	}

	/**
	 * Get the currently logged in user login
	 * 
	 * @return The userlogin as a String
	 */
	public static String getCurrentUserLogin() {
		return System.getProperty("user.name");
	}

	public static Collection<Pair<String, Class<?>>> getTypeOfRoleNames(final MDFObject by, final MDFObject from) {
		final Collection<Pair<String, Class<?>>> typeOfRoleNames = new ArrayList<Pair<String, Class<?>>>();
		for (final String roleName : by.mdfGetTypeOfRelationNames()) {
			Class<?> roleClass = by.mdfGetFeatureType(roleName);
			// For to-many roles the feature type is a Collection, so the element type is what must
			// match the candidate type object.
			if (Collection.class.isAssignableFrom(roleClass)) {
				roleClass = by.mdfGetFeatureElementType(roleName);
			}

			if (roleClass.isAssignableFrom(from.getClass())) {
				typeOfRoleNames.add(new Pair<String, Class<?>>(roleName, roleClass));
			}
		}
		return typeOfRoleNames;
	}

	public static void assignTypeToInstance(final MDFObject model, final MDFObject type, final String roleName) {
		if (roleName != null) {
			final Object typeOf = model.mdfGetValue(roleName);
			if (typeOf instanceof Collection) {
				// Adding to a to-many role is skipped if the type is already present, which keeps
				// the collection free of duplicates.
				if (((Collection<?>) typeOf).contains(type)) {
					return;
				}
				@SuppressWarnings("unchecked")
				final Collection<MDFObject> typeOfCollection = (Collection<MDFObject>) typeOf;
				typeOfCollection.add(type);
			} else {
				model.mdfSetValue(roleName, type);
			}
		} else {
			// A null role name is only logged, and the model is left unchanged.
			Log.errorMessage("Cannot identify typeOf role name! Instance: {0} Type: {1}", model.getUUID(), type.getUUID());
		}
	}

	public static <T_RefObject extends RefObject> List<T_RefObject> filterCollectionOnType(final Collection<? extends RefObject> source, final Class<? extends RefObject> clazz) {
		return filterCollectionOnType(source, new Class[] { clazz });
	}

	public static <T_RefObject extends RefObject> List<T_RefObject> filterCollectionOnType(final Collection<? extends RefObject> source, Class<?>[] aClazzes) {
		final List<T_RefObject> ret = new ArrayList<T_RefObject>();
		addContentsOfType(source, aClazzes, ret);
		return ret;
	}

	public static MDFClass getMDFClass(final MDFOutermostPackage pkg, final Classifier metaObject) {
		// The XMI reader resolves the generated class from the classifier's namespace URI and
		// name. Without a MofPackage container, the URI passed is null.
		final Class<?> classMetaObject = pkg.getXMIReader().getClassClass(getNsURI(metaObject), metaObject.getName());
		MDFBaseObject bo = pkg.getMetaObject_2(classMetaObject);
		if (bo instanceof MDFClass)
			return (MDFClass) bo;
		else
			return null;
	}

	public static MDFClass getMDFClass(MDFOutermostPackage pkg, Class<? extends MDFObject> clazz) {
		final String className = clazz.getName();
		ClassLoader currentClassLoader = clazz.getClassLoader();
		try {
			// The class-proxy class is looked up by appending "Class" to the interface name, using
			// the interface's own class loader.
			Class<?> classClass = currentClassLoader.loadClass(className + "Class");
			return (MDFClass) pkg.getMetaObject_2(classClass);
		} catch (ClassNotFoundException e) {
			// When no such class exists, the proxy is resolved from the interface instead.
			return pkg.getMetaObjectProxyFromInterface(clazz);
		}
	}

	public static MDFClass getMDFClassSafe(MDFOutermostPackage pkg, Class<? extends RefClass> clazz) {
		// Classes that do not belong to this outermost package yield null instead of a lookup.
		if (!isClassInOutermost(pkg, clazz))
			return null;
		final String className = clazz.getName();
		ClassLoader currentClassLoader = clazz.getClassLoader();
		try {
			return (MDFClass) pkg.getMetaObject_2(currentClassLoader.loadClass(className));
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static MDFOutermostPackage getRepository(RefObject object) {
		return ((MDFObject) object).mdfGetOutermostPackage();
	}

	public static MDFObject findReuseInContainer(final MContainer<?> searchContainer, final MDFObject searchObject) {
		// A direct hit by type UUID in this container wins before any child container is searched
		// depth-first.
		final MDFObject elementByTypeUUID = searchContainer.mdfGetElementByTypeUUID(searchObject.mdfGetTypeUUID());
		if (elementByTypeUUID != null)
			return elementByTypeUUID;
		for (MContainer<?> containerChild : searchContainer.mdfGetChildContainer()) {
			MDFObject childInContainerChild = findReuseInContainer(containerChild, searchObject);
			if (childInContainerChild != null)
				return childInContainerChild;
		}
		return null;
	}

	public static String getFullyQualifiedRolenameForMDFFeatured(final MDFFeatured mdfObject, final String roleName) {
		final String className = ((MofClass) mdfObject.refMetaObject()).getName();
		// Only the simple class name after the last dot is used as the prefix of the qualified
		// role name.
		int pointPosition = className.lastIndexOf('.');
		if (pointPosition > -1) {
			return className.substring(pointPosition + 1) + "." + shortenName(roleName);
		} else
			return className + "." + shortenName(roleName);
	}

	public static Set<Attribute> getAllRichTextAttribtues(final String aClassName, final IMDFModelBridge<?, ?, ?> aMDFModelBridge) {
		MofClass metaClass = null;
		try {
			metaClass = getMetaObject(aClassName, aMDFModelBridge);
		} catch (Exception e) {
			Log.logExceptionSilent("Couldn't find MofClass for object class name: " + aClassName, e);
		}
		if (metaClass != null) {
			return getAllRichTextAttribtues(metaClass);
		}
		return Collections.emptySet();
	}

	public static Set<Attribute> getAllRichTextAttribtues(final MofClass aMofClass) {
		Set<Attribute> ret = new HashSet<Attribute>();
		if (aMofClass != null) {
			for (Attribute attr : getAllAttributes(aMofClass)) {
				// Attributes are matched by the type name "RichText" alone. The set includes
				// inherited attributes as returned by getAllAttributes.
				if ("RichText".equals(attr.getType().getName())) {
					ret.add(attr);
				}
			}
			return ret;
		}
		return ret;
	}

	public static Set<String> getAllRichTextAttribtuesNames(final MofClass aMofClass) {
		Set<String> ret = new HashSet<String>();
		if (aMofClass != null) {
			for (Attribute attr : getAllAttributes(aMofClass)) {
				if ("RichText".equals(attr.getType().getName())) {
					ret.add(attr.getName());
				}
			}
			return ret;
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	public static void addChild(MDFObject aParentObject, MDFObject aChildObject, String aChildRoleName) {
		Object childFeatureObject = aParentObject.refGetValue(aChildRoleName);
		if (childFeatureObject instanceof Collection) {
			((Collection<MDFObject>) childFeatureObject).add(aChildObject);
		} else {
			aParentObject.refSetValue(aChildRoleName, aChildObject);
		}
	}

	public static void createBranchName(final MDFObject aMDFObject, final String aBranchUUID) {
		createBranchName(aMDFObject, aBranchUUID, false);
	}

	public static void createBranchName(final MDFObject aMDFObject, final String aBranchUUID, boolean aCreateInRecursion) {
		final MDFObject immediateComposite = aMDFObject.refImmediateComposite();
		String branchName = "-";
		// Only new objects with a composite inherit the parent's branch name. All others get "-".
		if (immediateComposite != null && aMDFObject.refIsNewObject()) {
			String parentBranchUUID = immediateComposite.mdfGetBranch();
			if (parentBranchUUID != null) {
				String parentBranchName = aMDFObject.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(parentBranchUUID);
				// In recursive mode, a parent branch without a registered name gets one first,
				// walking up the composite chain.
				if (parentBranchName == null && aCreateInRecursion) {
					createBranchName(immediateComposite, parentBranchUUID, true);
					parentBranchName = aMDFObject.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(parentBranchUUID);
				}
				// A parent name of "-" is not inherited, so the placeholder is kept.
				if (parentBranchName != null && !"-".equals(parentBranchName)) {
					branchName = parentBranchName;
				}
			}
		}
		MDFOutermostPackage outermostPackage = aMDFObject.mdfGetOutermostPackage();
		// The name is always registered under the given branch UUID, even when it stays "-".
		outermostPackage.addBranchUuid2Name(aBranchUUID, branchName);
	}

	public static Set<MDFObject> collectInstanceOfOrRequiredCheckout(final MDFObject dataObject) {
		final HashSet<MDFObject> result = new HashSet<MDFObject>();
		collectInstanceOfOrRequiredCheckout(dataObject, result);
		return result;
	}

	/**
	 * Collects the objects that are not checked out and are linked to the given object by a typeOf or requiresCheckin role into the given set.
     */
	public static void collectInstanceOfOrRequiredCheckout(final MDFObject dataObject, final Set<MDFObject> collector) {
		@SuppressWarnings("unchecked")
		final Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(dataObject);
		final Set<MDFObject> localcollector = new HashSet<MDFObject>();
		for (final Pair<AssociationEnd, AssociationEnd> tagCur : associationEnds) {
			// Only the tags of the first association end are examined. The value read is the
			// feature named by the second end.
			outer: for (Tag tag : Generifier.<Tag> cast(tagCur.getValue1().getTag())) {
				final String tagId = tag.getTagId();
				// the tagCur given is not the tag of the other end of the pair!
				if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {
					// Removed objects contribute nothing, since their values are not read.
					if (!dataObject.refIsRemoved()) {
						final Object targetValue = dataObject.mdfGetValue(tagCur.getValue2().getName());
						if (targetValue instanceof MDFObject) {
							if (!isCheckedOut((MDFObject) targetValue)) {
								localcollector.add((MDFObject) targetValue);
								// The labelled break ends the tag scan for this association end
								// once a value has been handled. A single-valued target stops the
								// scan only when it was collected, while a collection always stops
								// it.
								break outer;
							}
						} else if (targetValue instanceof Collection) {
							for (Object next : (Collection<?>) targetValue) {
								if (next instanceof MDFObject) {
									if (!isCheckedOut((MDFObject) next)) {
										localcollector.add((MDFObject) next);
									}
								}
							}
							break outer;
						}
					}
				}
			}
		}
		// Results are gathered locally and merged at the end, so the caller's set is changed in
		// one step.
		collector.addAll(localcollector);
	}

	/**
	 * collect all object that are linked to the given object by a typeOf or requiresCheckin role
	 */
	public static Set<MDFObject> collectTypeOfInstances(final MDFObject dataObject) {
		@SuppressWarnings("unchecked")
		final Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(dataObject);
		final Set<MDFObject> localcollector = new HashSet<MDFObject>();
		for (final Pair<AssociationEnd, AssociationEnd> tagCur : associationEnds) {
			outer: for (Tag tag : Generifier.<Tag> cast(tagCur.getValue1().getTag())) {
				final String tagId = tag.getTagId();
				// the tagCur given is not the tag of the other end of the pair!
				if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {
					if (!dataObject.refIsRemoved()) {
						final Object targetValue = dataObject.mdfGetValue(tagCur.getValue2().getName());
						// Unlike the checkout variant, targets here are collected whether or not
						// they are checked out.
						if (targetValue instanceof MDFObject) {
							{
								localcollector.add((MDFObject) targetValue);
								break outer;
							}
						} else if (targetValue instanceof Collection) {
							for (Object next : (Collection<?>) targetValue) {
								if (next instanceof MDFObject) {
									localcollector.add((MDFObject) next);
								}
							}
							break outer;
						}
					}
				}
			}
		}
		return localcollector;
	}

	/**
	 * Checks whether the immediate composite has an invisible reuse or the given element has an invisible reuse in context.
	 * 
	 * @param mdfObject
	 * @return true if there are context reuse that are invisible for the current user
	 */
	public static boolean hasInvisibleContextReuse(final MDFObject mdfObject) {
		MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
		// With rights management off, every reuse is visible, so the answer is false right away.
		if (!outermostPackage.isRightsManagementActive())
			return false;

		MDFObject composite = mdfObject.refImmediateComposite();
		// The composite is checked for any invisible reuse. The object itself is checked only for
		// reuses in context.
		if (composite != null && hasInvisibleReuse(composite)) {
			return true;
		}
		return hasInvisibleReuseInternal(mdfObject, true);
	}

	/**
	 * Checks whether the given element has a reuse that is invisible for the current user.
	 * 
	 * @param mdfObject
	 * @return true if there are reuses that are invisible for the current user
	 */
	public static boolean hasInvisibleReuse(final MDFObject mdfObject) {
		MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
		// Without container synchronisation or rights management, no reuse is treated as
		// invisible. An object without a UUID is skipped as well.
		if (!outermostPackage.isSyncContainers())
			return false;

		if (!outermostPackage.isRightsManagementActive())
			return false;

		if (mdfObject.getUUID() == null)
			return false;

		if (((MDFObjectImpl) mdfObject).hasInvisibleReuse()) {
			return true;
		}

		return hasInvisibleReuseInternal(mdfObject, false);
	}

	private static boolean hasInvisibleReuseInternal(final MDFObject mdfObject, boolean hasToBeIncontext) {
		try {
			MDFOutermostPackage repository = mdfObject.mdfGetOutermostPackage();
			Set<MDFObject> reUsesOfObject;
			// the reuses are collected with authority management disabled
			try (MDFOutermostPackageImpl.MDFAutoCloseable auto = ((MDFOutermostPackageImpl) repository).execWithAuthorityManagementDisabled()) {
				reUsesOfObject = getReUsesOfObject(mdfObject, false, hasToBeIncontext);
			}
			for (MDFObject reUse : reUsesOfObject) {
				if (!reUse.hasReadAccess()) {
					return true;
				}
			}
			return false;
		} catch (Throwable e) {
			// Any Throwable, checked ones included, is passed through rethrow$ and not wrapped in
			// a declared exception.
			throw rethrow$(e);
		}
	}

	/**
	 * Throws the throwable unchanged, checked or not, without declaring it; the return type only
	 * lets callers write "throw rethrow$(t)".
	 */
	private static RuntimeException rethrow$(Throwable throwable) {
		return rethrowUnchecked(throwable);
	}

	private static RuntimeException rethrowUnchecked(Throwable throwable) {
		throw MDFObjectUtil.<RuntimeException>throwUnchecked(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T_Throwable extends Throwable> T_Throwable throwUnchecked(Throwable throwable) throws T_Throwable {
		throw (T_Throwable) throwable;
	}

	public static byte[] getByteFromDate(Date date) {

		if (date == null) {
			// A null date is encoded as five zero bytes. getDateFromByte turns that back into
			// null, so the null round-trips.
			return new byte[5];
		}

		// Seconds must fit in five bytes, so the largest accepted value is 2^40 - 1, which is
		// 1099511627775 seconds. Later dates raise a RuntimeException instead of being silently
		// truncated.
		if (date.getTime() / 1000 > 1099511627775l)
			throw new RuntimeException();

		final long l = date.getTime() / 1000;

		byte[] arr = new byte[5];
		// Big-endian order: the most significant of the five low bytes goes to arr[0]. For
		// example, 258 seconds gives {0, 0, 0, 1, 2}.
		for (int i = 0; i < 5; i++)
			arr[4 - i] = (byte) (l >>> (i * 8));

		return arr;
	}

	public static Date stripMillisFromDate(Date accessDateTime) {
		// Integer division drops the sub-second part. For example, 1234567 ms becomes 1234000 ms,
		// so a stripped date survives a round trip through the five-byte form unchanged.
		return new Date(accessDateTime.getTime() / 1000 * 1000);
	}

	public static Date getDateFromByte(byte b1, byte b2, byte b3, byte b4, byte b5) {
		long l = 0;
		// Masking with 0xFF stops sign extension of negative bytes. Each step shifts the earlier
		// bytes up by eight bits, so b1 ends up most significant, matching getByteFromDate.
		l = (l << 8) ^ (b1 & 0xFF);
		l = (l << 8) ^ (b2 & 0xFF);
		l = (l << 8) ^ (b3 & 0xFF);
		l = (l << 8) ^ (b4 & 0xFF);
		l = (l << 8) ^ (b5 & 0xFF);

		// Zero seconds is read as null, so the epoch instant itself cannot be represented.
		if (l == 0) {
			return null;
		}
		// The stored value has whole-second precision. Multiplying by 1000 restores milliseconds
		// with the sub-second part as zero.
		return new Date(l * 1000);
	}

	public static String getNsURI(MDFObject pObj) {

		final MDFOutermostPackage outermostPackage = pObj.mdfGetOutermostPackage();
		// Without namespace support, the result is always null. With namespace support, a missing
		// nsURI is a metamodel error and throws.
		if (outermostPackage.hasNamespaceSupport()) {
			String nsUri = pObj.refImmediatePackage().getNsURI();
			if (nsUri != null) {
				return nsUri;
			} else {
				throw new MDFRuntimeException("The nsURI is not set in the metamodel for " + pObj.getClass().getCanonicalName());
			}
		}
		return null;
	}

	public static String getNsURI(Class<? extends MDFObject> clazz, MDFOutermostPackage outermostPackage) {
		if (outermostPackage.hasNamespaceSupport()) {
			String nsURI = getMDFClass(outermostPackage, clazz).refImmediatePackage().getNsURI();
			if (nsURI != null) {
				return nsURI;
			} else {
				throw new MDFRuntimeException("The nsURI is not set in the metamodel for " + clazz.getCanonicalName());
			}
		}
		return null;
	}

	public static String getMofPackagePath(RefObject elt) {
		String name = elt.refGetElementName();
		if (elt instanceof Namespace) {
			Namespace container = getNamespaceParent((Namespace) elt);
			// A namespace without a container or a unique importer has no path. Its child then
			// starts the path with its own name.
			if (container == null)
				return null;
			String containerPath = getMofPackagePath(container);
			if (containerPath == null) {
				return name;
			} else {
				return containerPath + "." + name;
			}
		} else {
			return null;
		}
	}

	public static Namespace getNamespaceParent(final Namespace ns) {
		Namespace container = ns.getContainer();
		if (container == null) {
			Collection<?> importer = ns.getImporter();
			// An import is used as the parent only when exactly one importer exists. Zero or
			// several leave the parent null.
			if (importer.size() == 1) {
				Import imp = (Import) importer.iterator().next();
				container = imp.getContainer();
			}
		}
		return container;
	}

	/**
	 * Returns the namespace URI of a Classifier.
	 * 
	 * @param classifier
	 *            The Classifier whose namespace URI should be returned.
	 * @return The namespace URI of the given Classifier, or null if its container is not a MofPackage.
	 */
	public static String getNsURI(final Classifier classifier) {
		final Namespace container = classifier.getContainer();
		if (container instanceof MofPackage)
			return ((MofPackage) container).getNsURI();
		else
			return null;
	}

	/**
	 * Returns the qualified name of the given Classifier as built by the XMI reader of the given package.
	 * 
	 * @param classifier
	 *            The Classifier, whose qualified name should be returned.
	 * @param outermostPackage
	 *            The package whose XMI reader builds the name.
	 * @return The qualified name of the given Classifier.
	 */
	public static String getQualifiedName(final Classifier classifier, final MDFOutermostPackage outermostPackage) {
		return outermostPackage.getXMIReader().getQualifiedName(getNsURI(classifier), classifier.getName());
	}

	public static String getCorrectClassTypeName(MDFOutermostPackage mdfop, String className, String qualifiedCollectionClassName)  {
		if(mdfop.hasNamespaceSupport() )  {
			if(qualifiedCollectionClassName != null && "omg.org/UML/1.4".equals(qualifiedCollectionClassName) == false) { //$NON-NLS-1$
				return mdfop.getXMIReader().getQualifiedName(qualifiedCollectionClassName, className.substring(className.lastIndexOf('.') + 1));
			}else{
				// detect Upper-Case class names: most of them are from UML
				boolean isClassNameNoQualified = className.contains("."); //$NON-NLS-1$
				
				if(isClassNameNoQualified){
					String materializedClassName = className;
					
					if(Character.isUpperCase(className.charAt(0))){
						String justPVMName = className.substring(className.lastIndexOf('.') + 1);
						String namespacePart = className.substring(0, className.lastIndexOf('.') + 1).toLowerCase();
						
						materializedClassName = namespacePart + justPVMName;
					}
					
					if(materializedClassName.startsWith(mdfop.mdfGetMetaModelJavaPkgPrefix())){
						String justPath = materializedClassName.replaceFirst(mdfop.mdfGetMetaModelJavaPkgPrefix() + ".", ""); //$NON-NLS-1$ //$NON-NLS-2$
						int lastLowerCase = justPath.lastIndexOf('.') ;
						String namespacePart = justPath.substring(0, lastLowerCase + 1); 
						justPath = namespacePart + justPath.substring(lastLowerCase + 2);
						return justPath;
					}
					else{
						return materializedClassName;
					}
				}else{
					return className.substring(className.lastIndexOf('.') + 1);
				}
			}
		}
		
		return className.substring(className.lastIndexOf('.') + 1);
	}
	
	/**
	 * Gets the MDF relation info of the given object named by the given relation name.
	 * @param object Object to get the relation of.
	 * @param relationName Translation of the relation
	 * @return the found MDFRelationInfo or <code>null</code> if none was found 
	 */
	public static MDFRelationInfo getMDFRelationInfo(MDFObject object, String relationName)  {
		return getMDFRelationInfo(object.mdfGetClass(), relationName);
	}
	
	/**
	 * Retrieves the {@link MDFRelationInfo} of the given source object that models the relation to the relation target. 
	 * @param relationSource source of the relation
	 * @param relationTarget target of the relation 
	 * @return the found {@link MDFRelationInfo} or null
	 */
	public static MDFRelationInfo getMDFRelationInfoForRelation(MDFObject relationSource, MDFObject relationTarget){
		MDFRelationInfo resultRelationInfo = null;
		
		for (Iterator<MDFReference> iterator = relationSource.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL)); iterator.hasNext();) {
			MDFReference mdfRelation = iterator.next();
			for(Iterator<MDFObject> iteratorTargets = mdfRelation.iterator(); iteratorTargets.hasNext();){
				if(iteratorTargets.next() == relationTarget){
					return mdfRelation.getRelationInfo();
				}
			}
		}
		
	
		return resultRelationInfo;
	}

	/**
	 * Gets the MDF relation info of the given object's class named by the given relation name.
	 * @param clazz Class to get the relation of.
	 * @param relationName Translation of the relation
	 * @return the found MDFRelationInfo or <code>null</code> if none was found 
	 */	public static MDFRelationInfo getMDFRelationInfo(MDFClass clazz, String relationName)  {
		int lastIndex  = relationName.lastIndexOf('.');
		if(lastIndex > 0) {
			relationName = relationName.substring(lastIndex+1);
		}
		
		return clazz.mdfGetRelationInfo(relationName);
	}
	
	/**
	 * Gets the MDF relation info of the given classifier named by the given relation name.
	 * @param objectClass Classifier to get the relation of.
	 * @param relationName relation name 
	 * @param mdfop package used to look up the MDF class of the classifier
	 * @return the found MDFRelationInfo or <code>null</code> if none was found 
	 */
	public static MDFRelationInfo getMDFRelationInfo(Classifier objectClass, String relationName, MDFOutermostPackage mdfop)  {
		MDFClass clazz = getMDFClass(mdfop, objectClass);
		return getMDFRelationInfo(clazz, relationName);
	}
	
	public static MDFRelationInfo getMDFRelationInfo(Class<? extends MDFObject> objectClass, String relationName, MDFOutermostPackage mdfop)  {
		MDFClass clazz = getMDFClass(mdfop, objectClass);
		return getMDFRelationInfo(clazz, relationName);
	}
	
	/**
	 * Replaces the given mdf artifact with the given proxy. All references from any other part of the model' graph
	 * to the given {@link MDFObject} will be replaced with the given proxy. 
	 * @param artifact
	 * @param replacementProxy
	 */
	public static void replaceArtifactWithProxy(MDFObject artifact, AbstractMDFObjectProxy replacementProxy){
		MDFOutermostPackage mdfop = artifact.mdfGetOutermostPackage();
		
		// make all reuses of complete object invisible, if proxy is no-read proxy
		if(replacementProxy instanceof MDFNoReadAccessProxy){
			for (Iterator<?> iterator = MDFObjectUtil.getReUsesOfObject(artifact, false, false).iterator(); iterator.hasNext();) {
				MDFObject currentReUse = (MDFObject) iterator.next();
				
				((CheckedOutInDatabaseState) currentReUse).setInvisibleReuse(true);
			}
		}
		
		Map<String, Object> allRelationsOfArtifact = new HashMap<String, Object>();
		
		artifact.mdfGetReferences(allRelationsOfArtifact);
		
		for (Iterator<Map.Entry<String, Object>> iterator = allRelationsOfArtifact.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			
			Object relationshipValue = entry.getValue();
			String relationName = entry.getKey();
			
			relationName = MDFObjectUtil.shortenName(relationName);
			
			// skip null values
			if(relationshipValue == null){
				continue;
			}
			
			MDFRelationInfo currentInfo = MDFObjectUtil.getMDFRelationInfo(artifact, relationName);

			if(relationshipValue instanceof MDFObject){
				MDFObject oppositeObject = (MDFObject) relationshipValue;
				
				MDFObjectUtil.replaceMDFObjectByProxy(oppositeObject, currentInfo.getOppositeRoleName(), artifact, replacementProxy);
			}
			else if(relationshipValue instanceof MDFListImpl && !((MDFListImpl) relationshipValue).isEmpty()){
				MDFListImpl relationList = (MDFListImpl) relationshipValue;
				ArrayList<Object> listValues = new ArrayList<Object>(relationList);
				
				for (Iterator<Object> iterator2 = listValues.iterator(); iterator2.hasNext();) {
					Object listValue = iterator2.next();
					
					if(listValue instanceof MDFObject){
						MDFObject oppositeObject = (MDFObject) listValue;
						
						MDFObjectUtil.replaceMDFObjectByProxy(oppositeObject, currentInfo.getOppositeRoleName(), artifact, replacementProxy);
					}
				}
			}
		}
	}		
	
	public static void replaceMDFObjectByProxy(MDFObject oppositeObject, String oppositeRelationName, MDFObject object, AbstractMDFObjectProxy replacementProxy) {
		Object mdfObjectOrList = oppositeObject.mdfGetValue(oppositeRelationName);

		if(mdfObjectOrList instanceof MDFObject){
			oppositeObject.mdfSetValue(oppositeRelationName, replacementProxy);
		}
		else if(mdfObjectOrList instanceof MDFListImpl){
			MDFListImpl relatedList = (MDFListImpl) mdfObjectOrList;
			
			int indexOfObject = relatedList.indexOf(object);
			
			((MDFListImpl) mdfObjectOrList).remove(indexOfObject);
			((MDFListImpl) mdfObjectOrList).add(indexOfObject, replacementProxy);
		}
	}
	
	public static String getStringValue(Object value) {
		if(value == null) {
			return null;
		}
		if(value instanceof Date) {
			return convertToString((Date) value);
		}
		return value.toString();
	}

	/**
	 * Returns true if a relation is a ordered relation. E.g. ordered children in a reuse unit.
	 * @param mdfObject
	 * @param relationName
	 * @return
	 */
	public static boolean isRelationOrdered(MDFObject mdfObject, String relationName){
		return isRelationOrdered(mdfObject.mdfGetClass(), relationName);
	}
	
	/**
	 * Returns true if a relation is a ordered relation. E.g. ordered children in a reuse unit.
	 * @param mdfClass
	 * @param relationName
	 * @return
	 */
	public static boolean isRelationOrdered(MDFClass mdfClass, String relationName){
		MDFRelationInfo mdfRelationInfo = mdfClass.mdfGetRelationInfo(relationName);
		if(mdfRelationInfo.isToSourceIsComposite() && mdfRelationInfo.isRelationOrderedAndIsOrderRelevant()){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Searches for the nearest common parent of both {@link MDFReuseUnit} and returns it.
	 * @param leftUnit
	 * @param rightUnit
	 * @return
	 */
	public static MDFReuseUnit getNearestCommonReuseUnitParent(MDFReuseUnit leftUnit, MDFReuseUnit rightUnit){
	
		MDFReuseUnit commonNearestParent = null;
		
		//Collect all upward parents for left unit, stop at first non reuse unit objects.
		Set<MDFReuseUnit> allParentsOfLeft = new HashSet<MDFReuseUnit>();
		MDFObject currentParent = leftUnit;
		while(currentParent instanceof MDFReuseUnit){
			allParentsOfLeft.add((MDFReuseUnit) currentParent);
			
			currentParent = currentParent.refImmediateComposite();
		}
		
		//Walk upward from the right unit and take the first parent that is also a parent of the left unit
		currentParent = rightUnit;
		while(currentParent instanceof MDFReuseUnit){
			if(allParentsOfLeft.contains(currentParent)){
				commonNearestParent = (MDFReuseUnit) currentParent;
				break;
			}
			
			currentParent = currentParent.refImmediateComposite();
		}
		
		return commonNearestParent;
	}
	
	/**
	 * Checks if the object has hidden children changed.
	 * @param object object to check
	 * @param relationName relation name
	 * @return true if any hidden children of object at relation has changed. Otherwise false
	 */
	public static boolean hasChangedHiddenChildren(MDFObject object, String relationName){
		for (Iterator<MDFReference> iterator = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN); iterator.hasNext();) {
			MDFReference referencesOfGivenKind = iterator.next();
			
			for (Iterator<MDFObject> iterator2 = referencesOfGivenKind.iterator(); iterator2.hasNext();) {
				MDFObject composite = iterator2.next();
				
				//skip check, if composite should not propagate the changes to the parent
				if(composite.mdfGetClass().isPropagateChangeToParent() == false){
					break;
				}
				
				//check if hidden children has changed, or if the composite itself was marked as changed
				if(((CheckedOutInDatabaseState)composite).hasHiddenChildrenChanged() || composite.mdfIsMarkedAsChanged(relationName)){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/** 
	 * Gets the changed hidden children of the given object.
	 * @param object object to check
	 * @param relationName relation name
	 * @param map map of changed objects with role names. result iterated structure is object -> role name (from hidden parent) -> role name (from hidden child) -> Object that was marked as changed.
	 */
	public static void getChangedHiddenChildren(MDFObject object, String relationName, Map<MDFObject , Set<Triple<String, String, MDFObject>>> map){
		for (Iterator<MDFReference> iterator = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN); iterator.hasNext();) {
			MDFReference referencesOfGivenKind = iterator.next();
			
			for (Iterator<MDFObject> iterator2 = referencesOfGivenKind.iterator(); iterator2.hasNext();) {
				MDFObject composite = iterator2.next();
				
				//skip check, if composite should not propagate the changes to the parent
				if(composite.mdfGetClass().isPropagateChangeToParent() == false){
					break;
				}
				
				//check if the composite was marked as changed, otherwise look at its hidden children
				if(composite.mdfIsMarkedAsChanged(relationName)){
					// add item to current map. Different role names are needed, because
					// two reuse units frequently has the same relation role name to their children
					if(map.get(object) == null){
						map.put(object, new HashSet<Triple<String,String,MDFObject>>());
					}
					map.get(object).add(new Triple<String, String, MDFObject>(referencesOfGivenKind.getRoleName(), referencesOfGivenKind.getOppositeRoleName(), composite));
				}
				else if(((CheckedOutInDatabaseState)composite).hasHiddenChildrenChanged()){
					// do not add change for the not marked parent, but check for hidden changed children and add them to the changed children map
					MDFObjectUtil.getChangedHiddenChildren(composite, relationName, map);
				}
			}
		}
	}
	
	
	/**
	 * Retrieves the {@link MDFAttributeInfo} for the given {@link MDFClass}, logging a warning if there is none.
	 * @param clazz
	 * @param attributeName
	 * @return the found {@link MDFAttributeInfo} or <code>null</code>
	 */
	public static MDFAttributeInfo getAttributeInfoSafely(MDFClass clazz,
			String attributeName) {
		
		MDFAttributeInfo attributeInfo = null;
		
		try{
			attributeInfo = clazz.mdfGetAttributeInfo(attributeName);			
		}
		catch(IllegalArgumentException rae){
			Log.warning("No attribute info for attribute {0} on class {1}", attributeName, clazz.mdfGetMofName());
		}
		
		return attributeInfo;
	}
	
	/**
	 * Retrieves the {@link MDFAttributeInfo} for the given {@link MDFObject}. 
	 * @param target
	 * @param attributeTranslation
	 * @return the found {@link MDFAttributeInfo} or <code>null</code>
	 */
	public static MDFAttributeInfo getAttributeInfoSafely(MDFObject target, String attributeTranslation){
		return getAttributeInfoSafely(target.mdfGetClass(), attributeTranslation);
	}

	public static Map<String, MDFRichText> getMDFRichTextsFromArtifact(MDFObject artifact, boolean loadByteArray) {
		MDFOutermostPackage mdfop = artifact.mdfGetOutermostPackage();
		Map<String, MDFRichText> accumulator;
		try {
			accumulator = ((XMI11WriterSAX2)(mdfop.getBridge().getXMIWriter())).getMDFRichTextAttributes(artifact,loadByteArray);
		} catch (SAXException e) {
			throw(new RuntimeException(e));
		}
		return accumulator;
	}
		
	public static Map<MDFObject, Set<String>> getExternalRelations(MDFObject artifact) {
		MDFOutermostPackage mdfop = artifact.mdfGetOutermostPackage();
		Map<MDFObject, Set<String>> accumulator = MDFObjectUtil.findOpenAssociationEndsAndExternalRelationsAsSet(mdfop, Collections.singletonList(artifact), mdfop, null);
		
		return accumulator;
	}

	public static boolean isAttributeChangeableWithoutLock(MDFObject object, String attributeName) {
		return isAttributeChangeableWithoutLock(object.mdfGetClass(), attributeName);
	}
	
	public static boolean isAttributeChangeableWithoutLock(MDFClass clazz, String attributeName) {
		MDFAttributeInfo attributeInfo = MDFObjectUtil.getAttributeInfoSafely(clazz, attributeName);
		
		if (attributeInfo != null) {
			if ((attributeInfo.isMarkerAttribute())) {
				return true;
			}
		}
		return false;
	}	

	/**
	 * Shrinks a qualified relation name to its last two parts, if the last part starts lower case
	 * and the part before it starts upper case.
	 * @param relationName qualified relation name
	 * @return the shortened name or <code>null</code>
	 */
	public static String shrinkToShortQualifiedRelationName(String relationName) {
		int lastDot = relationName.lastIndexOf('.');
		if(lastDot > -1 && Character.isLowerCase(relationName.charAt(lastDot + 1))) {
			int start = 0;
			int previousDot = relationName.lastIndexOf('.', lastDot - 1);
			if(previousDot > -1) {
				start = previousDot + 1;
			}
			String shortName = relationName.substring(start);
			if(Character.isUpperCase(shortName.charAt(0))) {
				return shortName;
			}
		}
		return null;
	}

	/**
	 * Writes a model cache of given Metamodel into a zip entry of the provided OutputStream.
	 *
	 */
	public static void writeModelToStream(MDFOutermostPackage mdfop, OutputStream anOutputStream, boolean withManagementManual) throws IOException {
		MDFObjectUtil.writeModelToStream(Collections.singletonList(mdfop), anOutputStream, withManagementManual, true);
	}
	public static void writeModelToStream(List<MDFOutermostPackage> mdfopList, OutputStream anOutputStream, boolean withRightsManagement, boolean convertDate2Long) throws IOException {
	
		try(ZipOutputArchive zipOutputStream = new ZipOutputArchive(new BufferedOutputStream(anOutputStream), "UTF-8", 1, null)){
			zipOutputStream.putNextEntry(new ZipEntry("model.cache"));
			// not closed here, closing it would close the archive before the entry is closed
			ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(zipOutputStream));
			if (convertDate2Long == false) os.writeInt(mdfopList.size()); // number of MDFOutermostPackages
			for (MDFOutermostPackage mdfop : mdfopList) {
				MDFOutermostPackageImpl impl = ((MDFOutermostPackageImpl)mdfop);
				boolean prevRightsManagementEnabled = impl.isRightsManagementInitiallyEnabled();
				impl.setRightsManagementInitiallyEnabled(withRightsManagement);
				try {
					try(MDFOutermostPackageImpl.MDFAutoCloseable o = impl.execWithAuthorityManagementEnabled()){
						try(MDFOutermostPackageImpl.MDFAutoCloseable p = impl.execWithVisibleObjectsFilter()){
							impl.writeModel(os, new MDFOutermostPackageImpl.SerializationEnvironment(null, false));
						}
					}
				}
				finally {
					impl.setRightsManagementInitiallyEnabled(prevRightsManagementEnabled); //restore previous setting
				}
			}
			os.flush();
	
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Reads a model cache from the zip entries of the provided InputStream.
	 *
	 */
	public static IStatus readModelFromStream(MDFOutermostPackage mdfop, InputStream anInputStream) throws MDFIncorrectSerializationException {
		//Disable access checks while reading the model cache
		mdfop.setCheckAccess(false);
		
		try (ZipInputStream zipInputStream = new ZipInputStream(anInputStream)){
			zipInputStream.getNextEntry();
			// not closed here, closing it would close the zip stream before the rich texts are read
			ObjectInputStream os = new ObjectInputStream(zipInputStream);
			MDFOutermostPackageImpl targetModelPkg = (MDFOutermostPackageImpl)mdfop;
			targetModelPkg.readModel(os, new DefaultSerializedModelInfoChecker(), new MDFOutermostPackageImpl.SerializationEnvironment(), null);

			/*
			 * Rich text extraction
			 */

			for (java.util.zip.ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry!=null; zipEntry = zipInputStream.getNextEntry()) {

				if(!mdfop.getRichTextWorkspaceDirectory().exists()) {
					mdfop.getRichTextWorkspaceDirectory().mkdirs();
				}


				// create destination file.
				File richtext = new File(mdfop.getRichTextWorkspaceDirectory(), zipEntry.getName());

				// skip entries that would be written outside of the rich text directory
				if(!richtext.getCanonicalPath().startsWith(mdfop.getRichTextWorkspaceDirectory().getCanonicalPath() + File.separator)) {
					continue;
				}

				try (
						final FileOutputStream fos = new FileOutputStream(richtext);
						final BufferedOutputStream bos = new BufferedOutputStream(fos);
						) {
					int n;
					final byte[] data = new byte[2048];
					while ( (n = zipInputStream.read( data)) > 0 ) {
						bos.write(data, 0, n);
					}
					bos.flush();
				}

			}
		} catch (IOException | ClassNotFoundException e) {
			Log.logException("Error restoring DeltaMof ModelCache", e);
			return new Status(IStatus.ERROR, "vellavex.mdf" , e.getMessage(), e);
		}
		return Status.OK_STATUS;
	}
	
	public static IStatus checkModelConsistency(MDFOutermostPackage mdfop){
		try {

			// check model consistency
			try (OSGiServiceUse<IConsistencyCheckService> consistencyCheckService = new MandatoryOSGiServiceUse<>(MDFObjectUtil.class, IConsistencyCheckService.class, null)) {
				final IStatus checkConsistency = consistencyCheckService.getService().checkConsistency(mdfop);

				return checkConsistency;
			}
		} catch (Exception e) {
			return ResultStatus.createError(e);
		}
	}
	
	/**
	 * Clones the given {@link MDFObject}.
	 * @param cloneEnvironment
	 * @param objectToClone
	 * @return cloned MDF object
	 */
	public static MDFObject clone(ICloneEnvironment cloneEnvironment, MDFObject objectToClone){
		if(cloneEnvironment instanceof MDFObjectImpl.CloneEnvironment){
			return ((MDFObjectImpl)objectToClone).mdfClone((MDFObjectImpl.CloneEnvironment) cloneEnvironment);
		}else{
			throw new IllegalArgumentException(com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.illegalArgumentExceptionCloneEnvironment", cloneEnvironment, MDFObjectImpl.CloneEnvironment.class.getSimpleName())); //$NON-NLS-1$
		}
	}
	
	/**
	 * Creates a default clone environment, that can be used to create reuses or copies of objects.
	 * @param mdfop
	 * @param isReuse true if reuses should be created, otherwise copies will be created
	 * @return
	 */
	public static ICloneEnvironment getDefaultCloneEnvironment(MDFOutermostPackage mdfop, boolean isReuse){
		if(isReuse){
			return MDFObjectImpl.generateDefaultReusageCloneEnvironment(mdfop);
		}
		else{
			return MDFObjectImpl.generateDefaultCopyCloneEnvironment(mdfop);
		}
	}
	
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> artifacts) {
		return getChildrenRecursiveWithPathToParents(artifacts, null);
	}
	
	
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> artifacts, IAdditionalModelConstrain additionalModelConstrain) {
		return getChildrenRecursiveWithPathToParents(artifacts, additionalModelConstrain, true);
	}
	
	/**
	 * Retrieves all MDF objects which are connected to one of the given artifacts. All returned artifacts are children
	 * of each other or parents. Consequently also the given objects are part of the returned
	 * collection.
	 * <br><br>Example:<br>
	 * 	Store {<br>
	 * 		ReuseUnit1 {<br>
	 * 			Art1<br>
	 * 		}<br>
	 * 		ReuseUnit2 {<br>
	 * 			Art2<br>
	 * 			ReuseUnit3 {<br>
	 * 				Art3<br>
	 * 			}<br>
	 * 		}<br>
	 * 		Art4<br>
	 * 	}<br><br>
	 * 	If the given {@link MDFObject} collection is equal to <code>{Art1, Art3}</code> then the returned collection
	 * 	will be equal to <code>{Art1, Art2, Art3, ReuseUnit1, ReuseUnit2, ReuseUnit3, Store}</code>.
	 * 
	 * @param artifacts
	 * @param additionalModelConstrain
	 * @param includeChildren 
	 * @return set of given artifacts, their parents and their children
	 */
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> artifacts, IAdditionalModelConstrain additionalModelConstrain, boolean includeChildren) {
		for (MDFObject artifact : artifacts) {
			artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
		}
		
		Set<MDFObject> result = new HashSet<>();
		
		getChildrenRecursiveWithPathToParents(artifacts, additionalModelConstrain, result, includeChildren);
		
		return result;
	}
	
	/**
	 * Collects all children recursively and their parents. No ordering is defined in the result set
	 * @param artifacts
	 * @param additionalModelConstrain
	 * @param result
	 * @param includeChildren 
	 */
	private static void getChildrenRecursiveWithPathToParents(Collection<MDFObject> artifacts, IAdditionalModelConstrain additionalModelConstrain, Set<MDFObject> result, boolean includeChildren) {
		for (MDFObject currentArtifact : artifacts) {
			
			if(additionalModelConstrain == null || additionalModelConstrain.isConstrainActive(currentArtifact)){
				result.add(currentArtifact);
				
				MDFObject parentsObject = currentArtifact.refImmediateComposite();
				
				while (parentsObject != null) {
					result.add(parentsObject);
					parentsObject = parentsObject.refImmediateComposite();
				}
				
				if(includeChildren){
					MDFObjectUtil.getAllChildrenRecursive(currentArtifact, result);
					continue;
				}
			}
			
			// get children recursive even when the constraints do not match
			Collection<MDFObject> allChildren = currentArtifact.refGetElementContents();
			getChildrenRecursiveWithPathToParents(allChildren, additionalModelConstrain, result, includeChildren);
		}
	}
	
	public static MDFRelationInfo getMdfRelationInfoSafe(MDFObject mdfObject, String relationTranslation){
		MDFRelationInfo mdfRelationInfo = null;
		
		try{
			mdfRelationInfo = mdfObject.mdfGetClass().mdfGetRelationInfo(relationTranslation);			
		}
		catch(IllegalArgumentException rae){
			// no relation info available, null is returned
		}
		
		return mdfRelationInfo;
	}
}
