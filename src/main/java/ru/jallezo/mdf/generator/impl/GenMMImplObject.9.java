package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.Pair;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.PrimitiveType;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Emits implementation code for removal case branches and for keeping MDF containers in step with
 * composite associations.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

	/**
	 * The class being generated; it must be set before these methods run, since container maps are
	 * looked up by it.
	 */
	public MofClass thisCls;
    
    /**
     * Генерируем ветку case для удаления элемента из неупорядоченной связи.
     */
    private void elementRemovedCase(AssociationEnd end, AssociationEnd otherEnd) {
        // Ordered ends get no case branch from this method.
        if (isOrdered(end))
            return;
        _jmi.genName(otherEnd);
        line("case " + _jmi.genCollectionId(otherEnd) + " : ");
        sblock();
        String opRefName = getRefName(otherEnd);
        String endName = _jmi.genName(end);
        
        String otherEndType = _jmi.implType(otherEnd.getType());
        
        line("// GenMMImplObject.elementRemovedCase (1)");
        // Proxies only get a change-log entry in the else branch; unref, undo logging, container
        // sync and events run only for other objects.
        sif ("!(removedObject instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY + ")");
        // Primitive and enumeration values get only a comment in place of the unref call.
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
              if (isComposite(end)) {
                // The removed element is passed null as owner, with this object's container as the
                // container to replace.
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
            // The list variant passes position through undo, sync, change log and events; the set
            // variant has none.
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
            // The last argument is false for set and list ends and true for a single-valued end.
            line("mdfChangeLogRelationRemove(this, \"" + getRefName(end) + "\", \"" + opRefName + "\", getMDFObjectOrCreateProxyMDFObject(removedObject), true);");
            eif();
        }
        eif();
        
        boolean isTypeOfEnd = _generator.hasTag(end, MDFTag.TYPE_OF);
        boolean isTypeOfOtherEnd = _generator.hasTag(otherEnd, MDFTag.TYPE_OF);
        
        // Emitted after the proxy if/else, so scope flags are updated for proxies too.
        line("mdfInternalUpdateScopeFlagRemovedCase(removedObject," + isComposite(otherEnd) + "," + isComposite(end) + "," + isTypeOfOtherEnd + "," + isTypeOfEnd + ");");
        
        eblock();
        // Emitted after the case block closes and before break, so it runs for every object
        // removed from this end.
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
            line("logItemRemove(_removeMethod, _addMethod, removedObject);");
            eif();
            Enum attributeKind = getAttributeKind(attribute);
            if(_jmi.isGenerateContainerSupport()) {
              sif("needContainerSync() ");
              // The kind is emitted as a fully qualified enum constant: its canonical class name,
              // a dot and the constant name.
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
            line("logItemRemoveAt(_removeAtMethod, _addAtMethod, removedObject, position);");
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
    
    protected void genUpdateMDFContainerNonRoot(AssociationEnd end, AssociationEnd otherEnd) {
      boolean isComposite = AggregationKindEnum.COMPOSITE == otherEnd.getAggregation();
      
      // Code is emitted only for a composite opposite end with container support enabled.
      if (!_jmi.isGenerateContainerSupport() || !isComposite)
      {
        return;  
      }
      
      if (isComposite) {
        line("// opposite end is composite");
        // Generated code: when the argument has no container and this object still sits in the
        // container being replaced, a non-root object leaves that container.
        sif("(__arg == null || __arg.mdfGetMDFContainer() == null) && _mdfContainer == containerToBeReplaced");
        sif("_mdfContainer != null && !mdfIsMDFContainerRoot()");
        // The container is saved before _mdfContainer is cleared, because related objects are then
        // updated against the old one.
        line(MContainer.class.getCanonicalName() + "<?> currentContainer = _mdfContainer;");
        line("_mdfContainer.mdfRemoveContainedElement(" + genGetReferenceObjectForTimeSlice("this") + ");");
        line("_mdfContainer = null;");
        line("updateMDFContainerOfRelatedObjects(currentContainer);");
        eif();
        pelse();
      } else {
        sblock();
      }
      
      // The map must hold a collection, possibly empty, for thisCls; a missing entry fails on
      // size().
      Collection rootContainers = (Collection)_generator.getRootClassesToContainers().get(thisCls);
      
      // Attribute classes and classes that are root nowhere just take the argument's container.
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
        
        // With no possible container, the generated code returns on a null argument and otherwise
        // switches only when the current container is null or is the one being replaced.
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
          for (Iterator it = containers.iterator(); it.hasNext();) {
            MofContainer container = (MofContainer) it.next();
            // Containers where thisCls is root are skipped; only non-root containers get a branch.
            if (rootContainers.contains(container)) continue;
            
            boolean logged = false;
            for (Iterator itContained = container.getMofContainedElement().iterator(); itContained.hasNext();) {
              Object mofContainedElement = itContained.next();
              if (mofContainedElement instanceof MofClass) {
                MofClass mofContainedClass = (MofClass)mofContainedElement;
                // Only contained classes that are the opposite end type or one of its subtypes are
                // considered.
                if (isSubtypeOf(mofContainedClass, (MofClass) otherEnd.getType())) {
                  Set subtypes = getAllSubTypes(mofContainedClass, new RootClassTypesFilter());
                  String mofClassName = _jmi.getPackagePath(mofContainedClass.getContainer()) + "." + _jmi.nameOfInterface(mofContainedClass);
                  // A branch is made when thisCls is a non-root subtype of the contained class, or
                  // when the container forces non-version objects.
                  if (subtypes.contains(thisCls) || isContainerForcingNonVersionObjects(container)) {
                    // Each container is recorded once, and only when thisCls is also root
                    // somewhere; that combination is reported as an error below.
                    if (rootContainers.size() > 0 && !logged) {
                      logError = true;
                      logged = true;
                      builder.append(container.getName());
                      builder.append("\n");
                    }
                    // The first match opens the guard and reads the argument's container type
                    // name. Later matches extend the same chain with else-if on container name and
                    // argument type.
                    if (firstContainer) {
                      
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
          // When a name chain was opened and the end is composite, what follows becomes the final
          // else of that chain, so an argument in no listed container still reaches the fallback
          // switch.
          if (!firstContainer && isComposite){
            pelse();
          }
          if (isComposite) {
            // When a root container exists for thisCls, a possible container root morphs instead
            // of switching.
            if (rootContainers.size() > 0) {
              sif("mdfIsPossibleMDFContainerRoot()");
                line("morphToInstanceIfNecessary(__arg);");
                line("return;");      
              eif();
            }
            genSwitchToArgContainer();
            line("return;");      
          }
          // These closes match, in reverse, the name chain and the guard opened at the first
          // matching container; they run only when such a container was found.
          if (!firstContainer){
            eif();  
            eif();  
          }
        }
        
      }
      // Closes the if/else opened by the null-argument check at the top, so every path above must
      // leave only that else block open.
      eif();
    }
    
    /**
     * Leaves an if open after the null-argument return; the caller must close it.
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
     * Breadth-first walk down getSubtypes from mofClass2. It returns true when mofClass is
     * mofClass2 or a direct or indirect subtype of it. The visited set stops repeated work when a
     * type is reached along several paths.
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


    private void genContainerSwitchReturn() {
      sif("_mdfContainer == null || (_mdfContainer == containerToBeReplaced && (!(this.mdfIsMDFContainerRoot() && this.mdfIsPossibleMDFContainerRoot()) || _mdfContainer instanceof " + MContainerType.class.getCanonicalName() + "<?>))");
      genSwitchToArgContainer();
      line("return;");
      eif();

    }
    private void genSwitchToArgContainer() {
      sif("__arg != null && __arg.mdfGetMDFContainer() != null");
      line("mdfSwitchToMDFContainer(__arg.mdfGetMDFContainer());");
      // After switching, related objects are updated with containerToBeReplaced as the container
      // being left.
      line("updateMDFContainerOfRelatedObjects(containerToBeReplaced);");
      eif();
    }

    /**
     * Returns true when a container holding a subtype of the opposite end type also directly
     * contains thisCls and thisCls is not root there. One comment line is emitted per such
     * container, and a null root collection counts as root nowhere.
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
                // Each container is checked once across all subtypes, so none yields two comment
                // lines.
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
	 * Keeps only types that are root in no container; the map must hold an entry for every type
	 * passed in.
	 */
	class RootClassTypesFilter implements ITypesFilter {
		@Override
		public boolean shouldAddType(MofClass mc) {
			Collection c = (Collection)_generator.getRootClassesToContainers().get(mc);
			if (c.size() > 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * The list must hold at least one container, since get(0) throws on an empty list. Containers
	 * A and B give ("A" == thisContainerName || "B" == thisContainerName).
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
	
    public void generateRefUpdateMDFContainerOfRelatedObjects(AssociationEnd end, AssociationEnd oppositeEnd,  String newValue, Pair<List<MofContainer>,MofClass> testInfo) {
      if (!_jmi.isGenerateContainerSupport() || end.getAggregation() != AggregationKindEnum.COMPOSITE){
        return;  
      }
      if (oppositeEnd.getType() != testInfo.getValue2() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        sif(newValue + " instanceof " + _jmi.getFullQualifiedInterfaceName(testInfo.getValue2()));
      } else {
        sif(newValue + " instanceof " + MDFObject.class.getCanonicalName());
      }
      
      // The cast target is the implementation class, or its Helper class when the generator makes
      // one.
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

    public void generateListUpdateMDFContainerOfRelatedObjects(AssociationEnd end, AssociationEnd oppositeEnd, Pair<List<MofContainer>, MofClass> testInfo) {
      if (!_jmi.isGenerateContainerSupport()){
        return;  
      }
      sif(vnameInternalValue(oppositeEnd) + " != null");
      
      String type = _jmi.javaClassPackage(oppositeEnd.getType().getContainer()) + "." + _jmi.nameOfClass(name(oppositeEnd.getType()));

      if (_generator.needGenerateHelper((MofClass)oppositeEnd.getType())) {
        type = type + "Helper";
      }
      
      // Looping over toArray() walks a snapshot, so updateMDFContainerFor calls that change the
      // collection do not disturb the loop.
      sforeach(vnameInternalValue(oppositeEnd) + ".toArray()", type, "element");

      if (oppositeEnd.getType() != testInfo.getValue2() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        sif("element instanceof " + _jmi.getFullQualifiedInterfaceName(testInfo.getValue2()));
      }
      if (!testInfo.getValue2().isAttribute() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        sif("this._mdfContainer != null && " + containerNameMatch(testInfo.getValue1()));
      }
      // For composite ends with named containers, containerToBeReplaced is saved, may take a
      // non-root element's container, and is restored after the call. This way each element starts
      // from the caller's value, not the one adopted for the previous element.
      if (end.getAggregation() == AggregationKindEnum.COMPOSITE && testInfo.getValue1().size() > 0){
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
      // These closes mirror, in reverse order, the two optional opens above; their conditions must
      // stay identical or the generated braces will not balance.
      if (!testInfo.getValue2().isAttribute() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        eif();
      }
      if (oppositeEnd.getType() != testInfo.getValue2() && end.getAggregation() != AggregationKindEnum.COMPOSITE) {
        eif();
      }
      eforeach();
      eif();
    }
}
