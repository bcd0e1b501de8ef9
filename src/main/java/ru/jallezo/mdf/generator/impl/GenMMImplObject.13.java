package ru.jallezo.mdf.generator.impl;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * Generates the implementation-class body for the MOF class in thisCls.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

    /**
     * Both sets are sorted by ModelElementComparator, so generated members follow that order and
     * elements the comparator calls equal appear only once.
     */
    protected Set<Attribute> instanceAttributes = new TreeSet<Attribute>(new ModelElementComparator());
    protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());

    private GenAttributeAPI attributeApi;
    public MofClass thisCls;

    /**
     * Emits mdfResetAllMarkerAttributes only when the generator has marker tags, as an if /
     * else-if chain with one branch per marker string. Every marker also falls through to the
     * super call.
     */
    private void generateResetMarkerAttributes() {
        if (_generator.getMarkerAttributeTags().isEmpty())
            return;
        override();
        line("public void mdfResetAllMarkerAttributes(String marker)");
        sblock();
        // Stays true until the first branch is opened, so the chain starts with if and is closed
        // only when at least one branch was written.
        boolean firstMarker = true;
        for (GenMarkerAttributeTag genMarker : _generator.getMarkerAttributeTags()) {
            // One condition header per marker even when several attributes carry it; a marker that
            // matches no attribute gets no branch.
            boolean isElseIf = false;
            for (Attribute arg : instanceAttributes) {
                Tag tag = _generator.getTag(arg, MDFTag.MARKER_ATTRIBUTE);
                if (tag != null) {
                    GenMarkerAttributeTag attrMarker = MofMarkerAttributeTagParser.parseTag(tag);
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
     * Each instance-level attribute that is not tagged INTERNAL gets a case returning its initial
     * value; any other name is passed to super.
     */
    private void generateGetInitialValue() throws GGenException
    {
        line("@Override");
        line("public Object mdfGetInitialValue(String attributeName)");
        sblock();

        sswitch("attributeName");

        Collection<MofClass> vvv = notImpl();

        // Sorting the classes gives a stable order for the generated cases and drops duplicates.
        Set<MofClass> coll = new TreeSet<MofClass>(new ModelElementComparator());
        coll.addAll(vvv);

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
     * Emitted only with time slicing; copies the field state from the shadow into this object
     * after the super commit.
     */
    private void generateInternalCommit() {

        if (!_jmi.isGenerateTimeSlice()) return;
        override();
        line("protected void internalCommit("+IShadowableObject.class.getCanonicalName()+" shadow)");
        sblock();
        line("super.internalCommit(shadow);");
        String thisImpl = _jmi.implType(thisCls, "", false, false);
        for (String fbName : attributeApi.getCreatedFlagBlocks()) {
            line(fbName + " =((" + thisImpl + ")shadow)." + fbName + ";");
        }
        for (Attribute a : instanceAttributes) {
            // Volatile, lazy and boolean attributes are not copied field by field here. The cast
            // expects every instance attribute to be a MOFAttributeImpl.
            if (((MOFAttributeImpl) a).isVolatile() || _generator.isLazyFeature(a) || _jmi.isBoolean(a)) continue;
            // Date attributes are held in five fields, suffixed _0 to _4, and all five are copied.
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
            // Composite ends are never copied from the shadow.
            if (isComposite(ae)) continue;
            // A multi-valued end keeps its own value and takes the shadow's only while its field
            // is still null.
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


    protected void generateReuseUnitModificationAllowedCheck(AssociationEnd aEnd, AssociationEnd bEnd) {
        if (_generator.hasTag(bEnd, MDFTag.RU_CONTAINED_REUSE_UNITS)
                || _generator.hasTag(bEnd, MDFTag.RU_CONTAINED_REUSE_UNITS)
                || _generator.hasTag(bEnd, MDFTag.RU_CONTAINED_REUSE_UNITS)) {
            line("");
        }
    }

    /**
     * A type is added only when it maps to an empty container collection.
     */
    class RootClassTypesFilter implements ITypesFilter {
        public boolean shouldAddType(MofClass type) {
            Collection containers = (Collection) _generator.getRootClassesToContainers().get(type);
            if (containers.size() > 0) return false;
            return true;
        }
    }

    class ContainedClassTypesFilter implements ITypesFilter {

        private MofContainer container;

        ContainedClassTypesFilter(MofContainer container) {
            super();
            this.container = container;
        }

        /**
         * Only the first mapped container is checked. A null or empty mapping always adds the
         * type.
         */
        public boolean shouldAddType(MofClass type) {
            Collection containers = (Collection) _generator.getRootClassesToContainers().get(type);
            if (containers != null && containers.size() > 0 && container.getContainedMofContainers().contains(containers.iterator().next())) {
                return false;
            }
            return true;
        }
    }

    class ContainerMembershipFilter implements ITypesFilter {

        private MofContainer container;

        ContainerMembershipFilter(MofContainer container) {
            super();
            this.container = container;
        }

        /**
         * A type is added only when its mapped containers include this container.
         */
        public boolean shouldAddType(MofClass type) {
            Collection containers = (Collection) _generator.getRootClassesToContainers().get(type);
            if (containers.contains(container))
                return true;
            else
                return false;
        }
    }
}
