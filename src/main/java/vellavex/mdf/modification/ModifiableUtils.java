package vellavex.mdf.modification;

import vellavex.log.Log;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFMetaModelInfo;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.util.MDFContextUtil;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;
import almeRel.LockElementCollector;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * ModifiableUtils beinhaltet Hilfsmethoden, um herauszufinden wann ein Element
 * veraendert werden kann. Es enthaelt je nach AttributeKind Methoden, um zu
 * pruefen, ob ein Attribut veraendert werden kann.
 * 
 */
public class ModifiableUtils {

  /**
   * Extension Point der spezifischer Modifyablen Checker.
   */
  private static final String CHECKER_EXTENSION_POINT = "isModifyableChecker";

  /**
   * Map mit verschiedenen Modifyable Checkern.
   */
  private static Map<String, IModifiableChecker> checkersByMetaModel = null;

  /**
   * Modifyable Checker, der verwendet wird, wenn kein spezifischer
   * Modifyable-Checker gefunden wurde.
   */
  private static IModifiableChecker defaultModifiableChecker = null;

  /**
   * Modification Check fuer Diagram-Klassen, auch wenn ein DefaultChecker
   * gesetzt ist, muss dieser Check durchgefuehrt werden, da dieser einige
   * spezielle Faelle behandelt, die von der Diagram-Klasse in die alleinige
   * Verantwortung des mdf-Plug-Ins uebernommen werden sollen.
   */
  private static IDiagramModifyableChecker diagramModifiableChecker = null;

  /***********************************************************
   * KONSTANTEN STATI
   ***********************************************************/
  /**
   * Editable states if the version is locked
   */
  private static final Set<ModifiableState> EDITABLE_VERSION_IF_LOCKED = Collections
      .unmodifiableSet(EnumSet.of(ModifiableState.CHECKED_OUT,
          ModifiableState.WRITE_ACCESS, ModifiableState.CHANGEABLE));

  /**
   * States sufficient for level of context if the artefact is locked
   */
  private static final Set<ModifiableState> WRITEABLE_STATES = Collections
      .unmodifiableSet(EnumSet.of(ModifiableState.WRITE_ACCESS,
          ModifiableState.CHANGEABLE));

  /**
   * If the artefact is locked the neccessary states to modify context items
   * aka non-finalizable items
   */
  private static final Set<ModifiableState> EDITABLE_CONTEXT_IF_LOCKED = Collections
      .unmodifiableSet(EnumSet.of(ModifiableState.WRITE_ACCESS,
          ModifiableState.CHANGEABLE));

  /**
   * Teatet ab, ob ein Objekt veraendert werden kann oder nicht.
   * 
   * @param object
   *          Objekt, das veraendert werden soll
   * @return Die Stati des Objekts.
   */
  public static Set<ModifiableState> getModifiableState(final RefObject object) {
    return getModifiableState(object, false);
  }

  /**
   * Teatet ab, ob ein Objekt veraendert werden kann oder nicht.
   * 
   * @param object
   *          Objekt, das veraendert werden soll
   * @param ignoreExecution
   *          true, wenn eine laufende Ausfuehrung ohne Status-Pruefung nicht
   *          beruecksichtigt werden soll
   * @return Die Stati des Objekts.
   */
  public static Set<ModifiableState> getModifiableState(final RefObject object,
      final boolean ignoreExecution) {
    // empty object?
    if (object == null) {
      return ModifiableState.EDITABLE_NOTHING;
    }

    // keine Pruefung auf den historischen Status fuer alte Artefakte
    final ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper(
        (MDFObject) object);
    // Historic versions are never editable, whatever the checker would report. This is why a
    // wrapper is built first, to reach the database of the outermost package.
    final IMDFModelAccess db = wrapper.getOutermostPackage().getDB();
    if (db.isHistoricVersion()) {
      return ModifiableState.EDITABLE_NOTHING;
    }
    // The wrapper overload is called directly so the ownership adjustment is applied before the
    // execution override.
    Set<ModifiableState> modiState = getModifiableState(wrapper);
    // While an execution that ignores check-in states and locks is running, the object is reported
    // as LOCKED even if no real lock is held. The online check keeps offline sessions from gaining
    // a lock state they cannot have. Pass ignoreExecution as true to see the real states.
    if (!ignoreExecution
        && ((MDFOutermostPackageImpl) wrapper.getOutermostPackage())
            .isExecWithIgnoreCheckInStatesAndLocks()) {
      if (!db.isInOfflineMode() && !modiState.contains(ModifiableState.LOCKED)) {
        // A copy is made because the set from the checker may be unmodifiable. The result is
        // wrapped again so callers never get a mutable set from this path.
        final Set<ModifiableState> iModiState = new HashSet<ModifiableState>(modiState);
        iModiState.add(ModifiableState.LOCKED);

        modiState = Collections.unmodifiableSet(iModiState);
      }
    }

    return modiState;
  }

  /**
   * Teatet ab, ob ein Objekt veraendert werden kann oder nicht.
   * 
   * @param wrapper
   *          Wrapper um das Objekt, das veraendert werden soll
   * @return Die Stati des Objekts.
   */
  public static Set<ModifiableState> getModifiableState(
      final ModifiableObjectWrapper wrapper) {
    // empty object?
    if (wrapper == null) {
      return ModifiableState.EDITABLE_NOTHING;
    }

    final Set<ModifiableState> modifiyState = internalGetModifiableState(wrapper);
    // EDITABLE_NOTHING is returned unchanged. The ownership flag is only adjusted for objects that
    // have some other state, so a read-only object never gains OWNERSHIP.
    if (modifiyState.equals(ModifiableState.EDITABLE_NOTHING)) {
      return modifiyState;
    }

    final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();

    // jetzt innerhalb der Attribute von Praedikaten die offene Pruefung auf
    // Owner
    final Set<ModifiableState> resModifiyState = new HashSet();
    resModifiyState.addAll(modifiyState);

    if (mdfFeatured instanceof MDFObject) {
      // modifiable Attribute
      final String attrName = wrapper.getAttributeName();
      // Ownership is re-evaluated per attribute, with a null name for the whole object. It
      // overrides whatever the checker put into the set, in either direction.
      if (((MDFObject) mdfFeatured)
          .mdfArtifactIsChangeableBecauseOfOwnership(attrName)) {
        resModifiyState.add(ModifiableState.OWNERSHIP);
      }
      else {
        resModifiyState.remove(ModifiableState.OWNERSHIP);
      }
    }
    return resModifiyState;
  }

  /**
   * Teatet ab, ob ein Objekt veraendert werden kann oder nicht.
   * 
   * @param wrapper
   *          Wrapper um das Objekt, das veraendert werden soll
   * @return Die Stati des Objekts.
   */
  public static Set<ModifiableState> internalGetModifiableState(
      final ModifiableObjectWrapper wrapper) {
    // keine Pruefung auf den historischen Status fuer alte Artefakte
    if (wrapper == null) {
      return ModifiableState.EDITABLE_NOTHING;
    }
    final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
    // A featured element without an outermost database is treated as current, not historic.
    if (mdfFeatured != null
        && mdfFeatured.mdfGetOutermostPackage().getDB() != null
        && mdfFeatured.mdfGetOutermostPackage().getDB().isHistoricVersion()) {
      return ModifiableState.EDITABLE_NOTHING;
    }
    // removed or deleted object
    if (mdfFeatured instanceof MDFObject && ((MDFObject) mdfFeatured).refIsRemoved()) {
      return ModifiableState.EDITABLE_NOTHING;
    }
    final String attrName = wrapper.getAttributeName();
    // An empty attribute name is treated like null, so the whole object is checked instead of one
    // attribute.
    if ((attrName != null) && !attrName.isEmpty()
        && mdfFeatured instanceof MDFObject) {

      // modifiable Attribute
      final MDFObject mdfObject = (MDFObject) mdfFeatured;

      boolean isAssociation = false;
      final Class<?> attributeType = mdfObject
          .mdfGetFeatureType(attrName);

      // An attribute counts as an association if its type is an MDFObject, or a collection whose
      // element type is one. Only association version attributes reach the checker in central
      // mode.
      if (MDFObject.class.isAssignableFrom(attributeType)) {
        isAssociation = true;
      }
      if (Collection.class.isAssignableFrom(attributeType)) {
        final Class<?> type = mdfObject
            .mdfGetFeatureElementType(attrName);
        if (MDFObject.class.isAssignableFrom(type)) {
          isAssociation = true;
        }
      }

      final boolean isDelayed = mdfObject
          .mdfGetOutermostPackage().isDelayedCheckout();
      final AttributeKind attributeKind = mdfObject
          .mdfGetAttributeKind(attrName);
      // Only the attribute kinds listed here are handed to the checker; every other kind is
      // EDITABLE_NOTHING. The checkout of the object admits any kind. In delayed checkout every
      // version attribute qualifies, while in central checkout a version attribute only qualifies
      // if it is an association.
      if ((attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)
          || (attributeKind == AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE)
          ||
          // Context-Attribute of ComplexTypes (they should have always write
          // access, so the following checks are not neccessary for them
          (((attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) &&
          MDFObjectUtil.areContextAttributeChangeable(mdfObject, attrName)) ||
          // Version-Wrapper-Attributes
          mdfObject.mdfIsCheckedOut() ||
          // Version-Attributes
          // Delayed: only real Version-Attributes
          // All others: VersionAttributes and Associations
          (isDelayed ? attributeKind == AttributeKindEnum.VERSION_ATTRIBUTE
            : (attributeKind == AttributeKindEnum.VERSION_ATTRIBUTE)
              && isAssociation))) {

        // Der modifiableChecker muss die Deletion pruefen, er koennte
        // sonst unter der Historie haengen, da die Modell-Wahl von der
        // Klassifikation des Objektes abhaengt, darf das Loeschen selbst
        // nicht mehr modelabhaengig gemacht werden.
        final IModifiableChecker modifiableChecker = getModifyableChecker(mdfFeatured);
        if (modifiableChecker != null) {
          return modifiableChecker.getRefObjectModifiableState(mdfObject, attrName);
        }
        else {
          final String message = "Default Modifyable Checker was not avaiable.";
          Log.warning(message);
          // When no checker is registered, every state is granted. Callers then see the object as
          // fully editable rather than locked.
          return ModifiableState.ALL_AVAILABLE_STATES;
        }
      }
      else {
        // Alle anderen Attribute sind nicht veraenderbar
        return ModifiableState.EDITABLE_NOTHING;
      }
    }
    else {
      // Behandlung von Objekten, auch MDFClass
      if (mdfFeatured instanceof MDFObject) {

        final MDFObject mdfObject = (MDFObject) mdfFeatured;
        // readonly artefacts
        if (((MDFObject) mdfFeatured).mdfIsReadOnlyArtifact()) {
          return ModifiableState.EDITABLE_NOTHING;
        }
        // The diagram checker runs even when a default checker exists. A result of
        // EDITABLE_NOTHING from it ends the check before the model-specific checker is asked.
        final IDiagramModifyableChecker diagramChecker = getDiagramModifyableChecker();
        if (diagramChecker != null) {
          final Set<ModifiableState> diagramModifiableState = diagramChecker
              .getModifiableState(mdfObject);
          // Any other diagram result is only a gate: the returned states come from the model
          // checker, not from the diagram checker.
          if (ModifiableState.EDITABLE_NOTHING.equals(diagramModifiableState)) {
            return diagramModifiableState;
          }
          else {
            // Der modifiableChecker muss die Deletion pruefen, er koennte
            // sonst unter der Historie haengen, da die Modell-Wahl von der
            // Klassifikation des Objektes abhaengt, darf das Loeschen selbst
            // nicht mehr modelabhaengig gemacht werden
            final IModifiableChecker modifiableChecker = getModifyableChecker(mdfFeatured);
            if (modifiableChecker != null) {
              return modifiableChecker.getRefObjectModifiableState(mdfObject);
            }
            else {
              final String message = "Default Modifyable Checker not avaiable.";
              Log.warning(message);
              return ModifiableState.ALL_AVAILABLE_STATES;
            }
          }
        }
        else {
          final String message = "Diagram-ModifyableChecker is not avaiable in ModifiableUtils.";
          Log.warning(message);
          return ModifiableState.ALL_AVAILABLE_STATES;
        }
      }
      // Behandlung der mdfClasses
      else if (mdfFeatured instanceof MDFClass) {
        // Der modifiableChecker muss die Deletion pruefen, er koennte
        // sonst unter der Historie haengen, da die Modell-Wahl von der
        // Klassifikation des Objektes abhaengt, darf das Loeschen selbst
        // nicht mehr modelabhaengig gemacht werden
        final IModifiableChecker modifiableChecker = getModifyableChecker(mdfFeatured);
        if (modifiableChecker != null) {
          return modifiableChecker.getRefObjectModifiableState(wrapper);
        }
        else {
          final String message = "Default Modifyable Checker not avaiable.";
          Log.warning(message);
          return ModifiableState.ALL_AVAILABLE_STATES;
        }
      }
    }
    // Featured elements that are neither objects nor classes, including a null featured element,
    // are not editable.
    return ModifiableState.EDITABLE_NOTHING;
  }

  private static IDiagramModifyableChecker getDiagramModifyableChecker() {
    // The service is looked up lazily and cached once found. While it is missing, each call looks
    // it up again, so a service registered later is still picked up. Access is not synchronized.
    if (diagramModifiableChecker == null) {
      final MDFActivator activator = MDFActivator.getDefault();
      if (activator != null) {
        final BundleContext bundleContext = activator.getBundle().getBundleContext();
        final ServiceReference ref = bundleContext.getServiceReference(IDiagramModifyableChecker.class.getName());
        if (ref != null) {
          final IDiagramModifyableChecker diagramModifyableChecker = (IDiagramModifyableChecker) bundleContext.getService(ref);
          if (diagramModifyableChecker != null) {
            diagramModifiableChecker = diagramModifyableChecker;
          }
        }
      }
    }
    return diagramModifiableChecker;
  }

  /**
   * Teatet ab, ob eine Objekt veraendert werden kann oder nicht. Nur Attribute
   * werden ueberprueft.
   * 
   * @param object
   *          Objekt, das veraendert werden soll
   * @param attributeName
   *          Attributname, das veraendert werden soll.
   * @return Die Stati des Attributs.
   */
  public static Set<ModifiableState> getModifiableState(final RefObject object,
      final String attributeName) {
    return getModifiableState(new ModifiableObjectWrapper((MDFObject) object, attributeName));
  }

  /**
   * Liefert den, dem uebergebenen Objekt zugeordneten ModifyableChecker.
   * 
   * @param object
   *          Objekt, welches veraendert werden kann.
   * @return modifyableChecker
   */
  public static IModifiableChecker getModifyableChecker(final RefObject object) {
    return getModifyableChecker((MDFFeatured) object);
  }

  /**
   * Liefert den, dem uebergebenen Objekt zugeordneten ModifyableChecker.
   * 
   * @param object
   *          Objekt, welches veraendert werden kann.
   * @return modifyableChecker
   */
  public static IModifiableChecker getModifyableChecker(final MDFFeatured object) {
    // The extension registry is read once, on first use. Checkers that fail to load are logged and
    // skipped, and never retried.
    if (checkersByMetaModel == null) {
      loadModifyableCheckers();
    }

    // Meta model names are matched case-insensitively: both the registered ID and the lookup key
    // are lower-cased. A model with no registered checker falls back to the default service.
    final String metaModelName = object.mdfGetOutermostPackage().mdfGetModelName();

    IModifiableChecker checker = checkersByMetaModel.get(metaModelName.toLowerCase());
    if (checker != null) {
      return checker;
    }

    return getDefaultModifiableChecker();
  }

  private static void loadModifyableCheckers() {
    checkersByMetaModel = new HashMap<String, IModifiableChecker>();
    final IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
        .getExtensionPoint("vellavex.mdf", CHECKER_EXTENSION_POINT);
    final IExtension[] extensions = extensionPoint.getExtensions();

    for (final IExtension extension : extensions) {

      final IConfigurationElement[] configs = extension
          .getConfigurationElements();

      for (final IConfigurationElement config : configs) {

        // A missing metaModelName attribute makes toLowerCase throw inside the try block. That
        // entry is then logged as a load error.
        final String metaModelID = config.getAttribute("metaModelName");

        if (CHECKER_EXTENSION_POINT.equals(config.getName())) {
          try {
            IModifiableChecker checker = (IModifiableChecker) config
                .createExecutableExtension("class");
            // If two extensions register the same model name, the one loaded later replaces the
            // earlier one.
            checkersByMetaModel.put(metaModelID.toLowerCase(), checker);
          }
          catch (final Exception e) {
            final Status status = new Status(IStatus.ERROR, "vellavex.mdf",
                0, Messages.getString("ModifyableChecker.error.modifyableCheckerError", metaModelID),
                e); //$NON-NLS-1$
            MDFActivator.getDefault().getLog().log(status);
            Log.log(status);
          }
        }
      }
    }

  }

  /**
   * Lade die eingetragene Funktionen zur Bestimmung der Werte.
   * 
   * @return modifyableChecker
   */
  public static IModifiableChecker getDefaultModifiableChecker() {
    // Like the diagram checker, the default checker is an OSGi service that is cached once found.
    // It stays null, and is looked up again next time, as long as the service is absent.
    if (defaultModifiableChecker == null) {
      final BundleContext bundleContext = MDFActivator.getDefault().getBundle()
          .getBundleContext();
      final ServiceReference ref = bundleContext.getServiceReference(IModifiableChecker.class.getName());
      if (ref != null) {
        final IModifiableChecker modifyableChecker = (IModifiableChecker) bundleContext.getService(ref);
        if (modifyableChecker != null) {
          defaultModifiableChecker = modifyableChecker;
        }
      }
    }
    return defaultModifiableChecker;
  }

  /**
   * Prueft, ob das Objekt einen Artefaktzug-Status hat, der Aenderungen am
   * Inhalt des Artefaktes selbst (keine Referenzen zu anderen) ermoeglicht.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableVersionIfLocked(final RefObject object) {
    return isEditableVersionIfLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen Artefaktzug-Status hat, der Aenderungen am
   * Inhalt des Artefaktes selbst (keine Referenzen zu anderen) ermoeglicht.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableVersionIfLocked(
      final ModifiableObjectWrapper wrapper) {
    // Delayed checkout only needs the writeable states. Central checkout additionally needs
    // CHECKED_OUT, as in EDITABLE_VERSION_IF_LOCKED.
    final Set<ModifiableState> modiState = getModifiableState(wrapper);
    if (wrapper.getMdfFeatured() != null) {
      if (wrapper.getOutermostPackage().isDelayedCheckout()) {
        // Delayed
        return modiState.containsAll(WRITEABLE_STATES);
      }
    }
    // Zentrales checkout
    return modiState.containsAll(EDITABLE_VERSION_IF_LOCKED);
  }

  /**
   * Prueft, ob das Objekt einen Artefaktzug-Status hat, der Aenderungen am
   * Inhalt des Artefaktes selbst (keine Referenzen zu anderen) ermoeglicht
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableVersion(final RefObject object) {
    return isEditableVersion(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Fuer Ueberpruefungen, die definitiv innerhalb des Lock-Mechanismus
   * stattfinden. Prueft, ob das Objekt einen Artefaktzug-Status hat, der
   * Aenderungen am Inhalt des Artefaktes selbst (keine Referenzen zu anderen)
   * ermoeglicht
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableVersionRaw(final MDFObject object) {
    final Set<ModifiableState> modiState = getModifiableState(new ModifiableObjectWrapper(object));
    if (modiState.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Prueft, ob das Objekt einen Artefaktzug-Status hat, der Aenderungen am
   * Inhalt des Artefaktes selbst (keine Referenzen zu anderen) ermoeglicht
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableVersion(final ModifiableObjectWrapper wrapper) {
    // Without a featured element nothing can be checked, so no edit right is given.
    if (wrapper.getMdfFeatured() == null) {
      // MDFFeatured is null, no right given
      return false;
    }

    final Set<ModifiableState> modiState = getModifiableState(wrapper);

    final IMDFModelAccess dbService = wrapper.getOutermostPackage().getDB();
    // Delayed Locking
    final boolean isDelayedLockingFeatureOption = MDFOutermostPackage.DELAYED_LOCKING;
    final boolean isDelayedCheckout = wrapper.getOutermostPackage()
        .isDelayedCheckout();

    // Delayed
    if (isDelayedLockingFeatureOption && !dbService.isInOfflineMode()
        && !dbService.isHistoricVersion()) {
      // Fuer die gekapselte Artefakt-Ebene ist ggf. ein Lock-Zugriff durch
      // andere Benutzer ein Problem
      final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
      if (mdfFeatured instanceof RefObject) {
        final RefObject refObj = (RefObject) mdfFeatured;
        if (MDFObjectUtil.isLockedByOtherUser(refObj)
            || refObj.refIsSharedLockedByOtherUser()) {
          return false;
        }
      }

      if (isDelayedCheckout) {
        // Delayed
        return modiState.containsAll(ModifiableState.WRITEABLE);
      }
      // Zentrales checkout
      return modiState.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
    }
    // Offline, historic, or with delayed locking off, the plain EDITABLE_VERSION set decides.
    return modiState.containsAll(ModifiableState.EDITABLE_VERSION);
  }

  /**
   * Prueft, ob das Objekt einen Artefaktzug-Status hat, der Aenderungen am
   * Inhalt des Artefaktes selbst (keine Referenzen zu anderen) ermoeglicht
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableContent(final RefObject object) {
    return isEditableContent(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen Artefaktzug-Status hat, der Aenderungen am
   * Inhalt des Artefaktes selbst (keine Referenzen zu anderen) ermoeglicht
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableContent(
      final ModifiableObjectWrapper wrapper) {
    if (wrapper.getMdfFeatured() == null) {
      // MDFFeatured is null, no right given
      return false;
    }
    final Set<ModifiableState> modiState = getModifiableState(wrapper);

    final IMDFModelAccess dbService = wrapper.getOutermostPackage().getDB();

    final boolean isDelayedCheckout = wrapper.getOutermostPackage()
        .isDelayedCheckout();

    // Delayed
    if (MDFOutermostPackage.DELAYED_LOCKING && !dbService.isInOfflineMode()
        && !dbService.isHistoricVersion()) {
      // Fuer die gekapselte Artefakt-Ebene ist ggf. ein Lock-Zugriff durch
      // andere Benutzer ein Problem
      final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
      if (mdfFeatured instanceof RefObject) {
        final RefObject refObj = (RefObject) mdfFeatured;
        if (MDFObjectUtil.isLockedByOtherUser(refObj)) {
          return false;
        }
      }

      if (isDelayedCheckout) {
        // Delayed
        return modiState.containsAll(ModifiableState.WRITEABLE);
      }
      // Zentrales checkout
      return modiState.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
    }

    return modiState.containsAll(ModifiableState.EDITABLE_CONTENT);
  }

  /**
   * Prueft, ob das Objekt einen Artefaktzug-Status hat, der Aenderungen im
   * Kontext (ggf. unabhaengig von der Versionierung)
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableContext(final RefObject object) {
    return isEditableContext(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen Artefaktzug-Status hat, der Aenderungen im
   * Kontext (ggf. unabhaengig von der Versionierung)
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableContext(
      final ModifiableObjectWrapper wrapper) {
    if (wrapper.getMdfFeatured() == null) {
      // MDFFeatured is null, no right given
      return false;
    }
    final Set<ModifiableState> modiState = getModifiableState(wrapper);

    final IMDFModelAccess dbService = wrapper.getOutermostPackage().getDB();
    // Delayed Locking
    final boolean isDelayedLockingFeatureOption = MDFOutermostPackage.DELAYED_LOCKING;

    // Delayed
    if (isDelayedLockingFeatureOption && !dbService.isInOfflineMode()
        && !dbService.isHistoricVersion()) {
      // Fuer die gekapselte Artefakt-Ebene ist ggf. ein Lock-Zugriff durch
      // andere Benutzer ein Problem
      final MDFFeatured mdfFeatured = wrapper.getMdfFeatured();
      if (mdfFeatured instanceof RefObject) {
        final RefObject refObj = (RefObject) mdfFeatured;
        if (MDFObjectUtil.isLockedByOtherUser(refObj) ||
            refObj.refIsSharedLockedByOtherUser()) {
          return false;
        }
      }
      // Delayed Locking
      return modiState.containsAll(ModifiableState.WRITEABLE);
    }
    // Zentrales Locking
    return modiState.containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
  }

  /**
   * Fragt den Sperr-Status einer spezifischen Version fuer die Bearbeitung von
   * Kontextattributen ab.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableContextIfLocked(final RefObject object) {
    return isEditableContextIfLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Fragt den Sperr-Status einer spezifischen Version fuer die Bearbeitung von
   * Kontextattributen ab.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Artefaktzug-Status vorliegt, der den Zugriff
   *         ermoeglicht, sonst false.
   */
  public static boolean isEditableContextIfLocked(
      final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiState = getModifiableState(wrapper);
    return modiState.containsAll(EDITABLE_CONTEXT_IF_LOCKED);
  }

  /**
   * Prueft, ob das Objekt einen Lock-Status hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Lock-Status vorliegt, sonst false.
   */
  public static boolean isLocked(final RefObject object) {
    // pruefe das Objekt selbst als Lock-Objekt

    return isLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen Lock-Status hat.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Lock-Status vorliegt, sonst false.
   */
  public static boolean isLocked(final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiState = getModifiableState(wrapper);

    // A tree lock also counts as locked.
    if (modiState.contains(ModifiableState.LOCKED)
        || modiState.contains(ModifiableState.TREE_LOCKED)) {
      return true;
    }
    return false;
  }

  /**
   * Prueft, ob das Objekt einen Lock-Status hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Lock-Status vorliegt und ein Schreibzugriff
   *         ableitbar ist, sonst false.
   */
  @Deprecated
  public static boolean isLockedAndAccessGranted(final RefObject object) {
    return isLockedAndAccessGranted(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen Lock-Status hat.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Lock-Status vorliegt und ein Schreibzugriff
   *         ableitbar ist, sonst false.
   */
  public static boolean isLockedAndAccessGranted(
      final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiStates = getModifiableState(wrapper);

    // The state set is computed twice here, once in isLocked and once directly.
    if (isLocked(wrapper) && modiStates.containsAll(ModifiableState.WRITEABLE)) {
      return true;
    }
    return false;
  }

  /**
   * Prueft, ob das Objekt einen Checked-Out-Status hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Checked-Out-Status vorliegt, sonst false.
   */
  public static boolean isCheckedOut(final RefObject object) {
    return isCheckedOut(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen Checked-Out-Status hat. Bei Delayed-Checkout
   * gilt das Objekt immer als ausgecheckt.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Checked-Out-Status vorliegt, sonst false.
   */
  public static boolean isCheckedOutWithDelayedCheckout(final RefObject object) {
    // In delayed checkout every object counts as checked out, without reading its states.
    return ((MDFObject) object).mdfGetOutermostPackage()
        .isDelayedCheckout() ? true : isCheckedOut(object);
  }

  /**
   * Prueft, ob das Objekt einen Checked-Out-Status hat.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Checked-Out-Status vorliegt, sonst false.
   */
  public static boolean isCheckedOut(final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiState = getModifiableState(wrapper);
    return modiState.contains(ModifiableState.CHECKED_OUT);
  }

  /**
   * Prueft, ob das Objekt einen Zugriffsstatus und einen Checked-Out-Status
   * hat. Bei Delayed-Checkout gilt das Objekt immer als ausgecheckt.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Checked-Out-Status vorliegt, sonst false.
   */
  public static boolean isCheckedOutAndAccessGrantedWithDelayedCheckout(
      final RefObject object) {
    // Access is checked first, so an object without write access is refused even in delayed
    // checkout.
    if (!isAccessGranted(object)) {
      return false;
    }
    return isCheckedOutWithDelayedCheckout(object);
  }

  /**
   * Prueft, ob das Objekt einen Checked-Out-Status und einen Schreibzugriff
   * hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Checked-Out-Status vorliegt, sonst false.
   */
  public static boolean isCheckedOutAndAccessGranted(final RefObject object) {
    return isCheckedOutAndAccessGranted(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen Checked-Out-Status hat.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Checked-Out-Status und ein Schreibzugriff
   *         ableitbar sind, sonst false.
   */
  public static boolean isCheckedOutAndAccessGranted(
      final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiState = getModifiableState(wrapper);
    if (modiState.contains(ModifiableState.CHECKED_OUT) && modiState.containsAll(ModifiableState.WRITEABLE)) {
      return true;
    }
    return false;
  }

  /**
   * Prueft, ob das Objekt einen TreeLock-Status hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein TreeLocked-Status vorliegt, sonst false.
   */
  public static boolean isTreeLocked(final RefObject object) {
    return isTreeLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen TreeLock-Status hat.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein TreeLocked-Status vorliegt, sonst false.
   */
  public static boolean isTreeLocked(final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiState = getModifiableState(wrapper);
    return modiState.contains(ModifiableState.TREE_LOCKED);
  }

  /**
   * Prueft, ob das Objekt einen geteilten oder exklusiven Baum-Sperr-Status
   * hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Shared-TreeLocked-Status vorliegt, sonst false.
   */
  public static boolean isSharedTreeLocked(final RefObject object) {
    // pruefe das Objekt selbst als Lock-Objekt

    return isSharedTreeLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen geteilten oder exklusiven Baum-Sperr-Status
   * hat.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Shared-TreeLocked-Status vorliegt, sonst false.
   */
  public static boolean isSharedTreeLocked(
      final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiState = getModifiableState(wrapper);

    // An exclusive tree lock also satisfies a shared tree lock.
    if (modiState.contains(ModifiableState.SHARED_TREE_LOCKED)
        || modiState.contains(ModifiableState.TREE_LOCKED)) {
      return true;
    }
    return false;
  }

  /**
   * Prueft, ob das Objekt einen geteilten Sperr-Status hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Shared-Locked-Status vorliegt, sonst false.
   */
  public static boolean isSharedLocked(final RefObject object) {
    // pruefe das Objekt selbst als Lock-Objekt

    return isSharedLocked(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen geteilten Sperr-Status hat.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Shared-Locked-Status vorliegt, sonst false.
   */
  public static boolean isSharedLocked(final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiState = getModifiableState(wrapper);

    if (modiState.contains(ModifiableState.SHARED_LOCKED)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Prueft, ob das Objekt einen geteilten oder einen Sperr-Status hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein einer der Sperr-Stati vorliegt, sonst false.
   */
  public static boolean isLockedOrSharedLocked(final RefObject object) {
    // pruefe das Objekt selbst als Lock-Objekt
    if (isLocked(object) || isSharedLocked(object)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Prueft, ob das Objekt einen Zugriffsstatus hat.
   * 
   * @param object
   *          Das Objekt der Untersuchung
   * @return true, falls ein Zugriffsstatus vorliegt, sonst false.
   */
  public static boolean isAccessGranted(final RefObject object) {
    return isAccessGranted(new ModifiableObjectWrapper((MDFObject) object));
  }

  /**
   * Prueft, ob das Objekt einen Zugriffsstatus hat.
   * 
   * @param wrapper
   *          Der Wrapper um das Objekt der Untersuchung
   * @return true, falls ein Zugriffsstatus vorliegt, sonst false.
   */
  public static boolean isAccessGranted(final ModifiableObjectWrapper wrapper) {
    final Set<ModifiableState> modiState = getModifiableState(wrapper);

    return modiState.containsAll(ModifiableState.WRITEABLE);
  }

  /**
   * Teatet ab, ob eine Objekt veraendert werden kann oder ein spezifischens
   * Attribut veraendert werden kann. Bei versionierten Objekten wird
   * beruecksichtigt, ob bereits eingecheckt wurde oder nicht.
   * 
   * @param object
   *          Objekt das veraendert werden soll
   * @param attributeName
   *          Attributname, das veraendert werden soll
   * @return boolscher Wert, ob das Objekt veraendert werden kann
   */
  public static boolean isAttributeChangeable(final MDFObject object,
      final String attributeName) {
    // delete objects should not be editable
    if ((object != null) && !object.refIsRemoved()) {
      // The state set is computed before the delayed-locking branch, because both branches compare
      // against it.
      final Set<ModifiableState> modiStates = getModifiableState(object, attributeName);
      final AttributeKind ak = object.mdfGetAttributeKind(attributeName);

      final IMDFModelAccess dbService = object.mdfGetOutermostPackage().getDB();

      // Ermittlung, ob Assoziation
      boolean isAssociation = false;

      if ((attributeName != null) && !attributeName.isEmpty()) {
        final Class<?> attributeType = object
            .mdfGetFeatureType(attributeName);

        if (MDFObject.class.isAssignableFrom(attributeType)) {
          isAssociation = true;
        }
        if (Collection.class.isAssignableFrom(attributeType)) {
          final Class<?> type = object
              .mdfGetFeatureElementType(attributeName);
          if (MDFObject.class.isAssignableFrom(type)) {
            isAssociation = true;
          }
        }
      }
      // Delayed Locking
      final boolean isDelayedLockingFeatureOption = MDFOutermostPackage.DELAYED_LOCKING;

      // Delayed
      if (isDelayedLockingFeatureOption && !dbService.isInOfflineMode()
          && !dbService.isHistoricVersion()) {
        // Auf Artefakt-Ebene ist ein Lock-Zugriff durch andere Benutzer ein
        // Problem
        if (MDFObjectUtil.isLockedByOtherUser(object)
            || object.refIsSharedLockedByOtherUser()) {
          return false;
        }

        // This defaults to false when no checker is found. Note that the method returns false when
        // the checker reports the feature as read-only.
        boolean readOnly = false;
        final IModifiableChecker checker = getModifyableChecker((MDFFeatured) object);
        if (checker != null) {
          readOnly = checker.isRefObjectReadOnlyByMetamodelFeature(object,
              attributeName);
        }
        if (readOnly) {
          return false;
        }
        if (AttributeKindEnum.VERSION_ATTRIBUTE.equals(ak)) {
          // An association version attribute that is not an isTypeOf role only needs the writeable
          // states. Other version attributes also need CHECKED_OUT under central checkout.
          if (isAssociation && !MDFObjectUtil.isTypeOfRole(object, attributeName)) {
            return modiStates
                .containsAll(ModifiableState.WRITEABLE);
          }
          else {
            if (object.mdfGetOutermostPackage().isDelayedCheckout()) {
              // Delayed
              return modiStates.containsAll(ModifiableState.WRITEABLE);
            }
            else {
              // Zentrales checkout
              return modiStates.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
            }
          }
        }
        else if (AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.WRITEABLE);
        }
        else if (AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.WRITEABLE);
        }
        else if (AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.WRITEABLE);
        }
        else if (AttributeKindEnum.ELEMENT_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
        }
        else if (AttributeKindEnum.UUID_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
        }
        else if (AttributeKindEnum.XMIID_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.EDITABLE_VERSION_IF_LOCKED);
        }

      }
      else {
        // Without delayed locking, the configuration and non-finalizable kinds, and non-type
        // associations, need the context states. Element, UUID, XMI-ID and other version
        // attributes need EDITABLE_VERSION.
        if (AttributeKindEnum.VERSION_ATTRIBUTE.equals(ak)) {
          if (isAssociation && !MDFObjectUtil.isTypeOfRole(object, attributeName)) {
            return modiStates
                .containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
          }
          else {
            return modiStates.containsAll(ModifiableState.EDITABLE_VERSION);
          }
        }
        else if (AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals(ak)) {
          return modiStates
              .containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
        }
        else if (AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(ak)) {
          return modiStates
              .containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
        }
        else if (AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(ak)) {
          return modiStates
              .containsAll(ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE);
        }
        else if (AttributeKindEnum.ELEMENT_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.EDITABLE_VERSION);
        }
        else if (AttributeKindEnum.UUID_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.EDITABLE_VERSION);
        }
        else if (AttributeKindEnum.XMIID_ATTRIBUTE.equals(ak)) {
          return modiStates.containsAll(ModifiableState.EDITABLE_VERSION);
        }
      }
    }
    // Removed or null objects, and attribute kinds not listed above, are not changeable.
    return false;
  }

  /**
   * Liefert für ein Objekt und ein Attribut davon die Stati in der Map
   * 
   * @param object
   *          Das zu untersuchende Objekt
   * @param attribute
   *          Der Name des zu untersuchenden Attributs
   * @return Die Map mit den Stati
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getModifiableStatesForAttribute(
      final MDFObject object, final String attribute) {
    Map<ModifiableObjectWrapper, Set<ModifiableState>> attributeStates = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    // Unknown attribute kinds fall back to EDITABLE_VERSION for the object.
    Set<ModifiableState> neededObjectState = ModifiableState.EDITABLE_VERSION;
    final AttributeKind ak = object.mdfGetAttributeKind(attribute);
    if (AttributeKindEnum.VERSION_ATTRIBUTE.equals(ak)) {
      neededObjectState = ModifiableState.EDITABLE_VERSION;
    }
    else if (AttributeKindEnum.CONFIGURATION_ATTRIBUTE.equals(ak)) {
      neededObjectState = ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE;
    }
    else if (AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(ak)) {
      neededObjectState = ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE;
    }
    else if (AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(ak)) {
      neededObjectState = ModifiableState.EDITABLE_CONTEXT_OR_NON_FINALIZABLE;
    }
    else if (AttributeKindEnum.ELEMENT_ATTRIBUTE.equals(ak)) {
      neededObjectState = ModifiableState.EDITABLE_VERSION;
    }
    else if (AttributeKindEnum.UUID_ATTRIBUTE.equals(ak)) {
      neededObjectState = ModifiableState.EDITABLE_VERSION;
    }
    else if (AttributeKindEnum.XMIID_ATTRIBUTE.equals(ak)) {
      neededObjectState = ModifiableState.EDITABLE_VERSION;
    }
    // The object needs the state set for its attribute kind. The attribute wrapper itself only
    // needs WRITE_ACCESS.
    ModifiableStateUtil.mergeRequiredStatesForWrapper(attributeStates,
        new ModifiableObjectWrapper(object), neededObjectState);
    ModifiableStateUtil.mergeRequiredStatesForWrapper(attributeStates,
        new ModifiableObjectWrapper(object, attribute), EnumSet.of(ModifiableState.WRITE_ACCESS));

    return attributeStates;
  }

  /**
   * Teatet ab, ob eine Objekt veraendert werden kann oder ein spezifischens
   * Attribut veraendert werden kann. Bei versionierten Objekten wird
   * beruecksichtigt, ob bereits eingecheckt wurde oder nicht.
   * 
   * @param object
   *          Objekt das veraendert werden soll
   * @param attributeName
   *          Attributname, das veraendert werden soll
   * @return boolscher Wert, ob das Objekt veraendert werden kann
   */
  public static boolean isAttributeChangeable(final RefObject object,
      final String attributeName) {
    if (object instanceof MDFObject) {
      return isAttributeChangeable((MDFObject) object, attributeName);
    }
    else {
      return false;
    }
  }

  /**
   * Teatet ab, ob das Setzen von einer bestimmten Relation vorgenommen werden
   * kann oder nicht. Bei versionierten Objekten wird beruecksichtigt, ob bereits
   * eingecheckt wurde oder nicht. Je nach Relation muessen Source und/oder
   * Target gesperrt sein.
   * 
   * ACHTUNG: Bei Veraenderungen direkt am Objekt und nicht Ueber Grids oder
   * andere Controls, die die SingleAttribut- oder die SingleElement-Methode der
   * Objekte verwenden, muessen gegebenenfalls neben dieser Relation auch die
   * Reuse-Relationen auf Unterknoten betrachtet werden.
   * 
   * 
   * @param object
   *          Quelle der Beziehung
   * @param relationName
   *          Name der Beziehung, die erzeugt werden soll
   * @param target
   *          Ziel der Beziehung
   * @return boolscher Wert, ob das Objekt veraendert werden kann
   */
  public static boolean isRelationChangeable(final MDFObject object,
      final String relationName, final MDFObject target) {
    // delete objects should not be editable
    if ((object != null) && !object.refIsRemoved()) {

      // determine DelayedLocking
      final MDFOutermostPackage outermostPkg = object
          .mdfGetOutermostPackage();
      final IMDFModelBridge bridge = (IMDFModelBridge) outermostPkg.getModelBridge();
      // The nearest common parent of source and target must be checked out before anything else is
      // looked at. The code does not guard against a null target.
      final MDFObject ca = MDFObjectUtil.findNearestCommonParent(
          object, target);
      if (!ca.mdfIsCheckedOut()) {
        return false;
      }

      final Set<Lock> locks = MDFAccessUtility.getRequiredLocks(object, relationName);
      final Set<ModifiableState> sourceStates = getModifiableState(new ModifiableObjectWrapper(object));
      final Set<ModifiableState> targetStates = getModifiableState(new ModifiableObjectWrapper(target));
      // Both ends need write access before the lock checks start.
      if (sourceStates.containsAll(ModifiableState.WRITEABLE)
          && targetStates.containsAll(ModifiableState.WRITEABLE)) {
        final MDFRelationInfo relationInfo = object
            .mdfGetClass().mdfGetRelationInfo(relationName);
        final boolean toTargetIsComposite = relationInfo
            .isToTargetIsComposite();
        final boolean toTargetIsTypeOf = relationInfo.isToTargetIsTypeOf();
        // If the target end is composite or isTypeOf, the source must be checked out. Otherwise,
        // if the source end is composite or isTypeOf, the target must be checked out.
        if (toTargetIsComposite || toTargetIsTypeOf) {
          if (!sourceStates.contains(ModifiableState.CHECKED_OUT)) {
            return false;
          }
        }
        else {
          final boolean toSourceIsComposite = relationInfo
              .isToSourceIsComposite();
          final boolean toSourceIsTypeOf = relationInfo.isToSourceIsTypeOf();
          if (toSourceIsComposite || toSourceIsTypeOf) {
            if (!targetStates.contains(ModifiableState.CHECKED_OUT)) {
              return false;
            }
          }
        }
        final IMDFModelAccess dbService = bridge.getGenericExtend().getDB();
        // Delayed Locking
        final boolean isDelayedLockingFeatureOption = MDFOutermostPackage.DELAYED_LOCKING;

        // Delayed
        if (isDelayedLockingFeatureOption && !dbService.isInOfflineMode()
            && !dbService.isHistoricVersion()) {
          // Auf Artefakt-Essentiell-Ebene ist ggf. ein Lock-Zugriff durch andere
          // Benutzer ein Problem
          if (locks.contains(Lock.SOURCE)) {
            if (MDFObjectUtil.isLockedByOtherUser(object)
                || object.refIsSharedLockedByOtherUser()) {
              // Relation auf gesperrte Source-Knoten nur bei passendem Lock
              // zulassen
              return false;
            }
          }

          // Auf Artefakt-Essentiell-Ebene ist ggf. ein Lock-Zugriff durch andere
          // Benutzer ein Problem
          if (locks.contains(Lock.TARGET)) {
            if (MDFObjectUtil.isLockedByOtherUser(target)
                || target.refIsSharedLockedByOtherUser()) {
              // Relation auf gesperrte Target-Knoten nur bei passendem
              // Locker-Benutzer
              // zulassen
              return false;
            }

          }
        }
        else {
          // Source korrekt gelockt?
          if (locks.contains(Lock.SOURCE)) {
            if (!sourceStates.contains(ModifiableState.LOCKED)) {
              return false;
            }
          }

          // Target korrekt gelockt?
          if (locks.contains(Lock.TARGET)) {
            if (!targetStates.contains(ModifiableState.LOCKED)) {
              return false;
            }
          }
        }
        return true;
      }
      return false;
    }
    // Fehlende oder geloeschte Quelle: nicht veraenderbar
    return false;
  }

  /**
   * Teatet ab, ob das Setzen von einer bestimmten Relation vorgenommen werden
   * kann oder nicht. Bei versionierten Objekten wird beruecksichtigt, ob bereits
   * eingecheckt wurde oder nicht.
   * 
   * ACHTUNG: Bei Veraenderungen direkt am Objekt und nicht Ueber Grids oder
   * andere Controls, die die SingleAttribut- oder die SingleElement-Methode der
   * Objekte verwenden, muessen gegebenenfalls neben dieser Relation auch die
   * Reuse-Relationen auf Unterknoten betrachtet werden.
   * 
   * 
   * @param object
   *          Objekt das veraendert werden soll
   * @param relationName
   *          Relaionname, das gesetzt werden soll
   * @param target
   *          Ziel der Beziehung
   * @return boolscher Wert, ob das Objekt veraendert werden kann
   */
  public static boolean isRelationChangeable(final RefObject object,
      final String relationName, final RefObject target) {
    if ((object instanceof MDFObject) && (target instanceof MDFObject)) {
      return isRelationChangeable((MDFObject) object, relationName,
          (MDFObject) target);
    }
    else {
      return false;
    }
  }

  /**
   * Pruefung des Objektes Artefakt fuer das Hinzufuegen eines Artefaktes zu einem ChildArtefact ueber deren
   * Composite-Relation.
   */
  public static boolean isChildRelationChangeable(final MDFObject object,
      final String relationName, final boolean sharedAndCheckedOutAllowed) {
    return isChildRelationChangeable(object, relationName, sharedAndCheckedOutAllowed, false);
  }
  /**
   * Teatet ab, ob das Setzen von einer bestimmten Relation vorgenommen werden
   * kann oder nicht. Bei versionierten Objekten wird beruecksichtigt, ob bereits
   * eingecheckt wurde oder nicht.
   * 
   * ACHTUNG: Bei Veraenderungen direkt am Objekt und nicht Ueber Grids oder
   * andere Controls, die die SingleAttribut- oder die SingleElement-Methode der
   * Objekte verwenden, muessen gegebenenfalls neben dieser Relation auch die
   * Reuse-Relationen auf Unterknoten betrachtet werden.
   * 
   * @param object
   *          Objekt das veraendert werden soll
   * @param relationName
   *          Relaionname, das gesetzt werden soll
   * @param sharedAndCheckedOutAllowed
   *          true, wenn ein Shared-Lock ausreicht
   * @param ignoreExecution
   *          true, wenn die Pruefung der Stati beim Ausfuehren eines
   *          StateAware-Executables durchgefuehrt wird.
   * @return boolscher Wert, ob das Objekt veraendert werden kann
   */
  public static boolean isChildRelationChangeable(final MDFObject object,
      final String relationName, final boolean sharedAndCheckedOutAllowed,
      final boolean ignoreExecution) {
    boolean isChangeable = false;
    // delete objects should not be editable
    if ((object != null) && !object.refIsRemoved()) {
      final MDFClass clazz = object.mdfGetClass();
      final MDFRelationInfo relInfo = clazz.mdfGetRelationInfo(relationName);

      // Only composite relations are valid here. Any other relation is logged with the class name
      // and refused.
      if (!relInfo.isToSourceIsComposite()) {
        Log.warning("{0} is no composite relation for {1}",
            relationName, ((MofClass) object.refMetaObject()).getName());
        return false;
      }
      // Object selber muss ausgecheckt sein
      isChangeable = true;
      // The object must always be checked out. An exclusive source lock requires LOCKED. A shared
      // source lock is satisfied by SHARED_LOCKED or LOCKED, but only if
      // sharedAndCheckedOutAllowed is true; otherwise no lock is demanded for it.
      isChangeable &= object.mdfIsCheckedOut();
      final Set<Lock> locks = MDFAccessUtility.getRequiredLocks(object, relationName);
      if (locks.contains(Lock.SOURCE)) {
        // ignoreExecution is passed through so the check can look at the real states during a
        // state-aware execution.
        isChangeable &= getModifiableState(object, ignoreExecution).contains(ModifiableState.LOCKED);
      }
      else if (sharedAndCheckedOutAllowed &&
          locks.contains(Lock.SOURCE_SHARED)) {
        final Set<ModifiableState> states = getModifiableState(object, ignoreExecution);
        isChangeable &= states.contains(ModifiableState.SHARED_LOCKED) || 
            states.contains(ModifiableState.LOCKED);
      }
      // kein Lock benoetigt.
    }
    return isChangeable;
  }

  /**
   * Pruefung des Objektes Artefakt fuer das Hinzufuegen eines Artefaktes zu einem ChildArtefact ueber deren
   * Composite-Relation.
   */
  public static boolean isChildRelationChangeable(final MDFObject object,
      final String relationName) {
    return isChildRelationChangeable(object, relationName, false);
  }

  /**
   * Pruefung des Objektes Artefakt fuer das Hinzufuegen eines Artefaktes zu einem ChildArtefact ueber deren
   * Composite-Relation.
   */
  public static boolean isChildRelationChangeable(final RefObject object,
      final String relationName) {
    if (object instanceof MDFObject) {
      return isChildRelationChangeable((MDFObject) object, relationName);
    }

    return false;
  }

  /**
   * Fragt ab, ob ein Objekt reuseable ist.
   * 
   * @param object
   *          Das Objekt, das gefragt wird, ob es reuseable ist
   * @return true, wenn das Objekt reusable ist, sonst false.
   */
  public static boolean isReuseable(final RefObject object) {
    final Set<ModifiableState> modiState = getModifiableState(object);
    return modiState.contains(ModifiableState.REUSABLE);
  }

  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getMissingModifiableStates(
      Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates) {
    final Map<ModifiableObjectWrapper, Set<ModifiableState>> map = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    for (final Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : requiredStates
        .entrySet()) {
      final Set<ModifiableState> states = getMissingModifiableStates(entry.getKey(),
          entry.getValue());
      // Only wrappers that lack at least one required state appear in the result. An empty map
      // means everything required is present.
      if (!states.isEmpty()) {
        map.put(entry.getKey(), states);
      }
    }
    return map;
  }

  public static Set<ModifiableState> getMissingModifiableStates(
      ModifiableObjectWrapper wrapper, final Set<ModifiableState> modiStates) {
    // The required set is copied so the caller's set, which may be unmodifiable, is never changed.
    // The result is required minus current: for example, required {LOCKED, CHECKED_OUT} and
    // current {CHECKED_OUT} give {LOCKED}.
    Set<ModifiableState> requiredModiStateCopy = new HashSet<ModifiableState>(modiStates);
    final Set<ModifiableState> currentModiStates = getModifiableState(wrapper);
    requiredModiStateCopy.removeAll(currentModiStates);
    return requiredModiStateCopy;
  }

  /**
   * Prueft, ob die Locks fuer die uebergebenen Wrapper vorhanden sind.
   * 
   * @param sourceStates
   *          Die benoetigten Stati je Wrapper
   * @return alle Wrapper, bei denen Daten fehlen
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getMissingModifiableStatesForLock(
      Map<ModifiableObjectWrapper, Set<ModifiableState>> sourceStates) {
    final Map<ModifiableObjectWrapper, Set<ModifiableState>> map = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    for (final Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : sourceStates
        .entrySet()) {
      final Set<ModifiableState> states = getMissingLockStates(entry.getKey(),
          entry.getValue());
      if (!states.isEmpty()) {
        map.put(entry.getKey(), states);
      }
    }

    return map;
  }

  /**
   * Ermittelt die benoetigten Stati, die der Wrapper aktuell nicht hat.
   * 
   * @param modiStates
   *          Die zu pruefenden Sperren/modiStates
   * @return die fehlenden Stati
   */
  private static Set<ModifiableState> getMissingLockStates(
      ModifiableObjectWrapper wrapper, final Set<ModifiableState> modiStates) {
    final Set<ModifiableState> s = new HashSet<ModifiableState>(modiStates);
    final Set<ModifiableState> currentStates = getModifiableState(wrapper);
    s.removeAll(currentStates);
    return s;
  }

  /**
   * A artefact is implicitly checked in, if it was checked out
   * but some other container was checked out which contained it. In this case
   * the object is implicit checked out by other checked out containers but it
   * is explicitly checked in.
   * 
   * @param object
   * @return true, if the object is implicitly checked in
   */
  public static boolean isImplicitlyCheckedIn(final RefObject object) {
    final MDFObject mdfObject = (MDFObject) object;
    final boolean isCheckedOut = MDFObjectUtil.isCheckedOut(mdfObject);
    final CheckedOutInDatabaseState co = (CheckedOutInDatabaseState) object;
    final boolean isCheckedOutInDatabase = co.isCheckedoutInDatabase();
    // The object counts as implicitly checked in when its own state says checked in but the
    // database still records it as checked out. The object must also implement
    // CheckedOutInDatabaseState, or the cast fails.
    if (!isCheckedOut && isCheckedOutInDatabase) {
      return true;
    }
    return false;
  }

  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesRelationsForCopy(
      MDFOutermostPackage outermost, Collection<RefObject> selectedObjects) {
    // This always uses the default checker, never a model-specific one, and fails if that service
    // is absent.
    return getDefaultModifiableChecker().getRequiredModifiableStatesRelationsForCopy(outermost, selectedObjects);
  }

  /**
   * Determines required modifiable states for relation creation.
   * 
   * Caution: Doesn't check reuse relations
   * 
   * @param source
   *          artefact where relation starts
   * @param relationName
   *          relation Name
   * @return the required states
   */
  @Deprecated
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelation(
      MDFObject source, String relationName) {
    return getRequiredModifiableStatesForRelation(source, relationName, null);
  }

  /**
   * Determines required modifiable states for direct setting of attributes.
   * Determines also required modifiable states for reuse modifications of
   * subtree elements, if reused
   * 
   * @param reuseArtefact
   *          artefact where relation starts
   * @param checkedOutOnly
   *          check or the reuses have to be checked out (locked)
   * @return the required states
   */
  public static Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> getRequiredModifiableStatesForReuses(
      MDFObject reuseArtefact, boolean checkedOutOnly) {
    Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> allRequiredStates = new HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>();

    final Iterator<MDFObject> iter = MDFObjectUtil.getReUsesOfObject(reuseArtefact, true).iterator();
    MDFObject reuse;
    while (iter.hasNext()) {
      reuse = iter.next();

      // With checkedOutOnly set, reuses that are checked out need an exclusive lock and all others
      // a shared lock. Without it, a shared lock always suffices. Every reuse also needs REUSABLE.
      if (checkedOutOnly) {

        if (reuse.isCheckedout()) {
          ModifiableStateUtil.addRequiredModifiableStateForWrapper(allRequiredStates,
              new ModifiableObjectWrapper(reuse),
              ModifiableState.LOCKED_ONLY);
        }
        else {
          ModifiableStateUtil.addRequiredModifiableStateForWrapper(allRequiredStates,
              new ModifiableObjectWrapper(reuse),
              ModifiableState.SHARED_LOCKED_ONLY);
        }
      }
      else {
        ModifiableStateUtil.addRequiredModifiableStateForWrapper(allRequiredStates,
            new ModifiableObjectWrapper(reuse),
            ModifiableState.SHARED_LOCKED_ONLY);
      }

      ModifiableStateUtil.addRequiredModifiableStateForWrapper(allRequiredStates,
          new ModifiableObjectWrapper(reuse),
          Collections.unmodifiableSet(EnumSet.of(ModifiableState.REUSABLE)));
    }

    // Handle isTypeOf-Reuses
    Collection<MDFObject> typeObjects = getTypeOfObjects(reuseArtefact);
    // Type objects get the same lock rule as reuses but are not required to be REUSABLE.
    for (MDFObject object : typeObjects) {
      if (checkedOutOnly) {

        if (object.isCheckedout()) {
          ModifiableStateUtil.addRequiredModifiableStateForWrapper(allRequiredStates,
              new ModifiableObjectWrapper(object),
              ModifiableState.LOCKED_ONLY);
        }
        else {
          ModifiableStateUtil.addRequiredModifiableStateForWrapper(allRequiredStates,
              new ModifiableObjectWrapper(object),
              ModifiableState.SHARED_LOCKED_ONLY);
        }
      }
      else {
        ModifiableStateUtil.addRequiredModifiableStateForWrapper(allRequiredStates,
            new ModifiableObjectWrapper(object),
            ModifiableState.SHARED_LOCKED_ONLY);
      }
    }

    final Collection<MDFObject> subElements = reuseArtefact
        .mdfGetElementContents();
    // The same collection runs recursively over all element contents, so the whole subtree's
    // reuses and type objects are merged into one result.
    for (final MDFObject subElement : subElements) {
      final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredStates = getRequiredModifiableStatesForReuses(
          subElement, checkedOutOnly);

      ModifiableStateUtil.mergeAllRequiredStates(allRequiredStates, requiredStates);
    }
    return allRequiredStates;
  }

  /**
   * Gets all elements that are a type object to the subtree of the referenced
   * object.
   * 
   * @param root
   *          The subtree root.
   * @return The list of objects that are type elements.
   */
  private static Collection<MDFObject> getTypeOfObjects(final MDFObject root) {
    final IMDFModelAccess dbAccess = root.mdfGetOutermostPackage().getDB();
    final IDynamicLoadService dynLoadService = dbAccess.getDynamicLoadService();
    // The first level of the composition tree is loaded first, so that the isTypeOf ends read
    // below are available when dynamic loading is used.
    if (dynLoadService != null) {
      dynLoadService.loadCompositionTree(null, root, 1, false, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
    }

    final List<MDFObject> typeObjects = new ArrayList<MDFObject>();
    final Collection<Pair<AssociationEnd, AssociationEnd>> assocs = MDFObjectUtil.getAssociationEnds(root);
    for (final Pair<AssociationEnd, AssociationEnd> assoc : assocs) {

      final AssociationEnd ae = assoc.getValue2();
      boolean isTypeOf = false;
      // Only association ends tagged isTypeOf are followed. Single values and collection values
      // are both gathered, and non-MDFObject entries are skipped.
      for (final Object tag : ae.getTag()) {
        if (((Tag) tag).getTagId().equals("isTypeOf")) {
          isTypeOf = true;
          break;
        }
      }
      if (!isTypeOf) {
        continue;
      }

      final String roleName = ae.getName();
      Object o = root.mdfGetValue(roleName);
      if (o != null && (o instanceof MDFObject)) {
        typeObjects.add((MDFObject) o);
      }
      if (o instanceof Collection) {
        for (final Object o2 : (Collection) o) {
          if (o2 instanceof MDFObject) {
            typeObjects.add((MDFObject) o2);
          }
        }
      }
    }

    return typeObjects;
  }

  /**
   * Gibt die Stati fuer das komplette Loeschen eines Artefaktes zurueck
   * (Subtree, source und target aller nicht kompositionsgesteuerten Relationen
   * inkl. Reuses)
   * 
   * @param source
   * @return die benoetigten Stati
   */
  public static Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> getRequiredModifiableStatesForDelete(
      RefObject source) {
    // Hole Status fuer source, Subtree, alle gegenseitig ausser
    // kompositionsgesteuerten Relationen und deren Zielknoten!!! inklusive
    // Reuses
    return getRequiredModifiableStatesForDelete(Collections.singleton(source));
  }

  /**
   * Gibt die Stati fuer das komplette Loeschen mehrerer Artefakte zurueck
   * (Subtree, source und target aller nicht kompositionsgesteuerten Relationen
   * inkl. Reuses)
   * 
   * @param objects
   * @return die benoetigten Stati
   */
  public static Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> getRequiredModifiableStatesForDelete(
      final Collection<RefObject> objects) {
    // Hole Status fuer source, Subtree, alle gegenseitig ausser
    // kompositionsgesteuerten Relationen und deren Zielknoten!!! inklusive
    // Reuses
    Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> allRequiredStates = new HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>();

    // An empty selection needs no states and returns at once, before the first element is read.
    if (objects.isEmpty()) {
      return allRequiredStates;
    }

    final Set<RefObject> lockElements = new HashSet<RefObject>();
    final Set<RefObject> sharedLockElements = new HashSet<RefObject>();
    final Set<RefObject> checkoutElements = new HashSet<RefObject>();
    Set<RefObject> writeAccessElements = new HashSet<RefObject>();
    Set<RefObject> changeableElements = new HashSet<RefObject>();

    try {
      // Sperren aller Elemente ist unerheblich fuer Berechtigungen.
      final MDFOutermostPackage outermostContainer = ((MDFObject) objects
          .iterator().next()).mdfGetOutermostPackage();
      ((MDFOutermostPackageImpl) outermostContainer).runAuthorityManagementDisabled(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          LockElementCollector.collectElements(objects, lockElements, sharedLockElements);
          return null;
        }
      });
    }
    catch (final Exception e) {
      throw new RuntimeException("Failed to fill elements to lock");
    }

    for (final RefObject object : objects) {
      // Container muss ausgecheckt sein, damit geloescht werden kann
      final RefObject container = object.refImmediateComposite();
      if (container != null) {
        // A container that is itself being deleted needs no checkout. Only an outside container
        // must be checked out, writable and changeable. In that case the object itself also needs
        // write access and must be changeable.
        if (!objects.contains(container)) {
          checkoutElements.add(container);
          writeAccessElements.add(container);
          changeableElements.add(container);
          writeAccessElements.add(object);
          changeableElements.add(object);
        }
      }
      // Es muessen alle Verknuepfungs-Relationen aufgeloest werden,
      // bei becomesMan-Relationen muss das Ziel ausgecheckt werden
      Map<String, Object> relations = new HashMap<String, Object>();
      ((MDFObject) object).mdfGetReferences(relations);
      IMDFMetaModelInfo metaModelInfo = ((MDFObject) object)
          .mdfGetOutermostPackage().getBridge().getMetamodelDependantStorage();
      for (Iterator<Entry<String, Object>> relIter = relations.entrySet()
          .iterator(); relIter.hasNext();) {
        final Entry<String, Object> entry = relIter.next();
        final Object end = entry.getValue();
        // A null end means there is no link to dissolve, so it adds no requirement.
        if (end == null) {
          continue;
        }

        // Reference keys are shortened before the relation info is looked up, because the map from
        // mdfGetReferences can hold qualified names.
        String relationName = MDFObjectUtil.shortenName(entry.getKey());
        final MDFObject source = (MDFObject) object;
        MDFClass clazz = source.mdfGetClass();
        MDFRelationInfo relationInfo = clazz
            .mdfGetRelationInfo(relationName);
        String oppositeRelationName = metaModelInfo
            .getOppositeRelationName(source, relationName);
        boolean becomesMan = metaModelInfo
            .isTypeOfEndOrRequiresCheckin(oppositeRelationName);
        final boolean isTargetMultiple = relationInfo.isToTargetMultiple();
        final boolean isSourceMultiple = relationInfo.isToSourceMultiple();
        final boolean isSourceOrdered = relationInfo.isToSourceIsOrdered();
        final boolean isSourceComposite = relationInfo
            .isToSourceIsComposite();
        final boolean isTargetComposite = relationInfo
            .isToTargetIsComposite();

        Collection<RefObject> targets;
        targets = toRefObjectCollection(end);
        for (RefObject target : targets) {

          // bei nicht kompositionsgesteuerten Relationen muss der gemeinsame
          // Parent ausgecheckt sein
          if (!isTargetComposite && !isSourceComposite) {
            final MDFObject parent = MDFObjectUtil.findNearestCommonParent((MDFObject) object,
                (MDFObject) target);
            if (!objects.contains(parent)) {
              checkoutElements.add(parent);
            }
          }

          // is there any not null and a relevant un-mandatory relation?
          if ((isTargetMultiple && !isSourceMultiple)
              || (isTargetMultiple && isSourceMultiple && isSourceOrdered)) {

            if (becomesMan && !objects.contains(target)) {
              // the target has to be checked out
              checkoutElements.add(target);
            }
          }
        }
      }
    }

    // Only the roots of the selection get TREE_LOCKED, so a selected child under a selected parent
    // does not need a tree lock of its own. For example, deleting A and its child B requires
    // TREE_LOCKED on A only.
    Set<RefObject> ms = MDFObjectUtil.extractRoots(objects);

    // jetzt gesammelten Nummernkreis-Status in Map
    if (objects.size() > 0) {
      // All required states go under the context ID of the first object. This assumes every object
      // in the collection belongs to the same context.
      String contextID = MDFContextUtil
          .getContextID((MDFBaseObject) objects.iterator().next());
      ModifiableStateUtil.mergeRequiredStates(allRequiredStates,
          ms, ModifiableState.TREE_LOCKED,
          contextID);

      // Sonderbehandlung der lock-Elemente: Der Baum wird hier separat behandelt
      lockElements.removeAll(objects);
      sharedLockElements.removeAll(objects);

      ModifiableStateUtil.mergeRequiredStates(allRequiredStates,
          lockElements,
          ModifiableState.LOCKED,
          contextID);
      ModifiableStateUtil.mergeRequiredStates(allRequiredStates,
          sharedLockElements,
          ModifiableState.SHARED_LOCKED,
          contextID);
      ModifiableStateUtil.mergeRequiredStates(allRequiredStates,
          checkoutElements,
          ModifiableState.CHECKED_OUT, contextID);
      ModifiableStateUtil
      .mergeRequiredStates(allRequiredStates,
          writeAccessElements,
          ModifiableState.WRITE_ACCESS, contextID);
      ModifiableStateUtil.mergeRequiredStates(allRequiredStates,
          changeableElements,
          ModifiableState.CHANGEABLE, contextID);
    }

    return allRequiredStates;
  }

  private static Collection<RefObject> toRefObjectCollection(Object end) {
    // Multi-valued ends arrive as feature lists and single ends as a single RefObject. Any other
    // value yields an empty set, and duplicate targets collapse into one.
    HashSet<RefObject> targetsRefs = new HashSet<RefObject>();
    if (end instanceof MDFFeatureListImpl) {
      targetsRefs
          .addAll((MDFFeatureListImpl) end);
    }
    else if (end instanceof RefObject) {
      targetsRefs.add((RefObject) end);
    }
    return targetsRefs;
  }

  /**
   * Liefert eine Kopie der Elemente ab dem uebergebenen Index.
   * 
   * @param elements
   *          Die geordneten Elemente
   * @param index
   *          Der Einfuegeindex
   * @return Die Elemente ab dem Index oder eine leere Liste
   */
  public static <T_Elementtype> List<T_Elementtype> getOrderedElementsToRegardForInsertion(
      final List<T_Elementtype> elements, final int index) {
    List<T_Elementtype> result = Collections.emptyList();
    if (elements != null) {
      final List<T_Elementtype> copy = new ArrayList<T_Elementtype>(elements);
      // An index equal to the size yields an empty sublist. For example, with 3 elements and index
      // 1, the elements at positions 1 and 2 are returned. The sublist is a view of the copy, so
      // the caller's list is never affected.
      if (copy.size() >= index) {
        result = copy.subList(index, copy.size());
      }
    }
    return result;
  }

  /**
   * Liefert die Stati eines Objekts aus der uebergebenen Map.
   * 
   * @param object
   *          Das Objekt
   * @param stateMap
   *          Die Map mit den Stati
   * @return Die Stati des Objekts
   */
  public static Set<ModifiableState> getModifiableStatesFromStateMap(final MDFObject object,
      final Map<ModifiableObjectWrapper, Set<ModifiableState>> stateMap) {
    if (stateMap != null) {
      // A non-null map without this object returns null, not an empty set. Only a null map yields
      // the empty set.
      return stateMap.get(new ModifiableObjectWrapper(object));
    }
    return Collections.emptySet();
  }

  public static ModifiableObjectWrapper getModifiableWrapperFor(final RefObject object) {
    return new ModifiableObjectWrapper((MDFObject) object);
  }

  public static ModifiableObjectWrapper getModifiableWrapperFor(final RefObject object,
      final String attributeName) {
    return new ModifiableObjectWrapper((MDFObject) object, attributeName);
  }

  /**
   * Determines required modifiable states for relation creation between
   * instances of the given classes.
   * 
   * @param outermost
   *          the outermost package
   * @param sourceClass
   *          the source class
   * @param relationName
   *          relation Name
   * @param targetClass
   *          the target class
   * @return the required states
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
      final MDFOutermostPackage outermost, final Class<? extends MDFObject> sourceClass,
      final String relationName, final Class<? extends MDFObject> targetClass) {
    return getRequiredModifiableStatesForRelations(MDFObjectUtil.getMDFClass(outermost, sourceClass),
        relationName, MDFObjectUtil.getMDFClass(outermost, targetClass));
  }

  /**
   * Determines required modifiable states for relation creation between
   * instances of the given classes.
   * 
   * @param sourceClass
   *          the source class
   * @param relationName
   *          relation Name
   * @param targetClass
   *          the target class
   * @return the required states
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
      final MDFClass sourceClass, final String relationName, final MDFClass targetClass) {
    final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    // For class-level creation, both relation ends and both classes need only WRITE_ACCESS, plus
    // the type-of states when either end is isTypeOf.
    ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
        new ModifiableObjectWrapper(sourceClass, relationName), EnumSet.of(ModifiableState.WRITE_ACCESS));
    ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
        new ModifiableObjectWrapper(targetClass, getOppositeRelationName(sourceClass, relationName)),
        EnumSet.of(ModifiableState.WRITE_ACCESS));
    ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
        new ModifiableObjectWrapper(sourceClass), EnumSet.of(ModifiableState.WRITE_ACCESS));
    ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
        new ModifiableObjectWrapper(targetClass), EnumSet.of(ModifiableState.WRITE_ACCESS));
    if (isTypeOfRelation(sourceClass, relationName)) {
      ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
          getRequiredTypeOfStates(sourceClass, relationName, targetClass));
    }
    return requiredStates;
  }

  /**
   * Ermittelt die Stati, die die Quelle einer Relation benoetigt.
   * 
   * @param source
   *          Quelle der Relation
   * @param relationName
   *          Name der Relation
   * @return die benoetigten Stati
   */
  private static Set<ModifiableState> getRequiredSourceStates(final MDFObject source,
      final String relationName) {
    final boolean isSourceComposite = ((MDFClass) source.refGetClass())
        .mdfGetRelationInfo(relationName).isToSourceIsComposite();
    final Set<Lock> locks = MDFAccessUtility.getRequiredLocks(source, relationName);
    // Source states start from the writeable states, add the lock kind the relation requires
    // (exclusive before shared), and add CHECKED_OUT when the source end is composite.
    final EnumSet<ModifiableState> sourceStates = EnumSet.copyOf(ModifiableState.WRITEABLE);
    if (locks.contains(Lock.SOURCE)) {
      sourceStates.add(ModifiableState.LOCKED);
    }
    else if (locks.contains(Lock.SOURCE_SHARED)) {
      sourceStates.add(ModifiableState.SHARED_LOCKED);
    }
    if (isSourceComposite) {
      sourceStates.add(ModifiableState.CHECKED_OUT);
    }
    return sourceStates;
  }

  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
      final MDFObject source, final String relationName, final Class<? extends MDFObject> targetClass) {
    return getRequiredModifiableStatesForRelations(source, relationName,
        MDFObjectUtil.getMDFClass(source.mdfGetOutermostPackage(), targetClass));
  }

  /**
   * Determines required modifiable states for relation creation from an
   * artefact to a new instance of the given class.
   * 
   * @param source
   *          artefact where relation starts
   * @param relationName
   *          relation Name
   * @param targetClass
   *          the class of the target
   * @return the required states
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
      final MDFObject source, final String relationName, final MDFClass targetClass) {
    final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    final IMDFMetaModelInfo metaModelInfo = ((IMDFModelBridge) source.mdfGetOutermostPackage()
        .getModelBridge()).getMetamodelDependantStorage();
    final MDFRelationInfo relationInfo = ((MDFClass) source.refGetClass()).mdfGetRelationInfo(relationName);
    final Set<ModifiableState> sourceStates = getRequiredSourceStates(source, relationName);
    // For composite source ends, the source, both relation ends and the new target class need the
    // listed states. If the source is reused, the counterpart of the source inside each reuse's
    // container needs the same source states.
    if (relationInfo.isToSourceIsComposite()) {
      ModifiableStateUtil.mergeRequiredStates(requiredStates, source, sourceStates);
      ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
          new ModifiableObjectWrapper(source, relationName), EnumSet.of(ModifiableState.WRITE_ACCESS));
      final String oppositeName = resolveOppositeRelationName(metaModelInfo, source, relationName);
      ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
          new ModifiableObjectWrapper(targetClass, oppositeName), EnumSet.of(ModifiableState.WRITE_ACCESS));
      ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
          new ModifiableObjectWrapper(targetClass), EnumSet.of(ModifiableState.WRITE_ACCESS));
      if (MDFObjectUtil.isReUsed(source)) {
        ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
            new ModifiableObjectWrapper(targetClass), EnumSet.of(ModifiableState.REUSABLE));
      }
      if (MDFObjectUtil.isReUsed(source)) {
        ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
            new ModifiableObjectWrapper(targetClass), EnumSet.of(ModifiableState.REUSABLE));
      }
      if (MDFObjectUtil.isReUsed(source)) {
        // Die Reuses der Quelle benoetigen dieselben Stati
        for (final MDFObject reuse : MDFObjectUtil.getReUsesOfObject(source, false)) {
          ModifiableStateUtil.mergeRequiredStates(requiredStates,
              MDFObjectUtil.findReuseInContainer(reuse.mdfGetMDFContainer(), source), sourceStates);
        }
        return requiredStates;
      }
      return requiredStates;
    }
    // For isTypeOf relations, the relation end is put directly with WRITE_ACCESS before the
    // type-of states are merged in.
    if (isTypeOfRelation(source, relationName)) {
      requiredStates.put(new ModifiableObjectWrapper(source, relationName),
          EnumSet.of(ModifiableState.WRITE_ACCESS));
      ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
          getRequiredTypeOfStates(source, relationName, targetClass));
    }
    ModifiableStateUtil.mergeRequiredStates(requiredStates, source, sourceStates);
    ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
        new ModifiableObjectWrapper(source, relationName), EnumSet.of(ModifiableState.WRITE_ACCESS));
    ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
        new ModifiableObjectWrapper(targetClass), EnumSet.of(ModifiableState.WRITE_ACCESS));
    return requiredStates;
  }

  /**
   * Determines required modifiable states for relation creation.
   * 
   * Caution: Doesn't check reuse relations
   * 
   * @param source
   *          artefact where relation starts
   * @param relationName
   *          relation Name
   * @param target
   *          artefact where relation ends, may be null
   * @return the required states
   */
  @Deprecated
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelation(
      final MDFObject source, final String relationName, final MDFObject target) {
    final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    final MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(relationName);
    final boolean isTargetComposite = relationInfo.isToTargetIsComposite();
    final boolean isTargetTypeOf = relationInfo.isToTargetIsTypeOf();
    final Set<Lock> locks = MDFAccessUtility.getRequiredLocks(source, relationName);
    final EnumSet<ModifiableState> sourceStates = EnumSet.copyOf(ModifiableState.WRITEABLE);
    if (locks.contains(Lock.SOURCE)) {
      sourceStates.add(ModifiableState.LOCKED);
    }
    else if (locks.contains(Lock.SOURCE_SHARED)) {
      sourceStates.add(ModifiableState.SHARED_LOCKED);
    }
    if (isTargetComposite || isTargetTypeOf) {
      sourceStates.add(ModifiableState.CHECKED_OUT);
    }
    // This and the later put calls replace any existing entry instead of merging. The target's
    // entry is therefore fully defined by targetStates, and the lock-only entry set just before it
    // is overwritten.
    requiredStates.put(new ModifiableObjectWrapper(source), sourceStates);
    if (target != null) {
      ModifiableStateUtil.mergeRequiredStates(requiredStates,
          MDFObjectUtil.findNearestCommonParent(source, target),
          Collections.singletonList(ModifiableState.CHECKED_OUT));
      final boolean isSourceComposite = relationInfo.isToSourceIsComposite();
      final boolean isSourceTypeOf = relationInfo.isToSourceIsTypeOf();
      if (locks.contains(Lock.TARGET)) {
        requiredStates.put(new ModifiableObjectWrapper(target), ModifiableState.LOCKED_ONLY);
      }
      else if (locks.contains(Lock.TARGET_SHARED)) {
        requiredStates.put(new ModifiableObjectWrapper(target), ModifiableState.SHARED_LOCKED_ONLY);
      }
      final EnumSet<ModifiableState> targetStates = EnumSet.copyOf(ModifiableState.WRITEABLE);
      if (locks.contains(Lock.TARGET)) {
        targetStates.add(ModifiableState.LOCKED);
      }
      else if (locks.contains(Lock.TARGET_SHARED)) {
        targetStates.add(ModifiableState.SHARED_LOCKED);
      }
      if (isSourceComposite || isSourceTypeOf) {
        targetStates.add(ModifiableState.CHECKED_OUT);
      }
      requiredStates.put(new ModifiableObjectWrapper(target), targetStates);
    }
    return requiredStates;
  }

  /**
   * Determines required modifiable states for relation creation between two
   * artefacts, including the reuses.
   * 
   * @param source
   *          artefact where relation starts
   * @param relationName
   *          relation Name
   * @param target
   *          artefact where relation ends
   * @return the required states
   */
  public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(
      final MDFObject source, final String relationName, final MDFObject target) {
    final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    if (source != null && target != null) {
      final MDFRelationInfo relationInfo = ((MDFClass) source.refGetClass()).mdfGetRelationInfo(relationName);
      final String oppositeName = getOppositeRelationName(source, relationName);
      // The target needs the states it would need as the source of the opposite relation.
      ModifiableStateUtil.mergeRequiredStates(requiredStates, target,
          getRequiredSourceStates(target, oppositeName));
      ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
          new ModifiableObjectWrapper(source, relationName), EnumSet.of(ModifiableState.WRITE_ACCESS));
      ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
          new ModifiableObjectWrapper(target, oppositeName), EnumSet.of(ModifiableState.WRITE_ACCESS));
      if (isTypeOfRelation(source, relationName)) {
        ModifiableStateUtil.mergeRequiredStatesForWrapper(requiredStates,
            getRequiredTypeOfStates(source, relationName, target));
      }
      final boolean isSourceComposite = relationInfo.isToSourceIsComposite();
      final boolean isTargetComposite = relationInfo.isToTargetIsComposite();
      ModifiableStateUtil.mergeRequiredStates(requiredStates, source,
          getRequiredSourceStates(source, relationName));
      // For non-composite relations, the reuse propagation applies only when source, target and
      // their common parent are all reused. The source and target copies in each reuse of the
      // parent then need the same states.
      if (!isSourceComposite && !isTargetComposite) {
        // Bei wiederverwendeten Elementen gelten die Stati fuer alle Reuses
        if (MDFObjectUtil.isReUsed(source) && MDFObjectUtil.isReUsed(target)) {
          final MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(source, target);
          if (MDFObjectUtil.isReUsed(commonParent)) {
            final Set<ModifiableState> sourceStates = requiredStates.get(new ModifiableObjectWrapper(source));
            final Set<ModifiableState> targetStates = requiredStates.get(new ModifiableObjectWrapper(target));
            for (final MDFObject reuse : MDFObjectUtil.getReUsesOfObject(commonParent)) {
              ModifiableStateUtil.mergeRequiredStates(requiredStates,
                  MDFObjectUtil.findReuseInContainer(reuse.mdfGetMDFContainer(), source), sourceStates);
              ModifiableStateUtil.mergeRequiredStates(requiredStates,
                  MDFObjectUtil.findReuseInContainer(reuse.mdfGetMDFContainer(), target), targetStates);
            }
            return requiredStates;
          }
        }
        return requiredStates;
      }
      MDFObject owner = source;
      MDFObject other = target;
      // The composite owner is the source unless the target end is composite. When the owner is
      // reused, the other side must be REUSABLE and every reuse of the owner needs the owner's
      // states.
      if (isTargetComposite) {
        owner = target;
        other = source;
      }
      final Set<ModifiableState> ownerStates = requiredStates.get(new ModifiableObjectWrapper(owner));
      if (MDFObjectUtil.isReUsed(owner)) {
        ModifiableStateUtil.mergeRequiredStates(requiredStates, other, EnumSet.of(ModifiableState.REUSABLE));
        for (final MDFObject reuse : MDFObjectUtil.getReUsesOfObject(owner, false)) {
          ModifiableStateUtil.mergeRequiredStates(requiredStates, reuse, ownerStates);
        }
        return requiredStates;
      }
      return requiredStates;
    }
    // Both ends are required; a null source or target is rejected with an exception.
    throw new RuntimeException("Source and Target should be set, otherwise there could no relation be created between them.");
  }

  /**
   * Prueft, ob die Relation eine isTypeOf-Relation ist.
   * 
   * @param featured
   *          Objekt oder Klasse der Quelle
   * @param relationName
   *          Name der Relation
   * @return true, falls eine der Seiten isTypeOf ist
   */
  private static boolean isTypeOfRelation(final MDFFeatured featured, final String relationName) {
    MDFClass clazz = null;
    if (featured instanceof MDFObject) {
      clazz = (MDFClass) ((MDFObject) featured).refGetClass();
    }
    else if (featured instanceof MDFClass) {
      clazz = (MDFClass) featured;
    }
    if (clazz != null) {
      final MDFRelationInfo relationInfo = clazz.mdfGetRelationInfo(relationName);
      final boolean isTargetTypeOf = relationInfo.isToTargetIsTypeOf();
      final boolean isSourceTypeOf = relationInfo.isToSourceIsTypeOf();
      if (!isTargetTypeOf && !isSourceTypeOf) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Ermittelt die benoetigten Stati fuer eine isTypeOf-Relation.
   * 
   * @param featured
   *          Objekt oder Klasse der Quelle
   * @param relationName
   *          Name der Relation
   * @param other
   *          Objekt oder Klasse des Ziels
   * @return die benoetigten Stati
   */
  private static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredTypeOfStates(
      final MDFFeatured featured, final String relationName, final MDFFeatured other) {
    final Map<ModifiableObjectWrapper, Set<ModifiableState>> requiredStates = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
    MDFClass clazz = null;
    if (featured instanceof MDFObject) {
      clazz = (MDFClass) ((MDFObject) featured).refGetClass();
    }
    else if (featured instanceof MDFClass) {
      clazz = (MDFClass) featured;
    }
    if (clazz != null) {
      final MDFRelationInfo relationInfo = clazz.mdfGetRelationInfo(relationName);
      final boolean isTargetTypeOf = relationInfo.isToTargetIsTypeOf();
      final boolean isSourceTypeOf = relationInfo.isToSourceIsTypeOf();
      if (isTargetTypeOf || isSourceTypeOf) {
        final EnumSet<ModifiableState> typedStates = EnumSet.copyOf(ModifiableState.EDITABLE_VERSION);
        final Set<ModifiableState> typeStates = EnumSet.copyOf(ModifiableState.WRITEABLE);
        MDFFeatured typedElement = featured;
        MDFFeatured typeElement = other;
        // The typed element needs EDITABLE_VERSION, and the type element needs the writeable
        // states plus a lock. A complex type that is checked out needs LOCKED and CHECKED_OUT, and
        // one that is not checked out needs SHARED_LOCKED. A complex type given as a class gets no
        // lock, and any other type needs SHARED_LOCKED.
        if (isTargetTypeOf) {
          typedElement = other;
          typeElement = featured;
        }
        if (MDFObjectUtil.isComplexType((MofClass) typeElement.refMetaObject())) {
          if (typeElement instanceof MDFObject) {
            if (((MDFObject) typeElement).isCheckedout()) {
              typeStates.add(ModifiableState.LOCKED);
              typeStates.add(ModifiableState.CHECKED_OUT);
            }
            else {
              typeStates.add(ModifiableState.SHARED_LOCKED);
            }
          }
        }
        else {
          typeStates.add(ModifiableState.SHARED_LOCKED);
        }
        if (typedElement instanceof MDFObject) {
          requiredStates.put(new ModifiableObjectWrapper((MDFObject) typedElement), typedStates);
        }
        else {
          requiredStates.put(new ModifiableObjectWrapper((MDFClass) typedElement), typedStates);
        }
        if (typeElement instanceof MDFObject) {
          requiredStates.put(new ModifiableObjectWrapper((MDFObject) typeElement), typeStates);
        }
        else {
          requiredStates.put(new ModifiableObjectWrapper((MDFClass) typeElement), typeStates);
        }
      }
    }
    return requiredStates;
  }

  private static String getOppositeRelationName(final MDFFeatured featured, final String relationName) {
    return resolveOppositeRelationName(((IMDFModelBridge) featured.mdfGetOutermostPackage().getModelBridge())
        .getMetamodelDependantStorage(), featured, relationName);
  }

  /**
   * Liefert den kurzen Namen der Gegenrelation (ohne qualifizierenden Praefix).
   */
  private static String resolveOppositeRelationName(final IMDFMetaModelInfo metaModelInfo,
      final MDFFeatured featured, final String relationName) {
    final String oppositeName = metaModelInfo.getOppositeRelationName(
        (MofClass) featured.refMetaObject(), relationName);
    if (oppositeName != null) {
      // The qualifying prefix is cut off at the last dot. For example, "a.b.role" becomes "role",
      // and a name with no dot is returned as is.
      final int lastDot = oppositeName.lastIndexOf(".");
      if (lastDot >= 0) {
        return oppositeName.substring(lastDot + 1, oppositeName.length());
      }
      return oppositeName;
    }
    return null;
  }

  public static boolean areArtefactAndReusesWriteable(final MDFObject artefact) {
    return areArtefactAndReusesWriteable(artefact, true);
  }

  /**
   * Prueft, ob alle Reuses des Artefakts Schreibzugriff haben.
   */
  public static boolean areArtefactAndReusesWriteable(final MDFObject artefact,
      final boolean includeArtefact) {
    // A single reuse without write access makes the whole check fail. With includeArtefact set,
    // the artefact itself is checked as well.
    for (final MDFObject reuse : MDFObjectUtil.getReUsesOfObject(artefact, includeArtefact)) {
      if (!reuse.hasWriteAccess()) {
        return false;
      }
    }
    return true;
  }

  public static boolean isAttributeOfArtefactWritableWithReusesCheck(final MDFObject object,
      final String attributeName) {
    return isAttributeOfArtefactWritableWithReusesCheck(object, attributeName, true);
  }

  /**
   * Prueft den Schreibzugriff auf ein Attribut; bei Versions-Attributen muss
   * er auch fuer alle Reuses bestehen.
   */
  public static boolean isAttributeOfArtefactWritableWithReusesCheck(final MDFObject object,
      final String attributeName, final boolean includeArtefact) {
    final AttributeKind ak = object.mdfGetAttributeKind(attributeName);
    // Only version attributes must be writable in every reuse. For other kinds, only the object's
    // own write access is checked.
    if (AttributeKindEnum.VERSION_ATTRIBUTE.equals(ak)) {
      for (final MDFObject reuse : MDFObjectUtil.getReUsesOfObject(object, includeArtefact)) {
        if (!reuse.hasWriteAccess(attributeName)) {
          return false;
        }
      }
      return object.hasWriteAccess(attributeName);
    }
    return object.hasWriteAccess(attributeName);
  }

  public static Set<MDFObject> getMissingCheckoutElements(
      final IExecutionWithIgnoreCheckInStatesAndLocks execution) {
    return getMissingCheckoutElements(execution.getMissingArtefactsStates());
  }

  /**
   * Liefert alle Artefakte, denen der Checked-Out-Status fehlt.
   */
  public static Set<MDFObject> getMissingCheckoutElements(
      final Map<MDFObjectWrapper, EnumSet<ModifiableState>> missingStates) {
    final Set<MDFObject> elements = new HashSet<MDFObject>();
    for (final Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : missingStates.entrySet()) {
      final MDFObject artifact = entry.getKey().getArtifact();
      // Only entries whose missing states include CHECKED_OUT are returned. Duplicate artefacts
      // from several wrappers collapse into one.
      if (entry.getValue().contains(ModifiableState.CHECKED_OUT)) {
        elements.add(artifact);
      }
    }
    return elements;
  }

}
