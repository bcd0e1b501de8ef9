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

/**
 * Writes the Java implementation class of one MofClass into its own .java file, in the package
 * derived from the class's container. All generation happens in the constructor.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
    private static final boolean DEBUG = false;
    public MofClass thisCls;
    /**
     * TreeSets use ModelElementComparator, so members are ordered and de-duplicated by that
     * comparator rather than by equals.
     */
    protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<>(new ModelElementComparator());
    protected Set<Attribute> instanceAttributes = new TreeSet<>(new ModelElementComparator());
    protected GenImplRefRefAssociation genRefRef = null;
    protected GenImplSetSetAssociation genSetSet = null;
    protected GenImplRefListAssociation genRefList = null;
    protected GenImplListSetAssociation genListSet = null;
    protected GenImplInterface genImplInterface = null;
    private Map<AssociationEnd, Pair<List<MofContainer>, MofClass>> containersByEnd;
    private List<AssociationEnd> associationEnds;
    private boolean behaviorHookFlag;
    private boolean businessHookEnabled;
    public List<AssociationEnd> _thisReuseAsssociationEnds;
    private boolean generateFileImpl;
    private boolean stateFlag = false;

    /**
     * Leaves out every class that is the root of at least one container.
     */
    class RootClassTypesFilter implements GenMMInterfaceWriter.ITypesFilter {
        @Override
        public boolean shouldAddType(MofClass mc) {
            if (((Collection) GenMMImplObject.this._generator.getRootClassesToContainers().get(mc)).size() > 0) {
                return false;
            }
            return true;
        }
    }

    class ContainedClassTypesFilter implements GenMMInterfaceWriter.ITypesFilter {
        private MofContainer container;

        ContainedClassTypesFilter(MofContainer container) {
            this.container = container;
        }

        /**
         * returns false if a class can have an instance to be a root container
         * within this context.
         */
        @Override
        public boolean shouldAddType(MofClass mc) {
            // A class is left out only when the first of its root containers is one of the
            // containers nested in this context. A null or empty container collection keeps the
            // type.
            Collection containers = (Collection) GenMMImplObject.this._generator
                    .getRootClassesToContainers().get(mc);
            if (containers != null && containers.size() > 0) {
                if (container.getContainedMofContainers().contains(
                        containers.iterator().next())) {
                    return false;
                }
            }
            return true;
        }
    }

    private GenAttributeAPI attribute_gen;
    private static int[] switchTable;

    public GenMMImplObject(GenMM genHG, MofClass cls, JMIUtil jmi,
            boolean businessHookEnabled,
            boolean behaviorHookFlag) throws IOException, GGenException {
        super(genHG, jmi.javaClassPackage(container(cls)),
                jmi.nameOfClass(getName(jmi, cls)) + ".java", jmi);

        // The order matters: each generator call appends to the same open output, so reordering
        // the calls reorders the members of the generated class.
        try {
            thisCls = cls;
            this.generateFileImpl = thisCls instanceof MofFile;

            this.businessHookEnabled = businessHookEnabled;
            this.behaviorHookFlag = behaviorHookFlag;

            // All helper generators share this state, so they write into the same buffer at the
            // same indentation.
            CommonState state = new CommonState(genHG, jmi, _charArray, _iterNum, _indentLevel);
            // The member sets are handed over while still empty. collectInstanceMembers fills them
            // later, before mdfAPI.generate runs.
            GenMdfAPI mdfAPI = new GenMdfAPI(state, thisCls, instanceAttributes, instanceOtherEnds, false);
            GenMdfFileAPI mdfFileAPI = new GenMdfFileAPI(state, thisCls);
            attribute_gen = new GenAttributeAPI(state, thisCls, ScopeKindEnum.INSTANCE_LEVEL);
            GenMDFReuseUnit reuseUnit = new GenMDFReuseUnit(state, thisCls);

            GenMMImplObjectRefAPI ref_jmi_gen = new GenMMImplObjectRefAPI(state, thisCls);

            // Must run before the association generators are built, because they receive
            // _thisReuseAsssociationEnds at construction.
            collectCompositeEnds();

            genRefRef = new GenImplRefRefAssociation(state, thisCls, _thisReuseAsssociationEnds);

            genSetSet = new GenImplSetSetAssociation(state, thisCls, _thisReuseAsssociationEnds);

            genRefList = new GenImplRefListAssociation(state, thisCls, _thisReuseAsssociationEnds);
            genListSet = new GenImplListSetAssociation(state, thisCls, _thisReuseAsssociationEnds);

            genImplInterface = new GenImplInterface(state, thisCls);

            // Both fields are computed before any output. genCompositeContainerUpdates reads
            // associationEnds during generation.
            associationEnds = collectAllAssociationEnds();

            containersByEnd = computeContainersByEnd();

            collectInstanceMembers();// collect instance members for further use in the methods

            prolog();
            generateClassHeader();

            // Opens the class body. It is closed by the eblock after the optional commit method.
            sblock();
            generateConstructors(thisCls, "");

            generateIsPossibleContainerRoot(thisCls);

            generateMdfReplaceData(notImpl());

            generateNotImplStructure();

            generateContainerSupport();

            genCompositeContainerUpdates();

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

            generateSerialization();

            writeCalculateMemoryUsage();
            writeEstimatedMemoryUsage();
            writeMarkedAsChanged();

            generateResetMarkerAttributes();

            // The internal commit method is emitted only when time-slice generation is enabled.
            if (_jmi.isGenerateTimeSlice()) {
                generateInternalCommit();
            }

            eblock();
        } finally {
            // Closes the output even when generation throws part way through.
            close();
        }
    }

    private void genCompositeContainerUpdates() {
        // Classes without supertypes get no container-update overrides.
        if (thisCls.getSupertypes().size() == 0) {
            return;
        }

        // This is a copy sorted by ModelElementComparator. Removals below use that comparator and
        // leave the field unchanged.
        Set associationEnds = new TreeSet(new ModelElementComparator());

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

        // For example, if the class has ends A and B and a class from notImpl() declares B, only A
        // is checked. It gets an update only if its opposite end is composite.
        for (Iterator iter = associationEnds.iterator(); iter.hasNext();) {
            AssociationEnd end = (AssociationEnd) iter.next();
            AssociationEnd otherAssociationEnd = _jmi.oppositeEnd(end);
            if (otherAssociationEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
                genUpdateMDFContainerForAssociationEnd(end, otherAssociationEnd, false);
            }
        }
    }

    /**
     * This constructor writes no file. It only collects instance members, so generator methods can
     * be reused with an existing state.
     */
    public GenMMImplObject(CommonState state, MofClass thisCls) {
        super(state);
        this.thisCls = thisCls;
        collectInstanceMembers();
    }

    /**
     * True when any class from utilNotImpl has an association end whose opposite end is
     * list-valued and belongs to a non-derived association.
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
     * Emits elementSetAt only when list-valued ends exist. Otherwise the inherited method is kept.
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

        // Maps collection id to the first element emitting a case for it. Java rejects duplicate
        // case labels, so later elements with the same id produce only a comment.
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

            // This runs once per notImpl class. The products check keeps repeated passes over
            // thisCls's attributes from emitting a case twice.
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

        // thisCls is removed so that only ancestors decide whether to delegate.
        Set notImpModelParents = notImpl();

        notImpModelParents.remove(thisCls);

        Iterator notImplIter = notImpModelParents.iterator();

        // One default clause is enough, so the loop stops at the first ancestor with list ends. If
        // there is none, unknown collection ids are ignored by the generated switch.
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

        CommonState state = new CommonState(getGenerator(), _jmi, _charArray, _iterNum, _indentLevel);
        GenImplOperation ops_gen = new GenImplOperation(state, ops);
        ops_gen.generate();
    }

    public void mdfGetInterfaceClass(MofClass cls) {
        line("public Class mdfGetInterfaceClass()");
        sblock();
        // Returns the interface class literal, qualified by the interface package of the class's
        // container.
        line("return " + this._jmi.javaInterfacePackage(container(cls)) + "." + _jmi.nameOfInterface(cls) + ".class;");
        eblock();
    }

    @Override
    protected void generateConstructors(ModelElement modelElement, String suffix) {

        // Container-aware constructors are emitted before the plain ones when container support is
        // on.
        if (_jmi.isGenerateContainerSupport()) {
            genContainerConstructors(modelElement, suffix);
        }

        line(
                "public "
                + _jmi.nameOfClass(name(modelElement), suffix)
                + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r)");

        sblock();

        // The public constructor runs auto-value setters and structured sync registration. The
        // protected uuid/xmiid constructor below does neither.
        line("super(r);");

        generateAutoValueSetters();

        genStructuredSyncCheckRegistration(modelElement);

        eblock();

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

    private void genContainerCreation(ModelElement modelElement) {
        // Only concrete MofClasses that are root of some container get handleMDFContainerCreation.
        if (!(modelElement instanceof MofClass)) {
            return;
        }

        MofClass mofClass = (MofClass) modelElement;

        if (mofClass.isAbstract()) {
            return;
        }

        Collection containers = (Collection) _generator.getRootClassesToContainers().get(mofClass);

        final String fullQualifiedInterfaceName = _jmi.getFullQualifiedInterfaceName((MofClass) modelElement);

        if (containers.size() > 0) {
            // Several root containers are reported as an error, but generation continues using the
            // first one.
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

            // Generated guard: with createContainer false, the element keeps whatever container
            // the superclass assigned.
            sif("!createContainer");

            line("return;");

            eif();

            // Model-root classes always get a container instance. When no contextUUID is passed, a
            // new UUID is generated for it.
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

                // Without a contextUUID, a non-root-model element becomes root of the container
                // type itself, and no instance is created.
                sif("contextUUID != null");

                genReusedContainerInstance(fullQualifiedInterfaceName);

                pelse();

                line("mofContainerType.mdfSetRoot(this);");
                line("mofContainerType.mdfAddContainedElement(this);");
                line("_mdfContainer = mofContainerType;");

                eif();
            }

            // Both branches register the container type with the outermost package.
            line("r.addReusableContainer(mofContainerType);");

            eblock();
        }
    }

    /**
     * The emitted lines use the locals mofContainerType, contextUUID and r. The call must come
     * after mofContainerType is declared in the generated method.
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
     * Like genReusedContainerInstance, this needs mofContainerType to be declared already in the
     * generated code.
     */
    private void genContainerName(MofContainer container) {
        line("mofContainerType.mdfSetName(\"" + container.getName() + "\");");
    }

    private void genContainerConstructors(ModelElement modelElement, String suffix) {
        line("// generated by " + this.getClass().getSimpleName() + "#generateConstructors");

        line(
                "public "
                + this._jmi.nameOfClass(name(modelElement), suffix)
                + "(" + MDFOutermostPackageImpl.class.getCanonicalName() + " r, "
                + MContainer.class.getCanonicalName() + " mdfContainer)");

        sblock();

        line("super(r);");

        // Generated code detaches the element from any container set during super(r) before
        // attaching it to the given one. This keeps it registered in only one container.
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

        // Per the comment emitted above, the superclass constructor calls
        // handleMDFContainerCreation. The auto-value setters run after that.
        line("super(r, containerType, createContainer, contextUUID);");

        generateAutoValueSetters();

        genStructuredSyncCheckRegistration(modelElement);

        eblock();
    }

}
