package ru.jallezo.mdf.generator.impl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.UnresolvedProxyException;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import java.util.Collection;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Emits the clone methods of a generated implementation class. Every sif and sblock must be closed
 * by a matching eif or eblock, or the generated source does not compile.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

    /**
     * Must be set before any generate method runs. Every emitted name and the super call are
     * derived from it.
     */
    public MofClass thisCls;

    private void generateCloneChildren() throws GGenException {
        line("@Override");
        line("public void cloneChildren(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + MDFObject.class.getCanonicalName() + " target)");

        sblock();
        // The super call is emitted only when the implementation hierarchy is enabled and thisCls
        // has a superclass.
        if (_jmi.isImplHierarchieEnabled()) {
          if(extendedClass(thisCls) != null){
            line("super.cloneChildren(cloneEnvironment, target);");
          }
        }

        // Children are written into target, cast to the implementation class of thisCls. A target
        // of any other class fails the cast at run time.
        line(_jmi.nameOfClass(name(thisCls), "") + " destination = (" + _jmi.nameOfClass(name(thisCls), "") + ") target;");

        for (MofClass mc : notImpl()) {
            for (TypedElement element : (Collection<TypedElement>) _jmi.elementsByType(mc)) {
                if (element instanceof AssociationEnd) {
                    AssociationEnd end = (AssociationEnd) element;
                    if (end.getAggregation() == AggregationKindEnum.COMPOSITE) {
                        AssociationEnd oppositEnd = _jmi.oppositeEnd(end);
                        // Composite children are copied only through the end opposite a COMPOSITE
                        // end, and only when its stored value is non-null.
                        sif(vnameInternalValue(oppositEnd) + " != null");

                        if(_jmi.isMulti(oppositEnd)) {
                            // Хоть один дочерний элемент не доступен для чтения - отказываемся клонировать
                            sif("((" + MDFListImpl.class.getCanonicalName() + ")" + vnameValue(oppositEnd) + ").containsInvisibleElements()");
                            line("throw new " + InvisibleChildrenException.class.getCanonicalName() + "(this);");
                            eif();

                            line("for(Object element : " + vnameValue(oppositEnd) + ".toArray())");
                            sblock();
                            line(MDFObjectImpl.class.getCanonicalName() + " mdfObjectToClone = " + "(" + MDFObjectImpl.class.getCanonicalName() + ") element;");
                            sif("cloneEnvironment.doClone(mdfObjectToClone)");
                            line(MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " localCloneEnvironment = cloneEnvironment;");
                            // The flag is saved here because line 68 may clear
                            // _preserveElementUUIDs on localCloneEnvironment, which is still the
                            // caller's own environment when the child shares this container. It is
                            // restored only for a newly made clone when children are cloned. An
                            // existing clone, or a clone made with _withChildren off, leaves the
                            // cleared flag in place.
                            line("boolean preserveElementUUIDs = localCloneEnvironment.isReuse(this);");
                            String  cloneType = _jmi.getFullQualifiedInterfaceName((MofClass)oppositEnd.getType());
                            // An object already in _originalToClone is not cloned again. It is
                            // only added to the destination, and its children are not cloned a
                            // second time (line 80).
                            line(cloneType + " clone = " + "(" + cloneType + ")" + " cloneEnvironment._originalToClone.get(mdfObjectToClone);");
                            line("boolean isCloneExisting = true;");
                            sif("clone == null");
                            line("isCloneExisting = false;");
                            // A child in a different container than this gets a copy of the
                            // environment, so per-container changes made for it do not reach the
                            // caller's environment.
                            sif("this.mdfGetMDFContainer() != mdfObjectToClone.mdfGetMDFContainer()");
                            line("localCloneEnvironment = cloneEnvironment.clone();");
                            eif();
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
                            // The add happens for both new and existing clones.
                            line("destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".add(clone);");

                            sif("!isCloneExisting");
                            sif("cloneEnvironment._withChildren");
                            line("((" + MDFObjectImpl.class.getCanonicalName() + ")mdfObjectToClone).cloneChildren(localCloneEnvironment,clone);");
                            line("localCloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;");
                            eif();
                            eif();

                            eif();
                            eblock();
                        } else {
                            // A single child that is an invisible proxy or lacks read access stops
                            // the whole clone with InvisibleChildrenException.
                            sif(vnameValue(oppositEnd) +" instanceof "+ Constants.MDF_NOT_VISIBLE_OBJECT_PROXY + " || " +
                              "(" + vnameValue(oppositEnd) +" instanceof "+MDF_OBJECT+" && " +
                              "!((" +MDF_OBJECT +") "+ vnameValue(oppositEnd) + ").hasReadAccess())");
                            line("throw new "+InvisibleChildrenException.class.getCanonicalName() + "(this);");
                            eif();

                            // The proxy test is emitted twice: handleProxy first tries to resolve
                            // the child, and the repeated test then throws if it is still a proxy.
                            // Swapping the order would reject proxies that could have been
                            // resolved.
                            sif(vnameValue(oppositEnd) +" instanceof "+AbstractMDFObjectProxy.class.getCanonicalName());
                            line("handleProxy("+vnameValue(oppositEnd) + ","+ NameUtil.getConstantName(_jmi.getName(oppositEnd))+","+ _jmi.getConstantFullyQualified(oppositEnd, end) + " );");

                            sif(vnameValue(oppositEnd) +" instanceof "+AbstractMDFObjectProxy.class.getCanonicalName());
                            line("throw new "+UnresolvedProxyException.class.getCanonicalName()+"(\"Child-proxy could not be resolved, clone not possible\");");
                            eif();
                            eif();

                            String implTypeOfElement = _jmi.implType(oppositEnd.getType());

                            line(implTypeOfElement + " mdfObjectToClone = " + "(" + implTypeOfElement + ") " + vnameValue(oppositEnd) + ";");
                            sif("cloneEnvironment.doClone(mdfObjectToClone)");

                         // Without container support the caller's environment is passed through
                         // unchanged. With it, a child in another container gets its own copy of
                         // the environment (line 134).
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
     * Emitted only with container support. The generated body is empty.
     */
    private void generateCloneSameContainer() {
        if(!_jmi.isGenerateContainerSupport()) {
            return;
        }
        line("protected void cloneSameContainer(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment, " + _jmi.nameOfClass(name(thisCls), "") + " destination)");
        sblock();

        eblock();
    }


    private void generateInternalCloneRelations() throws GGenException {
        line("public void internalCloneRelations(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
        sblock();

        // Unlike cloneChildren, the super call does not depend on the implementation hierarchy
        // setting.
        if (extendedClass(thisCls) != null) {
            line("super.internalCloneRelations(cloneEnvironment);");
        }

        // The clone of this is looked up in _originalToClone, so this method must run only after
        // the composite tree has been cloned and registered. Otherwise destination is null.
        line(_jmi.nameOfClass(name(thisCls), "") + "  destination = (" + _jmi.nameOfClass(name(thisCls), "") + ") cloneEnvironment._originalToClone.get(this);");

        for (MofClass mc : notImpl()) {
            for (TypedElement element : (Collection<TypedElement>) _jmi.elementsByType(mc)) {
                if (element instanceof AssociationEnd) {
                    AssociationEnd end = (AssociationEnd) element;
                    AssociationEnd oppositEnd = _jmi.oppositeEnd(end);

                    String oppositeType = _jmi.getFullQualifiedInterfaceName((MofClass)oppositEnd.getType());

                    // Composite links are skipped here because cloneChildren already copies them.
                    boolean isCompositeRelation = end.getAggregation() == AggregationKindEnum.COMPOSITE || oppositEnd.getAggregation() == AggregationKindEnum.COMPOSITE;
                    //прорисовка блока для Composition связей происходит в другом месте
                    if(isCompositeRelation) continue;

                    boolean isSingleEnd      = _jmi.isSingle(end);
                    boolean isSingleOpposit  = _jmi.isSingle(oppositEnd);
                    boolean isOrdered        = _jmi.isOrdered(end);

                    // Decides which side of a non-composite link writes it, so a two-way link is
                    // set once. A single end always writes. If only the opposite end is single,
                    // that side writes. With both ends multi, an ordered end leaves it to the
                    // other side to keep its order, and an unordered end writes too. For example,
                    // end multi and unordered with opposite multi gives true, and both sides may
                    // write, hence the contains checks in the multi case.
                    boolean genRelationHere = false;
                    if(isSingleEnd) genRelationHere = true;
                    else if(isSingleOpposit) genRelationHere = false;
                    else if(isOrdered) genRelationHere = false; //ordered: связь устанавливается с другой стороны, чтобы сохранить порядок
                    else genRelationHere = true;

                    // A multi end checks the stored collection. A single end also requires the
                    // target to be in scope or on the boundary.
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


    protected void internalGenCloneRelationSingle(AssociationEnd end, AssociationEnd oppositEnd, String oppositeType, boolean genRelationHere) {
            line("Object element = this." + _jmi.getter(_jmi.genName(oppositEnd)) + ";");

            line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
            // A null clone means the target lies outside the cloned tree, so the link is treated
            // as an external relation. A non-null clone means the target was copied too, and the
            // link goes to its copy.
            sif("clone == null");

            final String ddmtCls = IMDFMetamodelMetadata.class.getCanonicalName();

            line(ddmtCls + ".DomainMetaClassType sourceType = this.getDomainMetaClassType();");
            line(ddmtCls + ".DomainMetaClassType targetType = (("+MDFObjectImpl.class.getCanonicalName() +")element).getDomainMetaClassType();");
            // Builds the boolean expression passed as the third argument of cloneExternalRelation.
            // A TYPE_OF tag uses the environment flag, and anything else uses the runtime check.
            // FORCE_COPY_CONTEXT is joined with "||". With both tags the result is
            // "cloneEnvironment._copyIsTypeOfRelations ||
            // cloneEnvironment._considerForceCopyContext".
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


            sif("cloneEnvironment.cloneExternalRelation("+_jmi.getConstantFullyQualified(end, oppositEnd) + ", " + "this, "+ cloningOptions + ", relevantForCopyExternalRelations(sourceType, targetType), "+
              "mdfIsCloneExternalRelationIfTargetNeedsNoLock(" + _jmi.getRelationInfoFullyQualified(end, oppositEnd) +
              ", cloneEnvironment,"+_jmi.getConstantFullyQualified(end, oppositEnd)+", sourceType, targetType)" + ")");
            sif("!cloneEnvironment._onlyFillOpenAssociationSet && " +
              "!cloneEnvironment.ignoreExternalRelation(" + _jmi.getConstantFullyQualified(end, oppositEnd) + ")");
            // For a foreign destination package the target's composite tree is cloned and linked.
            // Otherwise the original element itself is linked.
            sif("cloneEnvironment._foreignDestinationOutermostPackage");
            line("clone = (("+MDFObjectImpl.class.getCanonicalName() +") element).internalCloneCompositeTree(cloneEnvironment);");
            line("destination." + _jmi.setterName(_jmi.genName(oppositEnd)) + "((" + oppositeType + ") clone);");
            pelse();
            // For a single end no link to the original element is emitted, only the comment.
            if(_jmi.isSingle(end)) {
              line("//external-relation with a multiplicity of 1: , can not be cloned!");
            } else {
              line("destination." + _jmi.setterName(_jmi.genName(oppositEnd)) + "((" + oppositeType + ") element);");
            }
            eif();
            eif();
         // When the external relation is not cloned, the end may still be recorded by name for
         // later handling.
         selseIf("cloneEnvironment._fillOpenAssociationsSet");
         line("cloneEnvironment.addOpenAssociationEnd(this,\""+ oppositEnd.getName() +"\");");
         eif();
         pelse();

            if(genRelationHere) {
                 line("destination." + _jmi.setterName(_jmi.genName(oppositEnd)) + "((" + oppositeType + ") clone);");
            } else {
                 line("//relation will be set from other side to ensure order");
            }

         eif();
    }

    protected void internalGenCloneRelationMulti(AssociationEnd end, AssociationEnd oppositEnd, String oppositeType, boolean genRelationHere) throws GGenException {
            line("for(Object element : " + vnameValue(oppositEnd) + ")");
            sblock();
            line(MDFObject.class.getCanonicalName() + " clone = cloneEnvironment._originalToClone.get(element);");
            sif("clone == null");

            final String ddmtCls = IMDFMetamodelMetadata.class.getCanonicalName();
            line(ddmtCls + ".DomainMetaClassType sourceType = this.getDomainMetaClassType();");
            line(ddmtCls + ".DomainMetaClassType targetType = (("+MDFObjectImpl.class.getCanonicalName() +")element).getDomainMetaClassType();");

            // Both tags are read from end, not from oppositEnd.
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
              // The same original element must not be added twice to the destination list.
              sif("!destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".contains(element)");
              line("destination." + _jmi.getter(_jmi.genName(oppositEnd)) + ".add((" + oppositeType + ") element);");
              eif();
            }
            eif(); //else
            eif(); //if(!cloneEnvironment._onlyFillOpenAssociationSet ...)
            // This extra eif matches the sif opened at line 291 and must be emitted exactly when
            // that one was, or the generated braces do not balance.
            if(oppositEndAggrCompoIgnoreBranching) {
              eif(); //if(repository.isExecWithIgnoreDisabledReuseByBranching())
            }
         selseIf("cloneEnvironment._fillOpenAssociationsSet");
         line("cloneEnvironment.addOpenAssociationEnd(this,\""+ oppositEnd.getName() +"\");");
         eif();
         pelse();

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


}
