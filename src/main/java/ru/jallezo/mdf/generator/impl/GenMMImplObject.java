/*
 * Generates the Java source of the implementation class for one MOF metamodel class. The main
 * constructor opens the output file, writes the package line, the imports and the class
 * declaration, and then calls one emitter after another; each emitter appends methods to the same
 * class body through line, sblock/eblock and sif/eif, and the file is closed in a finally block.
 * Before any emitter runs, shared state is computed once: the sorted, read-only sets of instance
 * attributes and navigable opposite ends of the not-implemented classes, the composite ends, all
 * ends of the class and its supertypes, and the container map per composite end. Four association
 * generators (reference-list, set-set, reference-reference and list-set) and several API
 * generators use the same CommonState as this writer and add their cases to the same methods. The
 * emitted code covers containers and reuse, cloning, collection callbacks with undo, change log
 * and events, serialization, memory estimates and marker attributes.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofFile;
import javax.jmi.model.Operation;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.impl.object.GenImplInterface;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefListAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplRefRefAssociation;
import ru.jallezo.mdf.generator.impl.object.GenImplSetSetAssociation;
import ru.jallezo.mdf.generator.impl.object.GenMMImplObjectRefAPI;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.core.mm.container.MContainerImpl;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Tag;
import org.eclipse.core.runtime.Assert;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.UnresolvedProxyException;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import javax.jmi.model.DataType;
import ru.jallezo.mdf.mof.MOF;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collections;
import java.util.Date;
import javax.jmi.model.EnumerationType;
import ru.jallezo.mdf.ext.SimpleDate;
import vellavex.log.Log;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import javax.jmi.reflect.TypeMismatchException;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import javax.jmi.model.PrimitiveType;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorEnvironment;
import javax.jmi.model.Classifier;
import javax.jmi.model.StructuralFeature;
import ru.jallezo.mdf.impl.IMDFModelSerializationReader;
import ru.jallezo.mdf.impl.IMDFModelSerializationWriter;
import ru.jallezo.mdf.impl.MDFSizeCalculationStatistic;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;


/**
 * Extends the interface writer so that it can reuse the writer's output buffer and helpers such as
 * line, sif, vname, notImpl support and getAllSubTypes. The main constructor writes the whole
 * implementation file for one MofClass.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
    private static final boolean DEBUG = false;
    /**
     * The metamodel class whose implementation is being generated. notImpl() is computed from this
     * field, so it must be set before collectInstanceMembers runs; both constructors assign it
     * first.
     */
    public MofClass thisCls;
   /**
    * Holds the opposite end of every association end typed by a not-implemented class, i.e. the
    * roles this object navigates to. ModelElementComparator keeps the order stable, so the
    * generated members appear in the same order on every run. After collectInstanceMembers the
    * field is replaced by a read-only view.
    */
   protected Set< AssociationEnd > instanceOtherEnds  = new TreeSet< AssociationEnd >(new ModelElementComparator());
   /**
    * Holds the non-derived, instance-level attributes without the INTERNAL tag. Cleanup, cloning,
    * serialization helpers and commit iterate this set, so its comparator order fixes the order of
    * the emitted statements.
    */
   protected Set< Attribute >      instanceAttributes = new TreeSet< Attribute >(new ModelElementComparator());
    /**
     * The association generators are built in the main constructor after the composite ends are
     * known. In generateNotImplStructure, generateUpdateMDFContainer,
     * generateUpdateRelatedContainers and generateMorphRelatedObjects, all four receive the same
     * end pair. With the CommonState constructor they stay null.
     */
    protected GenImplRefRefAssociation genRefRef = null;
    protected GenImplSetSetAssociation genSetSet = null;
    protected GenImplRefListAssociation genRefList = null;
    protected GenImplListSetAssociation genListSet = null;
    protected GenImplInterface genImplInterface = null;
    /**
     * Maps each composite end of the class or of a supertype to a pair. The pair holds the
     * target's possible containers that are also containers of thisCls, together with the class in
     * which they were found. computeContainersByEnd fills it, and it is read-only afterwards.
     */
    private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> containersByEnd;
    /**
     * Holds every association end typed by thisCls or by any of its supertypes, as returned by
     * collectAllAssociationEnds; the list is read-only.
     */
    private List<AssociationEnd> associationEnds;
    private boolean behaviorHookFlag;
    private boolean businessHookEnabled;
    /**
     * Holds the composite ends among all ends of the class and its supertypes. These ends are
     * passed to the four association generators and drive the switch cases of
     * mdfPrepareElementBeforeLink and internalMorphReusedToRevisionBranch.
     */
    public List<AssociationEnd> _thisReuseAsssociationEnds;
    /**
     * True when the class is a MofFile. generateClassHeader then uses the file base class from the
     * gen.name.impl.file property instead of the object base class.
     */
    private boolean generateFileImpl;
    private boolean stateFlag = false;

    /**
     * Type filter that keeps only classes which are root of no container. Every class passed in
     * must have an entry, possibly empty, in getRootClassesToContainers, because the value is used
     * without a null check.
     */
    class RootClassTypesFilter implements GenMMInterfaceWriter.ITypesFilter {
        public boolean shouldAddType(MofClass mc)
        {
            Collection rootClassesToContainer = (Collection) _generator.getRootClassesToContainers().get(mc);
            if(rootClassesToContainer.size() > 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        }}

    /**
     * Type filter used in generatePrepareElementBeforeLink. It drops classes whose root container
     * is nested inside the given container, so those classes are not treated as elements of that
     * container.
     */
    class ContainedClassTypesFilter implements GenMMInterfaceWriter.ITypesFilter {
        private MofContainer container;
		ContainedClassTypesFilter(MofContainer container) {
			super();
			this.container = container;
		}

        public boolean shouldAddType(MofClass mc)
        {
            Collection rootClassesToContainer = (Collection) _generator.getRootClassesToContainers().get(mc);
            if(rootClassesToContainer != null)
            {
                if(rootClassesToContainer.size() > 0)
                {
                    // Only the first root container of the class is considered. A class with no
                    // map entry, or with an empty entry, is kept.
                    Object rootContainer = rootClassesToContainer.iterator().next();
                    if(container.getContainedMofContainers().contains(rootContainer))
                    {
                        return false;
                    }
                }
            }

            return true;
        }}

    /**
     * Kept as a field because generateInternalCommit later asks this generator for the names of
     * the flag blocks it created while generating the boolean accessors.
     */
    private GenAttributeAPI attribute_gen;
    private static int[] switchTable;

    /**
     * Runs the whole generation. The order of the calls below is the order of the members in the
     * generated class. The collections computed before prolog() must exist before any emitter
     * reads them, and the association generators must be built after collectCompositeEnds.
     */
    public GenMMImplObject(GenMM genHG, MofClass cls, JMIUtil jmi,
            boolean businessHookEnabled,
            boolean behaviorHookFlag) throws IOException, GGenException {
        // Opens the target file in the class package of the container; the file name is the
        // implementation class name with the .java suffix.
        super(genHG, jmi.javaClassPackage(container(cls)),
                jmi.nameOfClass(getName(jmi, cls)) + ".java", jmi);

        try {
            thisCls = cls;
            this.generateFileImpl = thisCls instanceof MofFile;

            this.businessHookEnabled = businessHookEnabled;
            this.behaviorHookFlag = behaviorHookFlag;

            // One CommonState links every helper generator to this writer's character buffer,
            // iteration counter and indentation level, so their output goes into the same file at
            // the current nesting depth.
            CommonState state = new CommonState(genHG, jmi, _charArray, _iterNum, _indentLevel);
            GenMdfAPI mdfAPI = new GenMdfAPI(state, thisCls, instanceAttributes, instanceOtherEnds, false);
            GenMdfFileAPI mdfFileAPI = new GenMdfFileAPI(state, thisCls);
            attribute_gen = new GenAttributeAPI(state, thisCls, ScopeKindEnum.INSTANCE_LEVEL);
            GenMDFReuseUnit reuseUnit = new GenMDFReuseUnit(state, thisCls);

            GenMMImplObjectRefAPI ref_jmi_gen = new GenMMImplObjectRefAPI(state, thisCls);

            // Must run before the four association generators are constructed, because each of
            // them receives _thisReuseAsssociationEnds.
            collectCompositeEnds();

            genRefRef = new GenImplRefRefAssociation(state, thisCls, _thisReuseAsssociationEnds);

            genSetSet = new GenImplSetSetAssociation(state, thisCls, _thisReuseAsssociationEnds);

            genRefList = new GenImplRefListAssociation(state, thisCls, _thisReuseAsssociationEnds);
            genListSet = new GenImplListSetAssociation(state, thisCls, _thisReuseAsssociationEnds);

            genImplInterface = new GenImplInterface(state, thisCls);

            // associationEnds must be set before computeContainersByEnd runs, and
            // genCompositeContainerUpdates and writeEstimatedMemoryUsage read it later.
            associationEnds = collectAllAssociationEnds();

            containersByEnd = computeContainersByEnd();

            // Has to come before every emitter that iterates instanceAttributes or
            // instanceOtherEnds; after this call both fields reject further additions.
            collectInstanceMembers();// collect instance members for further use in the methods

            // generateClassHeader writes the package line, the imports and the class declaration.
            // The sblock that follows opens the class body, which the eblock at the end closes.
            prolog();
            generateClassHeader();

            sblock();
            // The empty suffix yields the plain implementation class name for the constructor
            // declarations.
            generateConstructors(thisCls, "");

            generateIsPossibleContainerRoot(thisCls);

            // notImpl() supplies the classes whose attributes and ends the generated
            // mdfReplaceData moves from its source object.
            generateMdfReplaceData(notImpl());

            generateNotImplStructure();

            generateContainerSupport();

            genCompositeContainerUpdates();

            // The three contents methods differ only in how they read the children: through public
            // getters, through the loaded-artifact helpers, or through internal getters that may
            // return proxies.
            writeGetElementContents();
            writeGetLoadedElementContents();
            writeGetInternalElementContents();

            writeContainsInvisibleElements();

            mdfGetInterfaceClass(thisCls);

            writeDetachModelReferences();

            generateInternalElementHandlers();

            generateCanBeElementAddedMethod();
            generateCanBeElementRemovedMethod();
            generateElementAddedMethod();
            generateElementRemovedSwitch();
            genElementSetAt();
            mdfAPI.generate();
            attribute_gen.generate();

            generateCleanup();
            generateGetInitialValue();

            ref_jmi_gen.generate();

            mdfFileAPI.generate();

            reuseUnit.generate();

            genListSet.generateInternalGetOppositeCollection();

            generateMdfIsReuseableMethod();

            // The clone group emits the mdfClone variants with internalClone, then
            // cloneAttributes, cloneChildren and cloneSameContainer, all called from internalClone
            // or from the clone environment.
            generateMdfCloneMethods();
            generateCloneAttributesMethod();
            generateCloneChildren();
            generateCloneSameContainer();

            generateInternalCloneRelations();

            generateTaggedRelationSwitches();

            generateInternalCollectMethods();

            generateLinkedWithMethods();
            generateMDFHasChildren();
            generateNeedsContextCopyWhileCloning();

            generateMDFGetAttributes();

            // writeAttributes and readAttributes are generated from one shared attribute set, so
            // they handle the fields in the same order.
            generateSerialization();

            writeCalculateMemoryUsage();
            writeEstimatedMemoryUsage();
            writeMarkedAsChanged();

            generateResetMarkerAttributes();

            // internalCommit is only emitted when time slices are generated;
            // generateInternalCommit also checks the flag itself.
            if (_jmi.isGenerateTimeSlice()) {
                generateInternalCommit();
            }

            eblock();
        } finally {
            close();
        }
    }

    /**
     * Emits updateMDFContainerFor methods for ends of a subclass. A class without supertypes
     * returns at once, so only subclasses get these methods from here.
     */
    private void genCompositeContainerUpdates() {
        if (thisCls.getSupertypes().size() == 0) {
            return;
        }

        Set associationEnds = new TreeSet(new ModelElementComparator());

        // Copies the ends into a fresh sorted set, so the removals below leave the read-only
        // associationEnds list untouched.
        associationEnds.addAll(this.associationEnds);

        // ends already handled by supertypes are not generated again
        for (Iterator notImplIter = notImpl().iterator(); notImplIter.hasNext();) {
            for (Iterator elementsIter = _jmi.elementsByType((MofClass) notImplIter
                    .next()).iterator(); elementsIter.hasNext();) {
                Object element = elementsIter.next();
                if (element instanceof AssociationEnd) {
                    associationEnds.remove(element);
                }
            }
        }

        // For each remaining end whose opposite end is composite, an instance of this class is a
        // part of the opposite object, so one updateMDFContainerFor method is emitted. onArray is
        // false here, so that method has no super call.
        for (Iterator iter = associationEnds.iterator(); iter.hasNext();) {
            AssociationEnd end = (AssociationEnd) iter.next();
            AssociationEnd otherAssociationEnd = _jmi.oppositeEnd(end);
            if (otherAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
                genUpdateMDFContainerForAssociationEnd(end, otherAssociationEnd, false);
            }
        }
    }

    /**
     * Builds an instance on an existing CommonState. Only thisCls and the two member sets are
     * filled; the association generators, containersByEnd and associationEnds stay null, and this
     * constructor emits nothing itself.
     */
    public GenMMImplObject(CommonState state, MofClass thisCls) {
        super(state);
        this.thisCls = thisCls;
        collectInstanceMembers();
    }

    /**
     * Returns true if any not-implemented class of cls has a non-derived association whose
     * opposite end is an ordered list. The result decides whether elementSetAt is generated at all
     * and whether it delegates to super.
     */
    private boolean hasListAssociationEnd(MofClass cls) {
        for (Iterator notImplIter = utilNotImpl(cls, extendedClass(cls)).iterator();
                notImplIter.hasNext();) {
            for (Iterator elementsIter = _jmi.elementsByType((MofClass) notImplIter
                    .next()).iterator(); elementsIter.hasNext();) {
                Object element = elementsIter.next();
                if (element instanceof AssociationEnd) {
                    AssociationEnd otherEnd = _jmi.oppositeEnd((AssociationEnd) element);
                    if (!((Association) otherEnd.getContainer()).isDerived()
                            && _jmi.isList(otherEnd)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Emits elementSetAt, which handles a list position being replaced. There is one case per list
     * collection id, for roles and for multi-valued list attributes, and unknown ids go to the
     * default branch.
     */
    private void genElementSetAt() {
        if (!hasListAssociationEnd(thisCls)) {
            return;
        }

        line("public void elementSetAt("
                + MDFListImpl.class.getCanonicalName()
                + " list, int collectionId, int position, Object removed, Object added)");

        sblock();

        line("switch(collectionId)");

        sblock();

        // Maps each collection id to the feature that produced its case. When an id comes up
        // again, through another not-implemented class or through the attribute loop, only a
        // comment is written, because a duplicate case label would not compile.
        Map products = new HashMap();

        for (Iterator notImplIter = notImpl().iterator(); notImplIter.hasNext();) {
            for (Iterator elementsIter = _jmi.elementsByType((MofClass) notImplIter
                    .next()).iterator(); elementsIter.hasNext();) {
                Object element = elementsIter.next();
                if (element instanceof AssociationEnd) {
                    AssociationEnd end = (AssociationEnd) element;
                    AssociationEnd otherEnd = _jmi.oppositeEnd(end);
                    if (!((Association) otherEnd.getContainer()).isDerived()
                            && _jmi.isList(otherEnd)) {
                        String type = _jmi.genCollectionId(otherEnd);
                        if (products.get(type) == null) {
                            products.put(type, otherEnd);
                            setAtCase(end, otherEnd);
                        } else {
                            line("// ignore elementSetAtCase30 for " + type);
                        }
                    }
                }
            }

            // This attribute loop runs once per not-implemented class but always iterates thisCls,
            // so from the second pass on every id is already in products and only comments are
            // emitted.
            for (Iterator i = thisCls.getContents().iterator(); i.hasNext();) {

                Object feature = i.next();

                if (feature instanceof Attribute) {
                    Attribute att = (Attribute) feature;

                    if (_jmi.isList(att)) {
                        String type = _jmi.genCollectionId(att);
                        if (products.get(type) == null) {
                            products.put(type, att);
                            attributeSetAtCase((Attribute) feature);
                        } else {
                            line("// ignore elementSetAtCase31 for " + type);
                        }
                    }
                }
            }
        }

        // Builds the default branch. It delegates to super only when a not-implemented parent
        // other than thisCls also has a list end, and the break keeps it to at most one default
        // line.
        Set notImpModelParents = notImpl();

        notImpModelParents.remove(thisCls);

        Iterator notImplIter = notImpModelParents.iterator();

        while (notImplIter.hasNext()) {
            MofClass supercls = (MofClass) notImplIter.next();
            if (hasListAssociationEnd(supercls)) {
                line("default: super.elementSetAt(list, collectionId, position, removed, added);");
                break;
            }
        }

        eblock();

        eblock();
    }

    /**
     * Collects the public, instance-level operations of cls and lets GenImplOperation emit their
     * implementations; private and classifier-level operations are skipped.
     */
    private void genOperations(MofClass cls) throws IOException {
        Collection ops = new ArrayList();

        for (Iterator contents = cls.getContents().iterator(); contents.hasNext();) {
            Object feature = contents.next();
            if (feature instanceof Operation) {
                Operation op = (Operation) feature;
                if (op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS) {
                    if (op.getScope() == ScopeKindEnum.INSTANCE_LEVEL) {
                        ops.add(op);
                    }
                }
            }
        }

        // A fresh CommonState taken from the current buffer and indentation makes the operation
        // code appear at the current position in the class body.
        CommonState state = new CommonState(getGenerator(), _jmi, _charArray, _iterNum, _indentLevel);
        GenImplOperation ops_gen = new GenImplOperation(state, ops);
        ops_gen.generate();
    }

    /**
     * Emits mdfGetInterfaceClass, which returns the class literal of the generated interface,
     * qualified with the interface package of the class's container.
     */
    public void mdfGetInterfaceClass(MofClass cls) {
        line("public Class mdfGetInterfaceClass()");
        sblock();
        line("return " + this._jmi.javaInterfacePackage(container(cls)) + "." + _jmi.nameOfInterface(cls) + ".class;");
        eblock();
    }

    /**
     * Emits the public constructor (r) and the protected constructor (r, uuid, xmiid). With
     * container support it also emits the container-aware constructors and the
     * handleMDFContainerCreation override.
     */
    @Override
    public void generateConstructors(ModelElement modelElement, String suffix) {

        // With container support, the container-aware constructors are written before the plain
        // ones.
        if (_jmi.isGenerateContainerSupport()) {
            genContainerConstructors(modelElement, suffix);
        }

        line(
                "public "
                + _jmi.nameOfClass(name(modelElement), suffix)
                + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r)");

        sblock();

        line("super(r);");

        // Only attributes tagged AUTO_VALUE_CREATION or AUTO_VALUE_ID produce code here, and that
        // code runs only when change documentation is needed.
        generateAutoValueSetters();

        genStructuredSyncCheckRegistration(modelElement);

        eblock();

        // The protected constructor passes the given identity straight to the superclass. Unlike
        // the public constructor, it runs neither the auto-value setters nor the structured-sync
        // registration.
        line(
                "protected "
                + _jmi.nameOfClass(name(modelElement), suffix)
                + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, String uuid, String xmiid)");

        sblock();

        line("super(r,uuid,xmiid);");

        eblock();

        if (_jmi.isGenerateContainerSupport()) {
            genContainerCreation(modelElement);
        }
    }

    /**
     * Emits handleMDFContainerCreation for a concrete class that can be root of a container. The
     * method decides whether the new object gets a container type, a container instance, or
     * neither.
     */
    private void genContainerCreation(ModelElement modelElement) {
        if (!(modelElement instanceof MofClass)) {
            return;
        }

        MofClass mofClass = (MofClass) modelElement;

        // Abstract classes are never instantiated, so they get no handleMDFContainerCreation
        // override.
        if (mofClass.isAbstract()) {
            return;
        }

        Collection containers = (Collection) _generator.getRootClassesToContainers().get(mofClass);

        final String fullQualifiedInterfaceName = _jmi.getFullQualifiedInterfaceName((MofClass) modelElement);

        // A class that is root of no container gets no override. A class that is root of several
        // containers records a generation error but still uses the first container of the
        // collection.
        if (containers.size() > 0) {
            if (containers.size() > 1) {
                List containerNames = new ArrayList(containers.size());
                for (Iterator i = containers.iterator(); i.hasNext();) {
                    MofContainer container = (MofContainer) i.next();
                    containerNames.add(container.getName());
                }
                _generator.addError("class {0} can be root of multiple containers: {1}",
                        mofClass.getName(), containerNames);
            }

            MofContainer container = (MofContainer) containers.iterator().next();

            line("// will be called by the constructor of MDFObjectImpl");

            line("protected void handleMDFContainerCreation("
                    + MDFOutermostPackageImpl.class.getCanonicalName() + " r, "
                    + MContainerType.class.getCanonicalName()
                    + "<?> containerType, boolean createContainer, String contextUUID)");

            sblock();

            sif("!createContainer");

            line("return;");

            eif();

            // Model roots always get a container instance: the type is flagged as model-root
            // container, and a missing context UUID is created, so the instance has an identity.
            if (_generator.hasTag(mofClass, MDFTag.MODEL_ROOT, true)) {
                line(MContainerType.class.getCanonicalName() + "<" + fullQualifiedInterfaceName
                        + "> mofContainerType = containerType != null ? containerType.castTo("
                        + fullQualifiedInterfaceName + ".class)"
                        + " : new " + MContainerTypeImpl.class.getCanonicalName()
                        + "<" + fullQualifiedInterfaceName + ">(" + fullQualifiedInterfaceName + ".class"
                        + ", r);");

                line("((" + MContainerTypeImpl.class.getCanonicalName() + ") mofContainerType).mdfSetModelRootContainer(true);");

                sif("contextUUID == null");
                line("contextUUID = " + UUIDFactory.class.getCanonicalName() + ".createUUID();");
                eif();

                genContainerName(container);

                genReusedContainerInstance(fullQualifiedInterfaceName);
            } else {
                line(MContainerType.class.getCanonicalName() + "<" + fullQualifiedInterfaceName
                        + "> mofContainerType = containerType != null ? containerType.castTo("
                        + fullQualifiedInterfaceName + ".class)"
                        + " : new " + MContainerTypeImpl.class.getCanonicalName()
                        + "<" + fullQualifiedInterfaceName + ">(" + fullQualifiedInterfaceName + ".class"
                        + ", r);");

                genContainerName(container);

                sif("contextUUID != null");

                genReusedContainerInstance(fullQualifiedInterfaceName);

                pelse();

                line("mofContainerType.mdfSetRoot(this);");
                line("mofContainerType.mdfAddContainedElement(this);");
                line("_mdfContainer = mofContainerType;");

                eif();
            }

            // Both branches register the container type with the outermost package as a reusable
            // container.
            line("r.addReusableContainer(mofContainerType);");

            eblock();
        }
    }

    /**
     * Emits the creation of a container instance from mofContainerType, using the context UUID.
     * The instance gets this object as root and member, is registered as reused and is stored in
     * _mdfContainer. The surrounding emitted code must already declare mofContainerType and
     * contextUUID.
     */
    private void genReusedContainerInstance(final String fullQualifiedInterfaceName) {
        line(MContainerInstance.class.getCanonicalName() + "<" + fullQualifiedInterfaceName
                + "> mofContainerInstance = mofContainerType.mdfNewInstance();");

        line("mofContainerInstance.setUUID(contextUUID);");
        line("mofContainerInstance.mdfSetRoot(this);");
        line("mofContainerInstance.mdfAddContainedElement(this);");

        line("r.addReusedContainer(mofContainerInstance);");

        line("_mdfContainer = mofContainerInstance;");
    }


    /**
     * Emits the name assignment of the container type; the MOF container name appears as a string
     * literal.
     */
    private void genContainerName(MofContainer container) {
        line("mofContainerType.mdfSetName(\"" + container.getName() + "\");");
    }

    /**
     * Emits two constructors. One puts the new object into a given container, first taking it out
     * of any container it already belongs to after super(r). The other is the four-argument
     * constructor that internalClone uses with a container type.
     */
    private void genContainerConstructors(ModelElement modelElement, String suffix) {
        line("// generated by " + this.getClass().getSimpleName() + "#generateConstructors");

        line(
                "public "
                + this._jmi.nameOfClass(name(modelElement), suffix)
                + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, "
                + MContainer.class.getCanonicalName() + " mdfContainer)");

        sblock();

        line("super(r);");

        sif("_mdfContainer != null");

        line("_mdfContainer.mdfRemoveContainedElement(this);");

        eif();

        line("_mdfContainer = mdfContainer;");
        line("_mdfContainer.mdfAddContainedElement(this);");

        eblock();

        final String qualifiedClassName = _jmi.nameOfClass(name(modelElement), suffix)
                + "(" + MDFOutermostPackageImpl.class.getCanonicalName()
                + " r, " + MContainerType.class.getCanonicalName()
                + "<?> containerType, boolean createContainer, String contextUUID)";

        line(
                "public " + qualifiedClassName);

        sblock();

        // The four-argument constructor forwards the container decision to the superclass and then
        // runs the same auto-value and structured-sync steps as the public one-argument
        // constructor.
        line("super(r, containerType, createContainer, contextUUID);");

        generateAutoValueSetters();

        genStructuredSyncCheckRegistration(modelElement);

        eblock();
    }

    /**
     * Emits the typed mdfClone overloads, mdfCloneForReusage and internalClone. internalClone
     * creates one clone, decides its container and identity, registers it in the environment and
     * triggers copying of attributes and same-container content.
     */
    private void generateMdfCloneMethods () {

        String intfName=_jmi.getFullQualifiedInterfaceName(thisCls);

        line("public "+intfName+" mdfClone("+
            "boolean withAttributes, " + "boolean withChildren, " + "boolean withSameContainer, " + "boolean copyExternalRelations, boolean preserveElementUUIDs, "+ MContainer.class.getCanonicalName()+"<?> containerToLinkWith, "+MDFOutermostPackage.class.getCanonicalName()+" destinationOutermostPackage)");
        sblock();
        // The first overload fills revision and branch with null and delegates to the
        // nine-argument overload, which casts the superclass result to the interface type.
        line("return this.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, (String) null, null, containerToLinkWith, destinationOutermostPackage);");
        eblock();

        line("public "+intfName+" mdfClone("+
            "boolean withAttributes, " + "boolean withChildren, " + "boolean withSameContainer, " + "boolean copyExternalRelations, boolean preserveElementUUIDs, String destinationRevision, String destinationBranch, "+ MContainer.class.getCanonicalName()+"<?> containerToLinkWith, "+MDFOutermostPackage.class.getCanonicalName()+" destinationOutermostPackage)");
        sblock();
        line("return ("+intfName+") super.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, destinationRevision, destinationBranch, containerToLinkWith, destinationOutermostPackage);");
        eblock();

        // The revision-incrementor variant differs from the string variant only in how the
        // destination revision is passed.
        line("public "+intfName+" mdfClone("+
            "boolean withAttributes, " + "boolean withChildren, " + "boolean withSameContainer, " + "boolean copyExternalRelations, boolean preserveElementUUIDs, "+ MDFObject.IRevisionIncrementor.class.getCanonicalName()+" revisionIncrementor, String destinationBranch, "+ MContainer.class.getCanonicalName()+"<?> containerToLinkWith, "+MDFOutermostPackage.class.getCanonicalName()+" destinationOutermostPackage)");
        sblock();
        line("return ("+intfName+") super.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, revisionIncrementor, destinationBranch, containerToLinkWith, destinationOutermostPackage);");
        eblock();

        line("public " + intfName+" mdfCloneForReusage(" + MContainer.class.getCanonicalName()+"<?> parentContainer, " + MDFObject.class.getCanonicalName()+" newParent)");
        sblock();
        // Reuse-unit containers, tagged RU_AGGREGATION_CONTAINER, refuse plain reuse unless the
        // repository runs with disabled reuse ignored; mdfCloneReuseUnit is the intended path for
        // them.
        if (_generator.hasTag(thisCls, MDFTag.RU_AGGREGATION_CONTAINER)) {
            sif ("!repository.isExecWithIgnoreDisabledReuseByBranching()");
            line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"Reuse of ReuseUnit not allowed, use mdfCloneReuseUnit instead\");");
            eif();
            line ("return ("+intfName+") super.mdfCloneForReusage(parentContainer, newParent);");
        } else {
            line ("return ("+intfName+") super.mdfCloneForReusage(parentContainer, newParent);");
        }
        eblock();

        // internalClone is the work horse behind all mdfClone variants; it receives the cloning
        // options and maps through the clone environment.
        line("public "+intfName+" internalClone("+
            MDFObjectImpl.CloneEnvironment.class.getCanonicalName()+" cloneEnvironment" +
            ")");
        sblock();
        line("boolean forceCheckout = false;");
        // Abstract classes emit a body that always throws UnsupportedOperationException; concrete
        // classes build the clone in the else branch.
        if (thisCls.isAbstract ()) {
            line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"no cloning supported in abstract class\");");
        } else {
            // Reusing a non-reusable object inside the same outermost package is only allowed
            // while the repository ignores disabled reuse. In that case forceCheckout is set, and
            // the result is later marked as needing a branch.
            sif("!cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment.isReuse(this)");
            sif ("!this.mdfIsReuseable()");
            sif ("!repository.isExecWithIgnoreDisabledReuseByBranching()");
            line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"reuse is not supported for this object\");");
            eif();
            line ("forceCheckout = true;");
            eif();
            line("logArtifactReused();");
            eif();
            String objectImplInternalClassName;
            // With business hooks enabled, the clone is created from the behaviour hook class, and
            // its additional data is copied over; otherwise it is created from the implementation
            // class.
            if ( businessHookEnabled ) {
                objectImplInternalClassName = _jmi.getPackageOfBehaviorHookClass(thisCls, behaviorHookFlag)+"."+_jmi.getNameOfBehaviorHookClass(thisCls, behaviorHookFlag);
            } else {
                objectImplInternalClassName = _jmi.nameOfClass ( name(thisCls) , "" );
            }
            line(objectImplInternalClassName+" result;");
            // On reuse the clone keeps the identity and takes this object's version id; otherwise
            // it gets a new UUID. With container support the UUID may then be replaced by that of
            // the container type.
            line("String uuid = cloneEnvironment.isReuse(this) ? this.mdfGetVersionID() : "+UUIDFactory.class.getCanonicalName()+".createUUID();");

            // Without container support, the clone is created with the destination package only,
            // and no container logic is emitted.
            if ( !_jmi.isGenerateContainerSupport() ) {
                line("result = new "+objectImplInternalClassName+"((" + MDFOutermostPackageImpl.class.getCanonicalName()+") cloneEnvironment._destinationOutermostPackage);");
                if ( businessHookEnabled ) {
                    line("result.businesshookMDFSetAdditionalData((("+objectImplInternalClassName+") this).businesshookMDFGetAdditionalData());");
                }
            } else {
                // A given container to link with is used once and then cleared in the environment,
                // so clones created later in the same run do not join it as well.
                sif("cloneEnvironment._containerToLinkWith != null");
                line("result = new "+objectImplInternalClassName+"((" + MDFOutermostPackageImpl.class.getCanonicalName()+") cloneEnvironment._destinationOutermostPackage, cloneEnvironment._containerToLinkWith);");
                line("cloneEnvironment._containerToLinkWith = null;");
                pelse();
                line(MContainerType.class.getCanonicalName()+"<?> containerType = null;");
                // A new container is created only when this object is root of its container. On
                // reuse the container type is shared; for a copy it is cloned.
                line("boolean createContainer = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetRoot() == this;");
                sif("createContainer");
                sif("cloneEnvironment.isReuse(this)");
                line("containerType = this.mdfGetMDFContainer() != null ? this.mdfGetMDFContainer().mdfGetContainerType() : null;");
                pelse();
                line("containerType = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetContainerType() != null ? this.mdfGetMDFContainer().mdfGetContainerType().clone(): null;");
                line();
                eif();
                eif();
                // For a foreign destination package, an existing reusable container with the same
                // UUID is preferred. Otherwise a new type for the same root type gets the UUID
                // and, on reuse, also the source revision and branch.
                sif("containerType != null && cloneEnvironment._foreignDestinationOutermostPackage");
                String containerTypeImplClassName = MContainerTypeImpl.class.getCanonicalName();
                line(MContainerType.class.getCanonicalName()+"<?> existingContainer = cloneEnvironment._destinationOutermostPackage.getReusableContainerByUUID(uuid);");
                sif("existingContainer == null");
                line("containerType = new "+containerTypeImplClassName+"(containerType.mdfGetRootType(),cloneEnvironment._destinationOutermostPackage);");
                line ("containerType.setUUID(uuid);");
                sif("cloneEnvironment.isReuse(this)");
                line ("containerType.mdfSetRevision(this.mdfGetRevision());");
                line("containerType.mdfSetBranch(this.mdfGetBranch());");
                eif();
                pelse();
                line("containerType = existingContainer;");
                eif();
                eif();
                
                // Let revision and branch handling adjust the container type
                line("containerType = internalHandleRevisionBranchWhileCloning(containerType,cloneEnvironment,uuid);");
                
                // The object's UUID follows the container type, so a root and its container type
                // end up with one identity.
                sif("containerType != null");
                line("uuid = containerType.getUUID();");
                eif();
 
                // An instance is requested when the environment asks for instances or when the
                // source already lives in a container instance. Its context UUID is kept only for
                // foreign packages with _preserveContextUUID; in every other case a new one is
                // generated.
                line("boolean createInstance = cloneEnvironment._createInstances || this.mdfGetMDFContainer() instanceof "+MContainerInstance.class.getCanonicalName()+"<?>;");
                line ("String contextUUID = null;");
                sif ("createInstance");
                line("contextUUID = cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveContextUUID ? this.mdfGetMDFContainer().getUUID():"+UUIDFactory.class.getCanonicalName()+".createUUID();");
                eif();

                line("result = new "+objectImplInternalClassName+"((" + MDFOutermostPackageImpl.class.getCanonicalName()+") cloneEnvironment._destinationOutermostPackage, containerType, createContainer, contextUUID);");
                eif();

                if ( businessHookEnabled ) {
                    line("result.businesshookMDFSetAdditionalData((("+objectImplInternalClassName+") this).businesshookMDFGetAdditionalData());");
                }
                // Synchronization of the clone's container is switched off right after creation.
                sif("result.mdfGetMDFContainer() != null");
                line("((" + MContainerImpl.class.getCanonicalName()+"<?>) result.mdfGetMDFContainer()).deactivateSynchronization();");
                eif();
            }

            // An XMI id is set only when the source has one. It is copied for foreign packages
            // with _preserveXMIIDs; otherwise a new one is generated.
            sif("this.getXMIID() != null");
            sif("cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment._preserveXMIIDs");
            line("result.setXMIID(this.getXMIID());");
            pelse();
            line("result.mdfGenXmiId();");
            eif();
            eif();
            line("result.mdfInternalSetUUID(uuid);");
            if ( _jmi.isGenerateContainerSupport() ) {
                sif("result.mdfGetMDFContainer() != null");
                line("cloneEnvironment._mdfContainers.add(result.mdfGetMDFContainer());");
                eif();
            }
            // The clone is registered in both maps before attributes and children are copied.
            // Recursive calls, such as cloneChildren looking up _originalToClone, then find it
            // instead of cloning this object a second time.
            line("cloneEnvironment._clonesToOriginal.put(result, this);");
            line("cloneEnvironment._originalToClone.put(this, result);");
            sif("cloneEnvironment._withAttributes");
            line ("cloneAttributes(result,cloneEnvironment);");
            eif();
            sif("cloneEnvironment._reattachFiles");
            line ("reattachFiles(result);");
            eif();
            // forceCheckout is set only in the reuse branch above; in that case the result is
            // recorded as an artifact that requires a branch.
            sif ("forceCheckout");
            line ("repository.getIgnoreDisabledReuseByBranching().putArtifactRequiringBranch(result);");
            eif();
            if ( _jmi.isGenerateContainerSupport() ) {
                sif("cloneEnvironment._withSameContainer");
                line("cloneSameContainer(cloneEnvironment, result);");
                eif();
            }
            line ("return result;");
        }
        eblock();

    }

    /**
     * Emits mdfIsReuseable only with container support and only for classes tagged REUSEABLE. The
     * tag's single value becomes a literal: "true" in any letter case gives true, and any other
     * text gives false, e.g. "yes" gives false.
     */
    private void generateMdfIsReuseableMethod () {
        if ( _jmi.isGenerateContainerSupport() ) {
                Tag reuseableTag = _generator.getTag(thisCls, MDFTag.REUSEABLE);
                if ( reuseableTag != null ) {
                    line("@Override");
                    line ("public boolean mdfIsReuseable()");
                    sblock();
                    List values = reuseableTag.getValues();
                    // The REUSEABLE tag must carry exactly one value; otherwise the assertion
                    // fails during generation.
                    Assert.isTrue( values.size() == 1 );
                    Boolean booleanVal = Boolean.valueOf((String) values.get(0));
                    line ("return "+Boolean.toString(booleanVal.booleanValue())+";");
                    eblock();
                }
        }
    }

    /**
     * Emits cloneAttributes, which copies the own non-volatile attributes to the destination under
     * the environment's options and then lets super copy the inherited ones.
     */
    private void generateCloneAttributesMethod() {
        line ("protected void cloneAttributes(" + _jmi.nameOfClass(name(thisCls), "") + " destination," + MDFObjectImpl.CloneEnvironment.class.getCanonicalName()+" cloneEnvironment)");
        sblock();
        Set<Attribute> confAttrs = new TreeSet<Attribute>(new ModelElementComparator());
        Set<Attribute> attrsWithoutContext = new TreeSet<Attribute>(new ModelElementComparator());
        Set<Attribute> attrsWithForceContext = new TreeSet<Attribute>(new ModelElementComparator());
        // Volatile attributes are never copied. Configuration attributes are sorted into three
        // sets and emitted after the ordinary ones; every other attribute is emitted on the spot.
        for (Attribute attr : instanceAttributes) {
            if ( ((MOFAttributeImpl) attr).isVolatile() ) {
                continue;
            }
            if ( attr.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE ||
                 attr.getAttributeKind() == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
                if ( _generator.hasTag(attr, MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT) ) {
                    attrsWithoutContext.add(attr);
                    continue;
                }
                if ( _generator.hasTag(attr, MDFTag.FORCE_ATTRIBUTE_COPY_CONTEXT)) {
                    attrsWithForceContext.add(attr);
                    continue;
                }
                confAttrs.add(attr);
                continue;
            }
            // Creation and last-modification auto values are copied only with _preserveAutoValues.
            // An auto ID is copied on reuse or with _preserveAutoValues. An attribute with several
            // of these tags gets the guards nested.
            boolean isAutoAttribute = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION ) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION );
            if ( isAutoAttribute ) {
                sif("cloneEnvironment._preserveAutoValues");
            }
            if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) {
                sif("cloneEnvironment.isReuse(this) || cloneEnvironment._preserveAutoValues");
            }
            line ("// "+attr.getName());
            // Each copy is further limited by cloneEnvironment.cloneAttribute for the attribute's
            // name, so callers can filter out single attributes.
            sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
            line(cloneAttributeLine(attr));
            eif();
            if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) {
                eif();
            }
            if ( isAutoAttribute ) {
                eif();
            }
        }
        line("//handle configuration-attributes");
        // Plain configuration attributes are copied only with _copyContextAttributes, and inside
        // this block an auto ID is copied only when not reusing.
        if (!confAttrs.isEmpty()) {
            sif("cloneEnvironment._copyContextAttributes");
            for (Attribute attr : confAttrs) {
                boolean isAutoAttribute = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION )
                || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION );
                if ( isAutoAttribute ) {
                    sif("cloneEnvironment._preserveAutoValues");
                }
                if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) {
                    sif("!cloneEnvironment.isReuse(this)");
                }
                line ("// "+attr.getName());
                sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");

                line(cloneAttributeLine(attr));
                eif();
                if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) {
                    eif();
                }
                if ( isAutoAttribute ) {
                    eif();
                }
            }
            eif();
        }
        // Attributes tagged FORCE_ATTRIBUTE_COPY_CONTEXT are also copied when
        // _considerForceAttributeCopyContext is set, even without _copyContextAttributes.
        for (Attribute attr : attrsWithForceContext) {
            sif("cloneEnvironment._copyContextAttributes || cloneEnvironment._considerForceAttributeCopyContext");
            line("// "+attr.getName()+" Tags: "+MDFTag.FORCE_ATTRIBUTE_COPY_CONTEXT.getTagName());
            sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
            line(cloneAttributeLine(attr));
            eif();
            eif();
        }
        // Attributes tagged DENY_ATTRIBUTE_COPY_CONTEXT need _copyContextAttributes and are
        // skipped whenever _considerDenyAttributeCopyContext is set.
        for (Attribute attr : attrsWithoutContext) {
            sif("!cloneEnvironment._considerDenyAttributeCopyContext && cloneEnvironment._copyContextAttributes");

            line("// "+attr.getName()+" Tags: "+MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT.getTagName());
            sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
            line(cloneAttributeLine(attr));
            eif();
            eif();
        }
        // Attributes of classes implemented by the extended class are copied by this super call,
        // after the own ones.
        line("super.cloneAttributes(destination,cloneEnvironment);");
        eblock();
    }

    /**
     * A single-valued attribute becomes a destination mutator call whose argument is this object's
     * accessor expression.
     */
    private String cloneAttributeLine(Attribute attr) {
        // A multi-valued attribute has no setter: the destination's collection takes the values.
        if (_jmi.isMultiple(attr)) {
            return "collectionSetting(destination." + _jmi.accessor(attr) + ", " + _jmi.accessor(attr) + ");";
        }
        return "destination." + _jmi.mutator(attr, _jmi.accessor(attr)) + ";";
    }

    /**
     * Emits cloneChildren, which clones the composite children of this object into the target and,
     * with _withChildren, descends into each new child clone.
     */
    private void generateCloneChildren() throws GGenException {
        line("@Override");
        line("public void cloneChildren(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + MDFObject.class.getCanonicalName() + " target)");

        sblock();
        // The super call is emitted only with the implementation hierarchy enabled and an extended
        // class, so inherited composite children are cloned there.
        if (_jmi.isImplHierarchieEnabled()) {
          if(extendedClass(thisCls) != null){
            line("super.cloneChildren(cloneEnvironment, target);");
          }
        }

        line(_jmi.nameOfClass(name(thisCls), "") + " destination = (" + _jmi.nameOfClass(name(thisCls), "") + ") target;");

        // Only composite ends of not-implemented classes produce code. The child role is the
        // opposite end, and its internal field is checked for null before anything else.
        for (MofClass mc : notImpl()) {
            for (TypedElement element : (Collection<TypedElement>) _jmi.elementsByType(mc)) {
                if (element instanceof AssociationEnd) {
                    AssociationEnd end = (AssociationEnd) element;
                    if (end.getAggregation() == AggregationKindEnum.COMPOSITE) {
                        AssociationEnd oppositEnd = _jmi.oppositeEnd(end);
                        sif(vnameInternalValue(oppositEnd) + " != null");

                        if(_jmi.isMulti(oppositEnd)) {
                            // Хоть один дочерний элемент не доступен для чтения - отказываемся клонировать
                            sif("((" + MDFListImpl.class.getCanonicalName() + ")" + vnameValue(oppositEnd) + ").containsInvisibleElements()");
                            line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
                            eif();

                            // Iterates over a toArray() snapshot, so the source collection may
                            // change while its children are cloned.
                            line("for(Object element : " + vnameValue(oppositEnd) + ".toArray())");
                            sblock();
                            line(MDFObjectImpl.class.getCanonicalName() + " mdfObjectToClone = " + "(" + MDFObjectImpl.class.getCanonicalName() + ") element;");
                            // doClone lets the environment skip single children. An existing clone
                            // from _originalToClone is reused, so a child reached twice is cloned
                            // only once.
                            sif("cloneEnvironment.doClone(mdfObjectToClone)");
                            line(MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
                            line("boolean preserveElementUUIDs = localCloneEnvironment.isReuse(this);");
                            String  cloneType = _jmi.getFullQualifiedInterfaceName((MofClass)oppositEnd.getType());
                            line(cloneType + " clone = " + "(" + cloneType + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
                            line("boolean isCloneExisting = true;");
                            sif("clone == null");
                            line("isCloneExisting = false;");
                            // A child in a different container gets a copy of the environment, so
                            // settings changed for that child do not leak back into the parent's
                            // environment.
                            sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
                            line("localCloneEnvironment = cloneEnvironment.clone();");
                            eif();
                            // needsContextCopyWhileCloning switches UUID preservation off for that
                            // child's environment only.
                            sif("mdfObjectToClone.needsContextCopyWhileCloning(localCloneEnvironment)");
                            line("localCloneEnvironment._preserveElementUUIDs = false;");
                            eif();
                            line("clone = (" + cloneType + ")mdfObjectToClone.internalClone(localCloneEnvironment);");
                            //переносим локальный порядковый номер повторного использования контейнера на клон
                            sif("mdfObjectToClone.mdfIsMDFContainerRoot() && mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence() > -1");
                            line("((" +
                              MDFObjectImpl.class.getCanonicalName() +
                              ")clone).mdfChangeLocalReuseSequence(mdfObjectToClone.mdfGetMDFContainer().mdfGetLocalReuseSequence());");
                            eif();
                            eif();
                            line("destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".add(clone);");

                            // Children are cloned recursively only for new clones and only with
                            // _withChildren. Afterwards _preserveElementUUIDs is reset to the
                            // value captured before this child.
                            sif("!isCloneExisting");
                            sif("cloneEnvironment._withChildren");
                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
                            line("localCloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;");
                            eif();
                            eif();

                            eif();
                            eblock();
                        } else {
                            // A single child that is a not-visible proxy, or that lacks read
                            // access, stops cloning with InvisibleChildrenException. A proxy is
                            // resolved first, and if it stays unresolved, cloning stops with
                            // UnresolvedProxyException.
                            sif(vnameValue(oppositEnd) +" instanceof "+ Constants.MDF_NOT_VISIBLE_OBJECT_PROXY + " || " +
                              "(" + vnameValue(oppositEnd) +" instanceof "+MDF_OBJECT+" && " +
                              "!((" +MDF_OBJECT +") "+ vnameValue(oppositEnd) + ").hasReadAccess())");
                            line("throw new "+InvisibleChildrenException.class.getCanonicalName() + "(this);");
                            eif();

                            sif(vnameValue(oppositEnd) +" instanceof "+AbstractMDFObjectProxy.class.getCanonicalName());
                            line("handleProxy("+vnameValue(oppositEnd) + ","+ NameUtil.getConstantName(_jmi.getName(oppositEnd))+","+ _jmi.getConstantFullyQualified(oppositEnd, end) + " );");

                            sif(vnameValue(oppositEnd) +" instanceof "+AbstractMDFObjectProxy.class.getCanonicalName());
                            line("throw new "+UnresolvedProxyException.class.getCanonicalName()+"(\"Child-proxy could not be resolved, clone not possible\");");
                            eif();
                            eif();

                            String implTypeOfElement = _jmi.implType(oppositEnd.getType());

                            line(implTypeOfElement + " mdfObjectToClone = " + "(" + implTypeOfElement + ") " + vnameValue(oppositEnd) + ";");
                            sif("cloneEnvironment.doClone(mdfObjectToClone)");

                         // Without container support, the parent's environment is used for the
                         // child as it is.
                         if(!_jmi.isGenerateContainerSupport()) {

                            String cloneType = _jmi.getFullQualifiedInterfaceName((MofClass)oppositEnd.getType());
                            line(cloneType+" clone = "+"("+cloneType + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
                            line("boolean isCloneExisting = true;");
                            sif("clone == null");
                            line("isCloneExisting = false;");
                            line(" clone = (" + cloneType + ")" + " mdfObjectToClone.internalClone(cloneEnvironment);");
                            eif();
                            line("destination."+_jmi.setterName(_jmi.genName(oppositEnd))+"(clone);");
                            sif("!isCloneExisting");
                                sif("cloneEnvironment._withChildren");
                                line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(cloneEnvironment,clone);");
                                eif();
                            eif();

                        }
                        else {

                            // With container support, a child in another container gets its own
                            // environment copy, as in the multi-valued branch.
                            String cloneType = _jmi.getFullQualifiedInterfaceName((MofClass)oppositEnd.getType());
                            line(MDFObjectImpl.CloneEnvironment.class.getCanonicalName()+" localCloneEnvironment = cloneEnvironment;");
                            line(cloneType+" clone = "+"("+cloneType + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
                            line("boolean isCloneExisting = true;");
                            sif("clone == null");
                            line("isCloneExisting = false;");
                            sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
                            line("localCloneEnvironment = cloneEnvironment.clone();");
                            eif();
                            line("clone = (" + cloneType + ")" + " mdfObjectToClone.internalClone(localCloneEnvironment);");
                            eif();
                            line("destination."+_jmi.setterName(_jmi.genName(oppositEnd))+"(clone);");
                            sif("!isCloneExisting");
                            sif("cloneEnvironment._withChildren");
                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
                            eif();
                            eif();

                        }

                            eif();
                        }
                        eif();
                    }
                }
            }
        }

        eblock();
    }

    /**
     * Emits an empty cloneSameContainer hook. With container support, internalClone calls it when
     * _withSameContainer is set.
     */
    private void generateCloneSameContainer() {
        if(!_jmi.isGenerateContainerSupport()) {
            return;
        }
        line("protected void cloneSameContainer(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + _jmi.nameOfClass(name(thisCls), "") + " destination)");
        sblock();

        eblock();
    }


    /**
     * Emits internalCloneRelations, which links the clone of this object to the clones, or
     * originals, of its non-composite related objects, after the super call has handled inherited
     * roles.
     */
    private void generateInternalCloneRelations() throws GGenException {
        line("public void internalCloneRelations(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
        sblock();

        if (extendedClass(thisCls) != null) {
            line("super.internalCloneRelations(cloneEnvironment);");
        }

        // The destination is looked up in _originalToClone, so this method must run after
        // internalClone has registered every clone.
        line(_jmi.nameOfClass(name(thisCls), "") + "  destination = (" + _jmi.nameOfClass(name(thisCls), "") + ") cloneEnvironment._originalToClone.get(this);");

        for (MofClass mc : notImpl()) {
            for (TypedElement element : (Collection<TypedElement>) _jmi.elementsByType(mc)) {
                if (element instanceof AssociationEnd) {
                    AssociationEnd end = (AssociationEnd) element;
                    AssociationEnd oppositEnd = _jmi.oppositeEnd(end);

                    String oppositeType = _jmi.getFullQualifiedInterfaceName((MofClass)oppositEnd.getType());

                    boolean isCompositeRelation = end.getAggregation() == AggregationKindEnum.COMPOSITE || oppositEnd.getAggregation() == AggregationKindEnum.COMPOSITE;
                    //прорисовка блока для Composition связей происходит в другом месте
                    if(isCompositeRelation) continue;

                    boolean isSingleEnd      = _jmi.isSingle(end);
                    boolean isSingleOpposit  = _jmi.isSingle(oppositEnd);
                    boolean isOrdered        = _jmi.isOrdered(end);

                    // Decides which side links a relation whose two ends were both cloned, so each
                    // link is made once. A single end always links here. A multi end facing a
                    // single end leaves the link to the single side. An ordered multi end leaves
                    // it to the other side. Two unordered multi ends both link and rely on the
                    // contains check. Example: an ordered list end facing a multi end gives false.
                    boolean genRelationHere = false;
                    if(isSingleEnd) genRelationHere = true;
                    else if(isSingleOpposit) genRelationHere = false;
                    else if(isOrdered) genRelationHere = false; //ordered: связь устанавливается с другой стороны, чтобы сохранить порядок
                    else genRelationHere = true;

                    // Multi-valued roles are guarded on their internal field; single roles also
                    // need the target to lie in scope or boundary.
                    if (_jmi.isMulti(oppositEnd)) {
                        sif(vnameInternalValue(oppositEnd) + " != null");
                    } else {
                        sif(vnameValue(oppositEnd) + " != null && isInScopeOrBoundary(" + vnameValue(oppositEnd) + ")");
                    }

                    if(_jmi.isMulti(oppositEnd)) {
                        internalGenCloneRelationMulti(end, oppositEnd, oppositeType, genRelationHere);
                    } else {
                        internalGenCloneRelationSingle(end, oppositEnd, oppositeType, genRelationHere);
                    }

                    eif();
                }
            }
        }

        eblock();
    }


    /**
     * Emits the relation copy for a single role. A target without a clone is an external relation,
     * a target with a clone is linked according to genRelationHere.
     */
    protected void internalGenCloneRelationSingle(AssociationEnd end, AssociationEnd oppositEnd, String oppositeType, boolean genRelationHere) {
            line("Object element = this." + _jmi.getter(_jmi.genName(oppositEnd)) + ";");

            line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
            sif("clone == null");

            // The source and target domain meta class types feed relevantForCopyExternalRelations
            // and the lock check in the condition below.
            final String ddmtCls = IMDFMetamodelMetadata.class.getCanonicalName();

            line(ddmtCls + ".DomainMetaClassType sourceType = this.getDomainMetaClassType();");
            line(ddmtCls + ".DomainMetaClassType targetType = (("+MDFObjectImpl.class.getCanonicalName() +")element).getDomainMetaClassType();");
            // Builds the type-of option. TYPE_OF ends use _copyIsTypeOfRelations, other ends call
            // isRelationHandledLikeTypeOfForCloneAndSync, and FORCE_COPY_CONTEXT appends
            // _considerForceCopyContext with ||. Example: "cloneEnvironment._copyIsTypeOfRelations
            // || cloneEnvironment._considerForceCopyContext".
            String cloningOptions = "";
            if(_generator.hasTag(oppositEnd, MDFTag.TYPE_OF)){
              cloningOptions += "cloneEnvironment._copyIsTypeOfRelations";
            } else {
                if(!cloningOptions.isEmpty()) cloningOptions += " || ";
                cloningOptions += "isRelationHandledLikeTypeOfForCloneAndSync(element,\"" + _jmi.getName(oppositEnd) + "\")";
            }
            if(_generator.hasTag(oppositEnd, MDFTag.FORCE_COPY_CONTEXT)){
              if(!cloningOptions.isEmpty()) cloningOptions += " || ";
              cloningOptions += "cloneEnvironment._considerForceCopyContext";
            }


            // The element has no clone, so the relation points outside the cloned set.
            // cloneExternalRelation decides whether to copy it, based on the role constant, the
            // options, the domain types and the lock check.
            sif("cloneEnvironment.cloneExternalRelation("+_jmi.getConstantFullyQualified(end, oppositEnd) + ", " + "this, "+ cloningOptions + ", relevantForCopyExternalRelations(sourceType, targetType), "+
              "mdfIsCloneExternalRelationIfTargetNeedsNoLock(" + _jmi.getRelationInfoFullyQualified(end, oppositEnd) +
              ", cloneEnvironment,"+_jmi.getConstantFullyQualified(end, oppositEnd)+", sourceType, targetType)" + ")");
            sif("!cloneEnvironment._onlyFillOpenAssociationSet && " +
              "!cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(end, oppositEnd) + ")");
            // Into a foreign package, the target's composite tree is cloned as well. Within the
            // same package the clone links to the original target, except when this end has upper
            // bound 1: the target could then point back to only one object, and the original would
            // lose its link.
            sif("cloneEnvironment._foreignDestinationOutermostPackage");
            line("clone = (("+MDFObjectImpl.class.getCanonicalName() +") element).internalCloneCompositeTree(cloneEnvironment);");
            line("destination." + _jmi.setterName(_jmi.genName(oppositEnd)) + "((" + oppositeType + ") clone);");
            pelse();
            if(_jmi.isSingle(end)) {
              line("//external-relation with a multiplicity of 1: , can not be cloned!");
            } else {
              line("destination." + _jmi.setterName(_jmi.genName(oppositEnd)) + "((" + oppositeType + ") element);");
            }
            eif();
            eif();
         // If the external relation is not copied but open associations are being collected, the
         // role name is recorded in the environment.
         selseIf("cloneEnvironment._fillOpenAssociationsSet");
         line("cloneEnvironment.addOpenAssociationEnd(this,\""+ oppositEnd.getName() +"\");");
         eif();
         pelse();

            // A target that has a clone is linked only when genRelationHere chose this side.
            if(genRelationHere) {
                 line("destination." + _jmi.setterName(_jmi.genName(oppositEnd)) + "((" + oppositeType + ") clone);");
            } else {
                 line("//relation will be set from other side to ensure order");
            }

         eif();
    }

    /**
     * Emits the relation copy for a multi-valued role. It follows the same rules as the single
     * variant, applied to each element of a loop over the role's values.
     */
    protected void internalGenCloneRelationMulti(AssociationEnd end, AssociationEnd oppositEnd, String oppositeType, boolean genRelationHere) throws GGenException {
            line("for(Object element : " + vnameValue(oppositEnd) + ")");
            sblock();
            line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
            sif("clone == null");

            final String ddmtCls = IMDFMetamodelMetadata.class.getCanonicalName();
            line(ddmtCls + ".DomainMetaClassType sourceType = this.getDomainMetaClassType();");
            line(ddmtCls + ".DomainMetaClassType targetType = (("+MDFObjectImpl.class.getCanonicalName() +")element).getDomainMetaClassType();");

            // Ends tagged as reuse-unit core or boundary aggregation copy external relations only
            // while the repository ignores disabled reuse by branching.
            boolean oppositEndAggrCompoCore = _generator.hasTag(end, MDFTag.RU_CORE_AGGREGATION);
            boolean oppositEndAggrCompoBoundary = _generator.hasTag(end, MDFTag.RU_BOUNDARY_AGGREGATION);

            boolean oppositEndAggrCompoIgnoreBranching = oppositEndAggrCompoCore || oppositEndAggrCompoBoundary;
            if(oppositEndAggrCompoIgnoreBranching) {
               sif("repository.isExecWithIgnoreDisabledReuseByBranching()");
            }

            String cloningOptions = "";
            if(_generator.hasTag(oppositEnd, MDFTag.TYPE_OF)){
              cloningOptions += "cloneEnvironment._copyIsTypeOfRelations";
            } else {
              if(!cloningOptions.isEmpty()) cloningOptions += " || ";
              cloningOptions += "isRelationHandledLikeTypeOfForCloneAndSync(element,\"" + _jmi.getName(oppositEnd) + "\")";
              }
            if(_generator.hasTag(oppositEnd, MDFTag.FORCE_COPY_CONTEXT)){
              if(!cloningOptions.isEmpty()) cloningOptions += " || ";
              cloningOptions += " cloneEnvironment._considerForceCopyContext";
            }

            sif("cloneEnvironment.cloneExternalRelation("+_jmi.getConstantFullyQualified(end, oppositEnd) + ", " + "this, "+ cloningOptions + ", relevantForCopyExternalRelations(sourceType, targetType), " +
              "mdfIsCloneExternalRelationIfTargetNeedsNoLock(" + _jmi.getRelationInfoFullyQualified(end, oppositEnd) +
              ", cloneEnvironment,"+_jmi.getConstantFullyQualified(end, oppositEnd)+", sourceType, targetType)" + ")");
            sif("!cloneEnvironment._onlyFillOpenAssociationSet && " +
              "!cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(end, oppositEnd) + ")");
            sif("cloneEnvironment._foreignDestinationOutermostPackage");

            line("clone = (("+MDFObjectImpl.class.getCanonicalName() +") element).internalCloneCompositeTree(cloneEnvironment);");
            line("destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".add((" + oppositeType + ") clone);");
            pelse();
            if(_jmi.isSingle(end)) {
              line("//external-relation with a multiplicity of 1: , can not be cloned!");
            } else {
              // The original target is added only if the clone's collection does not already hold
              // it.
              sif("!destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".contains(element)");
              line("destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".add((" + oppositeType + ") element);");
              eif();
            }
            eif(); //else
            eif(); //if(!cloneEnvironment._onlyFillOpenAssociationSet ...)
            if(oppositEndAggrCompoIgnoreBranching) {
              eif(); //if(repository.isExecWithIgnoreDisabledReuseByBranching())
            }
         selseIf("cloneEnvironment._fillOpenAssociationsSet");
         line("cloneEnvironment.addOpenAssociationEnd(this,\""+ oppositEnd.getName() +"\");");
         eif();
         pelse();

            // When this side was chosen, the clone pair is linked here. The contains check keeps a
            // link the other side already made from being added twice.
            if(genRelationHere) {
                 line("// as relations are bi-directional it is possible the relation has been already created");
                 sif("!destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".contains(clone)");
                 line("destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".add((" + oppositeType + ") clone);");
                 eif();
            } else {
                 line("//relation will be set from other side to ensure correct order");
            }

         eif();
            eblock();
    }

  /**
   * Emits mdfIsPossibleMDFContainerRoot, which returns true when the class is root of at least one
   * container. More than one container records an ambiguity error but still returns true. The map
   * must hold an entry for the class.
   */
  protected void generateIsPossibleContainerRoot(MofClass mc) {
    if (_jmi.isGenerateContainerSupport()) {
      line("public boolean mdfIsPossibleMDFContainerRoot()");
      sblock();
      Collection<MofContainer> possibleContainers = _generator.getRootClassesToContainers().get(mc);
      if (possibleContainers.size() == 0)
        line("return false;");
      else {
        if (possibleContainers.size() > 1) {
          List<String> possibleContainerNames = new ArrayList<String>(possibleContainers.size());
          for (MofContainer c : possibleContainers) {
            possibleContainerNames.add(c.getName());
          }
          _generator.addError("Ambiguity of container for root in MOFClass {0}. This class may be root of the following container: {1}", mc.getName(), possibleContainerNames);
        }
        line("return true;");
      }
      eblock();
    }
  }

  /**
   * Emits mdfReplaceData, which moves the state of srcarg into this object for each class in the
   * set that srcarg implements and to which base is assignable. After the call, the moved features
   * of src are empty or null.
   */
  private void generateMdfReplaceData(final Set set) {
    line("public void mdfReplaceData( " + MDFObject.class.getCanonicalName() + " srcarg, Class base)");
    sblock();
    line("super.mdfReplaceData(srcarg, base);");
    for (Iterator i = set.iterator(); i.hasNext();) {
      MofClass cls = (MofClass)i.next();
      sif("srcarg instanceof " + _jmi.type(cls) + " && " + _jmi.type(cls) + ".class.isAssignableFrom(base)");
      line(_jmi.implType(cls) + " src = (" + _jmi.implType(cls) + ")srcarg;");
      // Internal, classifier-level and volatile attributes are not moved.
      for (Iterator j = MOF.getAttributes(cls, false).iterator(); j.hasNext();) {
        Attribute attr = (Attribute)j.next();
        if (_generator.hasTag(attr, MDFTag.INTERNAL)) continue;
        if (ScopeKindEnum.CLASSIFIER_LEVEL == attr.getScope()) continue;
        if (((MOFAttributeImpl) attr).isVolatile()) continue;

        if (attr.getType() instanceof DataType) {
          // A collection is first copied into a local list or set, because clearing src would
          // empty the collection being read. collectionSetting then fills this object's
          // collection.
          if (_jmi.isMultiple(attr)) {
            sblock();
            if (_jmi.isList(attr)) {
              line("List c = new ArrayList( src." + _jmi.accessor(attr) + " );");
            } else {
              line("Set c = new HashSet( src." + _jmi.accessor(attr) + " );");
            }
            line("src." + _jmi.accessor(attr) + ".clear();");
            line("collectionSetting(" + _jmi.getter(_jmi.genName(attr)) + ", c);");
            eblock();
          } else {
            String ad = "src." + _jmi.accessor(attr);
            line(_jmi.mutator(attr, ad) + ";");
          }
        }
        if (attr.getType() instanceof MofClass) {
          if (_jmi.isMultiple(attr)) {
            sblock();
            if (_jmi.isList(attr)) {
              line("List c = new ArrayList( src." + _jmi.accessor(attr) + " );");
            } else {
              line("Set c = new HashSet( src." + _jmi.accessor(attr) + " );");
            }
            line("src." + _jmi.accessor(attr) + ".clear();");
            line("collectionSetting(" + _jmi.getter(_jmi.genName(attr)) + ", c); // check if OK");
            eblock();
          } else {
            // A class-typed single value is unset on src before it is set here, so the two objects
            // never hold it at the same time.
            String tp = _jmi.type(attr.getType());
            sblock();
            line(tp + " c = src." + _jmi.accessor(attr) + ";");
            sif("c != null");
            line("src." + _jmi.mutator(attr, "(" + tp + ")null") + ";");
            line("this." + _jmi.mutator(attr, "c") + ";");
            eif();
            eblock();
          }
        }
      } // iteration over attributes
      Collection<AssociationEnd> ends = MOF.getAttachedEnds(cls, false);
      for (Iterator<AssociationEnd> it = ends.iterator(); it.hasNext();) {
        AssociationEnd end= it.next();
        AssociationEnd otherEnd = _jmi.oppositeEnd(end);
        _jmi.implType(end.getType());
        String tpOtherEnd = _jmi.implType(otherEnd.getType());
        // When this object's end is ordered and the other end is multi-valued, each related object
        // keeps its list order: src is replaced by this at the same index. Example: if src sits at
        // index 2 in c's list, this ends up at index 2.
        if (_jmi.isOrdered(end)) {
          if (_jmi.isMultiple(otherEnd)) {
            sforeach("src." + _jmi.getter(_jmi.genName(otherEnd)) + ".toArray()", tpOtherEnd, "c");
            line("int pos = c." + _jmi.getter(_jmi.genName(end)) + ".indexOf(src);");
            line("c." + _jmi.getter(_jmi.genName(end)) + ".remove(pos);");
            line("c." + _jmi.getter(_jmi.genName(end)) + ".add( pos, this );");
            eforeach();
          } else {
            sblock();
            line(_jmi.type(otherEnd.getType()) + " c = src." + _jmi.getter(_jmi.genName(otherEnd)) + ";");
            sif("c != null");
            line("src." + _jmi.setter(_jmi.genName(otherEnd), "(" + _jmi.type(otherEnd.getType()) + ")null") + ";");
            line("this." + _jmi.setter(_jmi.genName(otherEnd), "c") + ";");
            eif();
            eblock();
          }
        } else { // is not ordered
          // Without ordering on this end, related objects are moved with the same copy-clear-set
          // pattern as attributes, using a list when the other end is ordered and a set otherwise.
          if (_jmi.isMultiple(otherEnd)) {
            sblock();
            if (_jmi.isOrdered(otherEnd)) {
              line("List c = new ArrayList( src." + _jmi.getter(_jmi.genName(otherEnd)) + " );");
            } else {
              line("Set c = new HashSet( src." + _jmi.getter(_jmi.genName(otherEnd)) + " );");
            }
            line("src." + _jmi.getter(_jmi.genName(otherEnd)) + ".clear();");
            line("collectionSetting(" + _jmi.getter(_jmi.genName(otherEnd)) + ", c);");
            eblock();
          } else {
            sblock();
            line(_jmi.type(otherEnd.getType()) + " c = src." + _jmi.getter(_jmi.genName(otherEnd)) + ";");
            sif("c != null");
            line("src." + _jmi.setter(_jmi.genName(otherEnd), "(" + _jmi.type(otherEnd.getType()) + ")null") + ";");
            line("this." + _jmi.setter(_jmi.genName(otherEnd), "c") + ";");
            eif();
            eblock();
          }
        } // if(ordered)
      } //for iterating over ends
      eif();
    }
    eblock();
  }

  private void generateInternalElementHandlers() {
    Collection elements = _jmi.elementsByType(thisCls);
    for (Iterator it = elements.iterator(); it.hasNext();) {
      Object element = it.next();
      if (!(element instanceof AssociationEnd)) continue;
      AssociationEnd end = (AssociationEnd)element;
      AssociationEnd otherEnd = _jmi.oppositeEnd(end);
      if (!_jmi.isOrdered(otherEnd)) break;
    }

    // Both handlers are always emitted, whatever the ends of the class are.
    generateInternalElementAdded();
    generateInternalElementRemoved();
  }
    /**
     * Emits internalElementAdded, which only writes the change-log entry and fires the add event
     * for a collection id. When neither an event nor a change log is needed, the switch is skipped
     * entirely, and unknown ids go to super.
     */
    protected void generateInternalElementAdded() {
        sline( "public void internalElementAdded( " + MDFListImpl.class.getCanonicalName() + " list, " );
        println( "int collectionId, Object addedElement )" );
        sblock();
        line("boolean needEvent = needEvent();");
        line("boolean needChangeLog = mdfNeedChangeLog();");
        sif("needEvent || needChangeLog");

        line( "switch(collectionId) " );
        sblock();
        for (Iterator iterator = notImpl().iterator(); iterator.hasNext();) {
            MofClass notImplCls = (MofClass) iterator.next();
            Collection collection = _jmi.elementsByType(notImplCls);
            for (Iterator iterator1 = collection.iterator(); iterator1.hasNext();) {
                Object element = iterator1.next();
                if (element instanceof AssociationEnd) {
                    AssociationEnd end = (AssociationEnd) element;
                    AssociationEnd otherEnd = _jmi.oppositeEnd(end);
                    _jmi.genName(otherEnd);
                    // One case per end of the not-implemented classes, labelled with the
                    // collection id of the opposite end, i.e. of the role the collection belongs
                    // to.
                    line("case " + _jmi.genCollectionId(otherEnd) + " :");
                    sif("needChangeLog");

                    line("mdfChangeLogRelationAdd(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd)
                            + "\", getMDFObjectOrCreateProxyMDFObject(addedElement), true);");
                    eif();
                    generateModificationDocumentation(thisCls);

                    sif("needEvent");
                    line("fireItemAdd( \"" + getName(otherEnd) + "\", addedElement ); //fired rolename changed to other side");
                    eif();

                    line("break;");
                }
            }
        }
        // Ids of inherited collections fall through to the superclass handler.
        line("default: super.internalElementAdded(list, collectionId, addedElement);");
        eblock();
        eif();
        eblock();
    }

  /**
   * Checks whether both ends are sets, considering that order is irrelevant.
   */
  public boolean isSetSetAssociation(AssociationEnd end, AssociationEnd otherEnd) {
    // Returns true only if both ends are sets; e.g. a set facing a list gives false.
    if (_jmi.isSet(end) && _jmi.isSet(otherEnd)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Emits internalElementRemoved like its add counterpart. The change log gets the removal
   * position as well whenever this end is not ordered.
   */
  protected void generateInternalElementRemoved() {
    sline( "public void internalElementRemoved(" + MDFListImpl.class.getCanonicalName() + " list, " );
    println( "int collectionId, Object removedElement, int position)" );
    sblock();
    line("boolean needEvent = needEvent();");
    line("boolean needChangeLog = mdfNeedChangeLog();");
    sif("needEvent || needChangeLog");

    line( "switch(collectionId) " );
    sblock();
    for (Iterator it = notImpl().iterator(); it.hasNext();) {
      MofClass notImplCls = (MofClass) it.next();
      Collection collection = _jmi.elementsByType(notImplCls);
      for (Iterator iterator1 = collection.iterator(); iterator1.hasNext();) {
        Object element = iterator1.next();
        if (element instanceof AssociationEnd) {
          AssociationEnd end = (AssociationEnd)element;

          AssociationEnd otherEnd = _jmi.oppositeEnd(end);
          _jmi.genName(otherEnd);
          line("case " + _jmi.genCollectionId(otherEnd) + " :");
          sif("needChangeLog");

          // An ordered end logs the removal without a position; any other end logs it together
          // with the position.
          if (isOrdered(end)) {
            line("mdfChangeLogRelationRemove(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd)
              + "\", getMDFObjectOrCreateProxyMDFObject(removedElement), true);");
          } else {
            line("mdfChangeLogRelationRemoveAt(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd)
              + "\", getMDFObjectOrCreateProxyMDFObject(removedElement), position, true);");
          }
          eif();
          generateModificationDocumentation(thisCls);

          sif("needEvent");
          line("fireItemRemove( \"" + getName(otherEnd) + "\", removedElement ); //fired rolename changed to other side");
          eif();

          line("break;");
        }
      }
    }
    line("default: super.internalElementRemoved(list, collectionId, removedElement,position);");
    eblock();
    eif();
    eblock();
  }

  /**
   * Checks whether both ends of the association have an upper multiplicity of 1.
   * @return <CODE>true</CODE> if association is reference-reference.
   */
  public boolean isRefRefAssociation(AssociationEnd end, AssociationEnd otherEnd) {
    // Example: upper bounds 1 and 1 give true, while 1 and -1, or 1 and 3, give false.
    if (upper(end) == 1 && upper(otherEnd) == 1) {
      return true;
    }
    return false;
  }

  /**
   * Returns true only for non-derived, instance-level attributes; any other object, null included,
   * gives false.
   */
  public boolean isInstanceLevelAttribute(Object e) {
    if (!(e instanceof Attribute)) {
      return false;
    } else {
      Attribute a = (Attribute)e;
      if (ScopeKindEnum.INSTANCE_LEVEL == a.getScope() && !a.isDerived()) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Emits cleanup, which empties this object's own features. After the shadow delegation,
   * class-typed attributes, single data attributes and every navigable role are cleared, and then
   * super cleans up the inherited part.
   */
  private void generateCleanup() throws GGenException {
    line( "public void cleanup()" );
    sblock();
    generateShadowArtifactDelegator(_jmi.implType(thisCls, "", false, false), "cleanup()");
    for (Iterator i = instanceAttributes.iterator(); i.hasNext();) {
      Attribute a = (Attribute)i.next();
      getName(a);
      // Class-typed attributes become null, or a new empty collection of the class configured for
      // their multiplicity.
      if (a.getType() instanceof MofClass) {
        if (upper(a) == 1) {
          line(_jmi.setter(getName(a), null) + ";");
        } else {
          String javaCollType = _jmi.javaCollectionClass(a.getMultiplicity());
          line(_jmi.setter(getName(a), "new " + javaCollType + "()") + ";");
        }
      } else if (a.isVolatile()) {
        line("// Attribute (volatile) won't be cleaned up: " + a.getName());
      } else
        if (upper(a) == 1) {
          // Single data attributes are reset to their initial value. Volatile attributes and
          // multi-valued data attributes are left unchanged and only get a comment line.
          writeAttributeDefault(a);
        } else {
          line("// Attribute (array) won't be cleaned up: " + a.getName());
        }
    } // for (Iterator i = instanceAttributes.iterator(); i.hasNext();)
    for (Iterator i = instanceOtherEnds.iterator(); i.hasNext();) {
      AssociationEnd end = (AssociationEnd)i.next();
      String ename = _jmi.genName(end);
      getRefName(end);
      AssociationEnd otherEnd = _jmi.oppositeEnd(end);
      // If the opposite end is tagged TYPE_OF or as reuse-unit aggregation, a missing checkout of
      // the current target is reported before a single link is removed. For lists the same flag is
      // passed to internalClear.
      boolean containAssoc = _generator.hasTag(otherEnd, MDFTag.TYPE_OF)
          || _generator.hasTag(otherEnd, MDFTag.RU_BOUNDARY_AGGREGATION)
          || _generator.hasTag(otherEnd, MDFTag.RU_CORE_AGGREGATION);
      if (upper(end) == 1) {
        if (containAssoc) {
          line(_jmi.type(end.getType()) + " current = " + _jmi.getter(ename) + ";");
          sif("current != null && !current.mdfIsCheckedOut()");
          line("mdfReportMissingCheckOut(current);");
          eif();
        }
        line(_jmi.setter(ename, new StringBuffer().append("(").append(_jmi.type(end.getType())).append(")null").toString()) + ";");
      } else {
        line("((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(end)) + ").internalClear(" + Boolean.toString(containAssoc) + ");");
      }
    }
    line("super.cleanup();");
    eblock();
  }     

   /**
    * Accepts only those classes whose root containers include the given container.
    */
   class RootContainerFilter implements GenMMInterfaceWriter.ITypesFilter
   {
      private MofContainer container;

      RootContainerFilter( MofContainer aContainer )
      {
         this.container = aContainer;
      }

      @Override
      public boolean shouldAddType( MofClass aCls )
      {
         // Keeps a class only if it is root of the given container. Every class tested needs an
         // entry in the root map.
         return ((Collection)GenMMImplObject.this._generator.getRootClassesToContainers().get( aCls )).contains( container );
      }
   }
   
   /**
    * Emits a guarded reset of a single data attribute to its initial value; the mutator runs only
    * when the current value differs. A type without a branch below stops generation with
    * GGenException.
    */
   private void writeAttributeDefault(Attribute aAttr) throws GGenException
   {
      if( _jmi.isBoolean( aAttr.getType() ))
      {
         // Lazy booleans get no reset; other booleans are checked through their bit in the flag
         // block.
         if( !_generator.isLazyFeature(aAttr) )
         {
            boolean lDefault = Boolean.valueOf( aAttr.getInitialValue() );
            // The pair gives the flag block number and the bit inside it; e.g. (1, 3) tests
            // _flagBlock1 with the mask 1<<3.
            Pair lBlockInfo = _generator.getBooleanAttributeBlockInfo( thisCls, aAttr );
            
            // With default true, the guard is the negated bit, so the reset happens when the bit
            // is clear; with default false, it happens when the bit is set.
            sif( (lDefault ? "!(": "(") + _jmi.getBooleanValueFromByte( "_flagBlock" + lBlockInfo.getValue1(), "(1<<" + lBlockInfo.getValue2() + ")", false) + ")" );
            line(_jmi.mutator(aAttr, Boolean.toString(lDefault)) + ";");
            eif();
         }
      }
      else if( _jmi.isByte(aAttr.getType()))
      {
         // A null or blank initial value means 0. Any other text is parsed, and non-numeric text
         // makes valueOf throw NumberFormatException at generation time; the other numeric types
         // below follow the same rule. Example: "7" emits a guarded mutator call with (byte)7.
         byte lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (byte)0: Byte.valueOf( aAttr.getInitialValue() );;

         sif(lDefault + " != " + vnameValue(aAttr) );
         line(_jmi.mutator(aAttr, "(byte)" + Byte.toString(lDefault)) + ";");
         eif();
      }
      else if( _jmi.isInteger(aAttr.getType()))
      {
          int lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? 0: Integer.valueOf( aAttr.getInitialValue() );;

          sif(lDefault + " != " + vnameValue(aAttr) );
          line(_jmi.mutator( aAttr, Integer.toString( lDefault)) + ";");
          eif();
      }      
      else if( _jmi.isLong(aAttr.getType()))
      {
         long lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (long)0: Long.valueOf( aAttr.getInitialValue() );;

         sif(lDefault + " != " + vnameValue(aAttr) );
         line(_jmi.mutator(aAttr, Long.toString(lDefault)) + ";");
         eif();
      }
      else if( _jmi.isShort(aAttr.getType()))
      {
         short lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (short)0: Short.valueOf( aAttr.getInitialValue() );;

         sif(lDefault + " != " + vnameValue(aAttr) );
         line(_jmi.mutator(aAttr, "(short)" + Short.toString(lDefault)) + ";");
         eif();
      }
      else if( _jmi.isFloat(aAttr.getType()))
      {
         float lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (float)0: Float.valueOf( aAttr.getInitialValue() );;

         sif(lDefault + " != " + vnameValue(aAttr) );
         // The f suffix keeps the generated literal from being read as a double.
         line(_jmi.mutator(aAttr, Float.toString(lDefault) + "f") + ";");
         eif();
      }
      else if( _jmi.isDouble(aAttr.getType()))
      {
         double lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (double)0: Double.valueOf( aAttr.getInitialValue() );;

         sif( lDefault + " != " + vnameValue(aAttr) );
         line(_jmi.mutator(aAttr, Double.toString(lDefault)) + ";");
         eif();
      }
      else if( _jmi.isDate(aAttr.getType()))
      {
         // A lazy date is held as a Date object; a non-lazy date is held in five byte fields, _0
         // to _4.
         if( _generator.isLazyFeature(aAttr) )
         {
            Date lDate = MDFObjectUtil.convertToDate( aAttr.getInitialValue() );

            // A missing initial value and time 0 both count as no default, so the attribute is
            // reset to null.
            if( null == lDate || 0 == lDate.getTime() )
            {
               sif(vnameValue(aAttr) + " != null");
               line(_jmi.mutator(aAttr, "null") + ";" );
            }
            else
            {
               sif(vnameValue(aAttr) + " == null || "  + vnameValue(aAttr) + ".getTime() != " + lDate.getTime() + "l");
               line(_jmi.mutator(aAttr, "new " + Date.class.getCanonicalName() + "(" + lDate.getTime() + "l)") + ";" );
            }
            eif();
         }
         else
         {
            Date lDate = MDFObjectUtil.convertToDate( aAttr.getInitialValue() );
            
            if(null == lDate || 0 == lDate.getTime() )
            {
               sif(vname(aAttr) + "_0 != 0 || " + vname(aAttr) + "_1 != 0 || " +
                   vname(aAttr) + "_2 != 0 || " + vname(aAttr) + "_3 != 0 || " + vname(aAttr) + "_4 != 0");
               line(_jmi.mutator(aAttr, "null") + ";" );
            }
            else
            {
               // The five comparisons use the bytes that getByteFromDate produces for the default
               // date, one per field.
               byte[] x = MDFObjectUtil.getByteFromDate(lDate);
               
               sif(vname(aAttr) + "_0 != " + x[0] + " || " + vname(aAttr) + "_1 != " + x[1] + " || " +
                   vname(aAttr) + "_2 != " + x[2] + " || " + vname(aAttr) + "_3 != " + x[3] + " || " +
                   vname(aAttr) + "_4 != " + x[4]);
               line(_jmi.mutator(aAttr, "new " + Date.class.getCanonicalName() + "(" + lDate.getTime() + "l)") + ";" );
            }
            eif();
         }
      }
      else if( _jmi.isSimpleDate(aAttr.getType()))
      {
        Date lDate = MDFObjectUtil.convertToDate(aAttr.getInitialValue());

        if (null == lDate || lDate.getTime() == 0)
        {
          sif(vnameValue(aAttr) + " != null");
          line(_jmi.mutator(aAttr, "null") + ";");
        }
        else
        {
          sif(vnameValue(aAttr) + " == null || " + vnameValue(aAttr) + ".getTime() != " + lDate.getTime() + "l");
          line(_jmi.mutator(aAttr, "new " + SimpleDate.class.getCanonicalName() + "(" + lDate.getTime() + "l)") + ";");
        }
        eif();
      }
      else if( _jmi.isStruct(aAttr.getType()))
      {
         sif( vname( aAttr ) + " != null" );
         line(_jmi.mutator( aAttr, "null" ) + ";" );
         eif();
      }
      else if( _jmi.isString(aAttr.getType()))
      {
         if( null == aAttr.getInitialValue() )
         {
            sif(vnameValue(aAttr) + " != null");
            line(_jmi.mutator(aAttr, "null" )+ ";" );
         }
         else
         {
            // Compares against the literal initial value with equals on the literal, so a null
            // current value also counts as different and gets reset.
            sif("! \""+ aAttr.getInitialValue() + "\".equals(" + vnameValue(aAttr) + ")");
            line(_jmi.mutator(aAttr, "\"" + aAttr.getInitialValue() + "\"") + ";");
         }
         eif();
      }
      else if( _jmi.isBigDecimal(aAttr.getType()))
      {
    	  sif(vnameValue(aAttr) + " != null");
          line(_jmi.mutator(aAttr, "null" ) + ";" );
          eif();
      }
      else if( _jmi.isBigInteger(aAttr.getType()))
      {
    	  sif(vnameValue(aAttr) + " != null");
          line(_jmi.mutator(aAttr, "null" ) + ";" );
          eif();
      }
      else if( _jmi.isRichText(aAttr.getType()))
      {
        sif(vnameValue(aAttr) + " != null");
        line(_jmi.mutator(aAttr, "null" ) + ";" );
        eif();
      }
      else if( _jmi.isBoxed(aAttr.getType()))
      {
        sif(vnameValue(aAttr) + " != null");
        line(_jmi.mutator(aAttr, "null" ) + ";" );
        eif();
      }
      else if( _jmi.isEnum(aAttr.getType()))
      {
         // A blank or missing initial value resets to null. Otherwise the value is matched against
         // the labels ignoring case, e.g. "red" matches the label RED, and a value that matches no
         // label stops generation with GGenException.
         if(aAttr.getInitialValue() != null && !aAttr.getInitialValue().trim().isEmpty())
         {
            String initialValue = aAttr.getInitialValue().trim();
           
            EnumerationType t = (EnumerationType)aAttr.getType();
            String enumConstantRef = null;
            
            for(String l : (List<String>)t.getLabels())
            {
              if(l.equalsIgnoreCase(initialValue))
              {
                // The constant lives on the interface, or on its Enum type when enum interface
                // support is on; its name is derived from the label with the enum prefix removed.
                enumConstantRef = _jmi.javaInterfacePackage(t.getContainer()) + "." + _jmi.nameOfInterface(t) + (_jmi.hasEnumInterfaceSupport()?"Enum.":".") + NameUtil.getId3(_jmi.unprefixEnumLabel(t, l));
                break;
              }
            }
            if (enumConstantRef == null)
              throw new GGenException("unable to match initial-value \"" + initialValue + "\" as entry in enum " + t.getName());
            sif(vnameValue(aAttr) + " != " + enumConstantRef );
            line(_jmi.mutator(aAttr, enumConstantRef) + ";");
         }
         else
         {
             sif(vnameValue(aAttr) + " != null");
             line(_jmi.mutator(aAttr, "null" ) + ";" );
         }

         eif();
      }
      else
         throw new GGenException("the default value could not not be assigned cause the type is not implemented here! attributeName=" + aAttr.getName() + " type=" + aAttr.getType().getName());
   }

   /**
    * Emits detachModelReferences, which drops this object's references to other model objects
    * before super does the same for inherited fields.
    */
   private void writeDetachModelReferences()throws GGenException
   {
     line( "public void detachModelReferences()" );
     sblock();
     for( Attribute lAttr: instanceAttributes )
     {
        if( lAttr.getType() instanceof MofClass )
         {
            line( vnameAssignment(lAttr, "null", false) + ";");
         }
     }

     for(AssociationEnd lEnd: instanceOtherEnds )
     {
        // Lazy multi-valued roles are detached through the repository. Other non-composite roles
        // are set to null, and composite roles keep their value.
        if( _generator.isLazyFeature(lEnd) && _jmi.isMultiple(lEnd) )
        {
           line("repository.detachLazyFeature(" + NameUtil.getConstantName( _jmi.getName(lEnd) ) + ", this);");
        }
        else 
        {
           if( !isComposite(lEnd) )
              line( vnameAssignment(lEnd, "null", false) + ";");
        }
     }    
     line( "super.detachModelReferences();" );
     eblock();
   }
   
   /**
    * Emits mdfGetElementContents, the direct children of this object: class-typed attributes, and
    * roles whose opposite end, typed by this class, is composite, so this object is the whole.
    */
   private void writeGetElementContents()
   {
      
      line("public Set mdfGetElementContents()");
      sblock();
      line("Set ret = super.mdfGetElementContents();");
      
      for(Attribute lAttr: instanceAttributes )
      {
         if( lAttr.getType() instanceof MofClass )
         {
            if( 1 == upper( lAttr ) )
            {
               line( "ret.add(" + _jmi.getter(getName(lAttr)) + ");" );
            }
            else
            {
               line( "ret.addAll(" + _jmi.getter(getName(lAttr)) + ");" );
            }
         }
      }
      
      for( AssociationEnd lEnd: instanceOtherEnds )
      {
         AssociationEnd lOpEnd = _jmi.oppositeEnd( lEnd );
         
         if( AggregationKindEnum.COMPOSITE == lOpEnd.getAggregation() )
         {
            String lEndName = _jmi.genName(lEnd);

            if( 1 == lEnd.getMultiplicity().getUpper() )
            {
               line( "ret.add(" + _jmi.getter(lEndName) + ");" );
            }
            else
            {
               line( "ret.addAll(" + _jmi.getter(lEndName) + ");" );
            }
         }
      }
      // Unset single children would add null to the set, so null is removed before returning.
      line("ret.remove( null );");
      line("return ret;");
      eblock();
   }

   
   /**
    * Emits mdfGetLoadedElementContents for the same children as mdfGetElementContents, handing
    * each raw field value to the loaded-artifact helpers.
    */
   private void writeGetLoadedElementContents()
   {
      line("public Set<"+MDFObject.class.getCanonicalName()+"> mdfGetLoadedElementContents()");
      sblock();
      line("Set<"+MDFObject.class.getCanonicalName()+"> ret = super.mdfGetLoadedElementContents();");
      
      for(Attribute lAttr: instanceAttributes )
      {
         if( lAttr.getType() instanceof MofClass )
         {
            if( 1 == upper( lAttr ) )
            {
               writeLoadedArtifact( lAttr );
            }
            else
            {
               writeLoadedArtifactList(lAttr);
            }
         }
      }
      
      for( AssociationEnd lEnd: instanceOtherEnds )
      {
         AssociationEnd lOpEnd = _jmi.oppositeEnd( lEnd );
         
         if( AggregationKindEnum.COMPOSITE == lOpEnd.getAggregation() )
         {
            if( 1 == lEnd.getMultiplicity().getUpper() )
            {
               writeLoadedArtifact( lEnd );
            }
            else
            {
               writeLoadedArtifactList(lEnd);
            }
         }
      }
      line("ret.remove( null );");
      line("return ret;");
      
      eblock();
   }
   
   /**
    * Emits mdfGetInternalElementContents for the same children again, read through internal
    * getters and the raw list, so entries may be unresolved proxies.
    */
   private void writeGetInternalElementContents()
   {
      line("/**");
      line("/* DO NOT USE!!! stictly internal method");
      line("/* these method is used to get children without dynamically loading the real artefacts");
      line("/* the returned list may contain @link MDFObjectProxy objects");
      line("*/");
      line("public Set mdfGetInternalElementContents()");
      sblock();
      line("Set ret = super.mdfGetInternalElementContents();");
      
      for(Attribute lAttr: instanceAttributes )
      {
         if( lAttr.getType() instanceof MofClass )
         {
            if( 1 == upper( lAttr ) )
            {
               line( "ret.add(" + _jmi.getterInternal(getName(lAttr)) + ");" );
            }
            else
            {
               line( "ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter(getName(lAttr)) + ").internalGetList());" );
            }
         }
      }
      
      for( AssociationEnd lEnd: instanceOtherEnds )
      {
         AssociationEnd lOpEnd = _jmi.oppositeEnd( lEnd );
         
         if( AggregationKindEnum.COMPOSITE == lOpEnd.getAggregation() )
         {
            if( 1 == lEnd.getMultiplicity().getUpper() )
            {
               line( "ret.add(" + _jmi.getterInternal( _jmi.genName(lEnd) ) + ");" );
            }
            else
            {
               line( "ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter( _jmi.genName(lEnd) ) + ").internalGetList());" );
            }
         }
      }
      line("ret.remove( null );");
      line("return ret;");
      eblock();      
   }
   
   /**
    * Emits a check that returns true as soon as one direct child is a not-visible proxy or an
    * object without read access, starting with the inherited children through super.
    */
   private void writeContainsInvisibleElements()
   {
      line("/**");
      line("/* This method is used to check if at least one of the direct children of this artifact is not visible for the user");
      line("*/");
      line("public boolean mdfContainsInvisbleElementContents()");
      sblock();
      sif("super.mdfContainsInvisbleElementContents()"); 
      line("return true;"); 
      eif();
      
      for(Attribute lAttr: instanceAttributes )
      {
         if( lAttr.getType() instanceof MofClass )
         {
            if( 1 == upper( lAttr ) )
            {
               String lName = _jmi.getterInternal(getName(lAttr));
               line("if("+lName+" instanceof "+ MDF_NOT_VISIBLE_OBJECT_PROXY+" || ("+lName+" instanceof " + MDF_OBJECT + " && !(("+MDF_OBJECT+")"+lName+").hasReadAccess())) return true;");
            }
            else
            {
               line( "if(((" + MDFListImpl.class.getCanonicalName()+")" + _jmi.getter(getName(lAttr))+").containsInvisibleElements()) return true;" );
            }
         }
      }
      
      for( AssociationEnd lEnd: instanceOtherEnds )
      {
         AssociationEnd lOpEnd = _jmi.oppositeEnd( lEnd );
         
         if( AggregationKindEnum.COMPOSITE == lOpEnd.getAggregation() )
         {
            if( 1 == lEnd.getMultiplicity().getUpper() )
            {
               String lName = _jmi.getterInternal( _jmi.genName(lEnd) );
               
               line("if("+lName+" instanceof "+ MDF_NOT_VISIBLE_OBJECT_PROXY+" || ("+lName+" instanceof " + MDF_OBJECT + " && !(("+MDF_OBJECT+")"+lName+").hasReadAccess())) return true;");
            }
            else
            {
               line( "if(((" + MDFListImpl.class.getCanonicalName()+")" + _jmi.getter( _jmi.genName(lEnd) ) + ").containsInvisibleElements()) return true;" );
            }
         }
      }
      line("return false;");
      eblock();           
   }
   
   /**
    * Emits the call that adds the loaded entries of a multi-valued child role to ret.
    */
   private void writeLoadedArtifactList(ModelElement aModElem)
   {
      line( "mdfInternalAddLoadedArtifactList("+vnameInternalValue((AssociationEnd)aModElem)+", ret);");
   }
   
   private void writeLoadedArtifact(ModelElement aModElem)
   {
      line( "mdfInternalAddLoadedArtifact("+vnameInternalValue((AssociationEnd)aModElem) + ", ret);");
   }
   

   /**
    * Returns true when one end has upper bound 1 and the other end is a set, in either order; e.g.
    * a reference facing a set is true, a reference facing a list is false.
    */
   public boolean isRefSetAssociation( AssociationEnd aFirstEnd, AssociationEnd aSecondEnd )
   {
      boolean lFirstIsSet = 1 == upper(aFirstEnd)  && _jmi.isSet(aSecondEnd);
      boolean lSecondIsSet = 1 == upper(aSecondEnd)  && _jmi.isSet(aFirstEnd);

      if( lFirstIsSet || lSecondIsSet )
      {
         return true;
      }
      
      return false;
   }    
   
   /**
    * Returns true when both ends are multi-valued and exactly one of them is ordered. Example: an
    * ordered end facing an unordered set is true; two ordered ends, or two unordered ends, give
    * false.
    */
   public boolean isListSetAssociation( AssociationEnd aFirstEnd, AssociationEnd aSecondEnd )
   {
      boolean lBothEndsAreLists = _jmi.isMultiple(aFirstEnd) && _jmi.isMultiple(aSecondEnd);
      boolean lFirstIsList = !isOrdered(aSecondEnd) &&  isOrdered(aFirstEnd) && lBothEndsAreLists;
      boolean lSecondIsList = !isOrdered(aFirstEnd) &&  isOrdered(aSecondEnd)  && lBothEndsAreLists;
      
      if( lFirstIsList || lSecondIsList )
      {
         return true;
      }
      
      return false;
   } 
   
   /**
    * Fills the two member sets from every not-implemented class, then replaces the fields with
    * read-only views, so any later add throws UnsupportedOperationException. The comparator drops
    * members reached again through another class.
    */
   private void collectInstanceMembers()
   {
      for( MofClass lCls: notImpl() )
      {
         collectInstanceAttributes( lCls );
         collectOtherEnds( lCls );
      }
      
      instanceAttributes = Collections.unmodifiableSet( instanceAttributes );
      instanceOtherEnds = Collections.unmodifiableSet( instanceOtherEnds );      
   }    
   
   /**
    * Only non-derived, instance-level attributes without the INTERNAL tag are kept; derived and
    * classifier-level ones have no field in the implementation.
    */
   private void collectInstanceAttributes( MofClass aCls )
   {
      for( Object lObj: aCls.getContents() )
      {
         if( lObj instanceof Attribute )
         {
            Attribute lCurrentAttr = (Attribute)lObj;
            
            if( !lCurrentAttr.isDerived() && (ScopeKindEnum.INSTANCE_LEVEL == lCurrentAttr.getScope()) && !_generator.hasTag( lCurrentAttr, MDFTag.INTERNAL ))
            {
               instanceAttributes.add( lCurrentAttr );
            }
         }
      }
   }
   
   /**
    * Stores the opposite of each end typed by the class, i.e. the role through which this object
    * reaches the other side.
    */
   private void collectOtherEnds( MofClass aCls )
   {
      for( TypedElement lElement: (Collection< TypedElement >)_jmi.elementsByType(aCls) )
      {
         if( lElement instanceof AssociationEnd )
         {
            AssociationEnd lCurrEnd = (AssociationEnd)lElement;
            AssociationEnd lOtherEnd = _jmi.oppositeEnd( lCurrEnd );
            
            instanceOtherEnds.add( lOtherEnd );
         }
      }
   }
   
   /**
    * Returns true when one end is a list and the other has upper bound 1, in either order; e.g. a
    * list facing a set gives false.
    */
   public boolean isRefListAssociation( AssociationEnd aListEnd, AssociationEnd aRefEnd )
   {
      boolean lFirstIsList = _jmi.isList( aListEnd ) && 1 == upper( aRefEnd );
      boolean lSecondIsList = _jmi.isList( aRefEnd ) && 1 == upper( aListEnd );

      if( lFirstIsList || lSecondIsList )
      {
         return true;
      }
      
      return false;
   }

    
	/**
	 * collect all ends forming composite relations
	 */
	private void collectCompositeEnds() {
		// Collects the ends of the class and of all supertypes independently of the
		// associationEnds field, because it runs before that field is assigned.
		List allEnds = collectAllAssociationEnds();
		this._thisReuseAsssociationEnds = new ArrayList();
		
		for (Iterator endsIt = allEnds.iterator(); endsIt.hasNext();) {
			AssociationEnd end = (AssociationEnd) endsIt.next();
			if(end.getAggregation() == AggregationKindEnum.COMPOSITE)
				_thisReuseAsssociationEnds.add(end);
		}
	}
	
	/**
	 * Generates the members of all not inherited classes, including their association ends.
	 */
	private void generateNotImplStructure() throws IOException, GGenException {
		// Collects every end of the not-implemented classes, so that generateMorphRelatedObjects
		// can pick the composite ones after the loop.
		List reusableEnds = new ArrayList();
		for( MofClass cls : this.notImpl() ) {
			writeModelRootFlag(cls);
			genOperations(cls);
			line("// implementing: " + _jmi.type(cls) + " (generated by " + getClass().getSimpleName() + "#generateNotImplStructure)");
			// The interface members of each class are written before its association members.
			this.genImplInterface.generate(cls);
			// for all association ends
			Collection elements = _jmi.elementsByType(cls);

			for (Iterator endIter = elements.iterator(); endIter.hasNext();) {
				Object elem = endIter.next();
				if (elem instanceof AssociationEnd) {
					AssociationEnd end = (AssociationEnd) elem;
					reusableEnds.add(end);
					Association asc = (Association) end.getContainer();
					MofContainer mofCont = asc.getMofContainerOfExcluded();
					AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
					
					// All four association generators are called for every end pair, in a fixed
					// order.
					this.genRefList.generateAssociationEnd(end, oppositeEnd);
					this.genSetSet.generateAssociationEnd(end, oppositeEnd);
					this.genRefRef.generateAssociationEnd(end, oppositeEnd);
					this.genListSet.generateAssociationEnd(end, oppositeEnd);

					if(_jmi.isGenerateContainerSupport())
					{
						// Ends tagged as reuse-unit boundary or core aggregation get an override
						// that returns the opposite role's collection as the boundary or core of
						// reuse units.
						if(_generator.hasTag(end, MDFTag.RU_BOUNDARY_AGGREGATION))
				        {
				        	override();
	            			line("public Collection<" + MDFReuseUnit.class.getCanonicalName() + "> mdfGetBoundaryOfReuseUnits()");
	            			sblock();
	            			line("return " + _jmi.getter( _jmi.genName( oppositeEnd ) ) + ";" );
	            			eblock();
				        }
						
						if(_generator.hasTag(end, MDFTag.RU_CORE_AGGREGATION))
				        {
				        	override();
	            			line("public Collection<" + MDFReuseUnit.class.getCanonicalName() + "> mdfGetCoreOfReuseUnits()");
	            			sblock();
	            			line("return " + _jmi.getter( _jmi.genName( oppositeEnd ) ) + ";" );
	            			eblock();
				        }
					}
				}
			}
		}
		
		if(_jmi.isGenerateContainerSupport())
			this.generateMorphRelatedObjects(reusableEnds);
	}
	
	/**
	 * true if the given model owner has to be flagged with the modelRoot flag.
	 * (will only be applied to one element per file)
	 * @param cls the model root class
	 */
	private boolean fileFlag = false;
	/**
	 * fileFlag ensures that mdfIsModelRoot is written at most once per file, for the first
	 * not-implemented class with the MODEL_ROOT tag.
	 */
	private void writeModelRootFlag(MofClass cls ) {
		if(!fileFlag && _generator.hasTag(cls, MDFTag.MODEL_ROOT, true))
		{
			fileFlag = true;
			line("@Override");
            line("public boolean mdfIsModelRoot()");
            sblock();
            line("return true;");
            eblock();
		}
	}

	/**
	 * With container support, emits in this order the related-container update,
	 * mdfUpdateMDFContainerFor, mdfPrepareElementBeforeLink and
	 * internalMorphReusedToRevisionBranch.
	 */
	private void generateContainerSupport() {
		if(_jmi.isGenerateContainerSupport())
		{
            this.generateUpdateRelatedContainers(containersByEnd);
            this.generateUpdateMDFContainer(containersByEnd);
            this.generatePrepareElementBeforeLink();
            this.generateMorphReusedToRevisionBranch();
		}
	}
	
    /**
     * For each composite end, finds the containers in which the target can live together with
     * thisCls, searching the target and its subtypes; non-composite ends get no entry.
     */
    private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> computeContainersByEnd()
    {
        Collection possibleContainers = (Collection) _generator.getClassToPossibleContainers().get(this.thisCls);
        Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> result = new TreeMap<AssociationEnd, Pair<List<MofContainer>, MofClass>>(new ModelElementComparator());
        for (AssociationEnd assocEnd : this.associationEnds)
        {
            if (assocEnd.getAggregation() != AggregationKindEnum.COMPOSITE)
            {
            	// only composite ends are considered regarding containers.
                continue;
            }
            AssociationEnd oppositeEnd = _jmi.oppositeEnd(assocEnd);
            Association containingAssoc = (Association) assocEnd.getContainer();
            // An association that excludes one of this class's possible containers gets no entry;
            // it is only logged at trace level.
            if(containingAssoc.getMofContainerOfExcluded() != null && 
            	possibleContainers.contains(containingAssoc.getMofContainerOfExcluded()))
            {
            	Log.trace("Avoiding updates on association from {0} over {1} - {2} to {3}", 
            			new Object[]{assocEnd.getType().getName(), assocEnd.getName(), oppositeEnd.getName(), oppositeEnd.getType().getName()} );
            }
            else
            {
	            // Breadth-first search from the target class through its subtypes for the first
	            // class that shares a possible container with thisCls; checkedClasses prevents
	            // revisits under multiple inheritance. Example: target A shares none, its subtype
	            // B has container X, so the entry becomes ([X], B).
	            MofClass targetMofClass = (MofClass) oppositeEnd.getType();
	            Set checkedClasses = new HashSet();
	            LinkedList classesToCheck = new LinkedList();
	            classesToCheck.add(targetMofClass);
	            while(classesToCheck.size() > 0)
	            {
	            	MofClass curClass = (MofClass) classesToCheck.removeFirst();
	            	if(!checkedClasses.add(curClass))
	            	{
	            		continue;
	            	}
	                Collection targetPossibleContainers 
	                		= (Collection) _generator.getClassToPossibleContainers().get(curClass);
	                List possibleTargetContainersInThisContainer = new ArrayList(targetPossibleContainers.size());
	                for (Iterator targetContIt = targetPossibleContainers.iterator(); targetContIt.hasNext();)
	                {
	                    MofContainer targetMofContainer = (MofContainer) targetContIt.next();
	                    if (possibleContainers.contains(targetMofContainer))
	                    {
	                        possibleTargetContainersInThisContainer.add(targetMofContainer);
	                    }
	                }
	                if(possibleTargetContainersInThisContainer.size() > 0)
	                {
	                	result.put(assocEnd, new Pair(possibleTargetContainersInThisContainer, curClass));
	                	break;
	                }
	                else
	                {
	                	classesToCheck.addAll(curClass.getSubtypes());
	                }
	            }
	            // If nothing was found, the entry gets an empty list and the type of the end
	            // itself, so every composite end not excluded above has an entry.
	            if (assocEnd.getAggregation() == AggregationKindEnum.COMPOSITE && !result.containsKey(assocEnd)) 
	            {
	                result.put(assocEnd, new Pair(java.util.Collections.EMPTY_LIST,
	                                (MofClass) assocEnd.getType()));
	            }
            }
        }
        // The result is read-only, because both the update and the related-container emitters
        // share it.
        return java.util.Collections.unmodifiableMap(result);
    }

	/**
     * Collects all association ends of this class and of all its supertypes
	 */
    private List<AssociationEnd> collectAllAssociationEnds()
	{
		// Iterates the supertypes together with thisCls in comparator order and keeps every typed
		// element that is an AssociationEnd, i.e. the ends whose type is one of these classes.
		List reusableEnds = new ArrayList();
        Set allSuperTypes = new TreeSet(new ModelElementComparator());
        GenMM.getAllSupertypes(this.thisCls, allSuperTypes);
        allSuperTypes.add(this.thisCls);
        for (Iterator superIt = allSuperTypes.iterator(); superIt.hasNext();)
        {
            MofClass superType = (MofClass) superIt.next();
            for (Iterator typevIt = superType.getTypedElements().iterator(); typevIt.hasNext();)
            {
                Object tv = typevIt.next();
                if (tv instanceof AssociationEnd)
                    reusableEnds.add((AssociationEnd) tv);
            }
        }
        return java.util.Collections.unmodifiableList(reusableEnds);
	}
    
    /**
     * Emits mdfPrepareElementBeforeLink. Non-MDFObject elements are returned unchanged. For each
     * composite role, elements that must stay as they are return themselves, and all others are
     * passed through internalPrepareElementBeforeLink.
     */
    private void generatePrepareElementBeforeLink()
    {
        line("public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName)");
        sblock();
        	sif("!(element instanceof " + MDFObject.class.getCanonicalName() + ")");
        	line("return element;");
        	eif();
        	if(this._thisReuseAsssociationEnds.size() > 0)
        	{
        		line("Object result = null;");
        		line("switch(roleId)");
        		sblock();
                Collection possibleContainers = (Collection) _generator.getClassToPossibleContainers().get(this.thisCls);
        		for (Iterator endsIt = this._thisReuseAsssociationEnds.iterator(); endsIt.hasNext();) {
        			AssociationEnd end = (AssociationEnd) endsIt.next();
					AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
					line("// relation from " + end.getType().getName() + " over " + end.getName() + " - " + oppositeEnd.getName() + " to " + oppositeEnd.getType().getName() );
					
					line("case " + _jmi.genCollectionId(oppositeEnd) + ":" );
					sblock();
					// The subtypes of the target type are the candidates. Types flagged
					// isAttribute are removed from this set and, when concrete, matched against
					// the element's interface class and returned as they are.
					Set subtypes = getAllSubTypes((MofClass) oppositeEnd.getType(), null);
					line(MDFObjectImpl.class.getCanonicalName() + " mdfObject = (" + MDFObjectImpl.class.getCanonicalName() + ") element;");
					for (Iterator subTypeIt = subtypes.iterator(); subTypeIt.hasNext();) {
						MofClass subTypeEntry = (MofClass) subTypeIt.next();
						if(subTypeEntry.isAttribute())
						{
							// Removing the isAttribute types here keeps them out of the container
							// checks further down, which test membership in subtypes.
							subTypeIt.remove();
							if(!subTypeEntry.isAbstract())
							{
								line("// skip types with flag \"isAttribute\"");
								sif("mdfObject != null && " + _jmi.getFullQualifiedInterfaceName(subTypeEntry) + ".class.equals(mdfObject.mdfGetInterfaceClass())");
									line("result = mdfObject;");
									// The generated break leaves the switch with result already
									// set, so the null check after the switch returns the element
									// unchanged.
									line("break;");
								eif();
							}
						}
					}
					sif("mdfGetMDFContainer() != null && mdfGetMDFContainer().mdfGetContainerType() != null");
                    for (Iterator possibleContainersIt = possibleContainers.iterator(); possibleContainersIt
                            .hasNext();)
                    {
                        MofContainer possibleContainerEntry = (MofContainer)possibleContainersIt.next();
                        // Only containers tagged to force their contained objects to be
                        // non-version objects matter here.
                        if(!isContainerForcingNonVersionObjects(possibleContainerEntry))
                        	continue;
                        List possibleElements = possibleContainerEntry.getMofContainedElement();
                        Set containerRootSubTypes = getAllSubTypes(possibleContainerEntry.getMofContainerRoot(), null);
                    	boolean first = true;
                    	// collectedElementTypes lets each type produce one check per container;
                    	// contained types that are subtypes of the container root are skipped.
                    	Set collectedElementTypes = new vellavex.utilities.collections.HashSet();
						for (Iterator containedClsIt = possibleElements.iterator(); containedClsIt.hasNext();)
                        {
                            Object containedClsEntry = containedClsIt.next();
                            if(!(containedClsEntry instanceof MofClass) || containerRootSubTypes.contains(containedClsEntry))
                            	continue;
							Set containedSubTypes = getAllSubTypes((MofClass) containedClsEntry, new ContainedClassTypesFilter(possibleContainerEntry));
							containedSubTypes.removeAll(containerRootSubTypes);
							for (Iterator containedSubTypeIt = containedSubTypes.iterator(); containedSubTypeIt
									.hasNext();)
                            {
								MofClass containedEntry = (MofClass)containedSubTypeIt.next();
                                if(subtypes.contains(containedEntry) && collectedElementTypes.add(containedEntry))
                                {
                                	if(!containedEntry.isAbstract())
                                	{
                                		if(first)
                                		{
	                                		line("// skip types contained as non-version-object in " + possibleContainerEntry.getName());
	                                		// The container-name condition is opened once per
	                                		// container, at its first concrete match, and the
	                                		// first flag closes it after the loop.
	                                		sif("\"" + possibleContainerEntry.getName() + "\".equals(mdfGetMDFContainer().mdfGetContainerType().mdfGetName())");
		                                	first = false;
                                		}
										sif("mdfObject != null && " + _jmi.getFullQualifiedInterfaceName(containedEntry) + ".class.equals(mdfObject.mdfGetInterfaceClass())");
											line("result = mdfObject;");
											line("break;");
										eif();
									}
                                }
                            }
                        }
						if(!first)
						{
                        	eif();
						}
                    }
					
					// Reached when no earlier check matched. A non-null result of
					// internalPrepareElementBeforeLink is returned; if it is null, element is
					// returned.
					line("result = internalPrepareElementBeforeLink(mdfObject);");
					line("break;");
					eif();
					line("break;");
					eblock();
				}
        		eblock();
        		sif("result != null");
                line("return result;");
                eif();
        	}
        	line("return element;");
        eblock();
    }

	/**
	 * true if the given container is tagged to force its contained objects to be non-version objects
	 */
	protected boolean isContainerForcingNonVersionObjects(MofContainer containerEntry) {
		return _generator.hasTag(containerEntry, MDFTag.FORCE_CONTAINED_TO_NON_VERSION_OBJECT); 
	}

    /**
     * Emits internalMorphReusedToRevisionBranch, which moves each composite child role to the
     * destination revision and branch, using the collection helper for multi roles and the
     * single-element helper for single roles.
     */
    private void generateMorphReusedToRevisionBranch()
    {
        line("protected void internalMorphReusedToRevisionBranch(IRevisionIncrementor revisionIncrementor, String destinationBranch)");
        sblock();
        	if(this._thisReuseAsssociationEnds.size() > 0)
        	{
        		for (Iterator endsIt = this._thisReuseAsssociationEnds.iterator(); endsIt.hasNext();) {
        			AssociationEnd end = (AssociationEnd) endsIt.next();
					AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
					line("// relation from " + end.getType().getName() + " over " + end.getName() + " - " + oppositeEnd.getName() + " to " + oppositeEnd.getType().getName() );
					if(_jmi.isMulti(oppositeEnd))
					{
						line("internalMorphCollectionToRevisionBranch(" + vnameInternalValue(oppositeEnd) + ", revisionIncrementor, destinationBranch);");
					}
					else
					{
						line("internalMorphSingleElementToRevisionBranch(" + vnameInternalValue(oppositeEnd) + ", revisionIncrementor, destinationBranch);");
					}
				}
        	}
        eblock();
    }
    
    /**
     * Emits mdfUpdateMDFContainerFor with a switch on roleId; each entry of containersByEnd gets
     * its case code from the association generators, and thisContainerName is declared for their
     * conditions.
     */
    private void generateUpdateMDFContainer(Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> containersByEnd)
    {
    	line("public void mdfUpdateMDFContainerFor(int roleId, " + MDFObject.class.getCanonicalName() + " mdfObject, " 
    			+ MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)");
        sblock();
	        line("String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();" );
	        if(containersByEnd.size() > 0)
	        {
	        	line("switch(roleId)");
	        	sblock();
		        for (Iterator assocEndIt = containersByEnd.keySet().iterator(); 
		        		assocEndIt.hasNext();)
		        {
		            AssociationEnd assocEnd = (AssociationEnd) assocEndIt.next();
		            AssociationEnd oppositeEnd = _jmi.oppositeEnd(assocEnd);
		            Pair possibleContainersAndClass = (Pair) containersByEnd.get(assocEnd);
		            this.genRefList.generateCaseUpdateMDFContainerFor(assocEnd, oppositeEnd, possibleContainersAndClass);
		            this.genSetSet.generateCaseUpdateMDFContainerFor(assocEnd, oppositeEnd, possibleContainersAndClass);
		            this.genRefRef.generateCaseUpdateMDFContainerFor(assocEnd, oppositeEnd, possibleContainersAndClass);
		            this.genListSet.generateCaseUpdateMDFContainerFor(assocEnd, oppositeEnd, possibleContainersAndClass);
		        }
	        	eblock();
	        }
        eblock();
    }
    
    /**
     * Emits mdfMorphRelatedObjectToInstance for the composite ends among the given ends, letting
     * each association generator add its part.
     */
    private void generateMorphRelatedObjects(List<AssociationEnd> reusableEnds) {
    	boolean firstComp = true;
		for (Iterator endsIt = reusableEnds.iterator(); endsIt.hasNext();) {
			AssociationEnd end = (AssociationEnd) endsIt.next();
			AssociationEnd oppositeEnd = _jmi.oppositeEnd(end);
			if(!isComposite(end))
				continue;
			// The method header is opened at the first composite end, so a class without composite
			// ends gets no override; the same flag decides whether to close it.
			if(firstComp )
			{
				line("protected void mdfMorphRelatedObjectToInstance()");
				sblock();
				firstComp = false;
			}
			
			
			this.genRefList.generateMorphRelated(end, oppositeEnd);
			this.genSetSet.generateMorphRelated(end, oppositeEnd);
			this.genRefRef.generateMorphRelated(end, oppositeEnd);
			this.genListSet.generateMorphRelated(end, oppositeEnd);
		}
		if(!firstComp)
		{
			if(_jmi.isImplHierarchieEnabled())
			{
				MofClass extendedCls = extendedClass(thisCls);
				if(extendedCls != null)
					line("super.mdfMorphRelatedObjectToInstance();");
			}
			eblock();
		}
    }
    
    /**
     * Emitted even for an empty map, in which case the body only declares thisContainerName.
     */
    private void generateUpdateRelatedContainers(Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> containersByEnd)
    {
    	line("public void updateMDFContainerOfRelatedObjects(" + MContainer.class.getCanonicalName()  + "<?> containerToBeReplaced)");
        sblock();
        	
	        line("String thisContainerName = this._mdfContainer == null ? null : _mdfContainer.mdfGetName();" );
	        for (Iterator assocEndIt = containersByEnd.keySet().iterator(); 
	        		assocEndIt.hasNext();)
	        {
	            AssociationEnd assocEnd = (AssociationEnd) assocEndIt.next();
	            AssociationEnd oppositeEnd = _jmi.oppositeEnd(assocEnd);
	            Pair possibleContainersAndClass = (Pair) containersByEnd.get(assocEnd);
	            
	            this.genRefList.generateUpdateMDFContainerOfRelatedObjects(assocEnd, oppositeEnd, possibleContainersAndClass);
	            this.genSetSet.generateUpdateMDFContainerOfRelatedObjects(assocEnd, oppositeEnd, possibleContainersAndClass);
	            this.genRefRef.generateUpdateMDFContainerOfRelatedObjects(assocEnd, oppositeEnd, possibleContainersAndClass);
	            this.genListSet.generateUpdateMDFContainerOfRelatedObjects(assocEnd, oppositeEnd, possibleContainersAndClass);
	        }
        eblock();
    }

	/**
	 * Get the classes of thisCls that are not implemented by its extended class
	 * @return a Set with these MofClasses
	 */
	protected Set<MofClass> notImpl() {
        return utilNotImpl(this.thisCls, extendedClass(this.thisCls));
	}

	/**
	 * Generates the package header and the class declaration of thisCls,
	 * with its extended class and implemented interfaces.
	 */
	private void generateClassHeader() {
		// generate package header
        generatePackageHeader();

		// generate class header
		StringBuffer buf = new StringBuffer();
		// Builds the class declaration in one string: abstract if the MOF class is abstract; with
		// no extended class, a base class taken from configuration; otherwise the extended class,
		// or its behaviour hook class when simpleBehaviorHook.generate is "true".
		buf.append("public ");
		if (thisCls.isAbstract())
			buf.append("abstract ");
		buf.append("class ");
		buf.append(_jmi.nameOfClass(getName(thisCls)));
		buf.append(" extends ");

		// generate extended class
		if (extendedClass(thisCls) == null)
		{
			if (generateFileImpl)
				buf.append(getGenerator().getProperties().get("gen.name.impl.file"));
			else
				buf.append(getGenerator().getProperties().get("gen.name.impl.object"));
		}
		else
		{
			MofClass superCls = extendedClass(this.thisCls);
			if ("true".equals( _generator.getProperty("simpleBehaviorHook.generate")) )
			{
				buf.append(_jmi.getPackageOfBehaviorHookClass(superCls, true))
							.append(".")
							.append(_jmi.getNameOfBehaviorHookClass(superCls, true));
			}
			else
				buf.append(_jmi.javaClassPackage(superCls.getContainer())).append(".").append(_jmi.nameOfClass(
						getName(superCls)));
		}
		// class implements its interface and the helper interfaces of all not inherited classes
		buf.append(" implements ");
		// The class implements the generated interface, the helper interface of each
		// not-implemented class that needs one, and one reuse-unit interface per reuse-unit tag on
		// the class.
		buf.append(type(this.thisCls));
		for ( MofClass cls : this.notImpl() ) {
			if (!getGenerator().needGenerateHelper(cls)) 
				continue;
			buf.append(", ");
			buf.append(_jmi.implType(cls));
		}
		for(Iterator i = MDFObjectUtil.getMDFTags(this.thisCls).iterator(); i.hasNext();)
		{
			MDFTag tag = (MDFTag) i.next();
			switch (tag)
			{
	            case RU_AGGREGATION_CONTAINER:
	                buf.append(", " + MDFReuseUnit.class.getCanonicalName());
	                break;
					
	            case RU_BOUNDARY_INTEGRATION:
	            	buf.append(", " + MDFReuseUnitBoundaryIntegration.class.getCanonicalName());
	            	break;
	                
	            case RU_CORE_INTEGRATION:
	            	buf.append(", " + MDFReuseUnitCoreIntegration.class.getCanonicalName());
	            	break;
	            	
	           	case RU_BOUNDARY_INTEGRATION_OWNER:
	           		buf.append(", " + MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName());
	           		break;
	           	
	           	case RU_CORE_INTEGRATION_OWNER:
	           		buf.append(", " + MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName());
	           		break;
				default:
					break;
			}
		}
		
		line(buf);
	}

	/**
	 * Generate the package header and the imports of the class thisCls.
	 */
	private void generatePackageHeader() {
		// gen package header
		StringBuffer buf = new StringBuffer();
		// java.util.* is imported because emitted code uses Set, List, Map, ArrayList, HashSet and
		// Collection without package names.
		buf.append("package ");
		buf.append(_jmi.javaClassPackage(container(this.thisCls)));
		buf.append(";");
        line(buf);
		line("import java.lang.reflect.Method;");
        line("import java.util.*;");
		println();
	}

	/**
	 * Generate a final getter of the given end that checks the object exists
	 * and returns its stored value.
	 * @param end
	 * @throws GGenException
	 */
	protected void generateGetterOrg(AssociationEnd end) throws GGenException {
		// Emits a final collection getter that checks the object exists and then returns the
		// stored field value.
		line("// colType getter");
		line("public final " + colType(end) + " " + _jmi.getter(_jmi.genName(end)));
		sblock();
			line("checkExists();");
			line("return " + vnameValue(end) + ";");
		eblock();
	}

    /**
     * Emits an add method that accepts proxies, and the final collection getter of a role.
     */
    public void generateGetter(AssociationEnd sEnd) throws GGenException {
        line("// colType getter changed by Ab 20030807");
        line("// generated in: GenMMImplObject#generateGetter(AssociationEnd)");

        // The proxy add method puts an unresolved proxy into the role's collection through the
        // normal getter.
        line("public final void add" + NameUtil.uname(_jmi.genName(sEnd)) + "(" + Constants.ABSTRACT_MDFOBJECT_PROXY + " mdfObjectProxy)");
        sblock();
        {
            line(_jmi.getter(_jmi.genName(sEnd)) + ".add(mdfObjectProxy);");
        }
        eblock();
        line("public final " + colType(sEnd) + " " + _jmi.getter(_jmi.genName(sEnd)));
        sblock();
        {
            if (!isComposite(sEnd) ) {
                // Lazy roles return their value directly; non-lazy roles first check whether the
                // field has been set.
                if (_generator.isLazyFeature(sEnd)) {
                    line("return " + vnameValue(sEnd) + ";");
                } else {
                    // While the field is null, a restricted list wrapper is returned after the
                    // existence check on the artifact given by the shadow accessor. For a
                    // navigable opposite end, the wrapper also gets that end's collection id and
                    // role constant.
                    sif(vname(sEnd) + "== null");
                    {

                        line(MDFObjectImpl.class.getCanonicalName() + " artifactForCheckExist = this;");
                        generateShadowArtifactListAccessor(thisCls, sEnd);
                        _jmi.genName(sEnd);
                        AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);
                        boolean isTypeOf = isTypeOf(oEnd);
                        line("checkExistOnArtifact(artifactForCheckExist);");
                        sline("return new " + MDFRestrictedFeatureListWrapper.class.getCanonicalName() + "( " + genGetReferenceObjectForTimeSlice("this") + ", " + isTypeOf + ", ");
                        if (oEnd.isNavigable()) {
                            _jmi.genName(oEnd);

                            String cID = _jmi.genCollectionId(oEnd);

                            String agl = _jmi.javaInterfacePackage(sEnd.getType().getContainer()) + "." + _jmi.nameOfInterface(sEnd.getType());
                            println(_jmi.genCollectionId(sEnd)
                                    + ", " + NameUtil.getConstantName(_jmi.getName(sEnd))
                                    + ", " + cID
                                    + ", " + agl + "." + NameUtil.getConstantName(_jmi.getName(oEnd))
                                    + ", " + isUnique(sEnd)
                                    + ", " + isComposite(oEnd) + ");");
                        } else {
                            println(_jmi.genCollectionId(sEnd)
                                    + ", " + NameUtil.getConstantName(_jmi.getName(sEnd))
                                    + ", " + isUnique(sEnd)
                                    + ", " + isComposite(oEnd) + ");");
                        }
                    }
                    // A field that is already set is returned after the shadow-delegating
                    // existence check.
                    pelse();
                    {
                        line("checkExistsShadowDelegate();");
                        line("return " + vname(sEnd) + ";");
                    }
                    eif();
                }
            }
        }
        eblock();
    }

    /**
     * Generates the field that holds the collection of the opposite end.
     *
     * @param sEnd
     */
    public void generateVariables(AssociationEnd sEnd, AssociationEnd oEnd) {
        // Composite and lazy opposite ends get no field. Any other role gets a field that starts
        // as null.
        if (isComposite(oEnd)) {
            return;
        }

        if (_generator.isLazyFeature(oEnd)) {
            return;
        }

        String collID = _jmi.genCollectionId(oEnd);
        String pname = _jmi.genName(oEnd);
        line("// collID=" + collID + " name=" + pname);

        // тут нет инициализации
        line("protected " + colType(oEnd) + " " + vname(oEnd) + " = null; // will be generated in get" + _jmi.getter(_jmi.genName(oEnd)) + " (3)");
    }

    /**
     * Emits the typed getter of a single role. Composite roles answer only while this role is the
     * current parent role. Proxies are resolved with handleProxy. With authority checks, the value
     * is returned only when both the role and the target allow reading; every other path returns
     * null.
     */
    public void generateRefGetter(AssociationEnd sEnd) throws GGenException {
        line("// generated by: GenMMImplObject#generateRefGetter(AssociationEnd)");

        line("// scalarOrDualType getter");
        line("public final " + scalarOrDualType(sEnd) + " " + _jmi.getter(_jmi.genName(sEnd)));
        sblock();
        {
            generateShadowArtifactAccessor(sEnd, thisCls);
            line("checkExists();");
            String generatedEqCollectionConstant = null;
            AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);
            {
                if (oEnd.isNavigable()) {
                    _jmi.genName(oEnd);

                    String agl = _jmi.javaInterfacePackage(sEnd.getType().getContainer()) + "." + _jmi.nameOfInterface(sEnd.getType());

                    generatedEqCollectionConstant = agl + "." + NameUtil.getConstantName(_jmi.getName(oEnd));
                }
                String roleConstant = NameUtil.getConstantName(_jmi.getName(sEnd));
                if (isComposite(sEnd)) {
                    sif("isCurrentParentRole(" + roleConstant + ")");
                }
                // Composite and TYPE_OF roles skip the scope test, as do roles tagged
                // ALWAYS_OUT_OF_SCOPE_NAVIGABLE; other roles return a target only when
                // isInScopeOrBoundary accepts it.
                if ( isComposite(sEnd) || _generator.hasTag(sEnd, MDFTag.TYPE_OF) ) {
                    sif(vnameValue(sEnd) + " != null");
                } else {
                    if ( _generator.hasTag(sEnd, MDFTag.ALWAYS_OUT_OF_SCOPE_NAVIGABLE ) ) {
                        line("//relation is tagged as always out of scope navigable - do not check scope");
                        sif(vnameValue(sEnd) + " != null");
                    } else {

                        sif(vnameValue(sEnd) + " != null && isInScopeOrBoundary(" + vnameValue(sEnd) + ")");
                    }

                }
                if (_jmi.isGenerateContainerSupport()) {
                    // After handleProxy, a value that is still null or still a proxy yields null.
                    sif(vnameValue(sEnd) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
                    // a non-navigable opposite end gives "null" as the constant
                    line("handleProxy(" + vnameValue(sEnd) + "," + roleConstant + "," + generatedEqCollectionConstant + ");");
                    sif(vnameValue(sEnd) + " == null || " + vnameValue(sEnd) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
                    line("return null;");
                    eif();
                    eif();
                }
                if (_jmi.isAuthorityCheck()) {
                    sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(sEnd)) + ") && (("+scalarOrDualType(sEnd) + ") "+ vnameValue(sEnd) + ").hasReadAccess()");
                    line("return (" + scalarOrDualType(sEnd) + ")" + vnameValue(sEnd) + ";");
                    eif();
                } else {
                    line("return (" + scalarOrDualType(sEnd) + ")" + vnameValue(sEnd) + ";");
                }
                eif();
            }
            if (isComposite(sEnd)) {
                eif();
            }
            line("return null;");
            generateRelaseTimeSliceLock();
        }
        eblock();
    }

    /**
     * Emits the internal getter returning Object. It hands out a proxy as it is, instead of
     * resolving it; other values follow the same parent-role and authority rules as the typed
     * getter.
     */
    public void generateRefGetterWithProxys(AssociationEnd sEnd) throws GGenException {
        line("// generated by: GenMMImplObject#generateRefGetterWithProxys(AssociationEnd)");

        line("// scalarOrDualType getter");
        line("public final Object " + _jmi.getterInternal(_jmi.genName(sEnd)));
        sblock();
        {
            generateShadowArtifactAccessor(sEnd, _jmi.getterInternal(_jmi.genName(sEnd)), thisCls );
            line("checkExists();");

            if (isComposite(sEnd)) {
                sif("isCurrentParentRole(" + NameUtil.getConstantName(_jmi.getName(sEnd)) + ")");
            }
            if (_jmi.isGenerateContainerSupport()) {
                sif(vnameValue(sEnd) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
                line("return " + vnameValue(sEnd) + ";");
                eif();
            }


            if (_jmi.isAuthorityCheck()) {
                sif( vnameValue(sEnd) + " != null && hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(sEnd)) + ") && (("+scalarOrDualType(sEnd) + ") "+ vnameValue(sEnd) + ").hasReadAccess()");
                line("return (" + scalarOrDualType(sEnd) + ")" + vnameValue(sEnd) + ";");
                eif();
                if (isComposite(sEnd)) {
                    eif();
                }
                line("return null;");
            } else {
                line("return (" + scalarOrDualType(sEnd) + ")" + vnameValue(sEnd) + ";");
                if (isComposite(sEnd)) {
                    eif();
                    line("return null;");
                }
            }
            generateRelaseTimeSliceLock();
        }
        eblock();
    }

    /**
     * Emits canBeElementAdded, which runs before an element enters a collection and throws if the
     * element is not allowed. List-set pairs use genListSet, other multi-valued roles use
     * canBeElementAddedCase, and multi-valued attributes get their own case.
     */
    private void generateCanBeElementAddedMethod() {
        line("//generated by GenMMImplObject#canBeElementAdded()");
        line("public void canBeElementAdded( "
                + "" + MDFListImpl.class.getCanonicalName() + " list, int collectionId, Object newElement, int index, boolean checkUpperBound )");
        sblock();
        {
            line( ""+MDFOutermostPackage.class.getCanonicalName()+" outermostPackageFromNewElement;" );
            Set<String> attributeCaseIds = new HashSet<String>();
            line("switch( collectionId )");
            sblock();

            Set<MofClass> notImplThis = notImpl();
            for (MofClass cls : notImplThis) {
                for (TypedElement feature: (Collection<TypedElement>)_jmi.elementsByType(cls) )
                {
                    if (feature instanceof AssociationEnd)
                    {
                        AssociationEnd sEnd = (AssociationEnd)feature;
                        AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);
                        if (!((Association)sEnd.getContainer()).isDerived()) {
                            if ( isListSetAssociation( sEnd, oEnd ) ) {
                                genListSet.canBeElementAddedCase( sEnd, oEnd );
                            } else if (_jmi.isMultiple(oEnd)) {
                                canBeElementAddedCase( sEnd, oEnd );
                            }
                        }
                       
                    }
                }
                

                for (Iterator i = thisCls.getContents().iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof Attribute) {
                        // attributeCaseIds limits each attribute collection id to one case,
                        // although this loop runs once per not-implemented class.
                        if (_jmi.isMultiple((Attribute)o) && attributeCaseIds.add(_jmi.genCollectionId(o))) {
                            generateAttributeElementAddedCase((Attribute)o);
                        }
                    }
                }
            }
            line("default: super.canBeElementAdded( list, collectionId, newElement, index, checkUpperBound );");
            eblock();
        }
        eblock();
    }

    /**
     * Emits canBeElementRemoved, where each non-derived multi or list-set role only runs the
     * container checks of checkIncomingObjectList; newElement holds the element being removed.
     */
    private void generateCanBeElementRemovedMethod() {
        line("public void canBeElementRemoved("
                + "" + MDFListImpl.class.getCanonicalName() + " list, int collectionId, Object newElement, int index)");
        sblock();
        {
            line("switch( collectionId )");
            sblock();
            Set<MofClass> notImplThis = notImpl();
            for (MofClass cls : notImplThis) {
                for (TypedElement feature: (Collection<TypedElement>)_jmi.elementsByType( cls ) )
                {
                    if (feature instanceof AssociationEnd)
                    {
                        AssociationEnd sEnd = (AssociationEnd)feature;
                        AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);

                        if (!((Association) sEnd.getContainer()).isDerived()
                                && (isListSetAssociation(sEnd, oEnd) || _jmi.isMultiple(oEnd))) {

                            line("case " + _jmi.genCollectionId(oEnd) + ":");
                            checkIncomingObjectList(sEnd, oEnd,false);
                            line("break;");
                        }
                    }
                }
            }
            line("default: super.canBeElementRemoved(list, collectionId, newElement, index);");
            eblock();
        }
        eblock();
    }

    /**
     * Emits the container checks for an element entering a collection, only with container
     * support. The composite owner comes first in checkNearestCommonParentForCheckout: (this, new)
     * when this end is composite, (new, this) when the opposite end is, and (this, new, false) for
     * a plain relation.
     */
    public void checkIncomingObjectList(
            AssociationEnd sEnd,
            AssociationEnd oEnd,boolean checkIfDifferentIfSameReturn) {

        line("// generated in GenMMImplObject#checkIncomingObjectList(AssociationEnd, AssociationEnd)");
        sif("newElement instanceof " + MDFObjectImpl.class.getCanonicalName());
        {
            if (_jmi.isGenerateContainerSupport()) {
                // The reuse-in-hierarchy check runs only for adds into a composite role, i.e. when
                // checkIfDifferentIfSameReturn is true.
                if ( checkIfDifferentIfSameReturn && isComposite(sEnd) ) {
                    line( "checkForReuseInHierarchy(("+MDFObject.class.getCanonicalName()+")newElement);" );
                }
                generateSpecialChecksForTaggedAssociations(sEnd,oEnd,checkIfDifferentIfSameReturn);
                if ( isComposite( sEnd ) ) {
                    line( "checkNearestCommonParentForCheckout(this,(("+MDFObject.class.getCanonicalName()+")newElement),true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
                }
                else if ( isComposite( oEnd ) ) {
                    line( "checkNearestCommonParentForCheckout(((" + MDFObject.class.getCanonicalName() + ")newElement),this,true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
                } else {
                    line( "checkNearestCommonParentForCheckout(this,(("+MDFObject.class.getCanonicalName()+")newElement),false,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
                }
            }
        }
        eif();
    }

    /**
     * The setter variant checks the current value in the opposite field, if there is one, as well
     * as the new argument __arg, with the owner coming first as in the list variant.
     */
    public void checkIncomingObjectSetter(
            AssociationEnd sEnd,
            AssociationEnd oEnd, 
            String _uName, boolean checkIfDifferentIfSameReturn) throws GGenException
    {
      if (_jmi.isGenerateContainerSupport()) {

        if ( isComposite( sEnd ) ) {
          line( "checkNearestCommonParentForCheckout(this,__arg,true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
        }
        else if ( isComposite( oEnd ) ) {
          sif(vnameValue(oEnd)+" instanceof " + MDF_OBJECT);
          line( "checkNearestCommonParentForCheckout((" + MDF_OBJECT + ") "+vnameValue( oEnd )+",this,true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
          eif();
          line( "checkNearestCommonParentForCheckout(__arg,this,true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
        } else {
          sif(vnameValue(oEnd)+" instanceof " + MDF_OBJECT);
          line( "checkNearestCommonParentForCheckout(this,("+MDF_OBJECT+") "+vnameValue( oEnd )+",true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
          eif();
          line( "checkNearestCommonParentForCheckout(this,__arg,false,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
        }
        if ( isComposite(sEnd) ) {
            line( "checkForReuseInHierarchy(("+MDFObject.class.getCanonicalName()+")__arg);" );
        }
       
        generateSpecialChecksForTaggedAssociations(sEnd, oEnd, checkIfDifferentIfSameReturn);
      }
    }

    /**
     * Only class-typed or set attributes get a case. Class-typed values must come from the same
     * outermost package, and a set rejects an element it already holds with DuplicateException.
     */
    private void generateAttributeElementAddedCase( Attribute attr ) {
        if ((attr.getType() instanceof MofClass) || (_jmi.isSet(attr))) {
            line();
            _jmi.genName(attr);
            String cID = _jmi.genCollectionId(attr);
            line( "case "+cID+":" );
            line("// GenMMImplObject.elementAddedCase (2)");
            if (attr.getType() instanceof MofClass) {
                line("outermostPackageFromNewElement = (("+MDFBaseObjectImpl.class.getCanonicalName()+")newElement).mdfGetOutermostPackage();");
                line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
            }

            if (_jmi.isSet(attr)) {
                sif( "list.contains( newElement )" );
                {
                    line( "throw new javax.jmi.reflect.DuplicateException( newElement, this);" );
                }
                eif();
            }

            line( "break;" );
        }
    }
    /**
     * The emitted checks run in this order: null is rejected, a proxy is accepted without further
     * checks, then the upper bound, the container rules, the outermost package, duplicates and
     * finally the element type.
     */
    private void canBeElementAddedCase( AssociationEnd sEnd, AssociationEnd oEnd ) {
        _jmi.implType(oEnd.getType());
        line();
        _jmi.genName(oEnd);
        String cID = _jmi.genCollectionId(oEnd);
        line( "case "+cID+":" );
        nullPointerExceptionControl("newElement");
        
        sif( "newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY );
        {
            line( "break;" );
        }
        eif();
        upperBoundsControl( oEnd, "list", "(" + MDFObject.class.getCanonicalName() + ") newElement" );
        checkIncomingObjectList(sEnd,oEnd,true);

        if (!(oEnd.getType() instanceof DataType)) {
            line("outermostPackageFromNewElement = (("+MDFBaseObjectImpl.class.getCanonicalName()+")newElement).mdfGetOutermostPackage();");
            line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
        }

        sif( "list.contains( newElement )" );
        {
            line( "throw new javax.jmi.reflect.DuplicateException( newElement, this);" );
        }
        eif();
        sif("! (newElement instanceof "+_jmi.type(oEnd.getType())+") ");
        {
            line("throw new "+TypeMismatchException.class.getCanonicalName()+"(newElement, "+_jmi.type(oEnd.getType())+".class, this);");
        }
        eif();
 
        line("break;");
    }


    /**
     * Emits elementAdded, which runs after an element was added to a collection and produces the
     * back link, undo, sync, change log and events for each collection id.
     */
    private void generateElementAddedMethod() {
        line("//generated by GenMMImplObject#elementAdded()");
        line("public void elementAdded( "
                + "" + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object newElement )");
        sblock();
        {
            line("switch( collectionId )");
            sblock();

            // one case per collection id
            Map verifyMap = new HashMap();
            // verifyMap records the ids already emitted, so a second end or attribute with the
            // same id writes only a comment; the first one found wins.
            Set notImplThis = notImpl();
            for (Iterator it=notImplThis.iterator(); it.hasNext(); ) {
                MofClass cls = (MofClass)it.next();
                for (TypedElement feature: (Collection<TypedElement>)_jmi.elementsByType( cls ) )
                {

                    if (feature instanceof AssociationEnd)
                    {
                        AssociationEnd sEnd = (AssociationEnd)feature;
                        AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);

                        if (!((Association) sEnd.getContainer()).isDerived()) {
                            String collID = _jmi.genCollectionId(oEnd);

                            if (isListSetAssociation(sEnd, oEnd)) {
                                if (verifyMap.get(collID) == null) {
                                    verifyMap.put(collID, oEnd);
                                    genListSet.elementAddedCase(sEnd,oEnd);
                                } else {
                                    line("// ignore elementAddedCase20 for " + collID);
                                }
                            }
                            else if (_jmi.isMultiple(oEnd)) {
                                if (verifyMap.get(collID) == null) {
                                    verifyMap.put(collID, oEnd);
                                    elementAddedCase(sEnd,oEnd);
                                } else {
                                    line("// ignore elementAddedCase21 for " + collID);
                                }
                            }
                        }
                    }
                }

                for (Iterator i = thisCls.getContents().iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof Attribute) {
                        Attribute attr = (Attribute)o;
                        if (_jmi.isMultiple(attr)) {
                            String collID = _jmi.genCollectionId(o);
                            if (verifyMap.get(collID) == null) {
                                verifyMap.put(collID, o);
                                attributeAddedCase(attr);
                            } else {
                                line("// ignore elementAddedCase22 for " + collID);
                            }
                        }
                    }
                }
            }

            line("default: super.elementAdded( list, collectionId, position, newElement );");
            eblock();
        }
        eblock();
    }

	/**
	 * Emits the after-add case for a multi-valued role; nothing is emitted when this end is a
	 * list. Otherwise it links back from the new element, sets the marker attributes, and records
	 * undo, container sync, change log, modification documentation, event and scope flag, using
	 * the positional variants when the opposite end is a list.
	 */
	private void elementAddedCase(AssociationEnd end, AssociationEnd otherEnd)
	{
		if (_jmi.isList(end))
		{
			return;
		}
        _jmi.genName(otherEnd);
		line("case "+_jmi.genCollectionId(otherEnd)+" : ");
		sblock();
        String refName = getRefName(otherEnd);
        // proxies only get a change-log entry and a scope update
        sif("newElement instanceof "+Constants.ABSTRACT_MDFOBJECT_PROXY);
            if (_jmi.isSet(otherEnd)) {
                sif("mdfNeedChangeLog()");
                line("mdfChangeLogRelationAdd(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), false);");
                eif();
            } else {
                sif("mdfNeedChangeLog()");
                line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);");
                eif();
            }
            boolean isType_ForEnd = _generator.hasTag(end, MDFTag.TYPE_OF);
            boolean isType_ForOtherEnd = _generator.hasTag(otherEnd, MDFTag.TYPE_OF);
            // The scope update receives, opposite end first, whether each end is composite and
            // whether each end is tagged TYPE_OF.
            line("mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(otherEnd) + "," + isComposite(end) + "," + isType_ForOtherEnd + "," + isType_ForEnd + ");");
            line("break;");
        eif();

		String endName = _jmi.genName(end);
        String endImpl = _jmi.implType(otherEnd.getType());

        line("// GenMMImplObject.elementAddedCase (1)");
        if (otherEnd.getType() instanceof PrimitiveType)
		{
            line("// ignore ref if end is a primitive: " + otherEnd.getType().getName());
		}
		else if (otherEnd.getType() instanceof EnumerationType) {
            line("// ignore ref if end is a enum: " + otherEnd.getType().getName());
        }
        else
		{
            // Primitive and enum types have no back reference; every other new element gets this
            // object set on its side through genRefThis.
            genRefThis(endName, "((" + endImpl + ")newElement)", isComposite(end), refName, _jmi.getRelationInfoFullyQualified(otherEnd, end), otherEnd, end, "newElement");
		}
        generateSetMarkerAttributes(otherEnd);
        if (_jmi.isSet(otherEnd)) {
            sif("needUndo()");
            line("logItemAdd((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(otherEnd)) + ",_addMethod, _removeMethod, newElement);");
            eif();
            if (_jmi.isGenerateContainerSupport()) {
                sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
                line("syncRelationAdd(this, \"" + getRefName(end) + "\", \"" + refName + "\", (" + MDFObject.class.getCanonicalName() + ") newElement" + ");");
                eif();
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationAdd(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), false);");
            eif();
            generateModificationDocumentation(thisCls);
            sif("needEvent() ");
            line("fireItemAdd(\"" + refName + "\", newElement);");
            eif();
            isType_ForEnd = _generator.hasTag(end, MDFTag.TYPE_OF);
            isType_ForOtherEnd = _generator.hasTag(otherEnd, MDFTag.TYPE_OF);
            line("mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(otherEnd) + "," + isComposite(end) + "," + isType_ForOtherEnd + "," + isType_ForEnd + ");");
        } else if (_jmi.isList(otherEnd)) {
            sif("needUndo()");
            line("logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(otherEnd)) + ",_addAtMethod, _removeAtMethod, (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
            eif();
            if (_jmi.isGenerateContainerSupport()) {
                sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
                line("syncRelationInsertAt(this, \"" + getRefName(end) + "\", \"" + refName + "\", (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
                eif();
                if (isComposite(end))
                    line("((" + endImpl + ")newElement).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(end)) + "(this, ((" + MDFObject.class.getCanonicalName() + ") newElement).mdfGetMDFContainer());");
            }
            sif("mdfNeedChangeLog()");
            // The last argument of the insert log is true only when both ends are multi-valued.
            if (_jmi.isMulti(otherEnd) && _jmi.isMulti(end)) {
                line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, true);");
            } else {
                line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);");
            }
            eif();
            generateModificationDocumentation(thisCls);
            sif("needEvent() ");
            line("fireItemAddAt(\"" + refName + "\", newElement, position);");
            eif();
            isType_ForEnd = _generator.hasTag(end, MDFTag.TYPE_OF);
            isType_ForOtherEnd = _generator.hasTag(otherEnd, MDFTag.TYPE_OF);
            line("mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(otherEnd) + "," + isComposite(end) + "," + isType_ForOtherEnd + "," + isType_ForEnd + ");");
        }

		// The structured-sync registration follows after the branch, for both sets and lists.
		genStructuredSyncCheckRegistration(end, otherEnd, "newElement");
		eblock();
		line("break;");
	}

	/**
	 * Emits the replace case for a list role: added is linked and removed is unlinked, a replaced
	 * proxy is logged for undo, and then sync, change log, documentation and event follow.
	 * Generation fails if this end is a list or if the opposite end is not a list.
	 */
	private void setAtCase(AssociationEnd end, AssociationEnd otherEnd)
	{
		assertGen("associaton end may not be a list: '" + end.getName() + "' - other end: '" + otherEnd.getName() + "'", !_jmi.isList(end));
		assertGen("associaton end should be a list: '" + otherEnd.getName() + "' - other end: '" + end.getName() + "'", _jmi.isList(otherEnd));

        _jmi.genName(otherEnd);
		line("case "+_jmi.genCollectionId(otherEnd)+": ");
		sblock();
        String endName = _jmi.genName(end);
        String endImpl = _jmi.implType(otherEnd.getType());

		if (otherEnd.getType() instanceof DataType)
		{
			line("// is primitive: no generation of ref and unref ");
		}
		else
		{
            genRefThis(endName, "((" + endImpl + ")added)", isComposite(end), getRefName(otherEnd), _jmi.getRelationInfoFullyQualified(otherEnd, end), otherEnd, end, "added");
            genUnrefThis(endName, "((" + endImpl + ")removed)", isComposite(end), getRefName(otherEnd));
		}
		sif("needUndo()");
		line("logItemSetAt((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(otherEnd)) + ",_setAtMethod, removed, added, position);");
        sif("removed instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
            line("logProxyReplaced(\"" + getRefName(otherEnd) +"\",(" +  ABSTRACT_MDFOBJECT_PROXY + ")removed" + ",position" + ");");
        eif();
        eif();
        if (_jmi.isGenerateContainerSupport()) {
            sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added) ");
            line("syncRelationSetAt(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd) + "\", (" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added, position" + ");");
            eif();
        }
        sif("mdfNeedChangeLog()");
        line("mdfChangeLogRelationSetAt(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd) + "\", getMDFObjectOrCreateProxyMDFObject(removed), getMDFObjectOrCreateProxyMDFObject(added), position, false);");
        eif();
        generateModificationDocumentation(thisCls);
		sif("needEvent() ");
		line("fireItemSetAt(\"" + getRefName(otherEnd) + "\", removed, added, position);");
		eif();
		eblock();
		line("break;");
	}

	/**
	 * Emits the after-add case for a multi-valued attribute: undo, attribute sync with the
	 * attribute kind, change log, modification documentation and event, using positional variants
	 * for lists.
	 */
	private void attributeAddedCase(Attribute attr)
	{
        _jmi.genName(attr);
		line("case "+_jmi.genCollectionId(attr)+" : ");
		sblock();
		line("// GenMMImplObject.elementAddedCase (3)");
		if (_jmi.isSet(attr))
		{
			sif("needUndo()");
			line("logItemAdd(list, _addMethod, _removeMethod, newElement" + ");");
			eif();
			Enum aKind = getAttributeKind(attr);
			if (_jmi.isGenerateContainerSupport()) {
                sif("needContainerSync() ");
                line("syncAttributeAdd(this, \"" + getName(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", newElement);");
                eif();
            }
			sif("mdfNeedChangeLog()");
			line("mdfChangeLogAttributeAdd(this, \"" + name(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", newElement);");
			eif();
			generateModificationDocumentation(thisCls);
			sif("needEvent() ");
			line("fireItemAdd(\"" + getName(attr) + "\", newElement);");
			eif();
		}
		else if (_jmi.isList(attr))
		{
			sif("needUndo()");
			line("logItemAddAt(list, _addAtMethod, _removeAtMethod, newElement, position" + ");");
			eif();
			Enum aKind = getAttributeKind(attr);
            if (_jmi.isGenerateContainerSupport()) {
                sif("needContainerSync() ");
                line("syncAttributeInsertAt(this, \"" + getName(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", newElement, position);");
                eif();
            }
            sif("mdfNeedChangeLog()");
			line("mdfChangeLogAttributeInsertAt(this, \"" + name(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", newElement, position);");
			eif();
			generateModificationDocumentation(thisCls);
			sif("needEvent() ");
			line("fireItemAddAt(\"" + getName(attr) + "\", newElement, position);");
			eif();
		}
		eblock();
		line("break;");
	}

    /**
     * Emits the replace case for a list attribute; generation fails if the attribute is not a
     * list.
     */
    private void attributeSetAtCase(Attribute attr)
    {
        assertGen(_jmi.isList(attr));
        _jmi.genName(attr);
        line("case "+_jmi.genCollectionId(attr)+": ");
        sblock();
        sif("needUndo()");
        line("logItemSetAt(list, _setAtMethod, removed, added, position);");
        eif();
        Enum aKind = getAttributeKind(attr);
        if (_jmi.isGenerateContainerSupport()) {
            sif("needContainerSync() ");
            line("syncAttributeSetAt(this, \"" + getName(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", removed, added, position);");
            eif();
        }
        sif("mdfNeedChangeLog()");
        line("mdfChangeLogAttributeSetAt(this, \"" + name(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", removed, added, position);");
        eif();

        generateModificationDocumentation(thisCls);
        sif("needEvent()");
        line("fireItemSetAt(\"" + getName(attr) + "\", removed, added, position);");
        eif();
        eblock();
        line("break;");
    }


	/**
	 * Emits elementRemoved with one case per collection id, delegating list-set pairs to
	 * genListSet and other multi roles to elementRemovedCase; unknown ids go to super.
	 */
	private void generateElementRemovedSwitch()
	{
		line("public void elementRemoved( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object removedObject )" );
		sblock();
		line("switch( collectionId )");
		sblock();
        // collection ids already generated, so each case is emitted once
        Map<String,Object> implementedIds = new HashMap<>();
		for (MofClass cls : notImpl()){
			for (Iterator itElements = _jmi.elementsByType(cls).iterator(); itElements.hasNext();){
				TypedElement te = (TypedElement) itElements.next();
				if (te instanceof AssociationEnd){
					AssociationEnd end = (AssociationEnd) te;
					AssociationEnd otherEnd = _jmi.oppositeEnd(end);
                    // Derived associations keep no collection, so they get no case.
                    if (((Association) end.getContainer()).isDerived()) {
                        continue;
                    }
					String endId = _jmi.genCollectionId(otherEnd);
					if (isListSetAssociation(end, otherEnd)){
                        if (implementedIds.get(endId) == null) {
                            implementedIds.put(endId, otherEnd);
                            genListSet.elementRemovedCase(end, otherEnd);
                        } else {
                            line("// ignore elementRemovedCase10 for "+ endId);
                        }
					}else if (_jmi.isMultiple(otherEnd)){
                        if (implementedIds.get(endId) == null) {
                            implementedIds.put(endId, otherEnd);
                            elementRemovedCase(end, otherEnd);
                        } else {
                            line("// ignore elementRemovedCase11 for "+ endId);
                        }
					}
				}
			}
			Collection attributes = thisCls.getContents();
			for (Iterator itAttrs = attributes.iterator(); itAttrs.hasNext();){
				Object obj = itAttrs.next();
				if (obj instanceof Attribute && _jmi.isMultiple((Attribute) obj)){
					String attrId = _jmi.genCollectionId(obj);
					if (implementedIds.get(attrId) == null) {
                        implementedIds.put(attrId, obj);
                        elementRemovedAttributeCase((Attribute) obj);
                    } else {
                        line("// ignore elementRemovedCase12 for "+ attrId);
                    }
				}
			}
		}
		line("default: super.elementRemoved( list, collectionId, position, removedObject );" );
		eblock();
		eblock();
	}
    
    /**
     * Генерируем ветку case для удаления элемента из неупорядоченной связи.
     */
    private void elementRemovedCase(AssociationEnd end, AssociationEnd otherEnd) {
        // Ordered ends return without writing a case, so their removals reach the default branch.
        // For other ends, a proxy being removed is only written to the change log, while a real
        // element is unlinked and goes through undo, sync, container update, change log and
        // events.
        if (isOrdered(end))
            return;
        _jmi.genName(otherEnd);
        line("case " + _jmi.genCollectionId(otherEnd) + " : ");
        sblock();
        String opRefName = getRefName(otherEnd);
        String endName = _jmi.genName(end);
        
        String otherEndType = _jmi.implType(otherEnd.getType());
        
        line("// GenMMImplObject.elementRemovedCase (1)");
        sif ("!(removedObject instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY + ")");
        if (otherEnd.getType() instanceof PrimitiveType) {
          line("// ignore unref if end is a primitive: " + otherEnd.getType().getName());
	    } else if (otherEnd.getType() instanceof EnumerationType) {
	      line("// ignore unref if end is a enum: " + otherEnd.getType().getName());
        } else {
            genUnrefThis(
                endName, 
                "((" + otherEndType + ")removedObject)", 
                isComposite(end), 
                opRefName);
        }
        generateSetMarkerAttributes(otherEnd);
        if (_jmi.isSet(otherEnd)) {
            sif("needUndo() ");
            line("logItemRemove((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(otherEnd)) + ",_removeMethod, _addMethod, removedObject);");
            eif();
            if(_jmi.isGenerateContainerSupport()) {
              sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") removedObject) ");
              line("syncRelationRemove(this, \"" + getRefName(end) + "\", \"" + opRefName + "\", (" + MDFObject.class.getCanonicalName() + ") removedObject);");
              eif();
              // When this end is composite, the removed child is told through
              // updateMDFContainerFor with a null owner that it left this object, passing the
              // current container.
              if (isComposite(end)) {
                line("((" + otherEndType + ")removedObject).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(end)) + "(null, mdfGetMDFContainer());");
              }
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationRemove(this, \"" + getRefName(end) + "\", \"" + opRefName + "\", getMDFObjectOrCreateProxyMDFObject(removedObject), false);");
            eif();
            generateModificationDocumentation(thisCls);
            sif("needEvent() ");
            line("fireItemRemove(\"" + opRefName + "\", removedObject);");
            eif();            
        } else if (_jmi.isList(otherEnd)) {
            sif("needUndo() ");
            line("logItemRemoveAt((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(otherEnd)) + ",_removeAtMethod, _addAtMethod, removedObject, position);");
            eif();
            if(_jmi.isGenerateContainerSupport()) {
              sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") removedObject) ");
              line("syncRelationRemoveAt(this, \"" + getRefName(end) + "\", \"" + opRefName + "\", (" + MDFObject.class.getCanonicalName() + ") removedObject, position);");
              eif();
              if (isComposite(end)) {
                line("((" + otherEndType + ")removedObject).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(end)) + "(null, mdfGetMDFContainer());");
              }
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationRemoveAt(this, \"" + getRefName(end) + "\", \"" + opRefName + "\", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);");
            eif();
            generateModificationDocumentation(thisCls);
            sif("needEvent() ");
            line("fireItemRemoveAt(\"" + opRefName + "\", removedObject, position);");
            eif();                        
        }
        pelse();
        if (_jmi.isSet(otherEnd)) {
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationRemove(this, \"" + getRefName(end) + "\", \"" + opRefName + "\", getMDFObjectOrCreateProxyMDFObject(removedObject), false);");
            eif();
        } else if (_jmi.isList(otherEnd)) {
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationRemoveAt(this, \"" + getRefName(end) + "\", \"" + opRefName + "\", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);");
            eif();
        } else {
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationRemove(this, \"" + getRefName(end) + "\", \"" + opRefName + "\", getMDFObjectOrCreateProxyMDFObject(removedObject), true);");
            eif();
        }
        eif();
        
        boolean isTypeOfEnd = _generator.hasTag(end, MDFTag.TYPE_OF);
        boolean isTypeOfOtherEnd = _generator.hasTag(otherEnd, MDFTag.TYPE_OF);
        
        // The scope flag update runs for proxies and real elements alike, after the branch.
        line("mdfInternalUpdateScopeFlagRemovedCase(removedObject," + isComposite(otherEnd) + "," + isComposite(end) + "," + isTypeOfOtherEnd + "," + isTypeOfEnd + ");");
        
        eblock();
        genStructuredSyncCheckRegistration(end, otherEnd,"removedObject");
        line("break;");
    }
    
    /**
     * Генерируем ветку case для удаления значения многозначного атрибута.
     */
    private void elementRemovedAttributeCase(Attribute attribute) {
        _jmi.genName(attribute);
        line("case " + _jmi.genCollectionId(attribute) + " : ");
        sblock();
        line("// GenMMImplObject.elementRemovedCase (2)");
        if (_jmi.isSet(attribute)) {
            sif("needUndo()");
            line("logItemRemove(list, _removeMethod, _addMethod, removedObject);");
            eif();
            Enum attributeKind = getAttributeKind(attribute);
            if(_jmi.isGenerateContainerSupport()) {
              sif("needContainerSync() ");
              line("syncAttributeRemove(this, \"" + getName(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", removedObject);");
              eif();              
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogAttributeRemove(this, \"" + name(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", removedObject);");
            eif();
            generateModificationDocumentation(thisCls);
            sif("needEvent() ");
            line("fireItemRemove(\"" + getName(attribute) + "\", removedObject);");
            eif();            
        } else if (_jmi.isList(attribute)) {
            sif("needUndo()");
            line("logItemRemoveAt(list, _removeAtMethod, _addAtMethod, removedObject, position);");
            eif();
            Enum attributeKind = getAttributeKind(attribute);
            if(_jmi.isGenerateContainerSupport()) {
              sif("needContainerSync() ");
              line("syncAttributeRemoveAt(this, \"" + getName(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", removedObject, position);");
              eif();              
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogAttributeRemoveAt(this, \"" + name(attribute) + "\", " + attributeKind.getClass().getCanonicalName() + "." + attributeKind.name() + ", removedObject, position);");
            eif();
            generateModificationDocumentation(thisCls);
            sif("needEvent() ");
            line("fireItemRemoveAt(\"" + getName(attribute) + "\", removedObject, position);");
            eif();                        
        }
        eblock();
        line("break;");
    }
    
    /**
     * Emits the container switch inside updateMDFContainerFor when the opposite end is composite,
     * i.e. when this object becomes or stops being a part of __arg. It returns at once without
     * container support or without a composite opposite.
     */
    protected void genUpdateMDFContainerNonRoot(AssociationEnd end, AssociationEnd otherEnd) {
      boolean isComposite = AggregationKindEnum.COMPOSITE == otherEnd.getAggregation();
      
      if (!_jmi.isGenerateContainerSupport() || !isComposite)
      {
        return;  
      }
      
      if (isComposite) {
        line("// opposite end is composite");
        // Removal of the parent: if __arg has no container and this object still sits in the
        // container being replaced, a non-root object leaves it, and its related objects are
        // updated afterwards.
        sif("(__arg == null || __arg.mdfGetMDFContainer() == null) && _mdfContainer == containerToBeReplaced");
        sif("_mdfContainer != null && !mdfIsMDFContainerRoot()");
        line(MContainer.class.getCanonicalName() + "<?> currentContainer = _mdfContainer;");
        line("_mdfContainer.mdfRemoveContainedElement(" + genGetReferenceObjectForTimeSlice("this") + ");");
        line("_mdfContainer = null;");
        line("updateMDFContainerOfRelatedObjects(currentContainer);");
        eif();
        pelse();
      } else {
        sblock();
      }
      
      Collection rootContainers = (Collection)_generator.getRootClassesToContainers().get(thisCls);
      
      // Classes flagged isAttribute, or root of no container, simply take the container of __arg.
      if (thisCls.isAttribute() || rootContainers.size() == 0) {
        
        if (thisCls.isAttribute()) {
          line("// mof-class is marked as -isAttribute-");          
        } else {
          line("// mof-class is a non version object in any container");
        }
        if (isComposite) {
          genSwitchToArgContainer();
        }
      } else {
        Collection containers = (Collection)_generator.getClassToPossibleContainers().get(thisCls);
        
        // With no possible container, the method returns on a null __arg and switches only when
        // this object has no container, or sits in the replaced container without being an active
        // root or while that container is a type.
        if (containers.size() == 0) {
          if (isComposite) {
            genNullArgReturn();
            genContainerSwitchReturn();
          }
        } else {
          rootContainers = (Collection)_generator.getRootClassesToContainers().get(thisCls);
          
          line("// mof-class may contain in multiple containers");
          boolean firstContainer = true;
          StringBuilder builder = new StringBuilder();
          boolean logError = false;
          // Each container in which this class is not root, and each contained class derived from
          // the opposite end's type, adds a branch that switches to __arg's container when the
          // container name and the type of __arg match; this class must be among the non-root
          // subtypes, or the container must force non-version objects.
          for (Iterator it = containers.iterator(); it.hasNext();) {
            MofContainer container = (MofContainer) it.next();
            if (rootContainers.contains(container)) continue;
            
            boolean logged = false;
            for (Iterator itContained = container.getMofContainedElement().iterator(); itContained.hasNext();) {
              Object mofContainedElement = itContained.next();
              if (mofContainedElement instanceof MofClass) {
                MofClass mofContainedClass = (MofClass)mofContainedElement;
                if (isSubtypeOf(mofContainedClass, (MofClass) otherEnd.getType())) {
                  Set subtypes = getAllSubTypes(mofContainedClass, new RootClassTypesFilter());
                  String mofClassName = _jmi.javaInterfacePackage(mofContainedClass.getContainer()) + "." + _jmi.nameOfInterface(mofContainedClass);
                  if (subtypes.contains(thisCls) || isContainerForcingNonVersionObjects(container)) {
                    // When the class is also root elsewhere, the container is collected once for
                    // the error report below.
                    if (rootContainers.size() > 0 && !logged) {
                      logError = true;
                      logged = true;
                      builder.append(container.getName());
                      builder.append("\n");
                    }
                    if (firstContainer) {
                      
                      // The first branch opens the null-argument return and the _mdfContainer
                      // guard, and reads __arg's container type name; every later branch continues
                      // the same if/else-if chain.
                      genContainerGuard();
                      line("String mofContainerName = null;");
                      sif("__arg.mdfGetMDFContainer() != null && __arg.mdfGetMDFContainer().mdfGetContainerType() != null");
                      line("mofContainerName = __arg.mdfGetMDFContainer().mdfGetContainerType().mdfGetName();");
                      eif();
                      firstContainer = false;
                      sif("\"" + container.getName() + "\".equals(mofContainerName) && __arg instanceof " + mofClassName);
                      genSwitchToArgContainer();
                      line("return;");                  
                    } else {
                      selseIf("\"" + container.getName() + "\".equals(mofContainerName) && __arg instanceof " + mofClassName);
                      genSwitchToArgContainer();
                      line("return;");
                    }
                    
                  }              
                }
              }
            }
          }
          // The error lists the root containers alongside the non-root containers gathered above.
          if (logError) {
            StringBuilder builder2 = new StringBuilder();
          for (Iterator it = rootContainers.iterator(); it.hasNext();) {
            MofContainer container = (MofContainer) it.next();
              builder2.append(container.getName());
              builder2.append("\n");
            }
            _generator.addError("Class \"{0}\" is root in container:\n {1} and non-root in\n {2}", 
                                thisCls.getName(), builder2.toString(), builder.toString());
          }
          // Fallback for a composite opposite end: a possible root morphs itself into an instance;
          // any other object takes __arg's container.
          if (!firstContainer && isComposite){
            pelse();
          }
          if (isComposite) {
            if (rootContainers.size() > 0) {
              sif("mdfIsPossibleMDFContainerRoot()");
                line("morphToInstanceIfNecessary(__arg);");
                line("return;");      
              eif();
            }
            genSwitchToArgContainer();
            line("return;");      
          }
          // Closes the name chain and the _mdfContainer guard opened by genContainerGuard.
          if (!firstContainer){
            eif();  
            eif();  
          }
        }
        
      }
      // Closes the else opened after the parent-removal check.
      eif();
    }
    
    /**
     * Opens an if that the caller must close: only objects without a container, or in the
     * container being replaced, are moved.
     */
    private void genContainerGuard() {
      genNullArgReturn();
      sif("_mdfContainer == null || _mdfContainer == containerToBeReplaced");
    }
    private void genNullArgReturn() {
      sif("__arg == null");
      line("return;");
      eif();
    }


    
    /**
     * Returns true when mofClass equals mofClass2 or is reachable through the subtypes of
     * mofClass2. The search is breadth-first with a visited set, so shared subtypes are walked
     * once. Example: A has subtype B and B has subtype C; isSubtypeOf(C, A) is true,
     * isSubtypeOf(A, C) false.
     */
    private boolean isSubtypeOf(MofClass mofClass, MofClass mofClass2) {
      if (mofClass2 == mofClass) {
        return true;
      } else {
        Set set = new HashSet();
        LinkedList freeTypes = new LinkedList();
        
        set.add(mofClass2);
        freeTypes.addAll(mofClass2.getSubtypes());
        
        while(freeTypes.size() > 0) {
          MofClass next = (MofClass)freeTypes.removeFirst();
          if (set.add(next)) {
            if (next == mofClass) {
              return true;
            } else {
              freeTypes.addAll(next.getSubtypes());            
            }
          }
        }
        return false;
      }
    }


    /**
     * Emits the switch to __arg's container followed by a return, when this object has no
     * container, or is in the replaced container and is not an active root or is held by a
     * container type.
     */
    private void genContainerSwitchReturn() {
      sif("_mdfContainer == null || (_mdfContainer == containerToBeReplaced && (!(this.mdfIsMDFContainerRoot() && this.mdfIsPossibleMDFContainerRoot()) || _mdfContainer instanceof " + MContainerType.class.getCanonicalName() + "<?>))");
      genSwitchToArgContainer();
      line("return;");
      eif();

    }
    /**
     * Emits the switch to __arg's container followed by the update of related objects, guarded so
     * that a null __arg, or an __arg without a container, changes nothing.
     */
    private void genSwitchToArgContainer() {
      sif("__arg != null && __arg.mdfGetMDFContainer() != null");
      line("mdfSwitchToMDFContainer(__arg.mdfGetMDFContainer());");
      line("updateMDFContainerOfRelatedObjects(containerToBeReplaced);");
      eif();
    }

    /**
     * Returns true when some container of a subtype of the opposite type holds this class without
     * having it as root; each such container also gets a comment line. onlyOnceWriteError examines
     * each container once.
     */
    protected boolean isLegalNonRootRelation(AssociationEnd end, AssociationEnd otherEnd) {
        Set subTypes = getAllSubTypes((MofClass)otherEnd.getType(), null);
        Collection rootContainers = (Collection)_generator.getRootClassesToContainers().get(thisCls);
        boolean foundProblems = false;
        Set onlyOnceWriteError = new vellavex.utilities.collections.HashSet();
        for (Iterator it = subTypes.iterator();it.hasNext();) {
            MofClass mofClass = (MofClass) it.next();
            for (Iterator itContainers = mofClass.getMofContainer().iterator();itContainers.hasNext();) {
                MofContainer container = (MofContainer) itContainers.next();
                if(onlyOnceWriteError.add(container)) {
                    if (container.getMofContainedElement().contains(thisCls)
                        &&(rootContainers == null || !rootContainers.contains(container))) {
                        line("// association {" + mofClass.getName() + "} " + otherEnd.getType().getName() + " (" + otherEnd.getName() + ") -> (" + end.getName() + ") " + end.getType().getName() + " in version-object " + container.getName() + " is allowed to overwrite mdf-container-type.");
                        foundProblems = true;
                    }
                }
            }
        }
        return foundProblems;
    }

	/**
	 * Builds a condition that thisContainerName matches one of the container names; e.g.
	 * containers A and B give ("A" == thisContainerName || "B" == thisContainerName). The list
	 * must not be empty, since get(0) would throw.
	 */
	private final String containerNameMatch(List<MofContainer> containers) {
	  StringBuilder result = new StringBuilder();
	  result.append("(\"").append(containers.get(0).getName()).append("\" == thisContainerName");
	  for (MofContainer container: containers.subList(1, containers.size())) {
        result.append(" || \"").append(container.getName()).append("\" == thisContainerName");	    
	  }
	  result.append(")");
	  return result.toString();
	}
	
    /**
     * Only for composite ends with container support: if the new value is an MDFObject, it is told
     * to update its container for this role, and when no container to replace is given, its own
     * container is used.
     */
    public void generateRefUpdateMDFContainerOfRelatedObjects(AssociationEnd end, AssociationEnd oppositeEnd,  String newValue, Pair<List<MofContainer>,MofClass> testInfo) {
      if (!_jmi.isGenerateContainerSupport() || end.getAggregation() != AggregationKindEnum.COMPOSITE){
        return;  
      }
      if (oppositeEnd.getType() != testInfo.getValue2() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        sif(newValue + " instanceof " + _jmi.getFullQualifiedInterfaceName(testInfo.getValue2()));
      } else {
        sif(newValue + " instanceof " + MDFObject.class.getCanonicalName());
      }
      
      // The calls go to the implementation class, or to its Helper type when the generator creates
      // a helper for that class.
      String type = _jmi.javaClassPackage(oppositeEnd.getType().getContainer()) + "." + _jmi.nameOfClass(name(oppositeEnd.getType()));

      if (_generator.needGenerateHelper((MofClass)oppositeEnd.getType())) {
        type = type + "Helper";
      }
      
      if (end.getAggregation() == AggregationKindEnum.COMPOSITE) {
        // composite
        sif("containerToBeReplaced == null && ((" + MDFObject.class.getCanonicalName() + ") " + newValue + ").mdfGetMDFContainer() != null");
        line("containerToBeReplaced = ((" + MDFObject.class.getCanonicalName() + ") " + newValue + ").mdfGetMDFContainer();");
        eif();
      }
      line("((" + type + ")" + newValue + ").updateMDFContainerFor" + NameUtil.uname(_jmi.genName(end)) + "(this, containerToBeReplaced);");
      eif();
    }

    /**
     * Emits a loop over a snapshot of the related collection that tells each element to update its
     * container for this role, with the container-name and type conditions taken from the pair in
     * testInfo.
     */
    public void generateListUpdateMDFContainerOfRelatedObjects(AssociationEnd end, AssociationEnd oppositeEnd, Pair<List<MofContainer>, MofClass> testInfo) {
      if (!_jmi.isGenerateContainerSupport()){
        return;  
      }
      sif(vnameInternalValue(oppositeEnd) + " != null");
      
      String type = _jmi.javaClassPackage(oppositeEnd.getType().getContainer()) + "." + _jmi.nameOfClass(name(oppositeEnd.getType()));

      if (_generator.needGenerateHelper((MofClass)oppositeEnd.getType())) {
        type = type + "Helper";
      }
      
      sforeach(vnameInternalValue(oppositeEnd) + ".toArray()", type, "element");

      if (oppositeEnd.getType() != testInfo.getValue2() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        sif("element instanceof " + _jmi.getFullQualifiedInterfaceName(testInfo.getValue2()));
      }
      if (!testInfo.getValue2().isAttribute() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        sif("this._mdfContainer != null && " + containerNameMatch(testInfo.getValue1()));
      }
      if (end.getAggregation() == AggregationKindEnum.COMPOSITE && testInfo.getValue1().size() > 0){
        // The container to replace is saved and restored around each element, so one element's own
        // container does not carry over to the next element.
        line(MContainer.class.getCanonicalName() + "<?> savedContainerToBeReplaced = containerToBeReplaced;");
        sif("containerToBeReplaced == null && ((" + MDFObject.class.getCanonicalName() + ") element).mdfGetMDFContainer() != null && !((" + MDFObject.class.getCanonicalName() + ") element).mdfIsMDFContainerRoot()");
        sif("this._mdfContainer != null && element instanceof " + _jmi.getFullQualifiedInterfaceName(testInfo.getValue2()) + " && " + containerNameMatch(testInfo.getValue1()));
        line("containerToBeReplaced = ((" + MDFObject.class.getCanonicalName() + ") element).mdfGetMDFContainer();");
        eif();
        eif();
      }
      if (end.getAggregation() == AggregationKindEnum.COMPOSITE) {
        line("element.updateMDFContainerFor" + NameUtil.uname(_jmi.genName(end)) + "(this, containerToBeReplaced);");
      }
      if (end.getAggregation() == AggregationKindEnum.COMPOSITE && testInfo.getValue1().size() > 0) {
        line("containerToBeReplaced = savedContainerToBeReplaced;");
      }
      if (!testInfo.getValue2().isAttribute() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        eif();
      }
      if (oppositeEnd.getType() != testInfo.getValue2() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        eif();
      }
      eforeach();
      eif();
    }

    /**
     * Emits updateMDFContainerFor<role> only with container support and only when the other end is
     * composite; the body starts with delegation to a shadow artifact.
     */
    public void genUpdateMDFContainerForAssociationEnd(AssociationEnd end, 
						       AssociationEnd other, boolean onArray)
    {
	if (!_jmi.isGenerateContainerSupport()) return;

	if (other.getAggregation()==javax.jmi.model.AggregationKindEnum.COMPOSITE)
	    {
		line("// generated by " 
		     + getClass().getCanonicalName()
		     +"#genUpdateMDFContainerForAssociationEnd(AssociationEnd, AssociationEnd, boolean)");
		line("public void " + "updateMDFContainerFor" 
		     + NameUtil.uname(_jmi.genName(other)) 
		     + "(" 
		     + scalarOrDualType(other) +" __arg"
		     + ", " + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced)");
		sblock();
		generateShadowArtifactDelegator(_jmi.implType(thisCls,"",false,false), "updateMDFContainerFor" 
						+ NameUtil.uname(_jmi.genName(other)) 
						+ "(__arg,containerToBeReplaced)");
		Collection<MofContainer> containers
		    = _generator.getRootClassesToContainers().get(thisCls);
		// For a class that can be root, the non-root logic is used when isLegalNonRootRelation
		// holds, with the current container as the one to replace; otherwise the object morphs
		// into an instance.
		if (containers.size() > 0)
		    {
			if (isLegalNonRootRelation(end, other))
			    {
				line("// allow to convert root-class to normal member-class");
				line("containerToBeReplaced = _mdfContainer;");
				genUpdateMDFContainerNonRoot(end, other);
			    }
			else
			    {
				line("// this should be a rare case if a version-object was reused in a non-version-object without any container");
				line("morphToInstanceIfNecessary(__arg);");
			    }
		    }
		else
		    {
			genUpdateMDFContainerNonRoot(end, other);
		    }
		// onArray adds a call to the inherited method with the same arguments.
		if (onArray)
		    {
			line("super."+"updateMDFContainerFor"+NameUtil.uname(_jmi.genName(other)) 
			     + "(__arg, containerToBeReplaced);");
		    }
		eblock();
	    }
    }

    /**
     * The case label is the absolute hash code of the opposite end's fully qualified name, so the
     * roleId passed at run time must be computed in the same way.
     */
    public void generateRefCaseUpdateMDFContainerFor(AssociationEnd end, AssociationEnd other,
						     Pair<List<MofContainer>,MofClass> containers)
    {
	if (!_jmi.isGenerateContainerSupport()) return;

	line("case " + Math.abs(_jmi.getFullyQualifiedName(other).hashCode()) + ":");
	sblock();

	delegateRefUpdate(end, other, containers);

	line("break;");
	eblock();
    }

    private void delegateRefUpdate(AssociationEnd end, AssociationEnd other,
				   Pair<List<MofContainer>,MofClass> containers)
    {
	generateRefUpdateMDFContainerOfRelatedObjects(end, other,"mdfObject",containers);

    }

    /**
     * The collection case uses the same label rule and the same single-value update code as the
     * reference case.
     */
    public void generateCollectionCaseUpdateMDFContainerFor(AssociationEnd end, AssociationEnd other,
							    Pair<List<MofContainer>,MofClass> containers)
    {
	if (!_jmi.isGenerateContainerSupport()) return;

	line("case " + Math.abs(_jmi.getFullyQualifiedName(other).hashCode()) + ":");
	sblock();

	delegateCollectionUpdate(end, other, containers);

	line("break;");
	eblock();
    }

    public void generateUpdateMDFContainerOfRelatedObjects(AssociationEnd end, AssociationEnd other, Pair<List<MofContainer>,MofClass> containers) 
    {
    }

    private void delegateCollectionUpdate(AssociationEnd end, AssociationEnd other,
			   Pair<List<MofContainer>,MofClass> containers)
    {
	generateRefUpdateMDFContainerOfRelatedObjects(end, other,"mdfObject",containers);
    }

    /**
     * With container support, emits the morph call for a single related child.
     */
    public void generateMorphRelatedRef(AssociationEnd end, AssociationEnd other)
    {
	if (_jmi.isGenerateContainerSupport())
	    {
		line("internalMorphRelatedObjectInstance("+vnameInternalValue(other)+");");
	    }
    }

    /**
     * With container support, emits the morph call for a list of related children.
     */
    public void generateMorphRelatedList(AssociationEnd end, AssociationEnd other)
    {
	if (_jmi.isGenerateContainerSupport())
	    {
		line("internalMorphRelatedListToInstance("+vnameInternalValue(other)+");");
	    }
    }

    /**
     * Emits a morphToInstanceIfNecessary call on the given expression.
     */
    public void morphToInstanceIfNecessary(String name)
    {
	line("morphToInstanceIfNecessary(" + name + ");");
    }

    /**
     * Emits up to two overrides: internalCollectTaggedRelationNames for tags on the opposite end,
     * and internalCollectTaggedRelationOtherSideNames for tags on this end; both report opposite
     * end names. The emitted flag is passed through all seven tags, so each method is opened once
     * and closed only if it was opened.
     */
    private void generateTaggedRelationSwitches() 
    {
	boolean emitted = generateTaggedRelationNames(MDFTag.TYPE_OF, true, false);
	emitted = generateTaggedRelationNames(MDFTag.REQUIRES_CHECKIN, true, emitted);
	emitted = generateTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, true, emitted);
	emitted = generateTaggedRelationNames(MDFTag.REQUIRES_SHARED_LOCK, true, emitted);
	emitted = generateTaggedRelationNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, true, emitted);
	emitted = generateTaggedRelationNames(MDFTag.IS_ORDER_RELEVANT, true, emitted);
	emitted = generateTaggedRelationNames(MDFTag.CONTEXT_SENSITIVE, true, emitted);
	
	endTaggedRelationSwitch(emitted, true);

	emitted = generateTaggedRelationNames(MDFTag.TYPE_OF, false, false);
	emitted = generateTaggedRelationNames(MDFTag.REQUIRES_CHECKIN, false, emitted);
	emitted = generateTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, false, emitted);
	emitted = generateTaggedRelationNames(MDFTag.REQUIRES_SHARED_LOCK, false, emitted);
	emitted = generateTaggedRelationNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, false, emitted);
	emitted = generateTaggedRelationNames(MDFTag.IS_ORDER_RELEVANT, false, emitted);
	emitted = generateTaggedRelationNames(MDFTag.CONTEXT_SENSITIVE, false, emitted);
	
	endTaggedRelationSwitch(emitted, false);

	
    }

    /**
     * Closes an opened switch with an empty default, adds the super call when the implementation
     * hierarchy has an extended class, and closes the method.
     */
    private void endTaggedRelationSwitch(boolean emitted, boolean localName) 
    {
	if (emitted)
	    {
		line("default:");
		line("break;");
		eblock();
		String methodName = localName ? "internalCollectTaggedRelationNames" : "internalCollectTaggedRelationOtherSideNames";
		if (_jmi.isImplHierarchieEnabled()
		    && extendedClass(thisCls) != null)
		    {
			line("super." + methodName +"(mdfTag,relationNames);");
		    }
		eblock();
	    }
    }

    /**
     * Collects a list of relation names marked with mdfTag. If there were any tagged names the switch statement is
     * initialized. 
     * @param mdfTag the tag to look for
     * @param localName whether the tag is looked up on the opposite end
     * @param emitted whether the switch statement has already been opened
     * @return true if the switch statement has been opened
     */
    private boolean generateTaggedRelationNames(MDFTag mdfTag, boolean localName, boolean emitted) 
    {
	// The method header and the switch are written only for the first tag that has names; later
	// tags add their cases to the same switch.
	Collection<String> taggedNames = collectTaggedRelationNames(mdfTag, localName);
	if (!taggedNames.isEmpty())
	    {
		if (!emitted)
		    {
			String methodName = localName ? "internalCollectTaggedRelationNames" : "internalCollectTaggedRelationOtherSideNames";
			line("@Override");
			line("protected void " + methodName + "("
			     +MDFTag.class.getCanonicalName()+" mdfTag,Collection<String> relationNames)");
			sblock();
			line("switch(mdfTag)");
			sblock();
			emitted=true;
		    }
	    }
	generateRelationNameAdds(mdfTag, taggedNames);
	return emitted;
    }

    /**
     * Example: TYPE_OF with the names a and b emits "case TYPE_OF:", two relationNames.add lines
     * and "break;". A tag without names emits nothing.
     */
    private void generateRelationNameAdds(MDFTag mdfTag, Collection<String> taggedNames) 
    {
	boolean addCase = true;
	for (String relationName : taggedNames)
	    {
		if (addCase) 
		    {
			line("case " + mdfTag.name() + ":");
			addCase=false;
		    }
		line("relationNames.add(\"" + relationName + "\");");
	    }
	if (!addCase)
	    {
		line("break;");
	    }
    }

    /**
     * A HashSet drops repeated names, so the order of the emitted add lines is not fixed.
     */
    private Collection<String> collectTaggedRelationNames(final MDFTag tag, 
							  boolean localName) 
    {
	Set<String> relationNames = new HashSet<String>();
	for (MofClass type : notImpl())
	    {
		for (Object elements : _jmi.elementsByType(type))
		    {
			if (elements instanceof AssociationEnd)
			    {
				AssociationEnd localEnd = (AssociationEnd) elements;
				AssociationEnd otherEnd = _jmi.oppositeEnd(localEnd);
				if (localName)
				    {
					if (_generator.hasTag(otherEnd, tag))
					    {
						relationNames.add(otherEnd.getName());
					    }
				    }
				else
				    {
					if (_generator.hasTag(localEnd, tag))
					    {
						relationNames.add(otherEnd.getName());
					    }
				    }
			    }
		    }
	    }
	return relationNames;
    }

    /**
     * Emits checks for tags on the other end: IS_ORDER_RELEVANT only declares mdfObject, while
     * reuse-unit aggregation requires this object to be checked out and can enforce the reuse-unit
     * constraints.
     */
    protected void generateSpecialChecksForTaggedAssociations(AssociationEnd end, 
							      AssociationEnd other, 
							      boolean _requiresReuseUnitBoundaryCheck)
    {
	final Collection<MDFTag> tags = MDFObjectUtil.getMDFTags(other);
	for (MDFTag mdfTag : tags)
	    {
		switch (mdfTag)
		    {
		    case IS_ORDER_RELEVANT:
			{
			    line(MDFObject.class.getCanonicalName()+" mdfObject = (" + MDFObject.class.getCanonicalName() + ")newElement;");
			    break;
			}
		    case RU_BOUNDARY_AGGREGATION:
		    case RU_CORE_AGGREGATION:
			{
			    line("//Generated by GenMMImplObject#generateSpecialChecksForTaggedAssociations");
			    line(MDFObject.class.getCanonicalName()+" mdfObject = (" + MDFObject.class.getCanonicalName() + ")newElement;");
			    sif("!mdfIsCheckedOut()");
			    line("mdfReportMissingCheckOut(this);");
			    eif();
			    // The constraint checks run only for adds (flag true) and only while the
			    // repository checks them. A non-root object is refused, as is an object already in
			    // the other part of the unit, or one with an ancestor or descendant already in the
			    // unit.
			    if (_requiresReuseUnitBoundaryCheck)
				{
				    sif("repository.isCheckingReuseUnitConstraints()");
				    {
					sif("!mdfObject.mdfIsMDFContainerRoot()");
					{
					    line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + 
						 "(this,mdfObject,\"Non-Version-Objects are not allowed in reuse unit core\");");
					}
					eif();
					// Adding to the core refuses objects already in the boundary; adding to the
					// boundary refuses objects already in the core.
					if (MDFTag.RU_CORE_AGGREGATION.equals(mdfTag))
					    {
						sif("this.mdfGetReuseUnitBoundary().contains(mdfObject)");
						{
						    line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + 
							 "(this,mdfObject,\"Artifact with uuid \" +  mdfObject.getUUID() +\" is already in reuse unit\");");
						}
						eif();
					    }
					else
					    {
						sif("this.mdfGetReuseUnitCore().contains(mdfObject)");
						{
						    line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + 
							 "(this,mdfObject,\"Artifact with uuid \" +  mdfObject.getUUID() +\" is already in reuse unit\");");
						}
						eif();
					    }
					// Walks the composite parents of the new object up to the top and refuses it
					// if any of them already belongs to the unit.
					line(MDFObject.class.getCanonicalName()+" parent = mdfObject.refImmediateComposite();");
					line("while(parent != null)");
					{
					    sblock();
					    sif("this.mdfGetReuseUnitCore().contains(parent) || this.mdfGetReuseUnitBoundary().contains(parent)");
					    {
						line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + 
						     "(this,mdfObject,\"Parent artifact with uuid \"+ parent.getUUID()+\" is already part of reuse unit\");");
					    }
					    eif();
					    line("parent = parent.refImmediateComposite();");
					    eblock();
					}
					// One set is shared across both loops, so each ancestor is walked once even if
					// several unit members share it.
					line("Set<" 
					     + MDFObject.class.getCanonicalName() 
					     + "> allreadyCheckedParents = new HashSet<" 
					     + MDFObject.class.getCanonicalName() 
					     + ">();");

					line("for("+MDFObject.class.getCanonicalName()+" object : this.mdfGetReuseUnitCore())");
					{
					    sblock();
					    checkReuseUnitParentChain();
					    eblock();
					}
					line("for("+MDFObject.class.getCanonicalName()+" object : this.mdfGetReuseUnitBoundary())");
					{
					    sblock();
					    checkReuseUnitParentChain();
					    eblock();
					}
				    }
				    eif();
				}
			    break;
			}
		    default:
			break;
		    }
	    }

	    
    }

    /**
     * Emits the walk from a unit member up its composite parents; meeting the new object means the
     * member is its descendant. The add on the shared set stops at ancestors seen before, whose
     * chain was already checked.
     */
    private void checkReuseUnitParentChain() 
    {
	line("parent = object.refImmediateComposite();");
	line("while(parent != null && allreadyCheckedParents.add(parent))");
	{
	    sblock();
	    sif("parent.equals(mdfObject)");
	    {
		line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + 
		     "(this,mdfObject,\"Child artifact with uuid \"+ object.getUUID()+\" is already part of reuse unit\");");
	    }
	    eif();
	    line("parent = parent.refImmediateComposite();");
	    eblock();
	}
    }


    /**
     * Emits internalCollectMDFReferences and internalCollectInternalMDFReferences, which list this
     * object's roles as reference objects for an iterator environment, and then let super add the
     * inherited ones.
     */
    private void generateInternalCollectMethods() throws GGenException 
    {
	override();
	line("protected void internalCollectMDFReferences("
	     + Collection.class.getCanonicalName()+ "<" 
	     + MDFReference.class.getCanonicalName() 
	     + "> mdfRelations,"
	     + MDFReferenceIteratorEnvironment.class.getCanonicalName() +" environment)");
	sblock();

	for (AssociationEnd localEnd : instanceOtherEnds)
	    {
		AssociationEnd otherEnd = _jmi.oppositeEnd(localEnd);
		String relationInfo = _jmi.getRelationInfoConstant(_jmi.getName(localEnd));
		String localConstantName = NameUtil.getConstantName(getName(localEnd)); 
		String otherRoleName = "\"" + getName(otherEnd) + "\""; 
		String thisRefName = "\"" + getRefNameFullyQualified(localEnd) + "\""; 
		String otherRefName = "\"" + getRefNameFullyQualified(otherEnd) + "\""; 
		String refGetterName = _jmi.getter(_jmi.getName(localEnd)); 
		// A relation is reported when empty relations are requested or when the role holds a
		// value; composite roles use the current-parent-role test instead of the field.
		String condition = "environment.isIncludeEmptyRelations() || "; 
		if (isComposite(localEnd))
		    {
			condition += "isCurrentParentRole(" + NameUtil.getConstantName(getName(localEnd)) +")";
		    }
		else
		    {
			condition += vnameValue(localEnd)+" != null";
		    }
 		String args = joinArguments(
					    new String[] 
							{
							    "this",
							    refGetterName,
							    localConstantName,
							    otherRoleName,
							    thisRefName,
							    otherRefName,
							    relationInfo
							}
					    );
		sif("environment.acceptRelation("+relationInfo+") && ("+ condition + ")");
		line("mdfRelations.add(new " + MDFReference.class.getCanonicalName() + "(" +
		     args+"));");
		eif();
	    }
	if (extendedClass(thisCls) != null)
	    {
		line("super.internalCollectMDFReferences(mdfRelations,environment);");
	    }
	eblock();
	override();
	line("protected void internalCollectInternalMDFReferences("
	     + Collection.class.getCanonicalName() + "<" 
	     + MDFInternalReference.class.getCanonicalName() + "> mdfRelations,"
	     + MDFReferenceIteratorEnvironment.class.getCanonicalName() +" environment)");
	sblock();
	// The internal variant passes the raw list or the internal getter, so unresolved proxies are
	// reported without being loaded.
	for (AssociationEnd localEnd : instanceOtherEnds)
	    {
		String relationInfo = _jmi.getRelationInfoConstant(_jmi.getName(localEnd));
		String condition = "environment.isIncludeEmptyRelations() || ";
		String refGetterName;
		if (isComposite(localEnd))
		    {
			refGetterName = _jmi.getter(getName(localEnd));
			condition += "isCurrentParentRole(" + NameUtil.getConstantName(getName(localEnd)) +")";
		    }
		else
		    {
			refGetterName = _jmi.isMulti(localEnd) ? new StringBuilder("((").append(MDFListImpl.class.getCanonicalName())
															.append(") ")
															.append(_jmi.getter(getName(localEnd)))
															.append(").internalGetList()").toString() 
													: _jmi.getterInternal(_jmi.genName(localEnd));
			condition += vnameValue(localEnd)+" != null";
		    }
		String args = joinArguments(
					    new String[] 
							{
							    "this",
							    refGetterName,
							    relationInfo,
							}
					    );
		sif("environment.acceptRelation("+relationInfo+") && ("+ condition + ")");
		line("mdfRelations.add(new " + MDFInternalReference.class.getCanonicalName() + "(" +
		     args+"));");
		eif();
	    }
	if (extendedClass(thisCls) != null)
	    {
		line("super.internalCollectInternalMDFReferences(mdfRelations,environment);");
	    }
	eblock();
    }

    /**
     * Joins the parts with commas and no spaces; e.g. {"this","x","y"} gives "this,x,y", and an
     * empty array gives "".
     */
    private String joinArguments(String[] objects) 
    {
	StringBuffer args = new StringBuffer();
	for (int i = 0; i < objects.length; i++)
	    {
		args.append(objects[i]);
		if (i < objects.length - 1)
		    {
			args.append(",");
		    }
	    }
	return args.toString();
    }

    /**
     * All auto-value calls share one mdfNeedChangeDocumentation guard, opened with the first
     * tagged attribute and closed at the end. Only the first tag value is used; e.g. a creation
     * tag with the values ["user"] on attribute name emits mdfSetAutoValueCreation("name",
     * "user").
     */
    private void generateAutoValueSetters() 
    {
	boolean init = false;
	for (MofClass mclass : notImpl())
	    {
		Collection<ModelElement> contents 
		    = mclass.getContents();
		for (Object content : contents)
		    {
			if (content instanceof Attribute)
			    {
				
				Map map = _generator.getTags((ModelElement)content);
				String attrName = ((Attribute)content).getName();

				Tag autoValueCreationTag = (Tag) map.get(MDFTag.AUTO_VALUE_CREATION);
				Tag autoValueIDTag = (Tag) map.get(MDFTag.AUTO_VALUE_ID);
				if(autoValueCreationTag == null && autoValueIDTag == null)
				{
					continue;
				}
				if(!init)
				{
					sif("mdfNeedChangeDocumentation()");
					init = true;
				}
				if (autoValueCreationTag != null)
				{
					List<String> autoValues = autoValueCreationTag.getValues();
					line("mdfSetAutoValueCreation(\"" + attrName + "\", \"" + autoValues.get(0) + "\");");
				}
				if (autoValueIDTag != null)
				{
					List<String> autoValues = autoValueIDTag.getValues();
					line("mdfSetAutoValueID(\"" + attrName + "\", \"" + autoValues.get(0) + "\");");
				}
			    }
			
		    }

	    }
	if (init)
	    {
		eif();
	    }
    }
    
    /**
     * Unlike most emitters, this one walks thisCls and all of its supertypes. If several
     * LINKED_WITH tags match an attribute, the value of the last one is used.
     */
    private void generateLinkedWithMethods() {
        Set<MofClass> types = new TreeSet<MofClass>(new ModelElementComparator());
        GenMM.getAllSupertypes(thisCls, types);
        types.add(thisCls);
        for (MofClass currentType : types) {
            for (Object content : currentType.getContents()) {
                if (content instanceof Attribute) {
                    if(_generator.hasTag((ModelElement) content,MDFTag.LINKED_WITH)) {
                        // write LinkedWithMethod for this tag
                        line("public " + MDFObject.class.getCanonicalName() + " " + _jmi.getLinkedWithMethodName((Attribute) content));
                        sblock();
                        
                        /* Fetch the value of the linked-with tag of the current Attribute */
                        ModelElement elem = (ModelElement) content;
                        Collection<Tag> tags = elem.getTag();
                        String tagName = null;
                        for (Tag currentTag : tags) {
                            if (MDFTag.LINKED_WITH.getTagName().equals(currentTag.getTagId())) {
                                tagName = (String) currentTag.getValues().get(0);
                            }
                        }
                        // generate code
                        line("java.lang.Object value = mdfGetValue(\"" + ((Attribute) content).getName() + "\");");
                        line("return mdfGetLinkedValue(\"" + tagName + "\", value);");
                        eblock();
                    }
                }
            }
        }
    }

    /**
     * Generates overrides of mdfHasChildren(String) and mdfHasChildren() for ends whose
     * opposite end is a composite.
     */
    private void generateMDFHasChildren()
    {
        // A local set of the child roles, i.e. those whose opposite end, typed by this class, is
        // composite; it shadows the field of the same name.
        Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());
        for(AssociationEnd otherEnd : this.instanceOtherEnds)
        {
            AssociationEnd thisEnd = _jmi.oppositeEnd(otherEnd);
            if(AggregationKindEnum.COMPOSITE == thisEnd.getAggregation())
            {
                instanceOtherEnds.add(otherEnd);
            }
        }
        if(!instanceOtherEnds.isEmpty())
        {
            override();
            line("public boolean mdfHasChildren(String feature)");
            sblock();
            for(AssociationEnd end : instanceOtherEnds)
            {
                sif("\"" + getName(end) + "\".equals(feature)");
                // Single roles test the internal getter for null and multi roles test the raw
                // list, so neither check loads proxies.
                if(upper(end) == 1)
                {
                    line("return " + _jmi.getterInternal(_jmi.genName(end)) + " != null;");
                }
                else
                {
                    line("return !((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter(_jmi.genName(end)) + ").internalGetList().isEmpty();");
                }
                eif();
            } //for each other end of containment
            line("return super.mdfHasChildren(feature);");
            eblock();

            override();
            line("public boolean mdfHasChildren()");
            sblock();
            for(AssociationEnd end : instanceOtherEnds)
            {
                if(upper(end) == 1)
                {
                    sif(_jmi.getterInternal(_jmi.genName(end)) + " != null");
                }
                else
                { //upper != 1
                    sif("!((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter(_jmi.genName(end)) + ").internalGetList().isEmpty()");
                }
                line("return true;");
                eif();
            } //for each other end of containment
            line("return super.mdfHasChildren();");
            eblock();
        }
    }

    /**
     * Generates an override of needsContextCopyWhileCloning for ends tagged with
     * {@link MDFTag#SYNC_CONTEXT_ONLY}.
     */
    private void generateNeedsContextCopyWhileCloning()
    {
        // Only roles tagged SYNC_CONTEXT_ONLY take part; with none, no override is emitted.
        Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());
        for(AssociationEnd otherEnd : this.instanceOtherEnds)
        {
            if(_generator.hasTag(otherEnd, MDFTag.SYNC_CONTEXT_ONLY))
            {
                instanceOtherEnds.add(otherEnd);
            }
        }
        if(!instanceOtherEnds.isEmpty())
        {
            // *************************************
            // method needsContextCopyWhileCloning
            // *************************************
            override();
            line("public boolean needsContextCopyWhileCloning(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
            sblock();
            for(AssociationEnd end : instanceOtherEnds)
            {
                // Only single roles are supported. A multi-valued one logs an error at generation
                // time and adds no check.
                if(upper(end) == 1)
                {
                    line(MDFObject.class.getCanonicalName() + " artifact = " + _jmi.getter(_jmi.genName(end)) + ";");
                    sif("artifact != null && isPartOfCloneEnvironment(cloneEnvironment,artifact)");
                    line("return true;");
                    eif();
                }
                else
                {
                    Log.errorMessage("Association tagged with syncContextOnly with multiplicity > 1 found. " +
                            "Name {0}", new Object[]{getName(end)});
                }
            }
            line("return super.needsContextCopyWhileCloning(cloneEnvironment);");
            eblock();
        }
    }

    /**
     * Emits mdfGetAttributes, which puts every own non-derived, non-internal attribute into the
     * map as its string value, and then lets super add the inherited ones.
     */
    private void generateMDFGetAttributes()
    {
        override();
        line("public void mdfGetAttributes(Map<String, String> attributes)");
        line("//Generated by GenMMImplObject#generateMDFGetAttributes");
        sblock();

        // The set from notImpl() is extended with thisCls. The keys are the fully qualified
        // feature names, and the values pass through getStringValue.
        Set<MofClass> allTypes = notImpl();
        allTypes.add(thisCls);
        for(MofClass mofClass : allTypes)
        {
            for(MDFObject o : (List<MDFObject>) mofClass.getContents())
            {
                if(o instanceof StructuralFeature)
                {
                    StructuralFeature feature = (StructuralFeature) o;
                    if(o instanceof Attribute)
                    {
                        Attribute attribute = (Attribute) o;
                        if(!attribute.isDerived())
                        {
                            if(!_generator.hasTag(attribute, MDFTag.INTERNAL))
                            {
                                line("attributes.put(" + "\"" + _jmi.getFullyQualifiedName(feature) + "\",getStringValue(" +  _jmi.accessor(feature) + "));");
                            }
                        }
                    }
                }
            }
        }

        line("super.mdfGetAttributes(attributes);");
        eblock();
    }

    /**
     * Generate the call to the method registering elements that are interested in receiving information about
     * changes in components.
     * @param thisEnd the association end of this object
     * @param otherEnd the association end of the other object
     * @param valueExpression the expression passed as the changed value
     */
    public void genStructuredSyncCheckRegistration(AssociationEnd thisEnd, AssociationEnd otherEnd, String valueExpression)
    {
        // Emitted only when the association carries STRUCTURED_SYNC; the tag's first value names
        // the artifact to register.
        if(_generator.hasTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC))
        {
            String artifactName = (String) _generator.getTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC).getValues().get(0);
            line("repository.registerStructuredSyncChangedArtifact(" +
                "this," +
                _jmi.getConstantFullyQualified(thisEnd, otherEnd) + "," +
                valueExpression + "," +
                _jmi.getConstantFullyQualified(otherEnd, thisEnd) + "," +
                "\"" + artifactName + "\");");
        }
    }

    /**
     * Generate the call to the method registering elements that are interested in receiving information about
     * changes in components.
     */
    protected void genStructuredSyncCheckRegistration(ModelElement me)
    {
        // Only the first role whose association carries STRUCTURED_SYNC produces a registration,
        // with null role and null value.
        for(AssociationEnd otherEnd : instanceOtherEnds)
        {
            if(_generator.hasTag(otherEnd.getContainer(), MDFTag.STRUCTURED_SYNC))
            {
                String artifactName = (String) _generator.getTag(otherEnd.getContainer(), MDFTag.STRUCTURED_SYNC).getValues().get(0);
                line("repository.registerStructuredSyncChangedArtifact(" +
                    "this, " +
                    "null, " +
                    "null, " +
                    "null, " +
                    "\"" + artifactName + "\"); //generated for "+me.getName()+"#"+otherEnd.getName());
                break;
            }
        }
    }
    /**
     * Generate serialization code to the impl class.
     * @throws GGenException if an error occurs during generation.
     */
    protected void generateSerialization() throws GGenException
    {
        // Splits the persistent attributes: non-lazy booleans are only counted, because they live
        // in flag blocks, and all others go into one sorted set. The writer and the reader receive
        // the same set and count, so the fields are read in the order they were written.
        Set<Attribute> remainingAttributes = new TreeSet<Attribute>(new ModelElementComparator());

        int booleanCount = 0;
        for(MofClass mofClass : notImpl())
        {
            for(Object m : mofClass.getContents())
            {
                if(m instanceof Attribute)
                {
                    if(!((Attribute) m).isVolatile() &&
                       !_generator.hasTag(((ModelElement) m), MDFTag.INTERNAL))
                    {
                        if(_jmi.isBoolean(((Attribute) m).getType())&&
                           (!_generator.isLazyFeature((TypedElement) m)))
                        {
                            //boolean in _flags verwalten statt in eigenem super-Flag
                            booleanCount++;
                        }
                        else
                        {
                            remainingAttributes.add((Attribute) m);
                        }
                    }
                }
            }
        }

        // Write and read information
        generateWriteAttributesAndRelations(remainingAttributes, booleanCount);
        generateReadAttributesAndRelations(remainingAttributes, booleanCount);
    }

    /**
     * Generates the methods that write all attributes and relations.
     * @throws GGenException in case of unrecoverable generation error.
     */
    private void generateWriteAttributesAndRelations(Set<Attribute> remainingAttributes, int numberOfBooleans) throws GGenException
    {
        //***********************************
        // writeAttributes(writer)
        //***********************************
        override();
        // The written order is flag blocks first, then the remaining attributes in the set's
        // order, then the inherited attributes through super.
        line("public void writeAttributes(" + IMDFModelSerializationWriter.class.getCanonicalName() + " writer) throws " + IOException.class.getCanonicalName());
        sblock();

        // first write boolean flags
        if(numberOfBooleans > 0)
        {
            // the booleans of this class start after the inherited ones;
            // the start index selects the first flag block and bit
            int startIndex = getAllNonVolatileBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - numberOfBooleans;
            // The booleans of this class start after the inherited ones. startIndex divided by
            // FLAG_BLOCK_SIZE gives the first block, and the remainder gives the first bit in it.
            int blockIndex = (int) Math.floor( startIndex / FLAG_BLOCK_SIZE);
            int newNumberOfBooleans = numberOfBooleans;
            int bitIndex = startIndex % FLAG_BLOCK_SIZE;

            assertTrue("error in calculating index of boolean attribute in flag block", bitIndex>=0);

            do
            {
                // A block is written only when the loop stands at its first bit; a block partly
                // used by inherited booleans is not written here. Example with FLAG_BLOCK_SIZE 8,
                // 10 booleans in total and 5 of them own: startIndex is 5; the first pass writes
                // nothing and leaves 5-3=2; the second pass writes _flagBlock1 and ends.
                if(bitIndex % FLAG_BLOCK_SIZE == 0)
                {
                    if (FLAG_BLOCK_SIZE == 8)// byte
                    {
                        line("writer." + "writeByteAttribute(" + "_flagBlock" + blockIndex + ");");
                    }
                    else // not a byte is unsupported
                    {
                        throw new GGenException("FlagBlock Size changed use other Method than writeByte");
                    }
                }
                newNumberOfBooleans -= (FLAG_BLOCK_SIZE - bitIndex);
                bitIndex = 0;
                blockIndex++;
            } while (newNumberOfBooleans > 0);
        }


        // The remaining attributes are written in the set's comparator order, which readAttributes
        // repeats.
        for(Attribute a : remainingAttributes)
        {
            Classifier type = a.getType();
            if(_jmi.isMultiple(a))
            {
                // a multi-valued attribute is written as the list of its values
                line("writer.writeBoxedValueAttribute(new java.util.ArrayList(" + _jmi.getter(_jmi.genName(a)) + "));");
            }
            else if(_jmi.isString(type))
            {
                line("writer.writeStringAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isBoolean(type))
            {
                // this should be impossible, handled before
                throw new GGenException("Error in algorithm, boolean attributes should be already written.");
            }
            else if(_jmi.isInteger(type))
            {
                line("writer.writeIntAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isLong(type))
            {
                line("writer.writeLongAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isShort(type))
            {
                line("writer.writeShortAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isFloat(type))
            {
                line("writer.writeFloatAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isDouble(type))
            {
                line("writer.writeDoubleAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isByte(type))
            {
                line("writer.writeByteAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isEnum(type))
            {
                line("writer.writeEnumAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isDate(type))
            {
                if(_generator.isLazyFeature(a))
                {
                    line("writer.writeSimpleDateAttribute(" + vnameValue(a) + ");");
                }
                else
                {
                    // the date is held in five separate fields
                    String paramString = "";
                    for (int p = 0; p < 5; p++)
                    {
                        paramString += vname(a) + "_" + p;
                        if (p < 4) paramString += ", ";
                    }
                    line("writer.writeMDFDateAttribute(" + paramString + ");");
                }
            }
            else if(_jmi.isSimpleDate(type))
            {
                line("writer.writeSimpleDateAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isRichText(type))
            {
                line("writer.writeRichTextAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isStruct(type))
            {
                throw new GGenException("Struct as data type is not supported for attributes - attribute in error is "+a.getName());
            }
            else if(_jmi.isBigInteger(type))
            {
                line("writer.writeBigIntegerAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isBigDecimal(type))
            {
                line("writer.writeBigDecimalAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isBoxed(type))
            {
                line("writer.writeBoxedValueAttribute(" + vnameValue(a) + ");");
            }
            else //unknown
            {
                throw new GGenException("Unsupported attribute type of attribute "+a.getName());
            }
        }
        // Inherited attributes follow after this class's ones, in the same position as in
        // readAttributes.
        line("super.writeAttributes(writer);");
        eblock();

        //***********************************
        // writeRelations(writer)
        //***********************************
        override();
        line("public void writeRelations(" + IMDFModelSerializationWriter.class.getCanonicalName() + " writer) throws " + IOException.class.getCanonicalName());
        sblock();

        // Composite roles are not written. Multi roles write their internal list, and single roles
        // write the internal value together with this object.
        for(AssociationEnd otherEnd : instanceOtherEnds)
        {
            if (isComposite(otherEnd))
            {
                // composite ends are not written
            }
            else
            {
                if(_jmi.isMulti(otherEnd))
                {
                    line("writer.writeMultiRelation(" + vnameInternalValue(otherEnd) + ");");
                }
                else
                {
                    line("writer.writeSingleRelation(this," + vnameInternalValue(otherEnd) + ");");
                }
            }
        }

        line("super.writeRelations(writer);");
        eblock();
    }

    /**
     * Generates the methods that read all attributes and relations.
     * @throws GGenException in case of unrecoverable generation error.
     */
    private void generateReadAttributesAndRelations(Set<Attribute> remainingAttributes, int numberOfBooleans) throws GGenException
    {
        //***********************************
        // readAttributes(reader)
        //***********************************
        override();
        // Reads the fields back in exactly the order of writeAttributes: flag blocks, the
        // remaining attributes, then super.
        line("public void readAttributes(" + IMDFModelSerializationReader.class.getCanonicalName() + " reader) throws " + IOException.class.getCanonicalName());
        sblock();

        // first read boolean flags
        if(numberOfBooleans > 0)
        {
            // the booleans of this class start after the inherited ones;
            // the start index selects the first flag block and bit
            int startIndex = getAllNonVolatileBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - numberOfBooleans;
            int blockIndex = (int) Math.floor( startIndex / FLAG_BLOCK_SIZE);
            int newNumberOfBooleans = numberOfBooleans;
            int bitIndex = startIndex % FLAG_BLOCK_SIZE;

            assertTrue("error in calculating index of boolean attribute in flag block", bitIndex>=0);

            do
            {
                if(bitIndex % FLAG_BLOCK_SIZE == 0)
                {
                    // Reads exactly the blocks that writeAttributes writes, using the same index
                    // arithmetic.
                    line("_flagBlock" + blockIndex + " = reader.readByteAttribute();");
                }
                newNumberOfBooleans -= (FLAG_BLOCK_SIZE - bitIndex);
                bitIndex = 0;
                blockIndex++;
            } while (newNumberOfBooleans > 0);

            }

        for(Attribute a : remainingAttributes)
        {
            Classifier type = a.getType();
            if(_jmi.isMultiple(a))
            {
                // Multi-valued attributes read back the list written by writeBoxedValueAttribute
                // into their collection.
                line("collectionSetting(" + _jmi.getter(_jmi.genName(a)) + ", (java.util.List) reader.readBoxedValueAttribute());");
            }
            else if(_jmi.isString(type))
            {
                line(vnameAssignment(a, "reader.readStringAttribute()", false) + ";");
            }
            else if(_jmi.isBoolean(type))
            {
                // this should be impossible, handled before
                throw new GGenException("Error in algorithm, boolean attributes should be already written.");
            }
            else if(_jmi.isInteger(type))
            {
                line(vnameAssignment(a, "reader.readIntAttribute()", false) + ";" );
                }
            else if(_jmi.isLong(type))
            {
                line(vnameAssignment(a, "reader.readLongAttribute()", false) + ";" );
            }
            else if(_jmi.isShort(type))
            {
                line(vnameAssignment(a, "reader.readShortAttribute()", false) + ";" );
                }
            else if(_jmi.isFloat(type))
            {
                line(vnameAssignment(a, "reader.readFloatAttribute()", false) + ";" );
            }
            else if(_jmi.isDouble(type))
            {
                line(vnameAssignment(a, "reader.readDoubleAttribute()", false) + ";" );
            }
            else if(_jmi.isByte(type))
            {
                line(vnameAssignment(a, "reader.readByteAttribute()", false) + ";" );
            }
            else if(_jmi.isEnum(type))
            {
                String line = vnameAssignment(a, "(" + _jmi.type(type) + ") reader.readEnumAttribute(mdfGetClass())", false);
                line(line + ";");
            }
            else if(_jmi.isDate(type))
            {
                if(_generator.isLazyFeature(a))
                {
                    line(vnameAssignment(a, "reader.readSimpleDateAttribute()", false) + ";");
                }
                else
                {
                    // the date is held in five separate fields
                    sblock();
                    // The date's five bytes come back as an array and are stored into the fields
                    // _0 to _4.
                    line("byte[] dateBytes = reader.readMDFDateAttribute();");
                    for (int p = 0; p < 5; p++)
                    {
                        String paramString =  vname(a) + "_" + p + " = dateBytes[" + p + "];";
                        line(paramString);
                    }
                    eblock();
                }
            }
            else if(_jmi.isSimpleDate(type))
            {
                line(vnameAssignment(a, "reader.readSimpleDateAttribute()", false) + ";");
            }
            else if(_jmi.isRichText(type))
            {
                line(vnameAssignment(a, "reader.readRichTextAttribute(repository)", false) + ";" );
            }
            else if(_jmi.isStruct(type))
            {
                throw new GGenException("Struct as data type is not supported for attributes - attribute in error is "+a.getName());
            }
            else if(_jmi.isBigInteger(type))
            {
                line(vnameAssignment(a, "reader.readBigIntegerAttribute()", false) + ";" );
            }
            else if(_jmi.isBigDecimal(type))
            {
                line(vnameAssignment(a, "reader.readBigDecimalAttribute()", false) + ";" );
            }
            else if(_jmi.isBoxed(type))
            {
                line(vnameAssignment(a, "(" + _jmi.type(a) + ")reader.readBoxedValueAttribute()", false) + ";" );
            }
            else //unknown
            {
                throw new GGenException("Unsupported attribute type of attribute "+a.getName());
            }
        }

        line("super.readAttributes(reader);");
        eblock();

        //***********************************
        // readRelations(reader)
        //***********************************
        override();
        line("public void readRelations(" + IMDFModelSerializationReader.class.getCanonicalName() + " reader) throws " + IOException.class.getCanonicalName());

        sblock();

        for(AssociationEnd otherEnd : instanceOtherEnds)
        {
            if(isComposite(otherEnd))
            {
                // composite ends are not read
            }
            else
            {
                line("//read " + getName(otherEnd));
                AssociationEnd thisEnd = _jmi.oppositeEnd(otherEnd);
                // Multi roles are built from the relation info and both collection ids; lazy roles
                // are handed to the repository instead of being stored in the field.
                if(_jmi.isMulti(otherEnd))
                {
                    String thisCollectionId = _jmi.genCollectionId(thisEnd);
                    String otherCollectionId = _jmi.genCollectionId(otherEnd);
                    String initLine = "reader.readMultiRelation(this," + _jmi.getRelationInfoConstant(_jmi.getName(otherEnd)) + "," + otherCollectionId + "," + thisCollectionId + ")";
                    if(_generator.isLazyFeature(otherEnd))
                    {
                        line("repository.attachLazyFeature(" + NameUtil.getConstantName(_jmi.getName(otherEnd)) + ", this, " + initLine + ");");
                    }
                    else
                    {
                        line(vname(otherEnd) + " = " + initLine + ";");
                    }
                }
                else // single relation
                {
                    String line = vnameAssignment(otherEnd, "reader.readSingleRelation(this," + _jmi.getRelationInfoConstant(_jmi.getName(otherEnd)) + ")",false);
                    line(line + ";" );
                }
            }
        }
        line("super.readRelations(reader);");
        eblock();
    }
    
    /**
     * Emits calculateMemoryUsageOfObject, which adds the size of each own field to the inherited
     * result: pointers plus content for strings, rich text, simple dates and big numbers, fixed
     * sizes for primitives, and for each non-composite, non-lazy role a pointer plus the
     * collection size. A given statistic receives the size per category.
     */
    private void writeCalculateMemoryUsage() throws GGenException
	{
		override();
		line("public long calculateMemoryUsageOfObject("+MDFSizeCalculationStatistic.class.getCanonicalName()+" statistic)");
		sblock();
		line("long result = super.calculateMemoryUsageOfObject(statistic);");
		for(final Object element:notImpl())
		{
			for (final Object obj : ((MofClass) element).getContents()) 
			{
				if (obj instanceof Attribute)
				{
					if (((Attribute) obj).isVolatile())
	                    continue;
	                if (_generator.hasTag((ModelElement) obj, MDFTag.INTERNAL))
	                    continue;
	                // Booleans are skipped here because they share flag blocks; lazy attributes
	                // are not counted either.
	                if (_jmi.isBoolean(((Attribute) obj).getType()))
	                    continue;
	                if(_generator.isLazyFeature((TypedElement) obj))
	                    continue;
					Attribute attribute = (Attribute) obj;
	                final Classifier type = attribute.getType();
	                line("//"+getName(attribute));
	                // Multi-valued attributes count one pointer, a non-lazy date adds 5, one per
	                // byte field, and nullable objects add their content size only when they are
	                // set.
	                if (_jmi.isMultiple(attribute))
	                {
	                    // a multi-valued attribute is charged its collection reference
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                }
	                else if (_jmi.isString(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("long stringSize = "+MDFSizeCalculationUtil.class.getCanonicalName()+".calculateSizeOfString("+vname(attribute)+");");
		                    sif("statistic != null");
		                    {
			                    line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.STRING.name()+",stringSize);");
		                    }
		                    eif();
		                    line("result += stringSize;");
	                    }
	                    pelse();
	                    {
	                    	sif("statistic != null");
	                    	{
		                    	line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.STRING.name()+",0L);");
	                    	}
	                    	eif();
	                    }
	                    eif();
	                }
	                else if (_jmi.isBoolean(type))
	                {
	                    throw new GGenException("Error in algorithm, boolean attributes are handled else where");
	                }
	                else if (_jmi.isInteger(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".INT_SIZE;");
	                }
	                else if (_jmi.isLong(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".LONG_SIZE;");
	                }
	                else if (_jmi.isShort(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".SHORT_SIZE;");
	                }
	                else if (_jmi.isFloat(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".FLOAT_SIZE;");
	                }
	                else if (_jmi.isDouble(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".DOUBLE_SIZE;");
	                }
	                else if (_jmi.isByte(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".BYTE_SIZE;");
	                }
	                else if (_jmi.isEnum(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_BASE_SIZE;");
	                }
	                else if (_jmi.isDate(type))
	                {
	                	// date attributes are counted with a fixed size
	                	line("result += 5;");
	                }
	                else if (_jmi.isSimpleDate(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".calculateSizeOfDate();");
	                    }
	                    eif();
	                }
	                else if (_jmi.isRichText(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
	                    	line("long richTextSize = " + vname(attribute) + ".calculateMemorySize();");
	                    	sif("statistic != null");
	                    	{
	                    		line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.MDFRICHTEXT.name()+",richTextSize);");
	                    	}
	                    	eif();
	                    	line("result += richTextSize;");
	                    }
	                    pelse();
	                    {
	                    	sif("statistic != null");
	                    	{
	                    		line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.MDFRICHTEXT.name()+",0L);");
	                    	}
	                    	eif();
	                    }
	                    eif();
	                }
	                else if (_jmi.isStruct(type))
	                {
	                    throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
	                }
	                else if (_jmi.isBoxed(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_BASE_SIZE + 8;");
	                    }
	                    eif();
	                }
	                else if (_jmi.isBigInteger(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".calcualteSizeOfBigInteger("+vname(attribute)+");");
	                    }
	                    eif();
	                }
	                else if (_jmi.isBigDecimal(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".calcualteSizeOfBigDecimal("+vname(attribute)+");");
	                    }
	                    eif();
	                }
	                else
	                {
	                    throw new GGenException("Unsupported attribute type of attribute " + attribute.getName());
	                }
				}
			}
			
			for (final TypedElement element2 : (Collection<TypedElement>) _jmi.elementsByType((MofClass)element)) 
			{
				if (element2 instanceof AssociationEnd)
				{
	                final AssociationEnd e = (AssociationEnd) element2;
	                final AssociationEnd o = _jmi.oppositeEnd(e);
	                if (isComposite(o))
	                    continue;
	                if(_generator.isLazyFeature(o))
	                    continue;
	                line("//"+getName(o));
	                line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                if (_jmi.isMulti(o))
	                {
	                	sif(vname(o)+"!= null");
	                	{
		                	line("long collectionSize = (("+MDFListImpl.class.getCanonicalName()+")"+vname(o)+").calculateMemorySize();");
		                	sif("statistic != null");
		                	{
		                		line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.COLLECTION.name()+",collectionSize);");
		                	}
		                	eif();
		                	line("result += collectionSize;");
	                	}
	                	pelse();
	                	{
	                		sif("statistic != null");
	                		{
	                			line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.COLLECTION.name()+",0L);");
	                		}
	                		eif();
	                	}
	                	eif();
	                }
				}
			}
		}
		line("return "+MDF_SIZE_CALCULATION_UTIL+".addPadding(result);");
		eblock();
	}
	
	/**
	 * Emits getEstimatedMemoryUsage for concrete classes: the counts of each attribute kind over
	 * the class's supertypes, multiplied by constant sizes, plus the pointers and average sizes of
	 * the relations.
	 */
	private void writeEstimatedMemoryUsage() throws GGenException
	{
		if (thisCls.isAbstract())
		{
			return;
		}
		int typeCountString = 0;
		int typeCountBoolean = 0;
		int typeCountInt = 0;
		int typeCountLong = 0;
		int typeCountShort = 0;
		int typeCountFloat = 0;
		int typeCountDouble = 0;
		int typeCountEnum = 0;
		int typeCountMdfDateAttribute = 0;
		int typeCountBoxSimpleDate = 0;
		int typeCountRichText = 0;
		int typeCountByte = 0;
		int typeCountMultiRelations = 0;
		int typeCountSingleRelations = 0;
		for (Object sup : getAllSuperTypes(thisCls, null))
		{
			for (Object obj : ((MofClass) sup).getContents())
			{
				if(obj instanceof Attribute)
				{
	                if (((Attribute) obj).isVolatile())
	                    continue;
	                if (_generator.hasTag((ModelElement) obj, MDFTag.INTERNAL))
	                    continue;
	                if(_generator.isLazyFeature((TypedElement) obj))
	                    continue;
					Attribute attribute = (Attribute) obj;
	                final Classifier type = attribute.getType();
	                if (_jmi.isString(type))
	                {
	                	typeCountString++;
	                }
	                else if (_jmi.isBoolean(type))
	                {
	                	typeCountBoolean++;
	                }
	                else if (_jmi.isInteger(type))
	                {
	                	typeCountInt++;
	                }
	                else if (_jmi.isLong(type))
	                {
	                	typeCountLong++;
	                }
	                else if (_jmi.isShort(type))
	                {
	                	typeCountShort++;
	                }
	                else if (_jmi.isFloat(type))
	                {
	                	typeCountFloat++;
	                }
	                else if (_jmi.isDouble(type))
	                {
	                	typeCountDouble++;
	                }
	                else if (_jmi.isEnum(type))
	                {
	                	typeCountEnum++;
	                }
	                else if (_jmi.isDate(type))
	                {
	                	//java.util.date
	                	//hack we add 5
	                	typeCountMdfDateAttribute++;
	                }
	                else if (_jmi.isSimpleDate(type))
	                {
	                	//simple data is a object pointer+date object
	                	typeCountBoxSimpleDate++;
	                }
	                else if (_jmi.isRichText(type))
	                {
	                	typeCountRichText++;
	                }
	                else if (_jmi.isStruct(type))
	                {
	                    throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
	                }
	                else if (_jmi.isBoxed(type))
	                {
	                	//count nothing
	                }
	                else if (_jmi.isBigInteger(type))
	                {
	                	//count nothing
	                }
	                else if (_jmi.isBigDecimal(type))
	                {
	                	//count nothing
	                }
	                else if (_jmi.isByte(type))
	                {
	                	typeCountByte++;
	                }
	                else
	                {
	                    throw new GGenException("Unsupported attribute type of attribute " + attribute.getName());
	                }
				}
			}
		}
		//relations are counted only from the association ends of this class,
		//not from those of the super classes
		for (AssociationEnd e : this.associationEnds)
		{
			// associationEnds holds the ends of this class and of every supertype, as collected by
			// collectAllAssociationEnds; composite and lazy opposite ends are not counted.
			final AssociationEnd o = _jmi.oppositeEnd(e);
            if (isComposite(o))
                continue;
            if(_generator.isLazyFeature(o))
                continue;
            if (_jmi.isMulti(o))
            {
            	typeCountMultiRelations++;
            }
            else
            {
            	typeCountSingleRelations++;
            }
		}
		
		override();
		line("public long getEstimatedMemoryUsage()");
		sblock();
		line("long estimatedSize = "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_BASE_SIZE;");
		if (typeCountByte > 0)
		{
			line("//byte attributes (not flag blocks for boolean attributes)");
			line("estimatedSize += "+Integer.toString(typeCountByte)+" * "+MDF_SIZE_CALCULATION_UTIL+".BYTE_SIZE;");
		}
		if (typeCountInt > 0)
		{
			line("//int attributes");
			line("estimatedSize += "+Integer.toString(typeCountInt)+" * "+MDF_SIZE_CALCULATION_UTIL+".INT_SIZE;");
		}
		if (typeCountShort > 0)
		{
			line("//short attributes");
			line("estimatedSize += "+Integer.toString(typeCountShort)+" * "+MDF_SIZE_CALCULATION_UTIL+".SHORT_SIZE;");
		}
		if (typeCountFloat > 0)
		{
			line("//float attributes");
			line("estimatedSize += "+Integer.toString(typeCountFloat)+" * "+MDF_SIZE_CALCULATION_UTIL+".FLOAT_SIZE;");
		}
		if (typeCountDouble > 0)
		{
			line("//double attributes");
			line("estimatedSize += "+Integer.toString(typeCountDouble)+" * "+MDF_SIZE_CALCULATION_UTIL+".DOUBLE_SIZE;");
		}
		if (typeCountLong > 0)
		{
			line("//long attributes");
			line("estimatedSize += "+Integer.toString(typeCountLong)+" * "+MDF_SIZE_CALCULATION_UTIL+".LONG_SIZE;");
		}
		if (typeCountBoolean > 0)
		{
			line("//boolean attributes");
			// Booleans are packed eight to a byte and always rounded up by one block; e.g. 9
			// booleans give (1 + 1) bytes, and 8 booleans also give 2.
			line("estimatedSize += (("+Integer.toString(typeCountBoolean)+" / 8) + 1) * "+MDF_SIZE_CALCULATION_UTIL+".BYTE_SIZE;");
		}
		if (typeCountMdfDateAttribute > 0)
		{
			line("//date attributes");
			//hack we add 5
			line("estimatedSize += "+Integer.toString(typeCountMdfDateAttribute)+" * 5;");
		}
		if (typeCountBoxSimpleDate > 0)
		{
			line("//string attributes");
			line("estimatedSize += "+Integer.toString(typeCountBoxSimpleDate)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			{
				line("estimatedSize += "+Integer.toString(typeCountBoxSimpleDate)+" * "+MDF_SIZE_CALCULATION_UTIL+".SIZE_SIMPLE_DATE;");
			}
		}
		if (typeCountString > 0)
		{
			line("//string attributes");
			line("estimatedSize += "+Integer.toString(typeCountString)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			{
				line("estimatedSize += "+Integer.toString(typeCountString)+" * "+MDF_SIZE_CALCULATION_UTIL+".AVERAGE_STRING_SIZE;");
			}
		}
		if (typeCountEnum > 0)
		{
			line("//Enum attributes");
			line("estimatedSize += "+Integer.toString(typeCountEnum)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			line("estimatedSize += "+Integer.toString(typeCountEnum)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_BASE_SIZE;");
		}
		if (typeCountRichText > 0)
		{
			line("//richtext attributes");
			line("estimatedSize += "+Integer.toString(typeCountRichText)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			line("estimatedSize += "+Integer.toString(typeCountRichText)+" * "+MDF_SIZE_CALCULATION_UTIL+".AVERAGE_RICHTEXT_SIZE;");
		}
		if (typeCountMultiRelations > 0)
		{
			line("//multi relations");
			line("estimatedSize += "+Integer.toString(typeCountMultiRelations)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			line("estimatedSize += "+Integer.toString(typeCountMultiRelations)+" * "+MDF_SIZE_CALCULATION_UTIL+".AVERAGE_MDF_COLLECTION_SIZE;");
		}
		if (typeCountSingleRelations > 0)
		{
			line("//single relations");
			line("estimatedSize += "+Integer.toString(typeCountSingleRelations)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
		}
		
		line("return estimatedSize;");
		eblock();
	}
    
    /**
     * Emits mdfIsMarkedAsChanged, which answers per marker name whether any marked attribute is
     * set, falling back to super, and throws for unknown markers.
     */
    private void writeMarkedAsChanged() {
        List<Attribute> markers = new ArrayList<Attribute>();
        Set<String> markerSet = new HashSet<String>();
        markerSet.add("ChangedMarker");

        for (Attribute attr : instanceAttributes) {
            Tag tag = _generator.getTag(attr, MDFTag.MARKER_ATTRIBUTE);
            if (tag != null) {
                for (Object value : tag.getValues()) {
                    String str = (String) value;
                    // Only values of the form key=name with the key "Marker" in any letter case
                    // count; e.g. "marker=Review" adds Review, and text without = is ignored.
                    int i = str.indexOf("=");
                    if (i != -1) {
                        String parAndVal = str.substring(0, i);
                        String markerDef = str.substring(i+1);
                        if ("Marker".equalsIgnoreCase(parAndVal)) {
                            markers.add(attr);
                            markerSet.add(markerDef);
                        }
                    }
                }
            }
        }

        line("@Override");
        line("public boolean mdfIsMarkedAsChanged("+String.class.getCanonicalName()+" marker)");
        sblock();
        sswitch("marker");
        // Writes one case per marker, OR-ing the accessors of marked attributes whose name
        // contains the marker text, and then super; e.g. marker Review with attribute isReviewDone
        // gives its accessor || super. ChangedMarker always has a case, which with no matching
        // attribute only asks super.
        for (String marker : markerSet) {
            scase("\"" + marker + "\"");
            List<Attribute> markedWith = new ArrayList<Attribute>();
            String expression = "";
            for (Attribute attr : markers) {
                if (_jmi.getName(attr).contains(marker)) {
                    markedWith.add(attr);
                }
            }
            for (final Iterator<Attribute> j = markedWith.iterator(); j.hasNext(); ) {
                StructuralFeature p = j.next();

                expression += _jmi.accessor(p);
                if (j.hasNext()) {
                    expression += " || ";
                }
            }
            if (expression.length() > 0) {
                expression += " || ";
            }
            expression += "super.mdfIsMarkedAsChanged(marker)";

            ecaseReturn(expression);
        }
        // An unknown marker name throws IllegalArgumentException.
        sDefaultCase();
        line("throw new "+IllegalArgumentException.class.getCanonicalName()+"(\"unknown marker \" + marker);");
        eDefaultCase();
        eswitch();
        eblock();
   }

    private GenAttributeAPI attributeApi;

    /**
     * Emits mdfResetAllMarkerAttributes only when the generator knows marker tags; it sets the
     * attributes of the requested marker back to that marker's initial value, then calls super.
     */
    private void generateResetMarkerAttributes() {
        if (_generator.getMarkerAttributeTags().isEmpty())
            return;
        override();
        line("public void mdfResetAllMarkerAttributes(String marker)");
        sblock();
        boolean firstMarker = true;
        for (GenMarkerAttributeTag genMarker : _generator.getMarkerAttributeTags()) {
            boolean isElseIf = false;
            for (Attribute arg : instanceAttributes) {
                Tag tag = _generator.getTag(arg, MDFTag.MARKER_ATTRIBUTE);
                if (tag != null) {
                    GenMarkerAttributeTag attrMarker = MofMarkerAttributeTagParser.parseTag(tag);
                    // Attributes whose parsed marker tag equals the marker are set to its initial
                    // value. The first matching marker opens an if, and later markers add else-if
                    // branches.
                    if (attrMarker.equals(genMarker)) {
                        if (!isElseIf) {
                            String cond = "\"" + genMarker.getMarker() + "\".equals(marker)";
                            if (firstMarker) {
                                sif(cond);
                                firstMarker = false;
                            } else selseIf(cond);
                            isElseIf = true;
                        }
                        line(_jmi.mutator(arg, Boolean.toString(genMarker.getInitialValue())) + ";");
                    }
                }
            }
        }
        if (!firstMarker)
            eif();
        line("super.mdfResetAllMarkerAttributes(marker);");
        eblock();
    }

    /**
     * Emits mdfGetInitialValue, a switch on the attribute name constant of each own non-internal
     * instance attribute; any other name goes to super.
     */
    private void generateGetInitialValue() throws GGenException
    {
        line("@Override");
        line("public Object mdfGetInitialValue(String attributeName)");
        sblock();

        sswitch("attributeName");

        Collection<MofClass> notImplClasses = notImpl();

        // A sorted copy keeps the order of the cases stable across runs.
        Set<MofClass> coll = new TreeSet<MofClass>(new ModelElementComparator());
        coll.addAll(notImplClasses);

        for (MofClass mc : coll)
        {
            Collection<?> s = mc.getContents();
            for (Object obj : s)
            {
                if (obj instanceof Attribute)
                {
                    Attribute attr = (Attribute) obj;
                    if (ScopeKindEnum.INSTANCE_LEVEL == attr.getScope())
                    {
                        if (!_generator.hasTag(attr, MDFTag.INTERNAL))
                        {
                            scase(_jmi.getConstantFullyQualified(attr));

                            ecaseReturn(getInitValueAsObject(attr));
                        }
                    }
                }
            }
        }

        sDefaultCase();

        line("return super.mdfGetInitialValue(attributeName);");

        eDefaultCase();

        eswitch();

        eblock();
    }

    /**
     * Emits internalCommit, which copies the state held in the shadow into this object after super
     * has done so for the inherited fields.
     */
    private void generateInternalCommit() {

        if (!_jmi.isGenerateTimeSlice()) return;
        override();
        line("protected void internalCommit("+IShadowableObject.class.getCanonicalName()+" shadow)");
        sblock();
        line("super.internalCommit(shadow);");
        String thisImpl = _jmi.implType(thisCls, "", false, false);
        // Copies the flag blocks created for boolean accessors, then every non-volatile, non-lazy,
        // non-boolean attribute (dates as five fields), then the non-lazy, non-composite roles. A
        // multi role takes the shadow's collection only while its own field is still null.
        for (String fbName : attribute_gen.getCreatedFlagBlocks()) {
            line(fbName + " =((" + thisImpl + ")shadow)." + fbName + ";");
        }
        for (Attribute a : instanceAttributes) {
            if (((MOFAttributeImpl) a).isVolatile() || _generator.isLazyFeature(a) || _jmi.isBoolean(a)) continue;
            if(_jmi.isDate(a.getType())){
                line(vname(a) + "_0 = ((" + thisImpl + ")shadow)." + vname(a) + "_0;");
                line(vname(a) + "_1 = ((" + thisImpl + ")shadow)." + vname(a) + "_1;");
                line(vname(a) + "_2 = ((" + thisImpl + ")shadow)." + vname(a) + "_2;");
                line(vname(a) + "_3 = ((" + thisImpl + ")shadow)." + vname(a) + "_3;");
                line(vname(a) + "_4 = ((" + thisImpl + ")shadow)." + vname(a) + "_4;");
            }else {
                line(vname(a) + " =((" + thisImpl + ")shadow)." + vname(a) + ";");
            }
        }
        for (AssociationEnd ae : instanceOtherEnds) {
            if (_generator.isLazyFeature(ae)) continue;
            if (isComposite(ae)) continue;
            if (_jmi.isMulti(ae)) {
                sif(vname(ae) + " == null");
                line(vname(ae) + " =((" + thisImpl + ")shadow)." + vname(ae) + ";");
                eif();
            } else {
                line(vname(ae) + " =((" + thisImpl + ")shadow)." + vname(ae)  + ";");
            }
        }
        eblock();
    }


    /**
     * Emits only an empty line, and only for an end tagged RU_CONTAINED_REUSE_UNITS.
     */
    protected void generateReuseUnitModificationAllowedCheck(AssociationEnd aEnd, AssociationEnd bEnd) {
        if (_generator.hasTag(bEnd, MDFTag.RU_CONTAINED_REUSE_UNITS)
                || _generator.hasTag(bEnd, MDFTag.RU_CONTAINED_REUSE_UNITS)
                || _generator.hasTag(bEnd, MDFTag.RU_CONTAINED_REUSE_UNITS)) {
            line("");
        }
    }

    /**
     * Accepts the classes that are root of the given container; the root map needs an entry for
     * every class tested.
     */
    class ContainerMembershipFilter implements ITypesFilter {

        private MofContainer container;

        ContainerMembershipFilter(MofContainer container) {
            super();
            this.container = container;
        }

        public boolean shouldAddType(MofClass type) {
            Collection containers = (Collection) _generator.getRootClassesToContainers().get(type);
            if (containers.contains(container))
                return true;
            else
                return false;
        }
    }
}
