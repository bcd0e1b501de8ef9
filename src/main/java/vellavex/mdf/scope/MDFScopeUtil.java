package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Utility class for MDF scopes.
 */
public class MDFScopeUtil {

   /**
    * Marks an element as being in the scope
    * 
    * @param element is a {@link CheckedOutInDatabaseState} object or
    *           {@link AbstractMDFObjectProxy} and is marked as being in the
    *           scope.
    */
   public static void markAsInScope(Object element) {
      if (element instanceof CheckedOutInDatabaseState) {
         ((CheckedOutInDatabaseState) element).setInScopeBoundary(false);
         ((CheckedOutInDatabaseState) element).setInScope(true);
         
      } else if (element instanceof AbstractMDFObjectProxy) {
         ((AbstractMDFObjectProxy) element).setInScopeBoundary(false);
         ((AbstractMDFObjectProxy) element).setInScope(true);
      }
   }

   /**
    * Marks an element as being not in the scope
    * 
    * @param object is a {@link CheckedOutInDatabaseState} object or
    *           {@link AbstractMDFObjectProxy} and is marked as being not in the
    *           scope.
    */
   public static void markAsNotInScope(Object object) {
      // Only CheckedOutInDatabaseState is cast here, so an MDFObject that is not a
      // CheckedOutInDatabaseState throws ClassCastException; the boundary flag is recomputed from
      // the object's direct relations instead of simply being cleared.
      if (object instanceof MDFObject) {
         ((CheckedOutInDatabaseState) object)
               .setInScopeBoundary(hasAssociationToScope((MDFObject) object));
         ((CheckedOutInDatabaseState) object).setInScope(false);
         
      } else if (object instanceof AbstractMDFObjectProxy) {
         ((AbstractMDFObjectProxy) object).setInScopeBoundary(false);
         ((AbstractMDFObjectProxy) object).setInScope(false);
      }
   }

   /**
    * Marks all members of an artifact sub tree as being not in the scope.
    * 
    * @param root is the root of the artifact tree
    */
   public static void markTreeAsNotInScope(final MDFObject root) {
      // Scope filtering and dynamic loading are both switched off for the walk, so every loaded
      // element is visited and no element is loaded while the flags change. Both handles are
      // closed in reverse order, including when an exception occurs.
      MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) root.mdfGetOutermostPackage();
      try {
         try (MDFOutermostPackageImpl.MDFAutoCloseable f = outermost.getMdfScopeHandler().execWithDisabledScope();
            MDFOutermostPackageImpl.MDFAutoCloseable g = outermost.execWithDynamicLoadDisabled()) {
            markNotInScopeRecursive(root);
         }
      } catch (Exception e) {
         // Checked exceptions, including those thrown by close(), are wrapped so callers do not
         // need to declare them.
         throw new RuntimeException(e);
      }
   }

   /**
    * Clears the scope flag of the object, then recomputes its boundary flag last, so that the
    * boundary flags of children and referenced elements are already updated when the object's own
    * associations are evaluated.
    */
   private static void markNotInScopeRecursive(final MDFObject object) {
      ((CheckedOutInDatabaseState) object).setInScope(false);

      // If a type of the object is in the scope (or in a boundary caused by the type tree),
      // the whole subtree becomes boundary.
      java.util.Iterator<MDFReference> r =
            object.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF), false);

      while (r.hasNext()) {
         MDFReference typeReference = r.next();
         java.util.Iterator<? extends ru.jallezo.mdf.ext.MDFObject> it = typeReference.iterator();
         while (it.hasNext()) {
            MDFObject expandedArtifact = (MDFObject) it.next();
            CheckedOutInDatabaseState expandedState = (CheckedOutInDatabaseState) expandedArtifact;

            // An instance whose type is still in the scope, or in a boundary that comes from the
            // type tree, cannot leave the scope completely: its subtree becomes boundary, and the
            // normal descent below is skipped by the return.
            if (typeReference.getRelationInfo().isToSourceIsTypeOf()
                  && (expandedState.isInScope()
                        || expandedState.isInScopeBoundary() && isArtifactInBoundaryBecauseOfTypeTree(expandedArtifact))) {
               // Passing true clears the scope flag of every child and type-of target in the
               // subtree while setting its boundary flag.
               setChildrenAndTypeOfsAsBoundary(object, true);
               return;
            }
         }
      }

      // Iterate over the references of the object and mark children as not being
      // in the scope.
      java.util.Iterator<MDFInternalReference> i =
            ((MDFObjectImpl) object).mdfCreateInternalReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL));

      while (i.hasNext()) {
         MDFInternalReference ref = i.next();
         // References that point from a child to its composite owner are skipped, so the walk
         // never climbs back up to the parent.
         if (!ref.getRelationInfo().isToTargetIsComposite()) {
            // Navigating to targets only.
            for (Object o : ref) {
               if (o instanceof CheckedOutInDatabaseState) {
                  CheckedOutInDatabaseState oco = (CheckedOutInDatabaseState) o;

                  if (ref.getRelationInfo().isToSourceIsComposite()) {

                     // The target o is a child of the current object. => Iterate
                     // over its subtree.
                     markNotInScopeRecursive((MDFObject) o);

                  } else {

                     // A type of this object may still be linked to the scope through other
                     // instances, so its whole composite and type-of subtree is re-evaluated
                     // instead of being cleared.
                     if (ref.getRelationInfo().isToTargetIsTypeOf()) {

                        // Update the boundary flags for every child.
                        updateBoundaryRecursive((MDFObject) o);

                     } else {
                        // The target keeps its boundary flag only while it is still
                        // associated with the scope.
                        if (hasAssociationToScope((MDFObject) o)) {
                           // The element is in boundary only if it is not itself in the scope; an
                           // element that is in scope keeps its flags unchanged.
                           MDFScopeUtil.markAsInBoundaryIfApplicable(o);

                        } else {
                           oco.setInScopeBoundary(false);
                        }
                     }
                  }

               } else if (o instanceof AbstractMDFObjectProxy) {
                  updateProxyScope(object, o, ref.getRelationInfo());
               }
            }
         }
      }

      ((CheckedOutInDatabaseState) object).setInScopeBoundary(hasAssociationToScope(object));
   }

   /**
    * Recomputes the boundary flag of an object and its composite children and type-of targets.
    * Elements still in the scope keep their flags. A visited set makes the walk stop on cycles
    * and shared nodes.
    */
   private static void updateBoundaryRecursive(final MDFObject object) {
      updateBoundaryRecursive(object, new HashSet<>());
   }

   private static void updateBoundaryRecursive(final MDFObject object, final Set<Object> alreadyVisitedObjects) {
      if (!alreadyVisitedObjects.add(object)) {
         return;
      }
      // Update the boundary mark for the current object
      CheckedOutInDatabaseState coo = (CheckedOutInDatabaseState) object;
      if (!coo.isInScope()) {
         coo.setInScopeBoundary(hasAssociationToScope(object));
      }

      // Iterate over its child elements
      java.util.Iterator<MDFInternalReference> r =
            ((MDFObjectImpl) object).mdfCreateInternalReferenceIterator(
                  EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, MDFReferenceIteratorKind.TYPE_OF));
      
      while (r.hasNext()) {
         MDFInternalReference ref = r.next();
         for (Object o : ref) {
            if (o instanceof MDFObject) {
               updateBoundaryRecursive((MDFObject) o, alreadyVisitedObjects);

            } else if (o instanceof AbstractMDFObjectProxy) {
               // Handle proxy objects
               updateProxyScope(object, o, ref.getRelationInfo());
            }
         }
      }
   }

   /**
    * Marks all members of an artifact sub tree as being in the scope. Elements
    * that are referenced from the sub tree but are not part of it are marked as
    * boundary elements.
    * 
    * @param artifact is the subtree
    */
   public static void markTreeAsInScope(final MDFObject artifact) {
      try {
         // The scope is disabled during the walk so the iterators reach elements outside the
         // active scope, too.
         try (MDFOutermostPackageImpl.MDFAutoCloseable f = artifact.mdfGetOutermostPackage().getMdfScopeHandler().execWithDisabledScope();) {
            markInScopeRecursive(artifact);
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Marks the object in scope and descends into its composite children. Elements that are only
    * referenced become boundary elements unless they are already in the scope.
    */
   private static void markInScopeRecursive(MDFObject object) {
      markAsInScope(object);

      java.util.Iterator<MDFInternalReference> it =
            ((MDFObjectImpl) object).mdfCreateInternalReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL));

      while (it.hasNext()) {
         MDFInternalReference ref = it.next();
         if (!ref.getRelationInfo().isToTargetIsComposite()) {
            // Iterate over all internal references to target objects.
            for (Object o : ref) {
               if (o instanceof CheckedOutInDatabaseState) {
                  CheckedOutInDatabaseState oco = (CheckedOutInDatabaseState) o;
                  if (ref.getRelationInfo().isToSourceIsComposite()) {
                     // The object o is a child of the current object, so iterate
                     // over the subtree.
                     markInScopeRecursive((MDFObject) o);

                  } else if (!oco.isInScope()) {
                     // Mark referenced elements as boundary elements
                     oco.setInScopeBoundary(true);
                     // A referenced type pulls its own children and types into the boundary as
                     // well, but without clearing any scope flag (false).
                     if (ref.getRelationInfo().isToTargetIsTypeOf()) {
                        setChildrenAndTypeOfsAsBoundary(o, false);
                     }
                  }

               } else if (o instanceof AbstractMDFObjectProxy) {
                  updateProxyScope(object, o, ref.getRelationInfo());
               }
            }
         }
      }
   }

   /**
    * Set the scope boundary property for the children and types of an element.
    * 
    * @param o is a {@link CheckedOutInDatabaseState} object that is marked
    * @param clearScope defines, whether the element should be removed from the scope
    */
   public static void setChildrenAndTypeOfsAsBoundary(Object o, boolean clearScope) {
      // The visited set makes the walk stop on cycles and shared nodes, because TYPE_OF links do
      // not form a tree.
      Set<Object> alreadyVisitedObjects = new HashSet<>();
      setBoundaryRecursive(o, clearScope, alreadyVisitedObjects);
   }

   /**
    * Each object is handled at most once per call. A proxy is a leaf: its flags are set and the
    * walk does not go beyond it.
    */
   private static void setBoundaryRecursive(Object o, boolean clearScope, Set<Object> alreadyVisitedObjects) {
      if (alreadyVisitedObjects.contains(o)) {
         return;
      }
      alreadyVisitedObjects.add(o);
      
      if (o instanceof MDFObject) {
         CheckedOutInDatabaseState coo = (CheckedOutInDatabaseState) o;

         if (clearScope) {
            coo.setInScope(false);
            coo.setInScopeBoundary(true);

         } else if (!coo.isInScope()) {
            coo.setInScopeBoundary(true);
         }
         
      } else if (o instanceof AbstractMDFObjectProxy) {
         AbstractMDFObjectProxy coo = (AbstractMDFObjectProxy) o;

         if (clearScope) {
            coo.setInScope(false);
            coo.setInScopeBoundary(true);

         } else {
            if (!coo.isInScope()) {
               coo.setInScopeBoundary(true);
            }
         }
         return;
      }

      Iterator<MDFInternalReference> it =
                  ((MDFObjectImpl) o).mdfCreateInternalReferenceIterator(
                        EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, MDFReferenceIteratorKind.TYPE_OF));

      while (it.hasNext()) {
         MDFInternalReference ref = it.next();
         // Clearing only continues through composite children. Across a type-of link the target
         // keeps its scope flag and only gains the boundary flag. For example, with clearScope
         // true, a child gets clear=true and a type gets clear=false.
         boolean clear = clearScope ? !ref.getRelationInfo().isToTargetIsTypeOf() : false;

         for (Object obj : ref) {
            setBoundaryRecursive(obj, clear, alreadyVisitedObjects);
         }
      }
   }
   
   /**
    * Updates the scope flags of a proxy that is referenced by an object.
    * 
    * @param object is the referencing {@link MDFObject}
    * @param proxy is the referenced element; only {@link MDFObjectProxy}
    *           instances are updated
    * @param rel is the relation between <code>object</code> and <code>proxy</code>
    */
   private static void updateProxyScope(MDFObject object, Object proxy, MDFRelationInfo rel) {
      if (proxy instanceof MDFObjectProxy) {
         if (!rel.isToTargetIsComposite()) {
            MDFObjectProxy p = (MDFObjectProxy) proxy;

            if (rel.isToSourceIsComposite()) {
               // A proxy that is a composite child takes over its owner's scope flag. It is only
               // boundary if the owner's boundary status comes from the type tree.
               p.setInScope(((CheckedOutInDatabaseState) object).isInScope());
               p.setInScopeBoundary(((CheckedOutInDatabaseState) object).isInScopeBoundary()
                     && isArtifactInBoundaryBecauseOfTypeTree(object));
               
            } else {
               // A proxy that is already in the scope is left untouched by plain references.
               if (!p.isInScope()) {
                  boolean inBoundary = false;
                  if (((CheckedOutInDatabaseState) object).isInScope()) {
                     inBoundary = true;

                  } else if (((CheckedOutInDatabaseState) object).isInScopeBoundary()
                        && rel.isToTargetIsTypeOf()
                        && isArtifactInBoundaryBecauseOfTypeTree(object)) {
                     inBoundary = true;
                  }

                  if (inBoundary) {
                     p.setInScopeBoundary(inBoundary);
                  } else {
                     p.setInScopeBoundary(false);
                     // Neither the in-scope state nor the type-tree boundary justify a boundary,
                     // so the proxy's state is marked unknown. updateScopeFlagAddedCase resets
                     // this later.
                     p.setUnknownScopeState(true);
                  }
               }
            }
         }
      }
   }
   
   /**
    * Marks an element as being in the scope boundary.
    * 
    * @param element is a {@link CheckedOutInDatabaseState} object and is marked
    *           as being in the scope boundary.
    */
   public static void markAsInBoundaryIfApplicable(Object element) {
      if (element instanceof CheckedOutInDatabaseState) {
         if (!((CheckedOutInDatabaseState) element).isInScope()) {
            ((CheckedOutInDatabaseState) element).setInScopeBoundary(true);
         }

      } else if (element instanceof AbstractMDFObjectProxy) {
         AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) element;
         if (!proxy.isInScope()) {
            proxy.setInScopeBoundary(true);
         }
      }
   }
   
   /**
    * Indicates, whether the element is in the scope.
    * 
    * @param element is a {@link CheckedOutInDatabaseState} or
    *           {@link AbstractMDFObjectProxy}
    * @return true, if the object is in the scope.
    */
   public static boolean isInScopeFlagSet(Object element) {
      if (element instanceof CheckedOutInDatabaseState) {
         return ((CheckedOutInDatabaseState) element).isInScope();

      } else if (element instanceof AbstractMDFObjectProxy) {
         return ((AbstractMDFObjectProxy) element).isInScope();
      }
      // Objects without scope state are a caller error, not a false result.
      throw new MDFRuntimeException("Object has no scope state!");
   }

   /**
    * Checks whether the element is {@link CheckedOutInDatabaseState} with in scope
    * or out of scope navigable scope state.
    * 
    * @param trigger is a {@link CheckedOutInDatabaseState}
    * @return true for objects with valid scope state, false otherwise
    */
   public static boolean isInScopeOrOutOfScopeNavigableFlagSet(Object trigger) {
      if (trigger instanceof CheckedOutInDatabaseState) {
         CheckedOutInDatabaseState checkedOut = (CheckedOutInDatabaseState) trigger;
         return checkedOut.isInScope() || checkedOut.isOutOfScopeNavigable();
      }
      return false;
   }

   /**
    * Indicates, whether the element lies on the boundary of the scope.
    * 
    * @param element is a {@link CheckedOutInDatabaseState} object
    * @return true, if the object lies on the scope boundary.
    */
   public static boolean isInBoundaryFlagSet(Object element) {
      if (element instanceof CheckedOutInDatabaseState) {
         return ((CheckedOutInDatabaseState) element).isInScopeBoundary();

      } else if (element instanceof AbstractMDFObjectProxy) {
         return ((AbstractMDFObjectProxy) element).isInScopeBoundary();
      }
      throw new MDFRuntimeException("Object has no scope state!");
   }

   /**
    * Checks whether a given object can be added to a scope.
    * <ul>
    * <li>The {@link MDFObject} has to be an MDF container root.</li>
    * <li>The {@link MDFObject} has not to be part of the scope.</li>
    * <li>The {@link MDFObject} has not to be a descendant of an element of the
    * scope.</li>
    * </ul>
    * 
    * @param object is the candidate element
    * @param scopeId is the id of the scope, or null to skip the scope checks
    * @return true, if the {@link MDFObject} can be added to the scope that is
    *         specified by the <code>scopeId</code>
    */
   public static boolean canBeAddedToScope(Object object, String scopeId) {
      // Objects that are not MDFObjects always return false.
      if (object instanceof MDFObject) {
         MDFObject candidate = (MDFObject) object;     
         if (!candidate.mdfIsMDFContainerRoot()) {
            return false;
         }

         // A null scopeId only checks for the container root.
         if (scopeId != null) {
            Collection<MDFObject> reachableElements = candidate.mdfGetOutermostPackage().getMdfScopeHandler().getElementsInScope(scopeId);

            if (reachableElements.contains(object)) {
               return false;
            } else {
               for (MDFObject elem : reachableElements) {
                  // A candidate below an element that is already in the scope is reached through
                  // that element, so it cannot be added separately.
                  if (isAncestorOf(elem, candidate)) {
                     return false;
                  }
               }
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Verifies the parent-child relationship for two elements. The <code>parent</code>
    * has to be an ancestor of the <code>child</code>.
    * 
    * @param parent is an {@link MDFObject}
    * @param child is an {@link MDFObject}
    * @return true, if the <code>parent</code> is an ancestor of the <code>child</code>
    */
   public static boolean isAncestorOf(MDFObject parent, MDFObject child) {
      // The child itself is not checked, so an object is never its own ancestor.
      MDFObject current = child.refImmediateComposite();
      while (current != null) {
         if (parent == current) {
            return true;
         }
         current = current.refImmediateComposite();
      }
      return false;
   }
   
   /**
    * Verifies whether the <code>object</code> is an ancestor of an element as
    * defined by the <code>xmiIds</code> while a scope is active.
    * 
    * @param object is an {@link MDFObject}
    * @param xmiIds is a set of XMI ids as returned by 
    *    {@link MDFObject#getXMIID()}
    * @return true, if <code>object</code> is an ancestor of an element with one of the
    *    <code>xmiIds</code>
    */
   public static boolean isOutOfScopeNavigable(MDFObject object, Set<String> xmiIds) {
      IMDFScopeHandler handler = object.mdfGetOutermostPackage().getMdfScopeHandler();

      if (handler.isScopeActive()) {
         for (String xmiId : xmiIds) {
            MDFObject element = object.mdfGetOutermostPackage().getElementByXmiId(xmiId);
            if (element != null && MDFScopeUtil.isAncestorOf(object, element)) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Checks whether the object marks an object of the scope boundary.
    * 
    * @param object is an {@link MDFObject}
    * @param scopeIds set of scope ids
    * @return true, if the object belongs to the boundary
    */
   public static boolean isInScopeBoundary(MDFObject object, Set<String> scopeIds) {
      try {
         IMDFScopeHandler handler = object.mdfGetOutermostPackage().getMdfScopeHandler();
         // The check is only done for objects that are outside the scope as defined by the ids.
         // The reference walk runs with scope disabled so that out-of-scope neighbours are
         // visible.
         if (handler.isScopeActive() &&
                     !isInScope(object, scopeIds)) {
            try (MDFOutermostPackageImpl.MDFAutoCloseable f = handler.execWithDisabledScope()) {
               return hasScopeLinkedElement(object, scopeIds);
            }
         }
         return false;
      } catch (Throwable t) {
         // Rethrows checked exceptions from close() unchanged, without wrapping them.
         throw sneakyThrow(t);
      }
   }
   
   /**
    * Verifies whether the object has a scope-linked element, i.e. an associated
    * object in the scope or a type or parent that is linked to the scope.
    * 
    * @param object is an {@link MDFObject}
    * @param scopeIds set of scope ids
    * @return true if a scope-linked element is found
    */
   private static boolean hasScopeLinkedElement(MDFObject object, Set<String> scopeIds) {
      // One visited set is shared across all ancestor searches in this call, so a node that was
      // already ruled out is not checked again.
      Set<MDFObject> alreadyVisitedObjects = new HashSet<>();
      Iterator<MDFReference> associationIt =
                  object.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL_ASSOCIATIONS));
      
      while (associationIt.hasNext()) {
         MDFReference ref = associationIt.next();
         for (Iterator<? extends MDFObject> it = ref.iterator(); it.hasNext();) {
            MDFObject associatedObject = it.next();
            if (isInScope(associatedObject, scopeIds)) {
               return true;
               
            } else if (ref.getRelationInfo().isToSourceIsTypeOf() &&
                        hasScopeLinkedAncestor(associatedObject, scopeIds, alreadyVisitedObjects)) {
               return true;
            }
         }
      }
      
      // Verify the composite associations.
      MDFObject parent = object.refImmediateComposite();
      if (parent != null && hasScopeLinkedAncestor(parent, scopeIds, alreadyVisitedObjects)) {
         return true;
      }
      
      return false;
   }
   
   /**
    * Climbs through instance-of types and the composite parent. The visited set makes this end on
    * cyclic type graphs, and a repeat visit returns false.
    */
   private static boolean hasScopeLinkedAncestor(MDFObject child, Set<String> scopeIds, Set<MDFObject> alreadyVisitedObjects) {
      if (alreadyVisitedObjects.contains(child)) {
         return false;
      }
      alreadyVisitedObjects.add(child);
      
      Iterator<MDFReference> typeOfIterator =
            child.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF));
      while (typeOfIterator.hasNext()) {
         MDFReference ref = typeOfIterator.next();
         for (Iterator<? extends MDFObject> it = ref.iterator(); it.hasNext();) {
            MDFObject parent = it.next();
            if (isInScope(parent, scopeIds)) {
               return true;
               
            } else if (hasScopeLinkedAncestor(parent, scopeIds, alreadyVisitedObjects)) {
               return true;
            }
         }
      }
      
      // Verify the composite associations.
      MDFObject parent = child.refImmediateComposite();
      if (parent != null && hasScopeLinkedAncestor(parent, scopeIds, alreadyVisitedObjects)) {
         return true;
      }
      return false;
   }

   /**
    * Verifies whether the <code>object</code> or one of its parents belongs to
    * the scope as defined by the <code>scopeIds</code>.
    * 
    * @param object is an {@link MDFObject}
    * @param scopeIds is the set of scope ids
    * @return true, if <code>object</code> is in the scope
    */
   public static boolean isInScope(MDFObject object, Set<String> scopeIds) {
      MDFObject current = object;
      while (current != null) {
         String id = current.getXMIID();
         // The object counts as in scope if it or any composite ancestor has a listed XMI id; an
         // empty set always gives false.
         if (scopeIds.contains(id)) {
            return true;
         }
         current = current.refImmediateComposite();
      }
      return false;
   }

   /**
    * Verifies whether the object has a (direct) relation to the scope.
    * 
    * @param object is an {@link MDFObject}
    * @return true, if the object has a direct relation to an element in the
    *         scope
    */
   public static boolean hasAssociationToScope(MDFObject object) {
      Iterator<MDFReference> associationIt =
            object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.SCOPE_REFERENCES_ENUM_SET);

      while (associationIt.hasNext()) {
         MDFReference ref = associationIt.next();
         for (Iterator<? extends MDFObject> it = ref.iterator(); it.hasNext();) {
            MDFObject associatedObject = it.next();

            // Every associated object is cast to CheckedOutInDatabaseState, so proxies must not
            // appear in the SCOPE_REFERENCES_ENUM_SET iteration.
            if (((CheckedOutInDatabaseState) associatedObject).isInScope()) {
               return true;

            } else if (ref.getRelationInfo().isToTargetIsTypeOf()
                  && ((CheckedOutInDatabaseState) associatedObject).isInScopeBoundary()
                  && isArtifactInBoundaryBecauseOfTypeTree(associatedObject)) {

               // The type is part of the scope boundary that belongs to the artifact to
               // which object belongs.
               return true;
               
            } else if (ref.getRelationInfo().isToTargetIsComposite()
                  && ((CheckedOutInDatabaseState) associatedObject).isInScopeBoundary()
                  && isArtifactInBoundaryBecauseOfTypeTree(associatedObject)) {
               
               // The object belongs to scope boundary
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Marks all members of an artifact sub tree as being in the scope
    * boundary.
    * 
    * @param root is the root of the scope that should be navigated
    */
   public static void markTreeAsInBoundaryIfApplicable(final MDFObject root) {
      try (MDFOutermostPackageImpl.MDFAutoCloseable f = root.mdfGetOutermostPackage().getMdfScopeHandler().execWithDisabledScope();) {
         setChildrenAndTypeOfsAsBoundary(root, false);

      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Verifies whether an {@link MDFObject} that belongs to
    * an artifact type hierarchy has a relation to the scope.
    * 
    * @param object is an {@link MDFObject}
    * @return true, if the object belongs to a boundary that is related to the
    *         scope
    */
   public static boolean isArtifactInBoundaryBecauseOfTypeTree(MDFObject object) {
      Iterator<MDFReference> typeOfIterator = object.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF));
      
      while (typeOfIterator.hasNext()) {
         MDFReference typeOfReference = typeOfIterator.next();
         for (MDFObject ref : typeOfReference) {
            CheckedOutInDatabaseState coo = (CheckedOutInDatabaseState) ref;
            // Only the typed-instance direction counts. The recursion follows the chain of
            // boundary types up to a type that is in scope.
            if (typeOfReference.getRelationInfo().isToSourceIsTypeOf()) {
               if (coo.isInScope()) {
                  return true;

               } else if (coo.isInScopeBoundary() && isArtifactInBoundaryBecauseOfTypeTree(ref)) {
                  return true;
               }
            }
         }
      }
      
      // Perform the steps for composite associations (reverse).
      MDFObject parent = object.refImmediateComposite();
      if (parent != null) {
         // A parent counts only if its boundary status itself comes from the type tree. This
         // recursion goes up to the root and ends when refImmediateComposite returns null.
         if (((CheckedOutInDatabaseState) parent).isInScopeBoundary() &&
               isArtifactInBoundaryBecauseOfTypeTree(parent)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Handle an updated scope tag for a pair of associated elements.
    * 
    * @param affectedObject is an affected {@link Object}
    * @param otherObject is the other associated {@link Object} that is related to
    *           the <code>affectedObject</code>
    * @param targetFirst <code>true</code> if the scope flags of the
    *           <code>otherObject</code> are propagated to the
    *           <code>affectedObject</code>
    * @param objectFirst <code>true</code> if the scope flags of the
    *           <code>affectedObject</code> are propagated to the
    *           <code>otherObject</code>
    * @param targetTree <code>true</code> if the subtree of <code>otherObject</code>
    *           should be treated
    * @param objectTree <code>true</code> if the subtree of <code>affectedObject</code>
    *           should be treated
    */
   public static void updateScopeFlagAddedCase(MDFObject affectedObject, Object otherObject,
         boolean targetFirst, boolean objectFirst, boolean targetTree, boolean objectTree) {

      if (otherObject == null) {
         return; // Nothing to do if the other object is null.
      }
      
      if (otherObject instanceof AbstractMDFObjectProxy) {
         AbstractMDFObjectProxy targetArtifactProxy = (AbstractMDFObjectProxy) otherObject;
         // Linking a proxy resolves any unknown scope state that updateProxyScope had set before.
         targetArtifactProxy.setUnknownScopeState(false);
      }
      
      // Without a propagation direction, the flags are only made consistent: an element linked to
      // a scoped element becomes boundary.
      if (!targetFirst && !objectFirst) {

         boolean targetTagged = isInScopeFlagSet(otherObject);
         boolean sourceTagged = isInScopeFlagSet(affectedObject);

         if (sourceTagged && !targetTagged) {

            if (targetTree) {
               if (otherObject instanceof MDFObject) {
                  markTreeAsInBoundaryIfApplicable((MDFObject) otherObject);
               } else {
                  markAsInBoundaryIfApplicable(otherObject);
               }
            } else {
               markAsInBoundaryIfApplicable(otherObject);
            }

         } else if (!sourceTagged && targetTagged) {

            if (objectTree) {
               markTreeAsInBoundaryIfApplicable(affectedObject);
            } else {
               markAsInBoundaryIfApplicable(affectedObject);
            }

         } else {

            boolean sourceInBoundary = isInBoundaryFlagSet(affectedObject);
            boolean targetInBoundary = isInBoundaryFlagSet(otherObject);

            if (sourceInBoundary && !targetInBoundary) {

               // Depending on the depth of the subtrees we may have to set the
               // boundary flags for associations.
               if (targetTree && isArtifactInBoundaryBecauseOfTypeTree(affectedObject)) {
                  if (otherObject instanceof MDFObject) {
                     markTreeAsInBoundaryIfApplicable((MDFObject) otherObject);
                  } else {
                     markAsInBoundaryIfApplicable(otherObject);
                  }
               }

            } else if (!sourceInBoundary && targetInBoundary) {
               if (objectTree && otherObject instanceof MDFObject
                     && isArtifactInBoundaryBecauseOfTypeTree((MDFObject) otherObject)) {
                  markTreeAsInBoundaryIfApplicable(affectedObject);
               }
            }
         }
      } else {

         // objectFirst wins when both flags are set.
         Object trigger = null;
         Object target = null;
         if (objectFirst) {
            trigger = affectedObject;
            target = otherObject;

         } else if (targetFirst) {
            trigger = otherObject;
            target = affectedObject;
         }
         synchronizeScopeFlags(trigger, target);
      }
   }

   private static void synchronizeScopeFlags(final Object trigger, final Object target) {
      boolean triggerBoundary = isInBoundaryFlagSet(trigger);
      boolean targetBoundary = isInBoundaryFlagSet(target);

      boolean triggerTagged = isInScopeFlagSet(trigger);
      boolean sourceTagged = isInScopeFlagSet(target);

      // Evaluated before any flag changes, so the artifact-root check sees the original state.
      boolean isArtifact = isScopeArtifactRoot(target);

      if (triggerTagged) {
         if (!sourceTagged) {
            // The trigger is in the scope, so the target joins the scope.
            if (target instanceof MDFObject) {
               markTreeAsInScope((MDFObject) target);
            } else {
               markAsInScope(target);
            }
         }

      } else if (!triggerTagged) {

         if (triggerBoundary && trigger instanceof MDFObject
               && isArtifactInBoundaryBecauseOfTypeTree((MDFObject) trigger)) {

            // The trigger lies in a boundary caused by the type tree, so the target
            // becomes boundary as well.
            if (target instanceof MDFObject) {
               markTreeAsInBoundaryIfApplicable((MDFObject) target);
            } else {
               markAsInBoundaryIfApplicable(target);
            }

         } else if (sourceTagged && (!isArtifact)) {

            // An artifact root of the scope keeps its scope flag.
            if (target instanceof MDFObject) {
               markTreeAsNotInScope((MDFObject) target);
            } else {
               markAsNotInScope(target);
            }

         } else if (targetBoundary && target instanceof MDFObject) {
            markTreeAsNotInScope((MDFObject) target);
         }
      }
   }

   /**
    * Indicates whether the object is an artifact root as defined by
    * the MDF scope handler.
    * 
    * @param object is the element to check
    * @return true, if <code>object</code> is an artifact root
    */
   private static boolean isScopeArtifactRoot(Object object) {
      if (object instanceof MDFObject) {
         MDFObject o = (MDFObject) object;
         return o.mdfGetOutermostPackage().getMdfScopeHandler().isArtifactRootOfScope(
               o.getXMIID());
      }
      return false;
   }
   
   /**
    * Removes all MDF object from the collection that are not in the scope or
    * are marked as being in the scope boundary
    * 
    * @param objects is a set of {@link MDFObject}s
    * @return Collection<RefObject> reduced collection
    */
   public static Collection<RefObject> filterOutBoundary(Collection<RefObject> objects) {
      Collection<RefObject> filteredElements = new HashSet<>();
      
      Iterator<RefObject> it = objects.iterator();
      while (it.hasNext()) {
         // Every element is cast to MDFObject, so other RefObjects throw ClassCastException. The
         // result is a new HashSet and the input is left unchanged.
         MDFObject obj = (MDFObject) it.next();
         if (obj.mdfIsInScope() && !obj.mdfIsInScopeBoundary()) {
            filteredElements.add(obj);
         }
      }
      
      return filteredElements;
   }

   /**
    * If a scope is active, each artifact that is not in the scope is added to
    * the active scope.
    * 
    * @param obOutOfScopeSet is the artifact set
    * @param monitor is an {@link IProgressMonitor}
    * @return an OK status with the value <code>false</code>
    */
   public static IResultStatus<Boolean> handleArtifactsOutOfScope(
         Collection<MDFObject> obOutOfScopeSet, IProgressMonitor monitor)
   {
      if (obOutOfScopeSet.isEmpty()) {
         return new ResultStatus<Boolean>(Status.OK_STATUS, false);
      }
      
      // The handler is taken from the first element; all elements are assumed to share one
      // outermost package.
      IMDFScopeHandler handler = obOutOfScopeSet.iterator().next().
            mdfGetOutermostPackage().getMdfScopeHandler();
      
      if (!handler.isScopeActive()) {
         return new ResultStatus<Boolean>(Status.OK_STATUS, false);
      }
      
      for (MDFObject obj : obOutOfScopeSet) {
         if (!obj.mdfIsInScope()) {
            // Elements are added one at a time, so an element that an earlier addition already
            // brought into the scope is skipped.
            handler.addToActiveScope(Collections.singleton(obj), true, true, monitor);
         }
      }
      
      // The status is always OK with value false, regardless of how many elements were added.
      return new ResultStatus<Boolean>(Status.OK_STATUS, false);
   }
   
   /**
    * Walks up the parents of an MDF object and returns the outermost parent that
    * is reached before a scope boundary, an out of scope navigable element or
    * the model root.
    * 
    * @param source is an {@link MDFObject}
    * @return the outermost parent found, or null if the direct parent already
    *         stops the search
    */
   public static MDFObject findParentNotInScopeBoundary(MDFObject source) {
      MDFObject currentObject = source;
      MDFObject previousObject = null;
      do {
         // refImmediateComposite is never checked for null, so the chain must reach an element
         // where mdfIsModelRoot is true.
         currentObject = currentObject.refImmediateComposite();

         // Stop as soon as a scope border is hit or the top of the hierarchy is reached.
         if (currentObject.mdfIsModelRoot()) {
            // The model root itself is never returned. A source whose parent is the root gives
            // null.
            break;
         } else if (((CheckedOutInDatabaseState) currentObject).isInScopeBoundary() ||
               ((CheckedOutInDatabaseState) currentObject).isOutOfScopeNavigable()) {
            // The last parent before the border is returned. If the direct parent is already a
            // border, the result is null.
            return previousObject;
         }
         previousObject = currentObject;
      } while (true);
      return previousObject;
   }

   // Rethrows any throwable unchanged without declaring checked exceptions.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast compiles because of generic erasure, so any Throwable escapes without
      // being wrapped. The return type only lets callers write "throw sneakyThrow(t)".
      throw (T) thrown;
   }
}
