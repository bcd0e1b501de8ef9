package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.util.UUIDFactory;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;

import org.eclipse.core.runtime.Assert;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * Emits the implementation-side clone support for the MOF class in thisCls: typed mdfClone
 * overloads, mdfCloneForReusage, internalClone, an optional mdfIsReuseable override and
 * cloneAttributes.
 */
public class GenMMImplObject
    extends GenMMInterfaceWriter
{
    public MofClass thisCls;

    /**
     * The comparator fixes the iteration order, so generated code comes out in the same order on
     * every run; attributes the comparator ranks as equal are kept once.
     */
    protected Set<Attribute> instanceAttributes = new TreeSet<Attribute>(new ModelElementComparator());

    private boolean behaviorHookFlag;
    private boolean businessHookEnabled;

    private void generateMdfCloneMethods () {

        String intfName=_jmi.getFullQualifiedInterfaceName(thisCls);

        line("public "+intfName+" mdfClone("+
            "boolean withAttributes, " + "boolean withChildren, " + "boolean withSameContainer, " + "boolean copyExternalRelations, boolean preserveElementUUIDs, "+ MContainer.class.getCanonicalName()+"<?> containerToLinkWith, "+MDFOutermostPackage.class.getCanonicalName()+" destinationOutermostPackage)");
        sblock();
        // The (String) cast is needed because the String and IRevisionIncrementor overloads take
        // the same number of arguments, so a bare null would be ambiguous.
        line("return this.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, (String) null, null, containerToLinkWith, destinationOutermostPackage);");
        eblock();

        line("public "+intfName+" mdfClone("+
            "boolean withAttributes, " + "boolean withChildren, " + "boolean withSameContainer, " + "boolean copyExternalRelations, boolean preserveElementUUIDs, String destinationRevision, String destinationBranch, "+ MContainer.class.getCanonicalName()+"<?> containerToLinkWith, "+MDFOutermostPackage.class.getCanonicalName()+" destinationOutermostPackage)");
        sblock();
        line("return ("+intfName+") super.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, destinationRevision, destinationBranch, containerToLinkWith, destinationOutermostPackage);");
        eblock();

        line("public "+intfName+" mdfClone("+
            "boolean withAttributes, " + "boolean withChildren, " + "boolean withSameContainer, " + "boolean copyExternalRelations, boolean preserveElementUUIDs, "+ MDFObject.IRevisionIncrementor.class.getCanonicalName()+" revisionIncrementor, String destinationBranch, "+ MContainer.class.getCanonicalName()+"<?> containerToLinkWith, "+MDFOutermostPackage.class.getCanonicalName()+" destinationOutermostPackage)");
        sblock();
        line("return ("+intfName+") super.mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, revisionIncrementor, destinationBranch, containerToLinkWith, destinationOutermostPackage);");
        eblock();

        line("public " + intfName+" mdfCloneForReusage(" + MContainer.class.getCanonicalName()+"<?> parentContainer, " + MDFObject.class.getCanonicalName()+" newParent)");
        sblock();
        // For aggregation-container classes, reuse through this method is refused unless the
        // repository runs in ignore-disabled-reuse mode.
        if (_generator.hasTag(thisCls, MDFTag.RU_AGGREGATION_CONTAINER)) {
            sif ("!repository.isExecWithIgnoreDisabledReuseByBranching()");
            line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"Reuse of ReuseUnit not allowed, use mdfCloneReuseUnit instead\");");
            eif();
            line ("return ("+intfName+") super.mdfCloneForReusage(parentContainer, newParent);");
        } else {
            line ("return ("+intfName+") super.mdfCloneForReusage(parentContainer, newParent);");
        }
        eblock();

        line("public "+intfName+" internalClone("+
            MDFObjectImpl.CloneEnvironment.class.getCanonicalName()+" cloneEnvironment" +
            ")");
        sblock();
        line("boolean forceCheckout = false;");
        if (thisCls.isAbstract ()) {
            line("throw new "+UnsupportedOperationException.class.getCanonicalName()+"(\"no cloning supported in abstract class\");");
        } else {
            // A reuse clone within the same outermost package of a non-reusable object throws,
            // except in ignore mode, where forceCheckout marks the clone for the branch
            // registration further down.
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
            // With the business hook, the hook class is instantiated so that its additional data
            // can be copied onto the clone.
            if ( businessHookEnabled ) {
                objectImplInternalClassName = _jmi.getPackageOfBehaviorHookClass(thisCls, behaviorHookFlag)+"."+_jmi.getNameOfBehaviorHookClass(thisCls, behaviorHookFlag);
            } else {
                objectImplInternalClassName = _jmi.nameOfClass ( name(thisCls) , "" );
            }
            line(objectImplInternalClassName+" result;");
            // A reuse clone keeps the original's version ID as its UUID, and any other clone gets
            // a fresh one; container handling below may still replace it.
            line("String uuid = cloneEnvironment.isReuse(this) ? this.mdfGetVersionID() : "+UUIDFactory.class.getCanonicalName()+".createUUID();");

            if ( !_jmi.isGenerateContainerSupport() ) {
                line("result = new "+objectImplInternalClassName+"((" + MDFOutermostPackageImpl.class.getCanonicalName()+") cloneEnvironment._destinationOutermostPackage);");
                if ( businessHookEnabled ) {
                    line("result.businesshookMDFSetAdditionalData((("+objectImplInternalClassName+") this).businesshookMDFGetAdditionalData());");
                }
            } else {
                sif("cloneEnvironment._containerToLinkWith != null");
                line("result = new "+objectImplInternalClassName+"((" + MDFOutermostPackageImpl.class.getCanonicalName()+") cloneEnvironment._destinationOutermostPackage, cloneEnvironment._containerToLinkWith);");
                // The link container is consumed here, so later clones made with the same
                // environment take the else branch instead of linking to it too.
                line("cloneEnvironment._containerToLinkWith = null;");
                pelse();
                line(MContainerType.class.getCanonicalName()+"<?> containerType = null;");
                // A container is created only when this object is the root of its own container.
                line("boolean createContainer = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetRoot() == this;");
                sif("createContainer");
                // Reuse shares the source container type, while a normal clone works on a copy of
                // it.
                sif("cloneEnvironment.isReuse(this)");
                line("containerType = this.mdfGetMDFContainer() != null ? this.mdfGetMDFContainer().mdfGetContainerType() : null;");
                pelse();
                line("containerType = this.mdfGetMDFContainer() != null && this.mdfGetMDFContainer().mdfGetContainerType() != null ? this.mdfGetMDFContainer().mdfGetContainerType().clone(): null;");
                line();
                eif();
                eif();
                // For a foreign destination, a reusable container already registered there under
                // this UUID is reused; otherwise a new type is built in the destination, carrying
                // over revision and branch only for reuse.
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
                
                sif("containerType != null");
                // The object's UUID follows the container type's UUID, which may have been changed
                // by the revision and branch handling.
                line("uuid = containerType.getUUID();");
                eif();
 
                // An instance context is created when the environment asks for it or when the
                // source already lives in a container instance; the source context UUID is kept
                // only for a foreign destination with _preserveContextUUID set.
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
                sif("result.mdfGetMDFContainer() != null");
                line("((" + MContainerImpl.class.getCanonicalName()+"<?>) result.mdfGetMDFContainer()).deactivateSynchronization();");
                eif();
            }

            // An existing XMI ID is copied only into a foreign package with _preserveXMIIDs;
            // otherwise a new one is generated, and a source without an XMI ID leaves the clone
            // without one.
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
            // Both maps are filled before attributes, files and container contents are handled, so
            // those later steps run with this pair already registered.
            line("cloneEnvironment._clonesToOriginal.put(result, this);");
            line("cloneEnvironment._originalToClone.put(this, result);");
            sif("cloneEnvironment._withAttributes");
            line ("cloneAttributes(result,cloneEnvironment);");
            eif();
            sif("cloneEnvironment._reattachFiles");
            line ("reattachFiles(result);");
            eif();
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
     * Only generated with container support and a REUSEABLE tag; the tag must have exactly one
     * value, and any value other than "true" (ignoring case) yields false.
     */
    private void generateMdfIsReuseableMethod () {
        if ( _jmi.isGenerateContainerSupport() ) {
                Tag reuseableTag = _generator.getTag(thisCls, MDFTag.REUSEABLE);
                if ( reuseableTag != null ) {
                    line("@Override");
                    line ("public boolean mdfIsReuseable()");
                    sblock();
                    List values = reuseableTag.getValues();
                    Assert.isTrue( values.size() == 1 );
                    Boolean booleanVal = Boolean.valueOf((String) values.get(0));
                    line ("return "+Boolean.toString(booleanVal.booleanValue())+";");
                    eblock();
                }
        }
    }

    /**
     * Splits attributes into plain ones and three groups of configuration attributes, skipping
     * volatile ones. For configuration attributes, DENY is checked before FORCE, so an attribute
     * with both tags is treated as deny.
     */
    private void generateCloneAttributesMethod() {
        line ("protected void cloneAttributes(" + _jmi.nameOfClass(name(thisCls), "") + " destination," + MDFObjectImpl.CloneEnvironment.class.getCanonicalName()+" cloneEnvironment)");
        sblock();
        Set<Attribute> confAttrs = new TreeSet<Attribute>(new ModelElementComparator());
        Set<Attribute> attrsWithoutContext = new TreeSet<Attribute>(new ModelElementComparator());
        Set<Attribute> attrsWithForceContext = new TreeSet<Attribute>(new ModelElementComparator());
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
            boolean isAutoAttribute = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION ) || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION );
            // Every sif opened here needs its eif below in reverse order, otherwise the generated
            // blocks do not balance.
            if ( isAutoAttribute ) {
                sif("cloneEnvironment._preserveAutoValues");
            }
            if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) {
                // A non-configuration auto ID is copied on reuse or when auto values are
                // preserved.
                sif("cloneEnvironment.isReuse(this) || cloneEnvironment._preserveAutoValues");
            }
            line ("// "+attr.getName());
            sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
            line("destination."+_jmi.mutator(attr, _jmi.accessor(attr))+";");
            eif();
            if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) {
                eif();
            }
            if ( isAutoAttribute ) {
                eif();
            }
        }
        // Other configuration attributes are copied only when _copyContextAttributes is set.
        line("//handle configuration-attributes");
        if (!confAttrs.isEmpty()) {
            sif("cloneEnvironment._copyContextAttributes");
            for (Attribute attr : confAttrs) {
                boolean isAutoAttribute = _generator.hasTag(attr, MDFTag.AUTO_VALUE_CREATION )
                || _generator.hasTag(attr, MDFTag.AUTO_VALUE_LAST_MODIFICATION );
                if ( isAutoAttribute ) {
                    sif("cloneEnvironment._preserveAutoValues");
                }
                if (_generator.hasTag(attr, MDFTag.AUTO_VALUE_ID)) {
                    // For configuration attributes, an auto ID is copied only when the clone is
                    // not a reuse.
                    sif("!cloneEnvironment.isReuse(this)");
                }
                line ("// "+attr.getName());
                sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");

                line("destination."+_jmi.mutator(attr, _jmi.accessor(attr))+";");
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
        for (Attribute attr : attrsWithForceContext) {
            // Force-tagged attributes are also copied when only _considerForceAttributeCopyContext
            // is set.
            sif("cloneEnvironment._copyContextAttributes || cloneEnvironment._considerForceAttributeCopyContext");
            line("// "+attr.getName()+" Tags: "+MDFTag.FORCE_ATTRIBUTE_COPY_CONTEXT.getTagName());
            sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
            line("destination."+_jmi.mutator(attr, _jmi.accessor(attr))+";");
            eif();
            eif();
        }
        for (Attribute attr : attrsWithoutContext) {
            // Deny-tagged attributes need _copyContextAttributes and also
            // _considerDenyAttributeCopyContext switched off.
            sif("!cloneEnvironment._considerDenyAttributeCopyContext && cloneEnvironment._copyContextAttributes");

            line("// "+attr.getName()+" Tags: "+MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT.getTagName());
            sif("cloneEnvironment.cloneAttribute(\""+attr.getName()+"\")");
            line("destination."+_jmi.mutator(attr, _jmi.accessor(attr))+";");
            eif();
            eif();
        }
        // The superclass copy runs after this class's own attributes.
        line("super.cloneAttributes(destination,cloneEnvironment);");
        eblock();
    }
}
