/*
 * Serializes an MDF outermost package into a binary delta model and merges such a delta back into
 * a local package. Writing starts in the convert overloads, which fill an MDFDeltamodel, and runs
 * through writeDeltaModel. That method emits sections in a fixed sequence: removed, read-only and
 * changed-UUID entries, created and changed objects, no-read-access pairs, relations, key strings,
 * variants, context mappings, UUID/XMIID pairs and implicit check-ins. Reverting first copies a
 * RevertEnvironment into instance fields, then revertInternal reads the sections back, creating or
 * updating objects before relations are rebuilt. Instance fields carry the state between these
 * steps: option flags, XMIID maps, ignore and added sets, and no-read-access collections.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.deltamodel.io.IBinaryWriter;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.bridge.IModelTransformationDetailResult;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.Pair;
import vellavex.utilities.SimpleCache;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GInconsistentContainerTypeStructure;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;
import almeRel.ObjectFlagUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.RunStates;

/**
 * Instances are stateful: a revert stores its environment and option flags in fields, and the
 * collections built during one call are read by later steps and by the getters.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {
  
  /**
   * Static, so setDoNotSetRecrationFlag changes it for every instance. When false, reverts neither
   * add the 8192 bit to the flags considered for undo nor copy the recreated-locally status onto
   * objects.
   */
  private static boolean recreatedFlagEnabled = true;

  /**
   * Read once per instance in init. The value 'all' turns on object and relation tracing,
   * 'composite' turns on only object-level tracing, and anything else or an unset property turns
   * tracing off; case is ignored.
   */
  private static final String TRACE_PROPERTY_NAME = "vellavex.trace.deltaModel.revert";

  private static final String TRACE_ALL_VALUE = "all";

  private static final String TRACE_COMPOSITE_VALUE = "composite";

  /**
   * Variant selector used when no branch is chosen; writeVariants also writes it as the name of a
   * changed variant whose name is null.
   */
  private static final String NO_VARIANT = "-";

  /**
   * Copied from the environment on revert. When true, createRelationChecked builds MDFObjectProxy
   * targets for missing relation ends instead of logging an error, and restoreCompositeChildren
   * inspects unloaded targets.
   */
  private boolean lazyLoadingEnabled = false;

  /**
   * Aktuelle Variante
   */
  private String variantSelector = NO_VARIANT;

  /**
   * Schalter zum Zurücksetzen der Flags für bereits vorhandene Objekte
   */
  private boolean resetFlagsForExistingObjects;

  /**
   * When true, readObjectCreation skips every created object whose status flags carry the 4096
   * bit, leaving it out of the local model.
   */
  private boolean unloadObjectsIfAllowed = false;

  /**
   * In dieser Liste werden die XMIIDS der Objekte gespeichert, die nicht neu angelegt werden sollen, da diese schon
   * existieren.
   */
  private Set<String> objectsToIgnore = new HashSet();

  /**
   * In dieser Liste werden die XMIIDS der hinzugefügten Objekte gespeichert, die in das lokale Modell eingefügt
   * wurden.
   */
  private Set<String> addedObjectXmiids = new HashSet();

  /**
   * Triples of UUID, XMIID and a flag, emitted by writeUuidXmiidPairs: a false flag puts the pair
   * in the added list, true in the changed list. Filled by the convert overload that receives
   * them, or from the package's artifacts when dynamic load is active.
   */
  private Collection<Triple<String, String, Boolean>> uuidXmiidTriples = new ArrayList<>();

  /**
   * XMIIDs reported by MDFDeltaMergeAnalyser; when such a changed object is missing locally,
   * readObjectEntry first tries to create it from the same entry.
   */
  private List<String> addInsteadOfChangeXmiids = new ArrayList<>();

  /**
   * Only allocated by the useXmiIdMapping constructor. readObjectCreation records each delta XMIID
   * with the XMIID actually assigned, mapXmiId consults it, and revertInternal hands it to the
   * merge result.
   */
  private Map<String, String> oldToNewXmiIds;

  /**
   * Memo for isVisibleObject. Results are stored for objects lacking read access and for objects
   * whose visibility was derived from an ancestor; direct root hits are recomputed each time.
   */
  private Map<MDFObject, Boolean> authorizationCache = new HashMap<>();
  private AuthorityMngMode authorityMode;
  private boolean useXmiIdMapping = false;
  /**
   * Recreated at the start of every write and every revert. While writing, created or changed
   * objects that are not emitted add their UUID and parent UUID here, and writeDeltaBody emits the
   * set last. While reverting, readNoReadAccessEntry fills it and markInvisibleReuses consumes it.
   */
  private Collection<Pair<String, String>> noReadAccessPairs; // List < Pair< UUID, VID > >
  /**
   * XMIIDs, after mapXmiId, of relation targets the delta flags as unreadable;
   * ForwardRelationsIterator.addRelation fills it and createRelationChecked turns such missing
   * targets into proxies.
   */
  private java.util.HashSet<String> noReadAccessTargets; // XMIIDs of relation targets without read access
  /**
   * Selects the proxy type for targets in noReadAccessTargets: true creates an MDFObjectProxy,
   * false an MDFNoReadAccessProxy.
   */
  private boolean replaceNoReadAccessProxies;
  /**
   * When true, a created object whose XMIID already exists locally is added to objectsToIgnore and
   * only its reuse flags are adjusted.
   */
  private boolean ignoreExistingObjects;
  /**
   * When true, readObjectEntry applies attribute changes through updateAttributesWithAuthority,
   * that is inside runWithTemporaryEnabledAuthority.
   */
  private boolean revertAttributesWithAuthority;
  /**
   * When true, a proxy made for a missing target is loaded at once through the database instead of
   * being linked as an unresolved proxy.
   */
  private boolean resolveProxiesByLazyLoading;

  /**
   * Lets readObjectCreation return false for a re-read entry whose XMIID exists locally, so
   * readObjectEntry continues and treats the object as changed.
   */
  private boolean acceptIdenticalObjects;

  /**
   * Gate for isDefaultValue; when false, local attributes missing from the delta are reset even if
   * they already hold their default.
   */
  private boolean checkForDefaultValues;

  /**
   * When true, objects locked by the current user keep their local state: their entries are
   * skipped and their relation memberships are preserved.
   */
  private boolean mergeObjectWhenLocked;

  /**
   * Bounded cache of isTypeOfRelation results keyed by package string, source class and role; 2000
   * is the capacity passed to SimpleCache.
   */
  private SimpleCache<Boolean> relationCache = new SimpleCache<>(2000);

  /**
   * When false, configuration-kind attributes are neither reset nor updated by updateAttributes.
   */
  private boolean overwriteContextAttributes;

  /**
   * Set by init from the trace system property; traceRelations additionally enables logging of
   * non-composite relation creation.
   */
  private boolean traceEnabled;
  private boolean traceRelations;

  /**
   * XMIID remapping used during a revert. It is the environment's own map, not a copy, so entries
   * that readObjectEntry adds when it matches a local object by UUID are visible to the caller
   * afterwards.
   */
  private Map<String, String> currentOldToNewXmiIds = new HashMap<>();

  /**
   * Set at the start of revertWithEnvironment and read by setObjectFlags, hasIgnoredRelation,
   * isAttributeIgnored and revertInternal; it is null until the first revert.
   */
  private RevertEnvironment revertEnvironment = null;

  /**
   * Filters which objects and relation targets are written; if relevantArtifactsFound is false
   * after writing, writeDeltaModel returns a CANCEL status.
   */
  private IConversionStrategy conversionStrategy = new DefaultConversionStrategy();

  /**
   * List of XMIIDs
   */
  private Collection<String> noReadAccessProxiesToResolve = new java.util.HashSet<>();

  /**
   * Old root UUIDs whose object was not present when their changed-UUID pair was read;
   * refreshReusedRoots marks outdated reuses for them after all objects are in place.
   */
  private Collection<String> reusedRootsToRefresh = new java.util.HashSet<>();
  /**
   * When true, a relation whose target can neither be found nor proxied is dropped silently
   * instead of being logged as an error.
   */
  private boolean ignoreMissingRelationEnds;

  /**
   * When true, a checked-out, revision-only UUID change marks the other instances of the reusable
   * container as no longer newest.
   */
  private boolean newFlagForReusedObjects = false;

  /**
   * Per metaclass, caches the Attribute found for a short attribute name, so defaultAttributeValue
   * need not repeat the metamodel lookup.
   */
  private Map<MofClass, Map<String, Attribute>> attributeCache = new HashMap<>();

  /**
   * Recreated by each revertInternal run. Holds XMIIDs of objects that were created, updated or
   * skipped as ignored; relation restoring uses it to tell which relation ends belong to this
   * delta.
   */
  private Set<String> changedAndAddedXmiids;

  /**
   * Uses the default conversion strategy and no XMIID mapping; oldToNewXmiIds stays null.
   */
  public MDFDeltaModelBinaryTransformation() {
    this.init();
  }

  /**
   * The strategy is assigned after init, replacing the default that accepts every object.
   */
  public MDFDeltaModelBinaryTransformation(IConversionStrategy conversionStrategy) {
    init();
    this.conversionStrategy = conversionStrategy;
  }

  /**
   * Only constructor that allocates oldToNewXmiIds, which mapXmiId and readObjectCreation need
   * when useXmiIdMapping is true.
   */
  public MDFDeltaModelBinaryTransformation(boolean useXmiIdMapping) {
    init();
    this.useXmiIdMapping = useXmiIdMapping;
    this.oldToNewXmiIds = new HashMap<>();
  }

  /**
   * Called by every constructor, so the trace setting is fixed when the instance is built and
   * later property changes have no effect on it.
   */
  private void init() {
    String traceType = System.getProperty(TRACE_PROPERTY_NAME);
    if (TRACE_ALL_VALUE.equalsIgnoreCase(traceType)) {
      traceEnabled = true;
      traceRelations = true;
    } else if (TRACE_COMPOSITE_VALUE.equalsIgnoreCase(traceType)) {
      traceEnabled = true;
      traceRelations = false;
    } else {
      traceEnabled = false;
      traceRelations = false;
    }
  }

  /**
   * Stores the given triples before writing so writeUuidXmiidPairs emits them. finish runs inside
   * the try, so any exception from writing or finishing is logged and returned as an ERROR status
   * instead of being thrown.
   */
  public IStatus convert(IDeltaModel format, MDFOutermostPackage converter,
      AuthorityMngMode authorityMode, IBinaryModelWrapper binaryModel,
      Collection<Triple<String, String, Boolean>> uuidXmiidPairs) {
    try {
      IBinaryWriter writer = binaryModel.createWriter();
      this.uuidXmiidTriples = uuidXmiidPairs;
      IStatus status = writeDeltaModel(format, converter, authorityMode, writer, false);
      writer.finish();
      return status;
    } catch (Exception e) {
      Log.logException("Error during conversion to binary form", e);
      return new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
    }
  }

  /**
   * Returns the live set filled by readObjectCreation, not a snapshot.
   */
  @Override
  public Set<String> getAddedObjectXmiids() {
    return this.addedObjectXmiids;
  }

  /**
   * Null until a revert reaches the object stream; afterwards it is the set built by that revert.
   */
  public Set<String> getChangedAndAddedObjectXmiids() {
    return changedAndAddedXmiids;
  }

  @Override
  public IStatus convert(IOutermostPackage<MDFObject> converter, IBinaryModelWrapper binaryModel) {
    return convert(converter, binaryModel, NO_VARIANT);
  }

  /**
   * Treats every UUID the package knows as newly created, so the result is a complete snapshot;
   * variants and context replacements are copied too. variantSelector is reset to NO_VARIANT
   * because it is written into the model info.
   */
  public IStatus convert(IOutermostPackage<MDFObject> converter, IBinaryModelWrapper binaryModel,
      AuthorityMngMode authorityMode) {
    this.variantSelector = NO_VARIANT;
    IDeltaModel deltaModel = new MDFDeltamodel();
    ((MDFDeltamodel) deltaModel)
        .addUUIDsOfCreatedObjects(((MDFOutermostPackage) converter).getUUID2MDFObject().keySet());
    ((MDFDeltamodel) deltaModel)
        .addToChangedVariants(((MDFOutermostPackage) converter).getBranchesUuid2NameMap());
    ((MDFDeltamodel) deltaModel).addToContextUUIDToReplacement(
        ((MDFOutermostPackage) converter).getContextUUIDReplacementsMap());
    return convert(deltaModel, converter, authorityMode, binaryModel, false);

  }

  /**
   * Same full snapshot as above, but the branch UUID is written as variant selector and authority
   * management is enabled, so invisible objects become no-read-access entries.
   */
  @Override
  public IStatus convert(IOutermostPackage<MDFObject> converter, IBinaryModelWrapper binaryModel,
      String branchUUID) {
    this.variantSelector = branchUUID;
    IDeltaModel deltaModel = new MDFDeltamodel();
    ((MDFDeltamodel) deltaModel)
        .addUUIDsOfCreatedObjects(((MDFOutermostPackage) converter).getUUID2MDFObject().keySet());
    ((MDFDeltamodel) deltaModel)
        .addToChangedVariants(((MDFOutermostPackage) converter).getBranchesUuid2NameMap());
    ((MDFDeltamodel) deltaModel).addToContextUUIDToReplacement(
        ((MDFOutermostPackage) converter).getContextUUIDReplacementsMap());
    return convert(deltaModel, converter, AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED, binaryModel,
        false);
  }

  /**
   * Snapshot of one subtree: the object and all its recursive children are marked as created.
   * Variants and context mappings still come from the whole outermost package.
   */
  public IStatus convert(MDFObject mdfObject, IBinaryModelWrapper binaryModel) {
    variantSelector = NO_VARIANT;
    IDeltaModel deltaModel = new MDFDeltamodel();
    Collection curChildren = new java.util.HashSet<>();
    Collection<String> uuids = new java.util.HashSet<>();

    MDFObjectUtil.getAllChildrenRecursive(mdfObject, curChildren);

    for (RefObject ro : (Collection<RefObject>) curChildren) {
      uuids.add(ro.getUUID());
    }
    uuids.add(mdfObject.getUUID());
    ((MDFDeltamodel) deltaModel).addUUIDsOfCreatedObjects(uuids);
    MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
    ((MDFDeltamodel) deltaModel)
        .addToChangedVariants(outermostPackage.getBranchesUuid2NameMap());
    ((MDFDeltamodel) deltaModel).addToContextUUIDToReplacement(
        outermostPackage.getContextUUIDReplacementsMap());
    return convert(deltaModel, outermostPackage, AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED, binaryModel,
        false);
  }

  /**
   * Fills the delta model from loaded objects only. The filling runs inside the package's run
   * states, so with authority disabled it proceeds without access checks or dynamic loading. The
   * caller owns the writer: it is not finished here.
   */
  public IStatus convert(MDFOutermostPackage converter, IBinaryWriter writer,
      AuthorityMngMode authorityMode) {
    MDFDeltamodel deltaModel = new MDFDeltamodel();
    try {

      Callable<Boolean> initDeltaModel = new Callable<Boolean>() {

        @Override
        public Boolean call() throws Exception {
          deltaModel
              .addUUIDsOfCreatedObjects(converter.getLoadedUUID2MDFObject().keySet());
          Map branchNameMap = converter.getBranchesUuid2NameMap();
          deltaModel.addToChangedVariants(branchNameMap);

          AbstractMultiValueMap contextUUIDReplacementsMap = converter.getContextUUIDReplacementsMap();
          deltaModel.addToContextUUIDToReplacement(contextUUIDReplacementsMap);
          return true;
        }

      };
      List states = new ArrayList<>();
      if (authorityMode.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_DISABLED)) {
        states.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
        states.add(RunStates.DISABLED_DYNAMIC_LOAD);
      }

      converter.runWithStates(initDeltaModel, states, Collections.emptyMap());

      // With active dynamic loading, the package's artifact UUID/XMIID triples replace the current
      // ones, so unloaded artifacts are still written as pairs.
      if ((converter.getDB().getDynamicLoadService() != null)
          && converter.getDB().getDynamicLoadService().isDynamicLoadActive(null)) {
        this.uuidXmiidTriples = ((MDFOutermostPackageImpl) converter).getArtifactsUuidToXmiId();
      }
      return writeDeltaModel(deltaModel, converter, authorityMode, writer, false);
    } catch (Exception e) {
      Log.logException("Error during conversion to binary form", e);
      return new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
    }
  }

  @Override
  public IStatus convert(IDeltaModel format, IOutermostPackage converter,
      IBinaryModelWrapper binaryModel) {
    return convert(format, converter, AuthorityMngMode.AUTHORITY_MANAGEMENT_DISABLED, binaryModel, false);
  }

  /**
   * The writer is finished in finally, also after a failure; an IOException from finish is only
   * logged and does not change the returned status.
   */
  public IStatus convert(IDeltaModel format, IOutermostPackage<MDFObject> converter, AuthorityMngMode authorityMode,
      IBinaryModelWrapper binaryModel, boolean ignoreChanges) {
    IBinaryWriter writer = null;
    try {
      writer = binaryModel.createWriter();
      return writeDeltaModel(format, converter, authorityMode, writer, ignoreChanges);

    } catch (Exception e) {
      Log.logException("Error during conversion to binary form", e);
      return new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
    } finally {
      if (writer != null) {
        try {
          writer.finish();
        } catch (IOException e) {
          Log.logException("Error during conversion to binary form (closing delta model file)", e);
        }
      }
    }
  }

  /**
   * Shared write path. authorityMode is kept in a field because the object and relation writers
   * consult it, and noReadAccessPairs is reset so pairs from an earlier call are not written
   * again. IO, SAX and bridge errors inside the subtask become ERROR statuses, and any other
   * exception is caught outside and turned into one as well.
   */
  private IStatus writeDeltaModel(IDeltaModel format, IOutermostPackage<MDFObject> converter,
      AuthorityMngMode authorityMode, IBinaryWriter writer, boolean ignoreChanges) {
    this.authorityMode = authorityMode;
    noReadAccessPairs = new HashSet();
    IBinaryModelWrapper binaryModel = writer.getBinaryModelWrapper();

    MDFOutermostPackage mdfRoot = (MDFOutermostPackage) converter;
    // The next free numeric ID is stored on the binary model and again in the model info header.
    binaryModel.setNextFreeArtifactId(mdfRoot.getNextFreeNumericID());
    IMDFModelBridge genericExtend =
        (IMDFModelBridge) converter.getModelBridge();

    Callable<IStatus> subtask = new Callable<IStatus>() {

      @Override
      public IStatus call() throws Exception {
        // Works on format.clone(), so the verification and the cleanup of changed UUIDs act on the
        // copy inside runWithLockedDeltaModel.
        MDFDeltamodel tempDeltaModel = (MDFDeltamodel) format.clone();
        return tempDeltaModel.runWithLockedDeltaModel(new Callable<IStatus>() {

          @Override
          public IStatus call() throws Exception {
            writer.writeModelInfo(converter.getMetaModelName(), converter.getMetaModelVersion(),
                MDFDeltaModelBinaryTransformation.this.variantSelector, false,
                ((MDFOutermostPackage) converter).getNextFreeNumericID());
            // Collects XMIID to object for every object written in the body; writeRelations writes
            // relations only for these objects.
            Map<String, MDFObject> writtenObjects = new HashMap<>();
            tempDeltaModel.verifyWithCacheModelWithAuthorityManagementDisabled(mdfRoot);
            tempDeltaModel.cleanupChangedUUIDs();
            try {
              writeFormatVersion(writer, binaryModel.getMajorVersion(),
                  binaryModel.getMinorVersion());
              // writeDeltaBody must come before writeRelations because it fills writtenObjects;
              // the later sections read the delta model and the package only.
              writeDeltaBody(genericExtend, tempDeltaModel, writtenObjects, writer, ignoreChanges);
              writeRelations(mdfRoot, writtenObjects, writer, ignoreChanges);
              writeKeyStrings(writer);
              writeVariants(mdfRoot, tempDeltaModel, writer);
              writeContextMappings(tempDeltaModel, writer);
              writeUuidXmiidPairs(mdfRoot, binaryModel, writer);
              writeImplicitCheckIns(tempDeltaModel, writer);
            } catch (IOException e) {
              return new Status(IStatus.ERROR, "vellavex.mdf", "IO error when convert to binary form", e);
            } catch (SAXException e) {
              return new Status(IStatus.ERROR, "vellavex.mdf", "Syntatic error when convert to binary form", e);
            } catch (GModelBridgeException e) {
              return new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
            }
            // Checked after the full write, so a CANCEL status still comes with a written binary
            // model.
            if (!conversionStrategy.relevantArtifactsFound()) {
              return new Status(IStatus.CANCEL, "vellavex.mdf", "The delta model doesn't contains observed artifacts");
            }
            return Status.OK_STATUS;
          }
        });
      }

    };
    IStatus status = null;
    try {
      // The repository is locked and dynamic loading disabled in every mode. Only the disabled
      // mode adds the authority-off state; the other modes run with authority temporarily switched
      // on.
      List states = new ArrayList<>();
      states.add(RunStates.LOCKED_REPOSITORY);
      states.add(RunStates.DISABLED_DYNAMIC_LOAD);
      if (this.authorityMode.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_DISABLED)) {
        states.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
        status = mdfRoot.runWithStates(subtask, states, Collections.emptyMap());
      } else {
        status = ((MDFOutermostPackageImpl) mdfRoot).runWithTemporaryEnabledAuthority(new ICallable<IStatus, Exception>() {
          @Override
          public IStatus call() throws Exception {
            return mdfRoot.runWithStates(subtask, states, Collections.emptyMap());
          }
        });
      }
    } catch (Exception e) {
      status = new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
    }
    // Logs every non-OK status, including CANCEL.
    if (!status.isOK()) {
      Log.logException(status.getMessage(), status.getException());
    }
    return status;
  }

  /**
   * Finds relations in a binary delta whose target XMIID is neither part of the delta nor present
   * locally. The reader is consumed in layout order: string table, object entries up to the end
   * marker, then relation entries. Runs with authority management disabled; an IOException is
   * logged and rethrown unchecked.
   */
  @Override
  public Collection<OpenAssociationInfo> analyseExternalRelations(final BinaryModelWrapper modelWrapper,
      final IOutermostPackage root) {
    final Set<OpenAssociationInfo> openAssociations = new java.util.HashSet<>();
    final MDFOutermostPackage mdfPackage = (MDFOutermostPackage) root;

    MDFOutermostPackageImpl mdfOpImpl = (MDFOutermostPackageImpl) mdfPackage;
    mdfOpImpl.runAuthorityManagementDisabled(new Runnable() {

      @Override
      public void run() {
        try {
          try (IBinaryReader reader = modelWrapper.createReader()) {
            reader.readStringsByteArray();
            Map<String, ObjectInfo> objectInfos = readObjectInfos(reader);
            collectOpenAssociations(reader, mdfPackage, objectInfos, openAssociations);
          }
        } catch (IOException e) {
          Log.logException("unexpected error while reading/analizing binary-delta", e);
          throw new UncheckedIOException(e);
        }
      }

    });
    return openAssociations;
  }

  /**
   * Minimal data about one object entry of the delta, used to describe the source end of an open
   * association.
   */
  static final class ObjectInfo {
    private String _xmiid;
    private String _uuid;
    private String _name;
    private String _className;

    private ObjectInfo() {}
  }

  /**
   * Scans the object stream. Each negative marker selects an entry type whose data must be read
   * even if unused, so that the reader reaches the next marker. Only -7 and -8 entries, the
   * markers the writer uses for created and changed objects, produce ObjectInfo values, keyed by
   * XMIID. A -1 marker or the first non-negative marker ends the scan.
   */
  private Map<String, ObjectInfo> readObjectInfos(IBinaryReader reader)
      throws IOException {
    Map<String, ObjectInfo> objectInfos = new HashMap<>();
    boolean readTheFile = true;
    int marker;
    // negative markers tag the entries of the binary delta model
    for (marker = reader.readNextType(); (readTheFile) && (marker < 0); marker = reader.getNextMarker()) {
      switch (marker) {
      case -1:
        readTheFile = false;
        break;

      case -20:
        reader.readNoReadAccessMetaData();
        break;

      case -19:
        reader.readReadOnlyMetaData();
        break;

      case -6:
        reader.readRemovedMetaData();
        break;

      case -8:
      case -7: {
        reader.readObjectInfo();
        String uuid = reader.getUuid();
        String xmiid = reader.getObjectName();
        String name = null;
        if (reader.areAttributesFollowed()) {
          while (reader.readNextAttribute()) {
            // Only the qualified name attribute is kept; the literal string 'null' counts as no
            // name.
            if ("vellavex.mm.commoncore.NamedArtefact.name".equals(reader.getAttName())) {
              if (!"null".equals(reader.getAttValue())) {
                name = reader.getAttValue();
              }
            }
          }
        }
        ObjectInfo info = new ObjectInfo();
        info._xmiid = xmiid;
        info._uuid = uuid;
        info._name = name;
        info._className = reader.getObjectClass();
        objectInfos.put(xmiid, info);
        break;
      }

      case -9:
        reader.readChangedUUID();
        break;
      default:
        break;
      }
    }
    return objectInfos;
  }

  /**
   * Walks the relation section. A -2 tag starts the entries of a new source object, a non-negative
   * tag continues the current source, and any other negative marker ends the loop. Targets found
   * among the delta's object infos or locally by XMIID are not open.
   */
  private void collectOpenAssociations(IBinaryReader reader, MDFOutermostPackage mdfPackage, Map<String, ObjectInfo> objectInfos,
      Set<OpenAssociationInfo> openAssociations)
      throws IOException {
    int nextRelTag = reader.readNextRelationBegin();
    while ((nextRelTag == -2) || (nextRelTag >= 0)) {
      if (nextRelTag == -2) {
        reader.readNextRelation();
      } else if (nextRelTag >= 0) {
        reader.readNextRelationContinue(nextRelTag);
      }
      String xmiidTarget = reader.getRelationObject();
      if (!objectInfos.containsKey(xmiidTarget) && (mdfPackage.getElementByXmiId(xmiidTarget) == null)) {
        ObjectInfo sourceObject = objectInfos.get(reader.getSourceObject());

        OpenAssociationInfo info = new OpenAssociationInfo();
        info._sourceClassName = sourceObject._className;
        info._sourceName = sourceObject._name;
        info._sourceXmiid = sourceObject._xmiid;
        info._sourceUuid = sourceObject._uuid;
        info._targetXmiid = xmiidTarget;
        info._targetUuid = reader.getRelationTargetObjectUUID();
        info._targetRevisionId = reader.getRelationTargetRevisionId();
        info._targetRoleName = reader.getRelationName();
        // Marks whether the missing end is tagged isTypeOf or requiresCheckIn, using the cached
        // metamodel check.
        info._typeOfEnd = isRequiredAssociationEnd(mdfPackage, info);

        openAssociations.add(info);
      }

      nextRelTag = reader.readNextRelationBegin();
    }
  }

  private boolean isRequiredAssociationEnd(MDFOutermostPackage mdfPackage, OpenAssociationInfo association) {
    return isTypeOfRelation(mdfPackage, association._sourceClassName, association._targetRoleName);
  }

  // Caching layer
  private boolean isTypeOfRelation(MDFOutermostPackage mdfPackage, String sourceClass, String relation) {
    // The cache key joins package string, class name and role with '$$', so separate packages get
    // separate entries.
    String key = mdfPackage.toString() + "$$" + sourceClass + "$$" + relation;
    boolean isTypeOfRelation;
    if (relationCache.containsKey(key)) {
      isTypeOfRelation = relationCache.get(key);
    } else {
      isTypeOfRelation = computeTypeOfRelation(mdfPackage, sourceClass, relation);
      relationCache.put(key, isTypeOfRelation);
    }
    return isTypeOfRelation;
  }

  /**
   * Resolves the source class's metaclass and searches it and its supertypes breadth-first. For
   * each association end typed by a visited class, the other ends of that association are compared
   * with the short role name. The first matching end decides, returning true only when it carries
   * an isTypeOf or requiresCheckIn tag; no match anywhere gives false.
   */
  private boolean computeTypeOfRelation(MDFOutermostPackage mdfPackage, String className, String roleName) {
    Class<? extends MDFObject> mdfObjectClass =
        ((IModelBridge) mdfPackage.getBridge()).getClassFromLocalName(className).asSubclass(MDFObject.class);
    MofClass mdfSourceClass = (MofClass) mdfPackage.getMetaObjectProxyFromInterface(mdfObjectClass).refMetaObject();
    // A qualified role such as 'A.B.owner' is reduced to 'owner', the form AssociationEnd.getName
    // is compared with.
    int index = roleName.lastIndexOf('.');
    if (index > -1) {
      roleName = roleName.substring(index + 1);
    }

    Set<MofClass> closedNodes = new java.util.HashSet<>();
    LinkedList<MofClass> openNodes = new LinkedList<>();
    openNodes.add(mdfSourceClass);

    while (openNodes.size() > 0) {
      MofClass currentConsumer = openNodes.removeFirst();
      // add returns false for classes already seen, so a supertype reached over two paths is
      // searched only once.
      if (closedNodes.add(currentConsumer)) {
        openNodes.addAll(currentConsumer.getSupertypes());

        for (Object element : currentConsumer.getTypedElements()) {
          if (element instanceof AssociationEnd) {
            for (Object modelElement : ((Association) ((AssociationEnd) element).getContainer()).getContents()) {
              if ((modelElement == element) || (!(modelElement instanceof AssociationEnd))) {
                continue;
              }
              AssociationEnd otherEnd = (AssociationEnd) modelElement;
              if (roleName.equals(otherEnd.getName())) {
                for (Object tagObject : otherEnd.getTag()) {
                  Tag tag = (Tag) tagObject;
                  if ("isTypeOf".equals(tag.getTagId()) || "requiresCheckIn".equals(tag.getTagId())) {
                    return true;
                  }
                }
                return false;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Convenience entry using a default environment with the given XMIID fallback map and
   * root-object redirection pair.
   */
  public DeltaModelMergeResult<MDFDeltamodel> revert(IBinaryModelWrapper binaryModel,
      IOutermostPackage<?> converter, Map<String, String> missingXmiToExistingUuid,
      Pair<String, String> typeUuidOfRootSrcObjectToXmiidOfNewParent) {

    RevertEnvironment environment = RevertEnvironment.createDefaultRevertEnvironment();
    environment.setMissingXmiToExistingUUIDMap(missingXmiToExistingUuid);
    environment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(typeUuidOfRootSrcObjectToXmiidOfNewParent);

    return revertWithEnvironment(binaryModel, (MDFOutermostPackage) converter, environment);
  }

  public DeltaModelMergeResult<MDFDeltamodel> revert(IBinaryModelWrapper binaryModel,
      MDFOutermostPackage converter, RevertEnvironment environment) {
    return revertWithEnvironment(binaryModel, converter, environment);
  }

  /**
   * Wraps revertInternal in the package scopes a merge needs. An empty binary model returns at
   * once without touching the package. For the run, marker-attribute setting is disabled,
   * read-only changes are allowed, and extended move, scope handling and change documentation are
   * switched off. Any Throwable yields MERGE_FAILED_MODEL_UNCHANGED.
   */
  private DeltaModelMergeResult<MDFDeltamodel> revertWithEnvironment(IBinaryModelWrapper binaryModel,
      MDFOutermostPackage converter, RevertEnvironment environment) {
    revertEnvironment = environment;
    if (binaryModel.isEmpty()) {
      DeltaModelMergeResult<MDFDeltamodel> emptyMergeResult = new DeltaModelMergeResult<>(revertEnvironment.deltaModel);
      emptyMergeResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);

      return emptyMergeResult;
    }
    // Saved here and restored in finally, because the environment may switch events off for the
    // merge.
    MDFOutermostPackage.EVENT_POLICY currentEventPol = converter.getEventPolicy();
    try (MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledMarkerAttributeSetting =
        ((MDFOutermostPackageImpl) converter).execWithDisabledMarkerAttributeSetting();
        MDFOutermostPackageImpl.MDFAutoCloseable execWithAllowedReadOnlyChange =
            ((MDFOutermostPackageImpl) converter).execWithAllowedReadOnlyChange()) {
      // Must run before revertInternal: it copies the environment into the fields the readers
      // consult and may extend objectsToIgnore and addInsteadOfChangeXmiids.
      applyRevertEnvironment(environment, converter, binaryModel);
      if (environment.disabledEventPolicy) {
        converter.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
      }
      ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException> subtask =
          new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {

            @Override
            public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
              return ((MDFOutermostPackageImpl) converter)
                  .runWithDisabledExtendedMove(new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
                    @Override
                    public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
                      return converter.getMdfScopeHandler().runWithScopeStates(EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED,
                          IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE),
                          new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
                            @Override
                            public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
                              try (MDFOutermostPackageImpl.MDFAutoCloseable execWithChangeDocumentationDisabled =
                                  ((MDFOutermostPackageImpl) converter).execWithChangeDocumentationDisabled()) {
                                return revertInternal(binaryModel, converter, environment);
                              }
                            }
                          });
                    }
                  });
            }
          };

      // The run states always block LRS recalculation and change documentation; the environment
      // adds authority, dynamic-load, transaction and container-sync states.
      List states = new ArrayList<>();
      states.add(RunStates.DISABLED_LRS_RECALCULATION);
      states.add(RunStates.DISABLED_CHANGE_DOCUMENTATION);
      if (environment.disabledAuthority) {
        states.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
      }
      if (environment.disableDynamicLoad) {
        states.add(RunStates.DISABLED_DYNAMIC_LOAD);

      }
      if (environment.transactional) {
        states.add(RunStates.TRANSACTIONAL);
      }
      if (environment.syncContainerDisabled) {
        states.add(RunStates.DISABLED_SYNC_CONTAINERS);
      }
      ((MDFOutermostPackageImpl) converter).operationStarted();
      TempCacheRegistry.getInstance().registerCache("CONSTRUCTOR_CREATE_MDF", HashMap.class);
      TempCacheRegistry.getInstance().registerCache("CLASS_FOR_NAME", HashMap.class);

      // operationStarted is called just before this and the two temporary caches are registered;
      // finally removes the caches and calls operationFinished, whether or not the merge
      // succeeded.
      return (DeltaModelMergeResult<MDFDeltamodel>) converter.runWithStates(subtask::call, states, Collections.emptyMap());

    } catch (Throwable t) {
      Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.unexpectedError"), t);

      DeltaModelMergeResult<MDFDeltamodel> wrongMergeResult = new DeltaModelMergeResult<>();
      wrongMergeResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);

      return wrongMergeResult;
    } finally {
      TempCacheRegistry.getInstance().removeCache("CLASS_FOR_NAME");
      TempCacheRegistry.getInstance().removeCache("CONSTRUCTOR_CREATE_MDF");
      // A GInconsistentContainerTypeStructure from operationFinished yields
      // MERGE_FAILED_MODEL_CHANGED; returning from finally replaces whatever result the try or
      // catch produced.
      try {
        converter.setEventPolicy(currentEventPol);
        ((MDFOutermostPackageImpl) converter).operationFinished();
      } catch (GInconsistentContainerTypeStructure e) {
        Log.logException("Exception during operation-finished", e);
        DeltaModelMergeResult<MDFDeltamodel> wrongMergeResult = new DeltaModelMergeResult<>();
        wrongMergeResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_CHANGED);

        return wrongMergeResult;
      }
    }
  }

  /**
   * Copies environment options into fields. objectsToIgnore and currentOldToNewXmiIds take the
   * environment's own collections, so later additions reach the caller. The delta analyser runs
   * unless it is skipped or an XMIID remapping is already supplied, and its finish runs even if
   * analysis throws.
   */
  private void applyRevertEnvironment(RevertEnvironment environment, MDFOutermostPackage mdfPackage,
      IBinaryModelWrapper binaryModel) throws Exception {
    objectsToIgnore = environment.objectsToBeIgnored;
    ignoreExistingObjects = environment.ignoreExistingObjects;
    lazyLoadingEnabled = environment.enabledLazyLoading;
    unloadObjectsIfAllowed = environment.unloadObjectsIfAllowed;
    replaceNoReadAccessProxies = environment.replaceNoReadAccessProxies;
    revertAttributesWithAuthority = environment.revertAttributesWithExplicitlyEnabledAuthority;
    mergeObjectWhenLocked = environment.mergeObjectWhenLockedByUser;
    newFlagForReusedObjects = environment.isNewFlagForReusedObjects;
    overwriteContextAttributes = environment.contextAttributesOverwritten;
    resolveProxiesByLazyLoading = environment.resolveProxiesByLazyLoading;
    ignoreMissingRelationEnds = environment.ignoreMissingRelationEnds;
    resetFlagsForExistingObjects = environment.resetFlagsForExistingObjects;
    currentOldToNewXmiIds = environment.currentMapOld2NewXmiid;
    acceptIdenticalObjects = environment.acceptIdenticalObjectsInMultipleDeltas;
    checkForDefaultValues = environment.checkForDefaultValues;
    if (!(environment.skipAnalyser)
        && ((currentOldToNewXmiIds == null) || (currentOldToNewXmiIds.size() == 0))) {
      MDFDeltaMergeAnalyser deltaAnalyser =
          new MDFDeltaMergeAnalyser(binaryModel, mdfPackage, environment.mandatoryTypes);
      try {
        deltaAnalyser.analyseCompositeRelations();

        // With lazy loading and ignoreNotLoadedObjects, delta objects unconnected to the main
        // model are not merged when the package already holds objects; a proxy is created for each
        // of them either way.
        if ((environment.ignoreNotLoadedObjects) && (environment.enabledLazyLoading)) {
          if (mdfPackage.getUUID2MDFObject().entrySet().iterator().hasNext()) {
            objectsToIgnore.addAll(deltaAnalyser.getXmiIdsOfObjectsWithoutRelationsToMainModel());
          }
          Iterator<DeltaObjectInfo> iter = deltaAnalyser.getObjectsWithoutRelationsToMainModel().iterator();
          while (iter.hasNext()) {
            DeltaObjectInfo next = iter.next();
            ((MDFOutermostPackageImpl) mdfPackage).createMDFObjectProxy(next.getUuid(), next.getXmiid());
          }
        }
        addInsteadOfChangeXmiids.addAll(deltaAnalyser.getAddInsteadOfChange());
      } finally {
        deltaAnalyser.finish();
      }
    }

  }

  /**
   * Reads the binary delta and applies it to the package. Access checking and the undo flag mask
   * are switched for the run and restored in finally. Any exception after the string table has
   * been read is logged. The status then becomes MERGE_FAILED_MODEL_CHANGED when the delta model
   * already holds records, otherwise MERGE_FAILED_MODEL_UNCHANGED.
   */
  @SuppressWarnings("unchecked")
  private DeltaModelMergeResult<MDFDeltamodel> revertInternal(IBinaryModelWrapper binaryModel,
      MDFOutermostPackage converter, RevertEnvironment environment) throws IOException {
    if (traceEnabled) {
      Log.printInfoText("Start of MDFDeltaModelBinaryTransformation.revertInternal");
    }
    noReadAccessPairs = new HashSet();
    noReadAccessTargets = new java.util.HashSet<>();

    IMDFModelBridge genericExtend =
        (IMDFModelBridge) converter.getModelBridge();
    MDFOutermostPackageImpl converterImpl = (MDFOutermostPackageImpl) converter;
    // Root count before the merge, compared afterwards to detect extra or lost roots.
    int oldRootsCount = converterImpl.getRoots().size();
    MDFDeltamodel deltaModel = revertEnvironment.deltaModel;
    DeltaModelMergeResult<MDFDeltamodel> mergeResult = new DeltaModelMergeResult<>(deltaModel);
    boolean success = false;

    IBinaryReader reader = binaryModel.createReader();
    try {
      // execWithIsMerging receives the negation of collectModelChanges.
      try (MDFOutermostPackageImpl.MDFAutoCloseable execWithIsMerging =
          ((MDFOutermostPackageImpl) converter).execWithIsMerging(!environment.collectModelChanges)) {
        reader.readModelInfo();
        // The package's next free numeric ID is updated from the value stored when the delta was
        // written.
        converterImpl.updateNextFreeNumericID(binaryModel.getNextFreeArtifactId());
        if (binaryModel.isEmpty()) {
          mergeResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);

        } else {
          boolean authorityCheck = converterImpl.isCheckAccess();
          int oldFlagsConsideredForUndo = converterImpl.getObjectStatusFlagConsideredForUndo();
          try {
            // The 8192 bit joins the flags considered for undo only for recreated-locally reverts
            // while the static switch is on; the 32 bit is added on every run.
            if (environment.revertWithRecreatedLocally && recreatedFlagEnabled) {
              converterImpl.addObjectStatusFlagConsideredForUndo(8192);
            }
            converterImpl.addObjectStatusFlagConsideredForUndo(32);
            converterImpl.setCheckAccess(environment.forceCheckAccess);
            // The string table is read before any entry, as analyseExternalRelations also does.
            reader.readStringsByteArray();

            changedAndAddedXmiids = new HashSet();
            // readForwardRelations looks up the objects that readObjectStream created or changed,
            // so the object stream must be read first. The remaining readers only register
            // variants, context mappings, check-ins and proxies.
            readObjectStream(reader, environment, genericExtend, deltaModel, changedAndAddedXmiids);
            readForwardRelations(reader, genericExtend, environment, changedAndAddedXmiids, converterImpl);
            readVariants(reader, genericExtend, deltaModel);
            readContextMappings(reader, genericExtend);
            readImplicitCheckIns(reader, deltaModel, genericExtend);
            if (environment.enableLRSCalculation) {
              // Only after all objects and relations exist do reused container roots added by this
              // delta get a distinct local reuse sequence.
              relinkReusedObjects(deltaModel, converter);
            }
            updateRevisionsOfContainers(genericExtend, deltaModel);
            readUuidXmiidPairs(reader, genericExtend);
            // Authority caches are invalidated for every created object once the structure is
            // final.
            invalidateAuthorityCaches(deltaModel.getUUIDsOfCreatedObjects(), converter);
            refreshReusedRoots(converter);
            markInvisibleReuses(converterImpl);
            // The local reference is cleared for an empty delta; the merge result keeps the
            // reference it was built with.
            if (!deltaModel.existContent()) {
              deltaModel = null;
            }
            if (!((revertEnvironment.ignoreMultipleRootsAfterMerge) || (converterImpl.isTemporaryOutermost()))) {
              // Example: 1 root before and 2 after logs 'Multiple roots'; 0 before and exactly 1
              // after is accepted; 0 before and 0 after logs 'No roots'.
              if (((oldRootsCount != 0) || (converterImpl.getRoots().size() != 1))
                  && (converterImpl.getRoots().size() > oldRootsCount)) {
                Log.errorMessage("Multiple roots exist after merging delta model. Result may not be correct.");
              } else if ((oldRootsCount == 0) && (converterImpl.getRoots().size() == 0)) {
                Log.errorMessage("No roots exist after merging delta model. Result is incorrect.");
              }
            }
            success = true;
          } catch (UnsupportedEncodingException e) {
            Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.encodingFailed"), e);
          } catch (SAXException e) {
            Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.MergingFailed"), e);
          } catch (Exception ex) {
            Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.unexpectedError"), ex);
          } finally {
            converterImpl.setObjectStatusFlagConsideredForUndo(oldFlagsConsideredForUndo);
            converterImpl.setCheckAccess(authorityCheck);

            if (success) {
              mergeResult.setOld2NewXMIIDs(oldToNewXmiIds);
              mergeResult.setNoReadAccessProxiesToResolve(noReadAccessProxiesToResolve);
              mergeResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_SUCCESS);
            } else {
              if (deltaModel != null && deltaModel.existContent()) {
                mergeResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_CHANGED);
              } else {
                mergeResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
              }
            }
          }
        }
      }
    } finally {
      if (reader != null) {
        try {
          reader.finish();
        } catch (IOException e) {
          Log.logException("", e);
        }
      }
    }
    if (traceEnabled) {
      Log.printInfoText("End of MDFDeltaModelBinaryTransformation.revertInternal: {0}", mergeResult.getMergeStatus());
    }
    return mergeResult;
  }

  /**
   * Runs after the object stream, so roots missing when their changed-UUID pair was read can now
   * be looked up.
   */
  private void refreshReusedRoots(MDFOutermostPackage converter) {
    for (String currentRoot : reusedRootsToRefresh) {
      markOutdatedReuses(converter, currentRoot);
    }
  }

  /**
   * For each added container root, another instance of the same reusable container under the same
   * parent forces a new local reuse sequence number on the added root. Its entry among the created
   * UUIDs is replaced by the resulting UUID. Does nothing without reusable container support.
   */
  private void relinkReusedObjects(MDFDeltamodel deltaModel, MDFOutermostPackage converter) {
    if (!converter.hasReusableContainerSupport()) {
      return;
    }
    for (String addedObject : addedObjectXmiids) {
      MDFObject addedMDFObject = converter.getElementByXmiId(addedObject);
      if (!addedMDFObject.mdfIsMDFContainerRoot()) {
        continue;
      }
      ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(addedMDFObject.getUUID());
      MContainerType<?> container = converter.getReusableContainerByUUID(composedUUID.getVersionID());
      for (MContainerInstance instance : container.mdfGetInstances()) {
        if (instance.mdfGetRoot() == addedMDFObject) {
          continue;
        }
        if (addedMDFObject.refImmediateComposite() == instance.mdfGetRoot().refImmediateComposite()) {
          int nextNumber =
              MDFObjectUtil.calculateLocalReuseSequenceNumber(addedMDFObject.refImmediateComposite(), addedMDFObject);
          ((MDFObjectImpl) addedMDFObject).mdfChangeLocalReuseSequence(nextNumber);

          deltaModel.removeUUIDOfCreatedObjects(composedUUID.toString());
          deltaModel.addToCreatedObjectsCollection(addedMDFObject.getUUID());
        }
      }
    }
  }

  /**
   * Handles changed UUID pairs whose new UUID names a local container root, morphing that root to
   * the new branch and revision. When the revision rose numerically on the same branch, for
   * example from 3 to 4, every object contained in instances of the old container loses its
   * newest-revision status.
   */
  private void updateRevisionsOfContainers(IMDFModelBridge<?, ?, ?> genericExtend, MDFDeltamodel deltaModel) {
    if (!genericExtend.getGenericExtend().hasReusableContainerSupport()) {
      return;
    }
    Map<String, String> changedUuids = deltaModel.getChangedUUIDMap();
    for (Map.Entry<String, String> uuidPair : changedUuids.entrySet()) {
      final String oldUUID = uuidPair.getKey();
      String newUUID = uuidPair.getValue();
      MDFOutermostPackage outermostPackage = genericExtend.getGenericExtend();
      MDFObject alreadyExistingRoot = outermostPackage.getElementByUUID(newUUID);
      if ((alreadyExistingRoot != null) && alreadyExistingRoot.mdfIsMDFContainerRoot()) {
        final ComposedUUID newComposed = ComposedUUIDParser.parseComposedUUID(newUUID);
        if (UUIDCompareUtil.isBranchChanged(oldUUID, newUUID)
            || UUIDCompareUtil.isRevisionChanged(oldUUID, newUUID)) {
          // The incrementor ignores the old revision and always returns the revision from the new
          // UUID.
          alreadyExistingRoot.mdfMorphToRevisionBranch(new MDFObject.IRevisionIncrementor() {
            @Override
            public String incrementRevision(String oldRevision) {
              return newComposed.getRevision();
            }
          }, newComposed.getBranchUUID(), true, false);
        }
        ComposedUUID oldComposed = ComposedUUIDParser.parseComposedUUID(oldUUID);
        // Mark old revision as old
        if (UUIDCompareUtil.isRevisionChanged(oldUUID, newUUID)
            && !newComposed.isRelativeRevision() && !oldComposed.isRelativeRevision()
            && (newComposed.getRevisionAsNumber() > oldComposed.getRevisionAsNumber())
            && !UUIDCompareUtil.isBranchChanged(oldUUID, newUUID)) {
          String objectUUID = ComposedUUIDParser.extractVersionID(oldUUID);
          MContainerType<?> oldContainer = outermostPackage.getReusableContainerByUUID(objectUUID);
          if (oldContainer != null) {
            // Set all instances of the old container not to be in newest
            // revision anymore
            for (MContainerInstance<?> instance : oldContainer.mdfGetInstances()) {
              for (MDFObject container : instance.mdfGetContained()) {
                CheckedOutInDatabaseState mdfObjectImpl =
                    (CheckedOutInDatabaseState) container;
                mdfObjectImpl.setNewestRevisionStatus(false);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Dispatches each object-stream entry by its negative marker until -1; a non-negative marker
   * before -1 is logged and ends reading. changedUUIDMap maps new to old UUID from -9 entries,
   * which writeDeltaBody writes before object entries, so later -8 entries can still find objects
   * stored under the old UUID. Returns the XMIIDs of changed objects that are missing locally.
   */
  private Set<String> readObjectStream(IBinaryReader reader, RevertEnvironment environment,
      IMDFModelBridge<?, ?, ?> genericExtend, MDFDeltamodel deltaModel, Set<String> changedAndAddedXMIIDs)
      throws SAXException, IOException, GModelBridgeException {
    Set<String> missingInMain = new java.util.HashSet<>();
    boolean readTheFile = true;
    int marker = reader.readNextType();
    Map<String, String> changedUUIDMap = new HashMap<>();
    while (readTheFile) {
      if (marker >= 0) {
        Log.errorMessage("stopped reading objects without FILE_END");
        break;
      }
      switch (marker) {
      case -1:
        readTheFile = false;
        break;
      case -9:
        readChangedUUIDPair(reader, genericExtend, deltaModel, changedUUIDMap);
        break;
      case -20:
        readNoReadAccessEntry(reader);
        break;
      case -19:
        readReadOnlyEntry(reader);
        break;
      case -6:
        readRemovedObject(reader, genericExtend, deltaModel);
        break;
      case -8:
        readObjectEntry(reader, genericExtend, environment, deltaModel, missingInMain, changedAndAddedXMIIDs,
            changedUUIDMap);
        break;
      case -7:
        readObjectCreation(reader, genericExtend, environment, deltaModel, changedAndAddedXMIIDs, false);
        break;
      default:
        break;
      }
      marker = reader.getNextMarker();
    }
    return missingInMain;
  }

  /**
   * Applies one UUID change to the local object found under the old UUID. oldComposed takes over
   * revision, branch and local reuse sequence from the new UUID, so equality with newComposed
   * means the UUIDs differ only in those parts. That case and a switch from non-root to root adopt
   * the new UUID. A root that becomes non-root deletes the local object, other root pairs take
   * newUUID, and for non-roots only the object UUID part is replaced.
   */
  private void readChangedUUIDPair(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend,
      MDFDeltamodel deltaModel, Map<String, String> changedUUIDMap) throws IOException {
    boolean newStatus;
    reader.readChangedUUID();
    String oldUUID = reader.getOldUUID();
    String newUUID = reader.getNewUUID();
    newStatus = reader.isCheckedOut();
    MDFObject mdfObject = genericExtend.getGenericExtend().getElementByUUID(oldUUID);
    ComposedUUID oldComposed = ComposedUUIDParser.parseComposedUUID(oldUUID);
    ComposedUUID newComposed = ComposedUUIDParser.parseComposedUUID(newUUID);

    oldComposed.setRevision(newComposed.getRevision());
    oldComposed.setBranchUUID(newComposed.getBranchUUID());
    oldComposed.setLocalReuseSequence(newComposed.getLocalReuseSequence());

    // Checked-out revision-only changes mark the other reuses as outdated: at once if the root is
    // loaded, otherwise after the stream via reusedRootsToRefresh.
    if (newStatus && isRevisionOnlyChange(genericExtend, oldUUID, newUUID)) {
      if (newFlagForReusedObjects) {
        if (mdfObject != null) {
          markOutdatedReuses(genericExtend.getGenericExtend(), oldUUID);
        } else {
          reusedRootsToRefresh.add(oldUUID);
        }
      }

    }

    // Both directions are recorded: the delta model gets old to new, the local map gets new to old
    // for later -8 entries.
    if (mdfObject != null) {
      deltaModel.addChangedUUIDMap(oldUUID, newUUID);
      changedUUIDMap.put(newUUID, oldUUID);
      ((CheckedOutInDatabaseState) mdfObject).setCheckoutStatus(newStatus);
      if (oldComposed.equals(newComposed)) {
        ((MDFObjectImpl) mdfObject).mdfInternalSetUUID(newComposed.toString());
      } else if (oldComposed.isRoot() || newComposed.isRoot()) {
        if (oldComposed.isRoot() && !newComposed.isRoot()) {
          MDFObject oldeObject = genericExtend.getGenericExtend().getElementByUUID(oldUUID);
          if (oldeObject != null) {
            invalidateAuthorityCache(oldeObject);
            logDeletedObject(oldeObject);
            ((MDFObjectImpl) oldeObject).mdfDetach();
            oldeObject.mdfDeleteInContext();
          }
        } else if (!oldComposed.isRoot() && newComposed.isRoot()) {
          ((MDFObjectImpl) mdfObject).mdfInternalSetUUID(newComposed.toString());
        } else {
          ((MDFObjectImpl) mdfObject).mdfInternalSetUUID(newUUID);
        }
      } else if (!oldComposed.isRoot() && !newComposed.isRoot()) {
        if (!oldComposed.getObjectUUID().equals(newComposed.getObjectUUID())) {
          // Keeps revision, branch and reuse sequence of the old UUID and swaps in only the new
          // object UUID part.
          ComposedUUID renamedComposed = ComposedUUIDParser.parseComposedUUID(oldUUID);
          renamedComposed.setObjectUUID(newComposed.getObjectUUID());
          ((MDFObjectImpl) mdfObject).mdfInternalSetUUID(renamedComposed.toString());
        }
      }
    } else if (oldComposed.equals(newComposed)) {

      // Without a local object, the pair is still recorded when only revision, branch or reuse
      // sequence changed.
      deltaModel.addChangedUUIDMap(oldUUID, newUUID);
    }

  }

  /**
   * True for a change of revision alone: reusable container support, equal context UUIDs,
   * different revisions, and an old branch that is absent or unchanged. Example: same context,
   * revision 2 to 3, branch B to B gives true; B to C gives false.
   */
  private boolean isRevisionOnlyChange(IMDFModelBridge<?, ?, ?> bridge, String oldUuid, String newUuid) {
    if (!bridge.getGenericExtend().hasReusableContainerSupport()) {
      return false;
    }
    ComposedUUID oldComposed = ComposedUUIDParser.parseComposedUUID(oldUuid);
    ComposedUUID newComposed = ComposedUUIDParser.parseComposedUUID(newUuid);
    if (oldComposed.getContextUUID().equals(newComposed.getContextUUID())
        && !(oldComposed.getRevision().equals(newComposed.getRevision()))) {
      if ((oldComposed.getBranchUUID() == null)
          || (oldComposed.getBranchUUID().equals(newComposed.getBranchUUID()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * For a root UUID, flags the root of every other instance of the matching reusable container as
   * not newest; the instance whose root has exactly this UUID keeps its status.
   */
  private void markOutdatedReuses(MDFOutermostPackage outermostPackage, String oldUuid) {
    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(oldUuid);
    if (!composedUUID.isRoot()) {
      return;
    }
    MContainerType oldContainer =
        outermostPackage.getReusableContainerByUUID(composedUUID.getVersionID());
    if (oldContainer != null) {
      // Set all other instances of the container not to be in newest
      // revision anymore
      for (Object oInstance : oldContainer.mdfGetInstances()) {
        if (oInstance instanceof MContainerInstance) {
          MContainerInstance instance = (MContainerInstance) oInstance;
          if (instance.mdfGetRoot().getUUID().equals(oldUuid)) {
            continue;
          }
          CheckedOutInDatabaseState root = (CheckedOutInDatabaseState) instance.mdfGetRoot();
          root.setNewestRevisionStatus(false);
        }
      }
    }

  }

  /**
   * Deletes the object named by a removal entry. The XMIID is remapped first and ignored objects
   * are skipped. The object is searched by UUID, then by XMIID, and for root UUIDs the reuse flags
   * on the contents of every reuse are adjusted before deletion. Without a local object, a proxy
   * with that XMIID is deleted instead. Past the ignore check, the removal is recorded in the
   * delta model whether or not anything local existed.
   */
  private void readRemovedObject(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend,
      MDFDeltamodel deltaModel) throws IOException {
    String uuid, xmiid;
    boolean remainingReusesWithReadAccess;
    boolean noMoreReusesExist;
    reader.readRemovedMetaData();
    uuid = reader.getUuid();
    xmiid = reader.getObjectName();
    remainingReusesWithReadAccess = reader.getAllRemainingReusesHaveReadAccess();
    noMoreReusesExist = reader.getNoMoreReusesExist();

    if (currentOldToNewXmiIds.containsKey(xmiid)) {
      xmiid = currentOldToNewXmiIds.get(xmiid);
    }
    if (objectsToIgnore.contains(xmiid)) {
      return;
    }
    ObjectData removedData = new ObjectData(uuid, xmiid);
    // Later lookups use the UUID as held by the ObjectData.
    uuid = removedData.getUuid();
    MDFObject removedObject = genericExtend.getGenericExtend().getElementByUUID(uuid);
    if (removedObject != null) {
      invalidateAuthorityCache(removedObject);
    } else {
      String removedXmiid = removedData.getXmiid();
      removedObject = genericExtend.getGenericExtend().getElementByXmiId(removedXmiid);
    }
    ComposedUUID ruuid = ComposedUUIDParser.parseComposedUUID(uuid);
    if (ruuid.isRoot()) {

      // Both flags were computed by writeRemovedObjects from the sender's remaining container
      // instances.
      if (remainingReusesWithReadAccess) {
        for (Object currentObject : MDFObjectUtil.getReusesByUUID(uuid, genericExtend.getGenericExtend())) {
          for (MDFObject currentContained : ((MDFObject) currentObject).mdfGetMDFContainer().mdfGetContained()) {
            ((CheckedOutInDatabaseState) currentContained).setInvisibleReuse(false);
          }
        }
      }
      if (noMoreReusesExist) {
        for (Object currentObject : MDFObjectUtil.getReusesByUUID(uuid, genericExtend.getGenericExtend())) {
          for (MDFObject currentContained : ((MDFObject) currentObject).mdfGetMDFContainer().mdfGetContained()) {
            ((CheckedOutInDatabaseState) currentContained).setHasReuse(false);
          }
        }

      }
    }

    if (removedObject != null) {
      logDeletedObject(removedObject);
      ((MDFObjectImpl) removedObject).mdfDetach();
      removedObject.mdfDeleteInContext();
    } else {
      AbstractMDFObjectProxy currentProxy =
          ((MDFOutermostPackageImpl) genericExtend.getGenericExtend()).getProxy(xmiid);
      if (currentProxy != null) {
        ((MDFOutermostPackageImpl) genericExtend.getGenericExtend()).deleteProxy(xmiid);
      }
    }

    deltaModel.addToDeletedObjects(removedData);
  }

  /**
   * Trace-only logging; it describes the container before mdfDetach removes the object from it.
   */
  private void logDeletedObject(MDFObject mdfObject) {
    if (!(traceEnabled)) {
      return;
    }
    MDFObject parent = mdfObject.refImmediateComposite();
    if (parent != null) {
      Log.printInfoText("Object {0} deleted (former container: {1})", describeObject(mdfObject), describeObject(parent));
    } else {
      Log.printInfoText("Object {0} deleted (former container: none)", describeObject(mdfObject));
    }
  }

  /**
   * Clears the rights cache of the artefact that protects the object's authority assignment;
   * without an authority provider, or without such an artefact, nothing happens.
   */
  private void invalidateAuthorityCache(MDFObject removedElement) {
    IAuthorityProvider authorityProvider = removedElement.mdfGetOutermostPackage().getAuthorityProvider();
    if (authorityProvider != null) {
      MDFObject protectedArtefactOfAuthorityAssignment = authorityProvider.getProtectedArtefactOfAuthorityAssignment(removedElement);
      if (protectedArtefactOfAuthorityAssignment != null) {
        protectedArtefactOfAuthorityAssignment.invalidateRightsManagementCache();
      }
    }

  }

  private void invalidateAuthorityCaches(Set<String> localUuids, MDFOutermostPackage converter) {
    for (String singleUUID : localUuids) {
      MDFObject currentObject = converter.getElementByUUID(singleUUID);
      if (currentObject != null) {
        invalidateAuthorityCache(currentObject);
      }
    }
  }

  /**
   * Records the UUID and parent version ID; markInvisibleReuses handles them after the merge.
   */
  private void readNoReadAccessEntry(IBinaryReader reader) throws IOException {
    reader.readNoReadAccessMetaData();
    noReadAccessPairs.add(new Pair<>(reader.getUuid(), reader
        .getParentVersionId()));
  }

  /**
   * Read-only entries carry nothing to apply; reading them only moves the reader past them.
   */
  private void readReadOnlyEntry(IBinaryReader reader) throws IOException {
    reader.readReadOnlyMetaData();
  }

  /**
   * Applies a changed-object entry. The local object is found by UUID, then by the new-to-old UUID
   * map, by remapped XMIID, or by container and type UUID. Failing all of these, the entry becomes
   * a creation or a no-read-access proxy, or it is skipped. Then UUID and XMIID are aligned with
   * the delta, status flags and classifier are updated, and attributes are merged.
   */
  private void readObjectEntry(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, MDFDeltamodel deltaModel, Set<String> missingInMain,
      Set<String> changedAndAddedXmiids, Map<String, String> changedUUIDMap) throws IOException, SAXException,
      GModelBridgeException {

    reader.readObjectInfo();
    // Ignored objects are still counted as changed, so relation restoring treats their ends as
    // covered by this delta.
    if (objectsToIgnore.contains(reader.getObjectName())) {
      changedAndAddedXmiids.add(reader.getObjectName());
      reader.navigateToNextObject();
      return;
    }
    String sourceUUID = reader.getUuid();
    // The delta object's status bits are read into the named booleans below; the masks passed to
    // isFlagSet decide which bit feeds which status.
    int sourceFlags = reader.getObjectStatusFlags();
    boolean lock = ObjectFlagUtil.isFlagSet(sourceFlags, 1);
    boolean sharedLock =
        ObjectFlagUtil.isFlagSet(sourceFlags, 131072);
    boolean checkedOut =
        ObjectFlagUtil.isFlagSet(sourceFlags, 32);

    boolean checkedOutInDB =
        ObjectFlagUtil.isFlagSet(sourceFlags, 1024);
    boolean isInNewestRevision =
        ObjectFlagUtil.isFlagSet(sourceFlags, 64);

    boolean recreatedLocally =
        ObjectFlagUtil.isFlagSet(sourceFlags, 8192);

    MDFObject mdfObject = genericExtend.getGenericExtend().getElementByUUID(sourceUUID);
    if (mdfObject == null) {
      // Falls back to the old UUID recorded by an earlier -9 entry.
      String updatedUUID = changedUUIDMap.get(sourceUUID);
      mdfObject = genericExtend.getGenericExtend().getElementByUUID(updatedUUID);

    }
    // Objects locked by the current user are left as they are when mergeObjectWhenLocked is set.
    if ((mergeObjectWhenLocked) && (mdfObject != null) && (isLockedByUser(mdfObject))) {
      reader.navigateToNextObject();
      return;

    }
    if (mdfObject == null) {
      // readObjectCreation is told the info is already read. It returns false only when
      // acceptIdenticalObjects finds the XMIID locally, and processing then continues as a change.
      if (((addInsteadOfChangeXmiids.contains(reader.getObjectName())) || (environment.alwaysAddInsteadOfChange))
          && readObjectCreation(reader, genericExtend, environment, deltaModel, changedAndAddedXmiids, true)) {
        return;
      }
      String newXmiId = reader.getObjectName();
      if (currentOldToNewXmiIds.containsKey(reader.getObjectName())) {
        newXmiId = currentOldToNewXmiIds.get(reader.getObjectName());
      }

      MDFObject local = genericExtend.getGenericExtend().getElementByXmiId(newXmiId);
      if (local == null) {
        // Last resort: a local object with the same container and type UUID. Its differing XMIID
        // is recorded in the remap, so relations naming the delta XMIID reach it.
        MDFObject candidate =
            MDFObjectUtil.getMDFObjectByContainerAndTypeUUID(sourceUUID, genericExtend.getGenericExtend());
        if (candidate != null && !newXmiId.equals(candidate.getXMIID())) {
          currentOldToNewXmiIds.put(newXmiId, candidate.getXMIID());
          local = candidate;
        }
      }
      if (local == null) {
        // With dynamic load support, an unknown object becomes a no-read-access proxy and counts
        // as changed; otherwise it is reported missing and skipped.
        if (supportsDynamicLoad(genericExtend)) {
          ((MDFOutermostPackageImpl) genericExtend.getGenericExtend()).createNoReadAccessProxy(sourceUUID,
              newXmiId);
          changedAndAddedXmiids.add(newXmiId);
        } else {
          missingInMain.add(reader.getObjectName());
          Log.trace("Object {0} {1}:{2} doesn't exist locally. Skipping.", reader.getObjectClass(), reader.getUuid(),
              reader.getObjectName());
        }
      } else {
        mdfObject = local;

        String currentLocalUUID = mdfObject.getUUID();
        ComposedUUID localRoot = ComposedUUIDParser.parseComposedUUID(currentLocalUUID);
        ComposedUUID remoteRoot = ComposedUUIDParser.parseComposedUUID(sourceUUID);
        // When both are roots, copying revision, branch and reuse sequence over makes the UUIDs
        // equal exactly when nothing else differs, and the local object then adopts the remote
        // UUID. Example: UUIDs differing only in revision 1 versus 2 lead to adopting the remote
        // one; a differing context leaves the local UUID.
        if (localRoot.isRoot() && remoteRoot.isRoot()) {
          localRoot.setRevision(remoteRoot.getRevision());
          localRoot.setBranchUUID(remoteRoot.getBranchUUID());
          localRoot.setLocalReuseSequence(remoteRoot.getLocalReuseSequence());
          if (localRoot.equals(remoteRoot)) {
            if (isRevisionOnlyChange(genericExtend, currentLocalUUID, remoteRoot.toString())) {
              markOutdatedReuses(genericExtend.getGenericExtend(), currentLocalUUID);
            }
            ((MDFObjectImpl) mdfObject).mdfInternalSetUUID(remoteRoot.toString());

          }
        } else if (!localRoot.getObjectUUID().equals(remoteRoot.getObjectUUID())) {
          // Otherwise, a different object UUID part makes the local object adopt the complete
          // remote UUID.
          localRoot.setObjectUUID(remoteRoot.getObjectUUID());

          ((MDFObjectImpl) mdfObject).mdfInternalSetUUID(remoteRoot.toString());
        }

      }
    }
    if (mdfObject == null) {
      reader.navigateToNextObject();
      return;
    }
    invalidateAuthorityCache(mdfObject);
    // Aligns the XMIID. An existing remap wins; otherwise, when the UUIDs match ignoring branch
    // and revision, the local XMIID is kept and recorded for the delta XMIID. Example: delta 'x1'
    // and local 'x7' with such matching UUIDs map x1 to x7, and nothing is renamed.
    String newXmiId = reader.getObjectName();
    if (currentOldToNewXmiIds.containsKey(reader.getObjectName())) {
      newXmiId = currentOldToNewXmiIds.get(reader.getObjectName());
    } else {
      ComposedUUID sourceComposedUUID = ComposedUUIDParser.parseComposedUUID(sourceUUID);
      sourceComposedUUID.setBranchUUID(null);
      sourceComposedUUID.setRevision(null);
      ComposedUUID deltaComposedUUID = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
      deltaComposedUUID.setBranchUUID(null);
      deltaComposedUUID.setRevision(null);
      if (sourceComposedUUID.equals(deltaComposedUUID)) {
        currentOldToNewXmiIds.put(newXmiId, mdfObject.getXMIID());
        newXmiId = mdfObject.getXMIID();
      }
    }
    // The local object is renamed only when the chosen XMIID differs from its own.
    if (!mdfObject.getXMIID().equals(newXmiId)) {
      ((MDFObjectImpl) mdfObject).mdfInternalSetXmiId(newXmiId);
    }
    changedAndAddedXmiids.add(mdfObject.getXMIID());
    // Lock, shared-lock and checkout states are taken over only when the environment allows it.
    // Newest-revision status is always taken over, recreated status only while the static switch
    // is on.
    if (revertEnvironment.isMergeDbConcerningObjectFlags()) {
      ((CheckedOutInDatabaseState) mdfObject).setLockStatus(lock);
      ((CheckedOutInDatabaseState) mdfObject).setSharedLockStatus(sharedLock);
      ((CheckedOutInDatabaseState) mdfObject).setCheckoutStatus(checkedOut);
      ((CheckedOutInDatabaseState) mdfObject).setDBCheckoutStatus(checkedOutInDB);
    }
    ((CheckedOutInDatabaseState) mdfObject).setNewestRevisionStatus(isInNewestRevision);
    if (recreatedFlagEnabled) {
      ((CheckedOutInDatabaseState) mdfObject).setRecreatedLocallyStatus(recreatedLocally);
    }
    // Recorded under the UUID from the delta, which can differ from the local UUID found through
    // the maps.
    deltaModel.addToChangedObjectsCollection(sourceUUID);


    String sourceObjectName = reader.getObjectClass();

    // A different delta class replaces the local object via replaceClassifier; the returned object
    // receives the attributes below.
    if (!sourceObjectName.equals(mdfObject.mdfGetQualifiedType())) {
      mdfObject = MDFObjectUtil.replaceClassifier(mdfObject, sourceObjectName, true, null, false, false);
    }

    Map<String, String> oldSourceAttributeMap = new HashMap<>();
    Map<String, String> newSourceAttributeMap = new HashMap<>();

    if (reader.areAttributesFollowed()) {
      // Delta attribute names are shortened by extractMethodName, while local names come from
      // mdfGetAttributes as the object reports them, which is why updateAttributes checks both
      // forms.
      readAttributeMap(reader, oldSourceAttributeMap, genericExtend);
      
      mdfObject.mdfGetAttributes(newSourceAttributeMap);

      if (revertAttributesWithAuthority) {
        updateAttributesWithAuthority(mdfObject, oldSourceAttributeMap, newSourceAttributeMap, genericExtend);
      } else {
        updateAttributes(mdfObject, oldSourceAttributeMap, newSourceAttributeMap, genericExtend);
      }
    }
    // Done last, after the attribute writes, and only when resetFlagsForExistingObjects is set.
    if (resetFlagsForExistingObjects) {
      applyObjectStatusFlags(mdfObject, sourceFlags);
    }
  }

  /**
   * False when the database offers no support knowledge.
   */
  private boolean supportsDynamicLoad(IMDFModelBridge<?, ?, ?> genericExtend) {
    IModelAccessSupportKnowledge supportKnowledge =
        genericExtend.getGenericExtend().getDB().getDatabaseSupportKnowledge();
    if (supportKnowledge != null) {
      return supportKnowledge.isDynamicLoadSupported();
    }
    return false;
  }

  private void writeFormatVersion(IBinaryWriter writer, int majorVersion, int minorVersion)
      throws IOException, SAXException {
    writer.writeDataFormatVersionInfo(majorVersion, minorVersion);
  }

  /**
   * Writes the object part of the delta. Read-only UUIDs are collected first because removed
   * objects beneath a read-only object are dropped. Changed UUID pairs come before any object
   * entry, so a reader can map them before it meets the objects. noReadAccessPairs is written last
   * because writing added and changed objects fills it.
   */
  private void writeDeltaBody(IMDFModelBridge<?, ?, ?> genericExtend, MDFDeltamodel deltaModel,
      Map<String, MDFObject> localObjectsMap, IBinaryWriter writer,
      boolean ignoreChanges) throws Exception {
    Set<String> readOnlyUuids = collectReadOnlyUuids(genericExtend);

    Collection<ObjectData> removedObjectInformations =
        collectRemovedObjects(genericExtend, deltaModel, readOnlyUuids);
    writeRemovedObjects(removedObjectInformations, writer, genericExtend);

    writer.writeReadOnlyObjectsByteArray(readOnlyUuids);

    Map<String, String> changedUUIDMap = deltaModel.getChangedUUIDMap();
    writeChangedUuidPairs(changedUUIDMap, writer, genericExtend);

    Set<String> createdObjects = deltaModel.getUUIDsOfCreatedObjects();
    Set<String> changedObject = deltaModel.getUUIDsOfChangedObjects();

    fillAddedObjectsByteArray(createdObjects, localObjectsMap, writer, genericExtend, ignoreChanges);
    writeChangedObjects(deltaModel, changedObject, localObjectsMap, writer, genericExtend, ignoreChanges, deltaModel.getChangedUUIDMap());

    writer.writeNoReadAccessObjectsByteArray(noReadAccessPairs);

  }

  /**
   * For a removed root UUID with a local reusable container, noReusesExist is true only if at most
   * one instance remains. remainingReusesWithReadAccess turns false as soon as one instance root
   * lacks read access. Example: two instances, one unreadable, give false and false. Non-root
   * UUIDs and missing containers keep both flags true.
   */
  private void writeRemovedObjects(Collection<ObjectData> removedObjectDatas, IBinaryWriter writer,
      IMDFModelBridge<?, ?, ?> genericExtend) throws Exception {
    MDFOutermostPackage outermostPackage = genericExtend.getGenericExtend();

    for (ObjectData currentData : removedObjectDatas) {
      ComposedUUID composedUuid = ComposedUUIDParser.parseComposedUUID(currentData.getUuid());
      boolean remainingReusesWithReadAccess = true;
      boolean noReusesExist = true;
      if (composedUuid.isRoot()) {
        MContainerType reusableContainerByUUID = outermostPackage.getReusableContainerByUUID(composedUuid.getVersionID());
        if (reusableContainerByUUID != null) {
          Collection<?> remainingReuses = reusableContainerByUUID.mdfGetInstances();
          noReusesExist = (remainingReuses.size() > 1) ? false : true;
          for (Object currentInstance : remainingReuses) {
            MDFObject instanceRoot = ((MContainerInstance) currentInstance).mdfGetRoot();
            if (!instanceRoot.hasReadAccess()) {
              remainingReusesWithReadAccess = false;
              break;
            }
          }
        }
      }
      writer.writeRemovedObjectsByteArray(currentData, remainingReusesWithReadAccess, noReusesExist);
    }

  }

  /**
   * Works on a copy of the removed-object data. Objects still present locally are dropped when
   * they or any ancestor are read-only or rejected by the conversion strategy; objects no longer
   * found locally are kept.
   */
  private Collection<ObjectData> collectRemovedObjects(IMDFModelBridge<?, ?, ?> genericExtend,
      MDFDeltamodel deltaModel, Set<String> readOnlyUuids) {
    Collection<ObjectData> removedObjectDatas =
        new ArrayList<>(deltaModel.getUUIDToRemovedObjectData().values());

    Iterator<ObjectData> iter = removedObjectDatas.iterator();

    MDFOutermostPackage outermostPackage = genericExtend.getGenericExtend();
    while (iter.hasNext()) {
      ObjectData currentObject = iter.next();
      MDFObject local = outermostPackage.getElementByUUID(currentObject.getUuid());
      while (local != null) {
        if (readOnlyUuids.contains(local.getUUID())) {
          iter.remove();
          break;
        } else if (!(conversionStrategy.isRelevantForConversion(local))) {
          iter.remove();
          break;
        }
        local = local.refImmediateComposite();
      }
    }
    return removedObjectDatas;
  }

  /**
   * Read-only artifacts that are already removed are left out.
   */
  private Set<String> collectReadOnlyUuids(IMDFModelBridge<?, ?, ?> genericExtend) {
    Set<String> readOnlyUuids = new java.util.HashSet<>();
    for (MDFObject currentObject : genericExtend.getGenericExtend().mdfGetReadOnlyArtifacts()) {
      if (!currentObject.refIsRemoved()) {
        readOnlyUuids.add(currentObject.getUUID());
      }
    }
    return readOnlyUuids;
  }

  /**
   * Only pairs whose new UUID resolves locally are written, together with that object's
   * checked-out state, which readChangedUUIDPair applies.
   */
  private void writeChangedUuidPairs(Map<String, String> changedUUIDMap, IBinaryWriter writer, IMDFModelBridge<?, ?, ?> genericExtend) throws IOException {
    for (Map.Entry<String, String> currentEntry : changedUUIDMap.entrySet()) {
      String oldUUID = currentEntry.getKey();
      String newUUID = currentEntry.getValue();

      MDFObject mdfObject = genericExtend.getGenericExtend().getElementByUUID(newUUID);
      if (mdfObject != null) {
        boolean checkedOut = ((CheckedOutInDatabaseState) mdfObject).isCheckedout();
        writer.fillChangedUUIDPair(oldUUID, newUUID, checkedOut);
      }
    }
  }

  /**
   * Reads the parent with authority management disabled, so it is found even for objects the user
   * cannot see; returns null for unknown UUIDs.
   */
  private String findParentUuid(String uuid, IMDFModelBridge genericExtend) {
    MDFOutermostPackageImpl genericExtendImpl = (MDFOutermostPackageImpl) genericExtend.getGenericExtend();
    try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = genericExtendImpl.execWithAuthorityManagementDisabled()) {
      MDFObject mdfObject = genericExtend.getGenericExtend().getElementByUUID(uuid);
      if (mdfObject != null) {
        MDFObject parent = mdfObject.refImmediateComposite();
        return parent.getUUID();
      } else {
        return null;
      }
    }
  }

  /**
   * Writes one -7 entry per created object. In authority-enabled modes, objects that are missing
   * or not visible are not written; their UUID and parent UUID go to noReadAccessPairs instead.
   * Written objects are keyed by generated XMIID in localObjectMap for writeRelations.
   */
  protected void fillAddedObjectsByteArray(Set<String> createdObjects,
      Map<String, MDFObject> localObjectMap, IBinaryWriter writer,
      IMDFModelBridge<?, ?, ?> genericExtend, boolean ignoreChanges) throws Exception {

    for (String currentUUID : createdObjects) {

      MDFObject currentObject = genericExtend.getGenericExtend().getElementByUUID(currentUUID);
      if (!(conversionStrategy.isRelevantForConversion(currentObject))) {
        continue;
      }
      if (authorityMode.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED)
          || authorityMode
              .equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)) {
        if (!(currentObject != null && isVisibleObject(currentObject))) {
          noReadAccessPairs.add(new Pair<>(currentUUID, findParentUuid(currentUUID,
              genericExtend)));
          continue;
        }
      }

      if (shouldWriteObject(currentObject, ignoreChanges)) {
        localObjectMap.put(currentObject.mdfGenXmiId(), currentObject);

        int statusFlags = ((CheckedOutInDatabaseState)currentObject).getObjectStatusFlags();
        // Extra bits mark whether the object has reuses or an invisible reuse; readObjectCreation
        // tests the same bits to reset those states on existing objects.
        if (!(MDFObjectUtil.getReUsesOfObject(currentObject, false).isEmpty())) {
          statusFlags = ObjectFlagUtil.addFlag(statusFlags, 1048576);
        }
        if (MDFObjectUtil.hasInvisibleReuse(currentObject)) {
          statusFlags =
              ObjectFlagUtil.addFlag(statusFlags, 2097152);
        }

        writer.fillObjectInfo(currentObject.mdfGetQualifiedType(), currentObject.mdfGenXmiId(),
            currentObject.mdfGetUUID(), -7, -1L, -1L, -1L, -1L,
            statusFlags);
        writeObjectAttributes(currentObject, writer);
      }
    }
  }

  /**
   * Writes one -8 entry per changed object, plus objects whose new UUID appears in the
   * changed-UUID map and that are recreated locally; the set removes duplicates between both
   * sources. Objects that are not written are recorded as no-read-access pairs only in the
   * NOREADACCESS_PROXY mode.
   */
  private void writeChangedObjects(IDeltaModel deltaModel, Set<String> changedObject, Map<String, MDFObject> localObjectMap, IBinaryWriter writer,
      IMDFModelBridge<?, ?, ?> genericExtend, boolean ignoreChanges, Map<String, String> changedUUIDMap) throws Exception {
    Set<String> changedObjectsSet = new java.util.HashSet<>();
    changedObjectsSet.addAll(changedObject);
    Iterator<Map.Entry<String, String>> iterator = changedUUIDMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> currentEntry = iterator.next();
      String newUuid = currentEntry.getValue();
      MDFObject currentObject = genericExtend.getGenericExtend().getElementByUUID(newUuid);

      if ((currentObject != null) && (((CheckedOutInDatabaseState) currentObject).isRecreatedLocally())) {
        changedObjectsSet.add(newUuid);
      }
    }
    for (String currentUUID : changedObjectsSet) {
      MDFObject currentObject = genericExtend.getGenericExtend().getElementByUUID(currentUUID);
      if (!(conversionStrategy.isRelevantForConversion(currentObject))) {
        continue;
      }
      if (shouldWriteObject(currentObject, ignoreChanges)) {
        localObjectMap.put(currentObject.getXMIID(), currentObject);
        writer
            .fillObjectInfo(currentObject.mdfGetQualifiedType(), currentObject.mdfGenXmiId(), currentObject.mdfGetUUID(),
                -8, -1L, -1L, -1L, -1L, ((CheckedOutInDatabaseState) currentObject).getObjectStatusFlags());
        writeObjectAttributes(currentObject, writer);
      } else {
        if (authorityMode
            .equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)) {
          noReadAccessPairs.add(new Pair<>(currentUUID, findParentUuid(currentUUID,
              genericExtend)));
        }
      }
    }
  }

  /**
   * Without ignoreChanges, every non-null object is written. With it, existing objects are written
   * only when locked, and new objects only when isLockedAncestor finds a locked ancestor.
   */
  private boolean shouldWriteObject(MDFObject checkedObject, boolean ignoreChanges) {
    if (checkedObject == null) {
      return false;
    } else if (ignoreChanges) {
      if (checkedObject.refIsNewObject()) {
        return isLockedAncestor(checkedObject);
      } else if (((CheckedOutInDatabaseState)checkedObject).isLocked()) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Climbs while the current object is new. Example: new N1 inside new N2 inside locked E gives
   * true: N1's parent N2 is unlocked, but since N1 is new, N2 is checked next, and its parent E is
   * locked.
   */
  private boolean isLockedAncestor(MDFObject mdfObject) {
    MDFObject ancestor = mdfObject.refImmediateComposite();
    if (ancestor == null) {
      return false;
    } else if (((CheckedOutInDatabaseState) ancestor).isLocked()) {
      return true;
    } else if (mdfObject.refIsNewObject()) {
      return isLockedAncestor(ancestor);
    }
    return false;
  }

  /**
   * Reads all attributes with authority management disabled. Null and empty values are not
   * written, so on revert such attributes count as absent from the delta and updateAttributes
   * resets them to their metamodel default.
   */
  private void writeObjectAttributes(final MDFObject currentObject, final IBinaryWriter writer) throws Exception {
    MDFOutermostPackageImpl outermostPackage = ((MDFOutermostPackageImpl) currentObject.mdfGetOutermostPackage());
    outermostPackage.runAuthorityManagementDisabled(new ICallable<Void, Exception>() {

      @Override
      public Void call() throws Exception {
        Map<String, String> currentMap = new HashMap<>();
        currentObject.mdfGetAttributes(currentMap);
        for (Map.Entry<String, String> currentEntry : currentMap.entrySet()) {
          String attributeName = currentEntry.getKey();
          String attributeValue = currentEntry.getValue();
          if ((attributeValue != null) && (!attributeValue.isEmpty())) {
            writer.writeAttribute(attributeName, attributeValue);
          }
        }
        return null;
      }

    });

  }

  /**
   * Joins the string forms with commas, so [a, b] becomes 'a,b'; convertAttributeValue splits
   * collection values on commas again.
   */
  private void writeCollectionAttribute(MDFObject mdfObject, Collection<?> valueCollection, String currentKey,
      IBinaryWriter writer) throws IOException {
    StringBuilder valueBuilder = new StringBuilder();
    for (Object current : valueCollection) {
      if (valueBuilder.length() != 0) {
        valueBuilder.append(",");
      }
      String stringValue = current + "";
      valueBuilder.append(stringValue);
    }
    writer.fillAttributeForExistingObject(mdfObject.mdfGenXmiId(), currentKey, valueBuilder.toString());

  }

  /**
   * Writes the references of each object collected in the body, skipping null values. In a
   * collection, each object or proxy element becomes a relation if the strategy accepts the
   * target. The first element of any other kind writes the whole collection as one comma-joined
   * attribute and ends that collection.
   */
  private void writeRelations(MDFOutermostPackage converter, Map<String, MDFObject> localObjectMap, IBinaryWriter writer,
      boolean ignoreChanges)
      throws IOException, GModelBridgeException {

    for (Map.Entry<String, MDFObject> currentEntry : localObjectMap.entrySet()) {
      MDFObject currentObject = currentEntry.getValue();
      if (!(conversionStrategy.isRelevantForConversion(currentObject))) {
        continue;
      }
      if (!shouldWriteObject(currentObject, ignoreChanges)) {
        continue;
      }
      Map<String, Object> references = new HashMap<>();
      collectReferences(converter, currentObject, references);
      for (Map.Entry<String, Object> currentReference : references.entrySet()) {
        Object value = currentReference.getValue();
        if (value == null) {
          continue;
        }
        String currentKey = currentReference.getKey();
        if (value instanceof Collection<?>) {
          Collection<?> valueCollection = (Collection<?>) value;
          for (Object currentTarget : valueCollection) {
            if (!(currentTarget instanceof MDFObject)
                && !(currentTarget instanceof AbstractMDFObjectProxy)) {
              writeCollectionAttribute(currentObject, valueCollection, currentKey, writer);
              break;
            }
            boolean storeRelation = true;
            if (currentTarget instanceof MDFObject) {
              storeRelation = conversionStrategy.isRelevantRelationTargetForConversion(currentObject,
                  (MDFObject) currentTarget);

            } else if (currentTarget instanceof AbstractMDFObjectProxy) {
              storeRelation = conversionStrategy.isRelevantRelationTargetForConversion(currentObject,
                  ((AbstractMDFObjectProxy) currentTarget).getUuid());
            }
            if (storeRelation) {
              writeRelation(writer, currentObject, currentTarget, currentKey);
            }
          }
        } else {
          boolean storeRelation = true;
          if (value instanceof MDFObject) {
            storeRelation = conversionStrategy.isRelevantRelationTargetForConversion(currentObject,
                (MDFObject) value);
          }
          if (storeRelation) {
            writeRelation(writer, currentObject, value, currentKey);
          }
        }
      }
    }

  }

  /**
   * In NOREADACCESS_PROXY mode, references are read with authority disabled, so unreadable targets
   * are included and writeRelation can flag them.
   */
  private void collectReferences(MDFOutermostPackage converter, final MDFObject currentObject,
      final Map<String, Object> references) {
    if (authorityMode.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)) {
      MDFOutermostPackageImpl genExtend = ((MDFOutermostPackageImpl) converter);
      genExtend.runAuthorityManagementDisabled(new Runnable() {

        @Override
        public void run() {
          ((MDFObjectImpl) currentObject).mdfGetReferencesInternal(references);
        }

      });
    } else {
      ((MDFObjectImpl) currentObject).mdfGetReferencesInternal(references);
    }
  }

  /**
   * In AUTHORITY_MANAGEMENT_ENABLED mode, relations to invisible objects are omitted. In
   * NOREADACCESS_PROXY mode they are written with the no-read-access flag, which
   * ForwardRelationsIterator.addRelation reads back into noReadAccessTargets. MDFNoReadAccessProxy
   * targets are flagged in every mode, and values that are neither objects nor proxies are
   * ignored.
   */
  private void writeRelation(IBinaryWriter writer, MDFObject currentObject,
      Object currentTarget,
      String currentKey) throws IOException {
    if (currentTarget instanceof MDFObject
        || currentTarget instanceof AbstractMDFObjectProxy) {
      boolean noReadAccess = false;
      if (currentTarget instanceof MDFObject) {
        // Do not write relations to unseen objects if in auth_enabled.
        if (authorityMode.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED)
            && !(isVisibleObject((MDFObject) currentTarget))) {
          return;
        }
        if (authorityMode.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)) {
          noReadAccess = !(isVisibleObject((MDFObject) currentTarget));
        }
      } else if (currentTarget instanceof MDFNoReadAccessProxy) {
        noReadAccess = true;
      }
      String targetXmiId =
          currentTarget instanceof MDFObject ? ((MDFObject) currentTarget).getXMIID()
              : ((AbstractMDFObjectProxy) currentTarget).getXmiid();
      String targetUuid =
          currentTarget instanceof MDFObject ? ((MDFObject) currentTarget).getUUID()
              : ((AbstractMDFObjectProxy) currentTarget).getUuid();
      writer.writeRelationByteArray(currentObject.getXMIID(), targetXmiId, targetUuid, -1L,
          currentKey, noReadAccess);
    }
  }

  /**
   * Consults the cache, then evaluates against a fresh set of the package roots.
   */
  private boolean isVisibleObject(MDFObject currentTarget) {
    Boolean authCache = authorizationCache.get(currentTarget);
    if (authCache != null) {
      return authCache;
    } else {
      Set<MDFObject> roots =
          new java.util.HashSet(currentTarget.mdfGetOutermostPackage().getRoots());
      return isVisibleWithinRoots(currentTarget, roots);
    }
  }

  /**
   * An object is visible when it and every ancestor up to a root have read access. Example: root
   * R, readable child A, unreadable grandchild B: B is cached as false, and a readable child C of
   * B then inherits false from B. A parentless non-root gives false without caching.
   */
  private boolean isVisibleWithinRoots(MDFObject mdfTarget, Set<MDFObject> roots) {
    Boolean authCache = authorizationCache.get(mdfTarget);
    if (authCache != null) {
      return authCache;
    }
    if (roots.contains(mdfTarget)) {
      return true;
    }
    MDFObject target = mdfTarget;
    MDFObject parent = target.refImmediateComposite();
    if (!(mdfTarget.hasReadAccess())) {
      authorizationCache.put(target, false);
      return false;
    } else if (parent == null) {
      return false;
    } else if (roots.contains(parent)) {
      return true;
    }
    boolean visible = isVisibleObject(parent);
    authorizationCache.put(target, visible);
    return visible;
  }

  /**
   * Written after all object and relation sections; on revert, the string table is read before the
   * object stream.
   */
  private void writeKeyStrings(IBinaryWriter writer) throws IOException {
    writer.writeKey2StringByteArray();
  }

  /**
   * Writes every changed variant, using NO_VARIANT for a null name. Then writes the branch of each
   * relevant created object whose branch is not among the changed variants and has a name in the
   * package.
   */
  private void writeVariants(MDFOutermostPackage converter, MDFDeltamodel deltaModel, IBinaryWriter writer) throws IOException {
    Map<String, String> changedVariantsMap = deltaModel.getChangedVariantsUuid2Name();
    Set<Map.Entry<String, String>> changedVariants = changedVariantsMap.entrySet();
    for (Map.Entry<String, String> currentEntry : changedVariants) {
      String uuid = currentEntry.getKey();
      if (currentEntry.getValue() == null) {
        writer.writeVariantsByteArray(uuid, NO_VARIANT);

      } else {
        writer.writeVariantsByteArray(uuid, currentEntry.getValue());
      }

    }
    Set<String> createdUUIDs = deltaModel.getUUIDsOfCreatedObjects();
    for (String currentUUID : createdUUIDs) {

      MDFObject currentObject = converter.getElementByUUID(currentUUID);
      if (!(conversionStrategy.isRelevantForConversion(currentObject))) {
        // Skip all objects that are not relevant for conversion.
        continue;
      }
      String branch = ComposedUUIDParser.extractBranchUUID(currentUUID);
      if (branch != null && !changedVariantsMap.containsKey(branch)) {
        String branchName = converter.getBranchName(branch);
        if (branchName != null) {
          writer.writeVariantsByteArray(branch, branchName);
        }
      }
    }
  }

  /**
   * One entry per replacement, so a context UUID with three replacements yields three entries.
   */
  private void writeContextMappings(MDFDeltamodel tempDeltaModel, IBinaryWriter writer) throws IOException {
    for (Map.Entry currentContextEntry : (Set<Map.Entry>) (Set) tempDeltaModel.getContextUUIDToReplacements()
        .entrySet()) {
      String originalContextUUID = (String) currentContextEntry.getKey();
      Set<String> replacements = (Set<String>) currentContextEntry.getValue();
      for (String currentReplacement : replacements) {
        writer.writeContextMappingsByteArray(originalContextUUID, currentReplacement);
      }
    }
  }

  private void writeImplicitCheckIns(MDFDeltamodel tempDeltaModel, IBinaryWriter writer) throws IOException {
    writer.writeImplicitCheckedInByteArray(tempDeltaModel.getUUIDsOfImlicitCheckedInObjects());
  }

  /**
   * Splits the triples by their flag: false goes to the added pairs, true to the changed pairs.
   */
  private void writeUuidXmiidPairs(MDFOutermostPackage converter, IBinaryModelWrapper binaryModel,
      IBinaryWriter writer) throws IOException {
    List<Pair<String, String>> changedPairs = new ArrayList<>();
    List<Pair<String, String>> addedPairs = new ArrayList<>();
    for (Triple<String, String, Boolean> currentTriple : uuidXmiidTriples) {
      Pair<String, String> currentPair = new Pair<>();
      currentPair.setValue1(currentTriple.getValue1());
      currentPair.setValue2(currentTriple.getValue2());
      if (!(currentTriple.getValue3().booleanValue())) {
        addedPairs.add(currentPair);

      } else {
        changedPairs.add(currentPair);
      }
    }
    writer.writeUuidToXmiidPairByteArray(changedPairs, addedPairs);
  }

  /**
   * Creates an object from an object entry, or applies the entry to a matching local object.
   * Returns false only for a re-read entry when acceptIdenticalObjects finds the XMIID locally;
   * every other outcome, skipping included, returns true after the reader has moved on. A loaded
   * object with the same UUID and XMIID is updated in place; one with a different XMIID is deleted
   * and recreated.
   */
  private boolean readObjectCreation(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, MDFDeltamodel deltaModel, Set<String> changedAndAddedXmiids, boolean alreadyRead)
      throws IOException, GModelBridgeException, SAXException {

    if (!alreadyRead) {
      reader.readObjectInfo();
    }

    MDFOutermostPackage outermostPackage = genericExtend.getGenericExtend();
    String xmiId = reader.getObjectName();
    // Earlier remaps apply before the ignore, existence and creation checks.
    xmiId = mapXmiId(xmiId);
    if (objectsToIgnore.contains(xmiId)) {
      reader.navigateToNextObject();
      return true;
    }
    boolean localExist = outermostPackage.getElementByXmiId(xmiId) != null;

    // Returning false leaves the reader on this entry for readObjectEntry.
    if (alreadyRead && acceptIdenticalObjects && localExist) {
      // The object already exists locally and is handled as a changed object.
      return false;
    }
    // Existing objects are skipped, but their reuse states are cleared when the delta's flags lack
    // the matching reuse bits.
    if (ignoreExistingObjects && localExist) {
      objectsToIgnore.add(xmiId);
      MDFObject existingObject = outermostPackage.getElementByXmiId(xmiId);
      if ((((CheckedOutInDatabaseState) existingObject).hasReuse())
          && (!ObjectFlagUtil.isFlagSet(reader.getObjectStatusFlags(), 1048576))) {
        ((CheckedOutInDatabaseState) existingObject).setHasReuse(false);
      }
      if (((CheckedOutInDatabaseState) existingObject).hasInvisibleReuse()
          && !(ObjectFlagUtil.isFlagSet(reader.getObjectStatusFlags(), 2097152))) {
        ((CheckedOutInDatabaseState) existingObject).setInvisibleReuse(false);
      }
      reader.navigateToNextObject();
      return true;
    }
    // An object whose delta flags carry the 4096 bit stays unloaded when the environment allows
    // it.
    if (unloadObjectsIfAllowed && ObjectFlagUtil.isFlagSet(reader.getObjectStatusFlags(), 4096)) {
      reader.navigateToNextObject();
      return true;
    }
    String uuid = reader.getUuid();
    // The object is created before the existence check; if an existing object takes over the
    // entry, the new one is deleted again.
    MDFObject newObject = genericExtend.createMDFObjectByName(reader.getObjectClass());

    MDFObject alreadyExistingObject =
        findLoadedObject(genericExtend.getGenericExtend(), reader.getUuid(), deltaModel);
    if (alreadyExistingObject != null) {
      if (alreadyExistingObject.getXMIID().equals(xmiId)) {
        newObject.mdfDeleteInContext();
        if (mergeObjectWhenLocked && isLockedByUser(alreadyExistingObject)) {
          reader.navigateToNextObject();
          return true;
        }
        if (!(alreadyExistingObject.getClass().equals(newObject.getClass()))) {
          alreadyExistingObject = MDFObjectUtil.replaceClassifier(alreadyExistingObject, newObject.mdfGetQualifiedType(), true, null, true, true);
        }
        if (reader.areAttributesFollowed()) {
          Map<String, String> updateAttributeMap = new HashMap<>();
          readAttributeMap(reader, updateAttributeMap, genericExtend);
          Map<String, String> existingAttributeMap = new HashMap<>();
          alreadyExistingObject.mdfGetAttributes(existingAttributeMap);
          // Delta values go first and local values second, the order updateAttributes expects.
          updateAttributes(alreadyExistingObject, updateAttributeMap, existingAttributeMap, genericExtend);
        }
        deltaModel.addToCreatedObjectsCollection(uuid);
        if (resetFlagsForExistingObjects) {
          int sourceFlags = reader.getObjectStatusFlags();
          applyObjectStatusFlags(alreadyExistingObject, sourceFlags);
        }
        changedAndAddedXmiids.add(alreadyExistingObject.getXMIID());
        return true;
      } else {
        ((MDFObjectImpl) alreadyExistingObject).mdfDetach();
        // Same UUID under a different XMIID: the loaded object is detached and deleted, and
        // creation continues.
        alreadyExistingObject.mdfDeleteInContext();
      }
    }
    // With mapping on, the XMIID is chosen in this sequence: the XMIID of a removed object with
    // the same UUID, else an already remapped XMIID, else a freshly generated one. The original
    // delta XMIID is then mapped to it.
    if (useXmiIdMapping) {
      String newXmiId;
      ObjectData removedObjectData = deltaModel.getObjectDataForRemovedObject(reader.getUuid());
      if (removedObjectData != null) {
        newXmiId = removedObjectData.getXmiid();
      } else if (!(xmiId.equals(reader.getObjectName()))) {
        newXmiId = xmiId;
      } else {
        newXmiId = newObject.mdfGenXmiId();
      }
      oldToNewXmiIds.put(reader.getObjectName(), newXmiId);
      xmiId = newXmiId;
    }
    ((MDFObjectImpl) newObject).mdfInternalSetXmiId(xmiId);
    newObject.mdfSetUUID(uuid);


    // Flags are merged with the environment's ignore mask by setObjectFlags.
    int sourceFlags = reader.getObjectStatusFlags();
    setObjectFlags(newObject, sourceFlags);

    if ((recreatedFlagEnabled) && environment.revertWithRecreatedLocally) {
      ((CheckedOutInDatabaseState) newObject).setRecreatedLocallyStatus(true);
    }
    if (reader.areAttributesFollowed()) {
      readAttributes(reader, newObject, reader.getObjectClass(), genericExtend);
    }
    changedAndAddedXmiids.add(newObject.getXMIID());
    addedObjectXmiids.add(newObject.getXMIID());
    deltaModel.addToCreatedObjectsCollection(uuid);
    // When the bit tested for checkedInDatabase is set and the bit tested for checkedIn is clear,
    // the UUID is recorded as implicitly checked in.
    boolean checkedInDatabase = ObjectFlagUtil.isFlagSet(sourceFlags, 1024);
    boolean checkedIn = !(ObjectFlagUtil.isFlagSet(sourceFlags, 32));
    if (checkedIn && checkedInDatabase) {
      deltaModel.addToImplicitCheckedInObjects(uuid);
    }

    return true;
  }

  /**
   * Bits set in objectFlagsToIgnore keep their local value; all other bits come from the delta.
   * Example: mask 0110, local 0100, delta 1011 gives 0100 | 1001 = 1101. With the default mask 0,
   * the delta flags are copied completely.
   */
  protected void setObjectFlags(MDFObject object, int flags) {
    int ignoredFlagsDuringRevertMask = revertEnvironment.objectFlagsToIgnore;
    int oldFlags = ((CheckedOutInDatabaseState) object).getObjectStatusFlags();
    int newFlags = oldFlags & ignoredFlagsDuringRevertMask;
    newFlags |= (flags & ~ignoredFlagsDuringRevertMask);
    ((CheckedOutInDatabaseState) object).setFlags(newFlags);

  }

  /**
   * Looks among the loaded objects by UUID, then by the old UUID of a changed pair when neither
   * the old nor the new UUID is a root.
   */
  private MDFObject findLoadedObject(MDFOutermostPackage outermostPackage, String uuid, MDFDeltamodel deltaModel) {
    MDFObject alreadyExistingObject =
        ((MDFOutermostPackageImpl) outermostPackage).getLoadedUUID2MDFObject().get(uuid);
    if (alreadyExistingObject != null) {
      return alreadyExistingObject;
    }
    String oldUUID = deltaModel.getChangedUUIDMapNewToOld().get(uuid);
    if (oldUUID != null) {
      ComposedUUID oldComposed = ComposedUUIDParser.parseComposedUUID(oldUUID);
      ComposedUUID newComposed = ComposedUUIDParser.parseComposedUUID(uuid);
      if (!(oldComposed.isRoot() || newComposed.isRoot())) {
        alreadyExistingObject =
            ((MDFOutermostPackageImpl) outermostPackage).getLoadedUUID2MDFObject().get(oldUUID);
      }
    }
    return alreadyExistingObject;
  }

  /**
   * Clears the changed state and sets newest-revision, database checkout, shared and checkout
   * states from the delta bits; locks are not touched.
   */
  private void applyObjectStatusFlags(MDFObject mdfObject, int sourceFlags) {
    ((CheckedOutInDatabaseState) mdfObject).setChanged(false);
    ((CheckedOutInDatabaseState) mdfObject).setNewestRevisionStatus(ObjectFlagUtil.isFlagSet(sourceFlags, 64));
    ((CheckedOutInDatabaseState) mdfObject).setDBCheckoutStatus(ObjectFlagUtil.isFlagSet(sourceFlags, 1024));
    ((CheckedOutInDatabaseState) mdfObject).setSharedObject(ObjectFlagUtil.isFlagSet(sourceFlags, 2048));
    ((CheckedOutInDatabaseState) mdfObject).setCheckoutStatus(ObjectFlagUtil.isFlagSet(sourceFlags, 32));
  }

  /**
   * Each raw attribute name and value is handed to the bridge unchanged.
   */
  private void readAttributes(IBinaryReader reader, MDFObject newObject,
      String objectClassName, IMDFModelBridge<?, ?, ?> genericExtend) throws GModelBridgeException, IOException {
    while (reader.readNextAttribute()) {
      genericExtend.writeAttributeOnObject(reader.getAttName(), reader.getAttValue(),
          newObject);
    }
  }

  /**
   * Two ForwardRelationsIterator instances read the relation section of the same reader. The first
   * pass detaches composite targets from other containers. The second restores composite children
   * and the other relations, including mapped opposite ends, and prunes local references absent
   * from the delta.
   */
  private void readForwardRelations(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, Set<String> changedAndAddedXmiids, MDFOutermostPackageImpl converterImpl) {
    ForwardRelationsIterator forwardsIter =
        new ForwardRelationsIterator(reader, genericExtend, changedAndAddedXmiids);
    while (forwardsIter.hasNext()) {
      restoreSourceRelationPairs(genericExtend, converterImpl, forwardsIter.next());
    }
    ForwardRelationsIterator innerForwardsIter =
        new ForwardRelationsIterator(reader, genericExtend, changedAndAddedXmiids);

    while (innerForwardsIter.hasNext()) {
      // A fresh map per source object, so the mapped relations of one source are restored before
      // the next source is processed.
      Map<String, Map<String, Map<String, String>>> forewardRelationsMap2 = new HashMap<>();
      ForwardRelationsOfOneSourceObject previous = innerForwardsIter.next();
      restoreCompositeChildren(previous, genericExtend, environment, changedAndAddedXmiids,
          converterImpl);
      restoreRelationsOfSource(previous, genericExtend, environment, changedAndAddedXmiids,
          converterImpl, forewardRelationsMap2);
      restoreObjectRelations(previous, genericExtend, environment);
    }
  }

  /**
   * For every composite target of this source, clears the target's link to a different container.
   */
  private void restoreSourceRelationPairs(IMDFModelBridge<?, ?, ?> genericExtend,
      MDFOutermostPackageImpl converterImpl, ForwardRelationsOfOneSourceObject relationEntry) {
    MDFObject source = converterImpl.getElementByXmiId(relationEntry.sourceXmiid);
    for (Map.Entry<String, List<Pair<String, String>>> currentEntry : relationEntry.compositeMany.entrySet()) {
      for (Pair<String, String> currentPair : currentEntry.getValue()) {
        removeOldOppositeReference(genericExtend, converterImpl, source, currentPair);
      }
    }
    for (Map.Entry<String, Pair<String, String>> currentEntry : relationEntry.compositeSingle.entrySet()) {
      Pair<String, String> currentPair = currentEntry.getValue();
      removeOldOppositeReference(genericExtend, converterImpl, source, currentPair);
    }
  }

  /**
   * If the target is contained elsewhere, its end of that containment is cleared, unless an ignore
   * rule covers the relation from either side. The composite attribute name is translated to the
   * opposite role and shortened by extractMethodName before use. Missing targets are skipped.
   */
  private void removeOldOppositeReference(IMDFModelBridge<?, ?, ?> genericExtend,
      MDFOutermostPackageImpl converterImpl,
      MDFObject source, Pair<String, String> currentPair) {
    String currentXmiId = currentPair.getValue1();
    MDFObject target = converterImpl.getElementByXmiId(currentXmiId);
    if (target == null) {
      return;
    }
    if (target.refImmediateComposite() != null
        && target.refImmediateComposite() != source) {
      // get the composite attribute of the current container
      String sourceOppositeName = target.mdfGetImmediateCompositeAttribute();
      // convert '<classname>.<relname>' to <relname>
      String mdfSourceOppositeName =
          genericExtend.extractMethodName(
              genericExtend.getMetamodelDependantStorage().getOppositeRelationName(
                  target.refImmediateComposite(), sourceOppositeName));
      if (source != null && hasIgnoredRelation(currentXmiId, source.getXMIID(), mdfSourceOppositeName)) {
        return;
      }
      if (source != null && hasIgnoredRelation(source.getXMIID(), currentXmiId, sourceOppositeName)) {
        return;
      }
      target.mdfSetValue(mdfSourceOppositeName, null);
    }
  }

  private void restoreObjectRelations(ForwardRelationsOfOneSourceObject relationEntry, IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment) {

    String currentXmiId = relationEntry.sourceXmiid;
    MDFObject source = genericExtend.getGenericExtend().getElementByXmiId(currentXmiId);
    if (source == null) {
      Log.trace("source-object {0} does not exist. Skipping...", currentXmiId);
    } else {
      restoreObjectRelations(source, relationEntry, genericExtend, environment);
    }
  }

  /**
   * The root redirection values come from the environment through mapXmiId and are null without a
   * root pair. To-many and single relations are restored first, then restoreMappedRelations
   * processes the entries gathered in forewardRelationsMap2.
   */
  private void restoreRelationsOfSource(ForwardRelationsOfOneSourceObject relationEntry, IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, Set<String> changedAndAddedXmiids, MDFOutermostPackageImpl converterImpl,
      Map<String, Map<String, Map<String, String>>> forewardRelationsMap2) {
    String rootDeltaUUID =
        environment.typeUuidOfRootSrcObject != null ? mapXmiId(
            environment.typeUuidOfRootSrcObject.getValue1()) : null;
    String rootDeltaLinkXmiid =
        environment.typeUuidOfRootSrcObject != null ? mapXmiId(
            environment.typeUuidOfRootSrcObject.getValue2()) : null;

    String currentXmiId = relationEntry.sourceXmiid;
    restoreToManyRelation(genericExtend, environment, environment.missingXmiToExistingUuid, rootDeltaUUID, rootDeltaLinkXmiid,
        forewardRelationsMap2, currentXmiId, relationEntry, converterImpl, false, changedAndAddedXmiids);

    // restore mapped objects.
    restoreMappedRelations(genericExtend, environment, converterImpl, forewardRelationsMap2);
  }

  /**
   * Map layout: source XMIID to relation name to target XMIID to target UUID. A missing target
   * goes through createRelation, which may make a proxy. An existing target that the source does
   * not yet reference gets the relation from its own side, using the opposite role.
   */
  private void restoreMappedRelations(IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, MDFOutermostPackageImpl converterImpl,
      final Map<String, Map<String, Map<String, String>>> mappedRelMap) {
    for (Map.Entry<String, Map<String, Map<String, String>>> currentEntry : mappedRelMap.entrySet()) {
      String currentXmiId = currentEntry.getKey();
      MDFObject source = converterImpl.getElementByXmiId(currentXmiId);
      for (Map.Entry<String, Map<String, String>> currentMap : currentEntry.getValue().entrySet()) {
        Map<String, String> targets = currentMap.getValue();
        for (Map.Entry<String, String> currentTarget : targets.entrySet()) {
          if (currentTarget.getValue() == null) {
            // Do not recreate deleted relation.
            continue;
          }
          MDFObject target = converterImpl.getElementByXmiId(currentTarget.getKey());
          if (target == null) {
            String targetUUID = currentTarget.getValue();
            createRelation(genericExtend, environment, currentMap.getKey(), false,
                currentXmiId, currentTarget.getKey(), targetUUID, source,
                environment.missingXmiToExistingUuid, Collections.<MDFObject, Integer> emptyMap(), converterImpl);
          } else if (!(containsTarget(source, currentMap.getKey(), target))) {
            String relation =
                oppositeRoleName(genericExtend, source, currentMap.getKey());
            createRelation(genericExtend, environment, relation, false,
                currentTarget.getKey(), currentXmiId, source.getUUID(), target,
                environment.missingXmiToExistingUuid, Collections.<MDFObject, Integer> emptyMap(), converterImpl);
          }
        }
      }

    }
  }

  /**
   * Collections are searched with contains, single values compared by identity.
   */
  private static boolean containsTarget(MDFObject target, String relation, MDFObject targetObject) {
    Object currentValue = target.mdfGetValue(relation);
    if (currentValue instanceof Collection<?>) {
      @SuppressWarnings("unchecked")
      Collection<MDFObject> targetCollection = (Collection<MDFObject>) currentValue;
      return targetCollection.contains(targetObject);
    } else {
      if (currentValue != null) {
        if (currentValue == targetObject) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Restores single non-composite relations first, then unordered and then ordered many-relations;
   * an unknown source is logged and skipped.
   */
  private void restoreToManyRelation(IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, Map<String, String> missingXmiToExistingUuid,
      String rootDeltaUUID, String rootDeltaLinkXmiid,
      Map<String, Map<String, Map<String, String>>> forewardRelationsMap2,
      String currentXmiId, ForwardRelationsOfOneSourceObject relationEntry, MDFOutermostPackageImpl converterImpl, boolean ignoreOrder, Set<String> changedAndAddedXmiids) {
    MDFOutermostPackage currentOutermostPackage = genericExtend.getGenericExtend();
    MDFObject source = currentOutermostPackage.getElementByXmiId(currentXmiId);
    if (source == null) {

      Log.errorMessage("Object {0} doen not exist in the GUI-cache. Unable to restore associations.",
          currentXmiId);
      return;
    }
    restoreNonCompositeSingle(genericExtend, environment, missingXmiToExistingUuid, rootDeltaUUID, rootDeltaLinkXmiid, relationEntry, source,
        converterImpl);

    restoreRelationsOfObject(genericExtend, environment, missingXmiToExistingUuid,
        currentXmiId, relationEntry.getRelNameToNonCompositeUnOrderedTargetObjects(), source, forewardRelationsMap2, converterImpl, ignoreOrder, changedAndAddedXmiids);

    restoreRelationsOfObject(genericExtend, environment, missingXmiToExistingUuid,
        currentXmiId, relationEntry.getRelNameToNonCompositeOrderedTargetObjects(), source, forewardRelationsMap2, converterImpl, ignoreOrder, changedAndAddedXmiids);
  }

  /**
   * Creates each single non-composite relation. When the source's object UUID equals the
   * configured root UUID and the opposite end is composite, the relation is redirected to the
   * configured new parent XMIID. The role then comes from the composite end between source and
   * that parent, and no target UUID is passed.
   */
  private void restoreNonCompositeSingle(IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment,
      Map<String, String> missingXmiToExistingUuid, String rootDeltaUUID,
      String rootDeltaLinkXmiid, ForwardRelationsOfOneSourceObject relationEntry,
      MDFObject source, MDFOutermostPackage converterImpl) {
    for (Map.Entry<String, Pair<String, String>> currentEntry : relationEntry.getNonCompositeRelNameToSingleTargetObject().entrySet()) {
      String currentRel = currentEntry.getKey();

      Pair<String, String> currentPair = currentEntry.getValue();
      String targetXmiID = currentPair.getValue1();
      String targetUUID = currentPair.getValue2();

      String finalRel = currentRel;
      String finalTargetUUID = targetUUID;
      String finalTargetXmiID = targetXmiID;
      boolean rootSourceObject =
          (rootDeltaUUID != null)
              && rootDeltaUUID.equals(ComposedUUIDParser
                  .parseComposedUUID(
                      source.getUUID())
                  .getObjectUUID());
      if (rootSourceObject && isOppositeComposite(genericExtend, source, currentRel)) {
        finalTargetXmiID = rootDeltaLinkXmiid;
        finalTargetUUID = null;
        finalRel =
            findCompositeEnd(source, genericExtend.getGenericExtend().getElementByXmiId(finalTargetXmiID)).getName();
      }
      createRelation(genericExtend, environment, finalRel, false, source.getXMIID(), finalTargetXmiID,
          finalTargetUUID, source, missingXmiToExistingUuid, new HashMap<MDFObject, Integer>(0), converterImpl);

    }
  }

  /**
   * Relations ordered on the source side are not restored here; each of their targets is toggled
   * in forewardRelationsMap2 instead. For the rest, the merge mode decides: COMPLETE clears the
   * local collection and recreates all delta targets, ADD_ONLY adds only missing ones, SKIP leaves
   * the relation alone. With mergeObjectWhenLocked, targets locked by the current user are not
   * relinked.
   */
  private void restoreRelationsOfObject(IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, Map<String, String> missingXmiToExistingUuid,
      String sourceXmiid,
      Map<String, List<Pair<String, String>>> toRestore, MDFObject source,
      Map<String, Map<String, Map<String, String>>> forewardRelationsMap2, MDFOutermostPackageImpl converterImpl, boolean ignoreOrder, Set<String> changedAndAddedXmiids) {

    for (Map.Entry<String, List<Pair<String, String>>> currentRelEntry : toRestore.entrySet()) {
      String currentRel = currentRelEntry.getKey();
      if (!ignoreOrder && isSourceOrderedRelation(source, currentRel)) {
        for (Pair<String, String> currentPair : currentRelEntry.getValue()) {
          updateRelationMap(forewardRelationsMap2, source.getXMIID(), currentPair.getValue1(), currentPair.getValue2(), currentRel, changedAndAddedXmiids, false);

        }
        continue;
      }
      List<Pair<String, String>> targetObjects = currentRelEntry.getValue();
      @SuppressWarnings("unchecked")
      Collection<MDFObject> targetCollection = (Collection<MDFObject>) source.mdfGetValue(currentRel);

      // Local targets to keep regardless of the delta, with their positions. createRelation
      // removes those it relinks, and the rest are re-added after a COMPLETE rebuild with the
      // ignore check off.
      Map<MDFObject, Integer> missingTargetsMap = collectMatchingObjects(sourceXmiid, currentRel, targetCollection);

      List<Pair<String, String>> restoreTransformed = new ArrayList<>();
      RelationMergeMode mode = RelationMergeMode.COMPLETE;
      if (targetCollection != null) {
        if (source.mdfGetClass().mdfGetRelationInfo(currentRel).isToTargetIsOrdered()) {
          mode = mergeOrderedRelation(targetCollection, targetObjects, restoreTransformed);
        } else {
          mode = mergeUnorderedRelation(targetCollection, targetObjects, restoreTransformed);
        }
        switch (mode) {
        case COMPLETE:
          targetCollection.clear();
          restoreTransformed = targetObjects;
          break;
        case SKIP:
          continue;
        default:
          break;
        }
      } else {
        restoreTransformed = targetObjects;
      }
      for (Pair<String, String> currentPair : restoreTransformed) {
        String targetId = currentPair.getValue1();
        String targetUuid = currentPair.getValue2();

        // For ordered many-to-many relations, the opposite entry is also toggled in the map, from
        // the target's side.
        if (!ignoreOrder && isOrderedManyRelation(source, currentRel)) {

          String oppositeRel = oppositeRoleName(genericExtend, source, currentRel);
          updateRelationMap(forewardRelationsMap2, targetId, source.getXMIID(), source
              .getUUID(), oppositeRel, changedAndAddedXmiids, true);

        }
        MDFObject targetObject = converterImpl.getElementByXmiId(targetId);
        if (mergeObjectWhenLocked && (targetObject != null)
            && (isLockedByUser(targetObject) || isLockedByCurrentUserCheck(targetObject))) {
          continue;
        }
        createRelation(genericExtend, environment, currentRel, false, sourceXmiid, targetId,
            targetUuid, source, missingXmiToExistingUuid, missingTargetsMap, converterImpl);
      }
      if (missingTargetsMap.size() > 0 && mode == RelationMergeMode.COMPLETE) {
        for (MDFObject target : missingTargetsMap.keySet()) {
          createRelationChecked(genericExtend, environment, currentRel, false, sourceXmiid, target.getXMIID(),
              target.getUUID(), source, missingXmiToExistingUuid, new HashMap<MDFObject, Integer>(), converterImpl, false);
        }
      }
    }
  }

  /**
   * Compares the local collection with the delta list pairwise by XMIID. Local [a,b] with delta
   * [a,b,c] gives ADD_ONLY with [c], and equal lists give SKIP. Local [a,b,c] with delta [a,b]
   * gives COMPLETE, as does any mismatch such as local [a,c] with delta [a,b].
   */
  private RelationMergeMode mergeOrderedRelation(Collection<?> targetCollection,
      List<Pair<String, String>> targetObjects, List<Pair<String, String>> restoreTransformed) {
    Iterator<?> iterator1 = targetCollection.iterator();
    Iterator<Pair<String, String>> iterator2 = targetObjects.iterator();
    Pair<String, String> currentPair;
    while (true) {
      if (!iterator2.hasNext() && iterator1.hasNext()) {
        restoreTransformed.addAll(targetObjects);
        return RelationMergeMode.COMPLETE;
      }
      if (iterator2.hasNext() && !(iterator1.hasNext())) {
        // Just add the remaining entries.
        while (iterator2.hasNext()) {
          restoreTransformed.add(iterator2.next());
        }
        return RelationMergeMode.ADD_ONLY;
      }
      if (!iterator2.hasNext() && !(iterator1.hasNext())) {
        return RelationMergeMode.SKIP;
      }
      currentPair = iterator2.next();
      MDFObject currentObject = (MDFObject) iterator1.next();
      if (!(currentPair.getValue1().equals(currentObject.getXMIID()))) {
        restoreTransformed.addAll(targetObjects);
        return RelationMergeMode.COMPLETE;
      }
    }
  }

  /**
   * Set comparison by XMIID. Local {a,b} with delta [b,a,c] gives ADD_ONLY with [c], and local
   * {a,b} with delta [b,a] gives SKIP. Local {a,b,d} with delta [a,b] leaves d unmatched and gives
   * COMPLETE with the whole delta list. A target listed twice in the delta is added for its second
   * occurrence.
   */
  private RelationMergeMode mergeUnorderedRelation(Collection<?> targetCollection,
      List<Pair<String, String>> targetObjects, List<Pair<String, String>> restoreTransformed) {
    Set<String> targetIds = new java.util.HashSet<>(targetCollection.size());
    RelationMergeMode result = RelationMergeMode.SKIP;
    for (MDFObject currentObject : (Collection<MDFObject>) targetCollection) {
      targetIds.add(currentObject.getXMIID());
    }
    for (Pair<String, String> current : targetObjects) {
      if (!(targetIds.remove(current.getValue1()))) {
        restoreTransformed.add(current);
        result = RelationMergeMode.ADD_ONLY;
      }
    }
    if (targetIds.size() > 0) {
      // There are remaining unmaped entries. Simply recreate the relation.
      restoreTransformed.clear();
      restoreTransformed.addAll(targetObjects);
      return RelationMergeMode.COMPLETE;
    }
    return result;
  }

  // role name of the opposite relation end
  private String oppositeRoleName(IMDFModelBridge<?, ?, ?> genericExtend, MDFObject source,
      String currentRel) {
    return source.mdfGetClass().mdfGetRelationInfo(currentRel).getOppositeRoleName();
  }

  /**
   * Returns, in collection order with their indices, the local targets that must survive. With
   * mergeObjectWhenLocked these are targets that are new or locked by the current user; in every
   * case they include targets covered by an ignore rule. Returns an empty map for a null
   * collection.
   */
  private Map<MDFObject, Integer> collectMatchingObjects(String rootDeltaUUID, String currentRel,
      Collection<?> targetCollection) {
    Map<MDFObject, Integer> result = new LinkedHashMap<>();
    if (targetCollection == null) {
      return result;
    }
    int index = 0;
    for (MDFObject existingTarget : (Collection<MDFObject>) targetCollection) {
      if (mergeObjectWhenLocked && (existingTarget.refIsNewObject() || isLockedByUser(existingTarget)
          || isLockedByCurrentUserCheck(existingTarget))) {
        result.put(existingTarget, index);
      } else if (hasIgnoredRelation(rootDeltaUUID, existingTarget.getXMIID(), currentRel)) {
        result.put(existingTarget, index);
      }
      index++;
    }
    return result;
  }

  /**
   * Looks up revertEnvironment.relationsToBeIgnored by the first key, then the second key, then
   * the relation name; a missing level means not ignored.
   */
  private boolean hasIgnoredRelation(String rootDeltaUUID, String targetUUIDs, String currentRelation) {
    Map<String, Collection<String>> mapOfRules = revertEnvironment.relationsToBeIgnored.get(rootDeltaUUID);
    if (mapOfRules != null) {
      if (mapOfRules.containsKey(targetUUIDs)) {
        Collection<String> relations = mapOfRules.get(targetUUIDs);
        if (relations.contains(currentRelation)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Asks the database whether the current user holds the lock on this XMIID.
   */
  private boolean isLockedByUser(MDFObject localObject) {
    return localObject.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(localObject.getXMIID());
  }

  private boolean isLockedByCurrentUserCheck(MDFObject localObject) {
    return localObject.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(localObject.getXMIID());
  }

  /**
   * Toggles one entry: a first call records key2 with value key3 under key1 and the relation, and
   * a second identical call removes it. Ends belonging to objects created or changed by this delta
   * are skipped. In swap mode nothing new is created, so only entries already recorded from the
   * other side can be toggled.
   */
  private void updateRelationMap(Map<String, Map<String, Map<String, String>>> forewardRelationsMap2,
      String key1, String key2, String key3, String relationName, Set<String> changedAndAddedXmiids, boolean swap) {
    if (swap) {
      if (changedAndAddedXmiids.contains(key1)) {
        return;
      }
    } else {
      if (changedAndAddedXmiids.contains(key2)) {
        return;
      }
    }
    Map<String, Map<String, String>> targetMap = forewardRelationsMap2.get(key1);
    if (targetMap == null) {
      if (swap) {
        return;
      }
      targetMap = new HashMap<>();
      forewardRelationsMap2.put(key1, targetMap);
    }
    Map<String, String> orderMap = targetMap.get(relationName);
    if (orderMap == null) {
      if (swap) {
        return;
      }
      orderMap = new HashMap<>();
      targetMap.put(relationName, orderMap);
    }

    if (orderMap.containsKey(key2)) {
      orderMap.remove(key2);
    } else {
      orderMap.put(key2, key3);
    }
  }

  /**
   * True for relations that are multiple on both ends and ordered on the target side.
   */
  private boolean isOrderedManyRelation(MDFObject source, String currentRel) {
    MDFRelationInfo currentRelationInfo = source.mdfGetClass().mdfGetRelationInfo(currentRel);
    if (currentRelationInfo.isToTargetMultiple() && currentRelationInfo.isToSourceMultiple()
        && currentRelationInfo.isToTargetIsOrdered()) {
      return true;
    }
    return false;
  }

  private boolean isSourceOrderedRelation(MDFObject source, String currentRel) {
    MDFRelationInfo currentRelationInfo = source.mdfGetClass().mdfGetRelationInfo(currentRel);
    if (currentRelationInfo.isToSourceMultiple() && currentRelationInfo.isToSourceIsOrdered()) {
      return true;
    }
    return false;
  }

  private boolean isOppositeComposite(IMDFModelBridge<?, ?, ?> genericExtend, MDFObject source,
      String currentRel) {
    // The bridge is asked with the metaclass name and the relation joined by a dot.
    return genericExtend.isOppositeComposite(((MofClass) source.refMetaObject()).getName() + "."
        + currentRel);
  }

  /**
   * Restores many-composite and single composite children of one source. A many-composite relation
   * is handled when alwaysMergeRelations is set, the source was added by this delta, a target was
   * created or changed by it, or an inspected target is not loaded. It is skipped when the local
   * XMIID list already matches the delta. Example with mergeObjectWhenLocked: local [a,L,b] with L
   * locked and delta [a,b] rebuilds [a,b], then reinserts L at index 1.
   */
  private void restoreCompositeChildren(
      ForwardRelationsOfOneSourceObject relationEntry, IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, Set<String> changedAndAddedXmiids, MDFOutermostPackageImpl converterImpl) {

    String rootSourceDeltaUUID =
        environment.typeUuidOfRootSrcObject != null ? mapXmiId(
            environment.typeUuidOfRootSrcObject.getValue1()) : null;
    String currentSrcXmiID = relationEntry.sourceXmiid;


    MDFObject source = genericExtend.getGenericExtend().getElementByXmiId(currentSrcXmiID);
    if (source == null) {
      Log.errorMessage("Object {0} does not exist in the GUI-cache. Unable to restore composite-children",
          currentSrcXmiID);
      return;
    }
    for (Map.Entry<String, List<Pair<String, String>>> relEntry : relationEntry.getRelNameToCompositeTargetObjects().entrySet()) {

      String key = relEntry.getKey();


      boolean isOrdered = source.mdfGetClass().mdfGetRelationInfo(key).isToTargetIsOrdered();
      boolean doRelation = environment.alwaysMergeRelations;
      if (!addedObjectXmiids.contains(currentSrcXmiID)) {
        for (Pair<String, String> currentEntry : relEntry.getValue()) {
          if (changedAndAddedXmiids.contains(currentEntry.getValue1())) {
            doRelation = true;
            break;
          } else {
            // Without lazy loading, only targets flagged as unreadable are checked for being
            // unloaded.
            if (!lazyLoadingEnabled && !noReadAccessTargets.contains(currentEntry.getValue1())) {
              continue;
            }
            if (((MDFOutermostPackageImpl) genericExtend.getGenericExtend()).getLoadedUUID2MDFObject().get(currentEntry.getValue1()) == null) {
              doRelation = true;
              break;
            }
          }
        }
      } else {
        doRelation = true;
      }
      if (!doRelation) {
        // composite relation did not change in this delta
        continue;
      }
      @SuppressWarnings("unchecked")
      Collection<MDFObject> targetCollection = (Collection<MDFObject>)source.mdfGetValue(key);
      if (!isRelationChanged(targetCollection, relEntry.getValue())) {
        // composite relation did not change in this delta
        continue;
      }

      Map<MDFObject, Integer> missingOnes = collectMatchingObjects(currentSrcXmiID, key, targetCollection);

      List<Pair<String, String>> restoreTransformed = new ArrayList<>();
      RelationMergeMode mode = RelationMergeMode.COMPLETE;
      if (targetCollection != null) {
        if (isOrdered) {
          mode = mergeOrderedRelation(targetCollection, relEntry.getValue(), restoreTransformed);
        } else {
          mode = mergeUnorderedRelation(targetCollection, relEntry.getValue(), restoreTransformed);
        }
        switch (mode) {
        case COMPLETE:
          targetCollection.clear();
          restoreTransformed = relEntry.getValue();
          break;
        case SKIP:
          continue;
        default:
          break;
        }
      } else {
        restoreTransformed = relEntry.getValue();
      }
      for (Pair<String, String> pair : restoreTransformed) {
        restoreRelationPair(genericExtend, environment, source, rootSourceDeltaUUID, currentSrcXmiID, key, pair, missingOnes, converterImpl);
      }
      List<Map.Entry<MDFObject, Integer>> sortedByPosition = sortByPosition(missingOnes);
      if (mode == RelationMergeMode.COMPLETE) {
        for (Map.Entry<MDFObject, Integer> currentObjectEntry : sortedByPosition) {
          MDFObject targetObject = currentObjectEntry.getKey();

          if (traceEnabled) {
            Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} restored",
                key, describeObject(source), describeObject(targetObject));
          }
          MDFFeatureListImpl list =
              (MDFFeatureListImpl)source.refGetValue(key);

          int index = currentObjectEntry.getValue();
          // An index past the current end appends instead.
          if (isOrdered && index < list.size()) {
            list.add(index, targetObject);
          } else {
            list.add(targetObject);
          }
        }
      }
    }

    // restore single composite targets
    for (Map.Entry<String, Pair<String, String>> currentEntry : relationEntry.getCompositeRelNameToSingleTargetObject().entrySet()) {
      String key = currentEntry.getKey();

      Pair<String, String> currentPair = currentEntry.getValue();
      // Single composites: an identical child is left in place. With mergeObjectWhenLocked, a new
      // or locked child is kept and any other child is unset before the delta child is linked.
      MDFObject child = (MDFObject) source.mdfGetValue(key);
      if (child != null && currentPair.getValue1().equals(child.getXMIID())) {
        // Relation already exists.
        continue;
      }
      try {
        if (mergeObjectWhenLocked && (child != null)) {
          if (child.refIsNewObject() || isLockedByUser(child) || isLockedByCurrentUserCheck(child)) {
            continue;
          }
          if (traceEnabled) {
            Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} (temporarily) removed",
                key, describeObject(source), describeObject(child));
          }
          source.mdfSetValue(key, null);
        }
        restoreRelationPair(genericExtend, environment, source, rootSourceDeltaUUID, currentSrcXmiID, key, currentPair, new HashMap<MDFObject, Integer>(0), converterImpl);
      } catch (IllegalArgumentException e) {
        // A relation the child's class cannot handle is logged and skipped.
        Log.printInfoText("Relation of type {0} cannot be handled by artifact of class {1}.",
            key,
            (child != null) ? child.mdfGetClass() : "NULL");
      }
    }

  }

  /**
   * Sorts ascending by original index, so earlier insertions are in place before later indices are
   * used. Example: kept entries at indices 2 and 0 are inserted at 0 first, then at 2.
   */
  private List<Map.Entry<MDFObject, Integer>> sortByPosition(Map<MDFObject, Integer> missingOnes) {
    List<Map.Entry<MDFObject, Integer>> result = new ArrayList<>();
    result.addAll(missingOnes.entrySet());
    Collections.sort(result, new Comparator<Map.Entry<MDFObject, Integer>>() {
      @Override
      public int compare(Map.Entry<MDFObject, Integer> o1, Map.Entry<MDFObject, Integer> o2) {
        return o1.getValue().compareTo(o2.getValue());
      }
    });
    return result;
  }

  /**
   * Unchanged only when the local collection holds exactly the delta XMIIDs in the same order; a
   * null collection counts as changed. Example: local [a,b] with delta [a,b] is unchanged, while
   * [b,a] is changed.
   */
  private boolean isRelationChanged(Collection<?> targetCollection,
      List<Pair<String, String>> entryList) {
    if (targetCollection == null) {
      // relation does not exist yet
      return true;
    }
    List<String> existingIds = new ArrayList<>();

    for (Object o : targetCollection) {
      if (o instanceof RefObject) {
        existingIds.add(((RefObject) o).getXMIID());
      }
    }
    if (existingIds.size() == entryList.size()) {
      boolean idsDiffer = false;
      int index = 0;
      for (Pair<String, String> currentEntry : entryList) {
        if (!(existingIds.get(index).equals(currentEntry.getValue1()))) {
          idsDiffer = true;
          break;
        }
        index++;
      }
      if (!(idsDiffer)) {
        return false;
      } else {
        return true;
      }

    } else {
      return true;
    }
  }

  /**
   * Resolves the target among the loaded objects, then via missingXmiToExistingUuid. Ignore rules
   * and delayed removals stop the restore. A target held by a different container is removed from
   * that container first. The composite relation is created only when no root source UUID is
   * configured.
   */
  private void restoreRelationPair(IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, MDFObject source, String rootSourceDeltaUUID,
      String currentSrcXmiID, String key, Pair<String, String> currentPair,
      Map<MDFObject, Integer> missingOnes, MDFOutermostPackageImpl converterImpl) {
    String targetXmiID = currentPair.getValue1();
    String targetUUID = currentPair.getValue2();
    MDFObject existingObject =
        ((MDFOutermostPackageImpl) genericExtend.getGenericExtend()).getLoadedXMIID2MDFObject().get(
            targetXmiID);
    if (existingObject == null) {
      String uuid = environment.missingXmiToExistingUuid.get(targetXmiID);
      if (uuid != null) {
        existingObject = genericExtend.getGenericExtend().getElementByUUID(uuid);
      }
    }
    if (hasIgnoredRelation(currentSrcXmiID, targetXmiID, key)) {
      return;
    }
    if (isDelayedRelationRemoved(converterImpl, currentSrcXmiID, targetXmiID, key)) {
      return;
    }
    // Restoring the relation removes the object from its former container.
    if (existingObject != null) {
      MDFObject context = existingObject.refImmediateComposite();
      if (context != null && !(context.getXMIID().equals(currentSrcXmiID))) {
        Object contextValue = context.mdfGetValue(existingObject.mdfGetImmediateCompositeAttribute());
        if (contextValue != null) {
          // The existing object was contained in a different context before.
          if (contextValue instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) contextValue;
            if (collection.contains(existingObject)) {
              if (traceEnabled) {
                Log.printInfoText(
                    "Composite relation ''{0}'' from former container {1} to object {2} removed", existingObject.mdfGetImmediateCompositeAttribute(),
                    describeObject(context), describeObject(existingObject));
              }
              collection.remove(existingObject);
            } else {
              // inconsitent model.
              Log.warning("Composite relation ''{0}'' from object {2} to container {1} exists, but the container doesn''t know this child",
                  existingObject.mdfGetImmediateCompositeAttribute(), describeObject(context), describeObject(existingObject));
            }
          } else {
            if (traceEnabled) {
              Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed", existingObject.mdfGetImmediateCompositeAttribute(),
                  describeObject(context), describeObject(existingObject));
            }
            context.mdfSetValue(existingObject.mdfGetImmediateCompositeAttribute(), null);
          }
        }
      }
    }
    boolean rootSourceObject =
        (rootSourceDeltaUUID == null);
    if (rootSourceObject) {
      createRelation(genericExtend, environment, key, true, currentSrcXmiID, targetXmiID,
          targetUUID, source, environment.missingXmiToExistingUuid, missingOnes, converterImpl);
    }
  }

  /**
   * Reads entries while the marker is -10; each variant is registered in both the package and the
   * delta model.
   */
  private void readVariants(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend, MDFDeltamodel deltaModel) throws IOException {
    MDFOutermostPackage outermostPackage = genericExtend.getGenericExtend();
    while (reader.readNextVariant() == -10) {
      String variantUUID = reader.getVariantUUID();
      String variantName = reader.getVariantName();
      outermostPackage.addBranchUuid2Name(variantUUID, variantName);
      deltaModel.addToChangedVariants(variantUUID, variantName);
    }
  }

  /**
   * Reads entries while the marker is -21 and registers each replacement context UUID in the
   * package.
   */
  private void readContextMappings(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend) throws IOException {
    MDFOutermostPackage outermostPackage = genericExtend.getGenericExtend();
    while (reader.readNextContextMapping() == -21) {
      String originalUUID = reader.getOriginalContextUUID();
      String newUUID = reader.getReplacementContextUUID();
      outermostPackage.addContextUUIDReplacementFor(originalUUID, newUUID);
    }
  }

  /**
   * Reads entries while the marker is -23. A loaded object is set to not checked out, and the UUID
   * is recorded in any case.
   */
  private void readImplicitCheckIns(IBinaryReader reader, MDFDeltamodel deltaModel,
      IMDFModelBridge<?, ?, ?> genericExtend) throws IOException {
    MDFOutermostPackage rootPackage = genericExtend.getGenericExtend();

    while (reader.readImplicitCheckinBegin() == -23) {
      String implicitUUID = reader.readNextImplicitCheckin();
      MDFObject implicitObject = rootPackage.getElementByUUID(implicitUUID);
      if (implicitObject != null) {
        ((CheckedOutInDatabaseState) implicitObject).setCheckoutStatus(false);
      }
      deltaModel.addToImplicitCheckedInObjects(implicitUUID);
    }
  }

  /**
   * Two optional lists: the one tagged -24 creates ordinary proxies, the one tagged -25
   * no-read-access proxies.
   */
  private void readUuidXmiidPairs(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend) throws IOException {
    MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) genericExtend.getGenericExtend();
    if (reader.readNextUuidToXmiIdPair() == -24) {
      for (Object pairObject : reader.getUuidToXmiidPairList()) {
        Pair currentPair = (Pair) pairObject;
        outermostPackage.createMDFObjectProxy((String) currentPair.getValue1(), (String) currentPair.getValue2());
      }
    }
    if (reader.readNextUuidToXmiIdPair() == -25) {
      for (Object pairObject : reader.getUuidToXmiidPairList()) {
        Pair currentPair = (Pair) pairObject;
        outermostPackage.createNoReadAccessProxy((String) currentPair.getValue1(), (String) currentPair.getValue2());
      }
    }
  }

  /**
   * Takes the first of the possible composite references between the two objects and returns the
   * opposite end of its referenced end; returns null when none exists. With several candidates,
   * the choice follows the set's iteration order.
   */
  @SuppressWarnings("unchecked")
  private AssociationEnd findCompositeEnd(MDFObject source,
      MDFObject target) {
    Set<Reference> reverseRelations = MDFObjectUtil
        .getPossibleCompositeReferences(source, target);
    if (reverseRelations.size() > 0) {
      Reference firstReverseRel = reverseRelations.iterator().next();
      AssociationEnd reverseRef = firstReverseRel
          .getReferencedEnd();
      return reverseRef.otherEnd();
    }
    return null;
  }

  /**
   * With mapping on, the XMIID-mapping table is consulted first, else the per-run table, and an
   * unmapped id is returned as is. Only one lookup is made, so chained mappings are not followed.
   */
  private String mapXmiId(String oldId) {
    String result = oldId;
    if (useXmiIdMapping && oldToNewXmiIds.containsKey(oldId)) {
      result = oldToNewXmiIds.get(oldId);
    } else if (currentOldToNewXmiIds.containsKey(oldId)) {
      result = currentOldToNewXmiIds.get(oldId);
    }
    return result;
  }

  /**
   * Prunes local references that the delta no longer holds for this source. Relations the delta
   * never names for this source are emptied, except for kept targets. Proxies in a relation are
   * removed from the list when no delta pair names them.
   */
  private void restoreObjectRelations(MDFObject localSource,
      ForwardRelationsOfOneSourceObject relationEntry, IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment) {
    Set<String> relations = new java.util.HashSet<>();
    Map<String, Object> references = new HashMap<>();
    Set<String> proxyRelations = new java.util.HashSet<>();
    Map<String, Collection<String>> proxyRelationMap = new HashMap<>();
    ((MDFObjectImpl) localSource).mdfGetReferencesInternal(references);
    for (Map.Entry<String, Object> currentEntry : references.entrySet()) {
      Object value = currentEntry.getValue();
      if (value == null) {
        continue;
      }
      String key = genericExtend.extractMethodName(currentEntry.getKey());
      // Collections of objects mark the relation as present, and proxy elements are collected by
      // XMIID; a collection holding anything else is left alone from that element on.
      if (value instanceof Collection<?>) {
        for (Object o : (Collection<?>)value) {
          if (o instanceof MDFObject) {
            relations.add(key);
            proxyRelations.add(key);
          } else if (o instanceof AbstractMDFObjectProxy) {
            Collection<String> proxyUuids = proxyRelationMap.get(key);
            if (proxyUuids == null) {
              proxyUuids = new java.util.HashSet<>();
              proxyRelationMap.put(key, proxyUuids);
            }
            proxyUuids.add(((AbstractMDFObjectProxy) o).getXmiid());
            proxyRelations.add(key);
          } else {
            break;
          }
        }
      } else {
        relations.add(key);
      }
    }

    for (String currentRel : relations) {
      // A relation not mentioned by the delta: collections keep only their kept targets, and
      // single values are unset unless kept.
      if (!(relationEntry.allExistingRelationNames.contains(currentRel))) {
        Object value = localSource.mdfGetValue(currentRel);
        if (proxyRelations.contains(currentRel)) {
          Collection<MDFObject> localValue = (Collection<MDFObject>) value;
          Map<MDFObject, Integer> missingRelations = collectMatchingObjects(localSource.getXMIID(), currentRel, localValue);
          if (localValue != null) {
            localValue.clear();
          }
          for (MDFObject current : missingRelations.keySet()) {
            localSource.refAddToReference(currentRel, current);
          }
        } else if ((value == null) || (collectMatchingObjects(localSource.getXMIID(), currentRel, Collections.singleton(value)).isEmpty())) {
          localSource.mdfSetValue(currentRel, null);
        }
      }
      Collection<String> proxyXmiids = proxyRelationMap.get(currentRel);
      if (proxyXmiids != null) {
        List<Pair<String, String>> relationPairs = new ArrayList<>();
        // Proxy XMIIDs are compared against all many-relation pairs the delta holds under this
        // name.
        List<Pair<String, String>> ordered = relationEntry.compositeMany.get(currentRel);
        if (ordered != null) {
          relationPairs.addAll(ordered);
        }
        ordered = relationEntry.nonCompositeOrdered.get(currentRel);
        if (ordered != null) {
          relationPairs.addAll(ordered);
        }
        ordered = relationEntry.nonCompositeUnordered.get(currentRel);
        if (ordered != null) {
          relationPairs.addAll(ordered);
        }
        Set<String> relationXmiids = new java.util.HashSet<>();
        for (String currentXmiid : proxyXmiids) {
          boolean existing = false;
          for (Pair<String, String> currentPair : relationPairs) {
            if (currentPair.getValue1().equals(currentXmiid)) {
              existing = true;
              break;
            }
          }
          if (!(existing)) {
            relationXmiids.add(currentXmiid);
          }
        }
        if (!(relationXmiids.isEmpty())) {
          Object relationValue = localSource.mdfGetValue(currentRel);
          if (relationValue instanceof MDFListImpl) {
            for (String doomedProxy : relationXmiids) {
              ((MDFListImpl) relationValue).removeProxy(doomedProxy);
            }
          }
        }
      }
    }
  }

  /**
   * Variant that applies the ignore rules before linking.
   */
  private void createRelation(IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, String currentRel, boolean isCompositeRelation, String currentSrcXmiID,
      String targetXmiID,
      String targetUUID, MDFObject source, Map<String, String> missingXmiToExistingUuid, Map<MDFObject, Integer> missingOnes, MDFOutermostPackage converterImpl) {
    createRelationChecked(genericExtend, environment, currentRel, isCompositeRelation, currentSrcXmiID, targetXmiID, targetUUID, source,
        missingXmiToExistingUuid, missingOnes, converterImpl, true);
  }

  /**
   * Links source and target. A missing target flagged unreadable by the delta becomes a
   * no-read-access or ordinary proxy. If a no-read-access proxy already stands for it, it is noted
   * for later resolution. With lazy loading it becomes an MDFObjectProxy that is linked or loaded
   * at once, unless the target is about to be deleted. An existing target is linked through the
   * bridge, and a non-OK result throws MDFRuntimeException, which revertInternal logs as a failed
   * merge.
   */
  private void createRelationChecked(IMDFModelBridge<?, ?, ?> genericExtend,
      RevertEnvironment environment, String currentRel, boolean isCompositeRelation, String currentSrcXmiID,
      String targetXmiID,
      String targetUUID, MDFObject source, Map<String, String> missingXmiToExistingUuid, Map<MDFObject, Integer> missingOnes, MDFOutermostPackage converterImpl,
      boolean doCheckIgnored) {
    if (doCheckIgnored && hasIgnoredRelation(currentSrcXmiID, targetXmiID, currentRel)) {
      return;
    }
    if (isDelayedRelationRemoved(converterImpl, currentSrcXmiID, targetXmiID, currentRel)) {
      return;
    }
    String mappedTargteXmiid = targetXmiID;

    MDFObject target = converterImpl.getElementByXmiId(mappedTargteXmiid);
    if ((target == null) && (missingXmiToExistingUuid != null)) {
      String existingUuid = missingXmiToExistingUuid.get(mappedTargteXmiid);
      if (existingUuid != null) {
        target = genericExtend.getGenericExtend().getElementByUUID(existingUuid);
        if (target != null) {
          mappedTargteXmiid = target.getXMIID();
        }
      }
    }
    if (target == null) {
      AbstractMDFObjectProxy currentProxy =
          ((MDFOutermostPackageImpl) converterImpl).getProxy(mappedTargteXmiid);
      if (noReadAccessTargets.contains(mappedTargteXmiid)) {
        AbstractMDFObjectProxy newProxy =
            !replaceNoReadAccessProxies ? ((MDFOutermostPackageImpl) converterImpl).createNoReadAccessProxy(
                targetUUID, mappedTargteXmiid) : ((MDFOutermostPackageImpl) converterImpl)
                .createMDFObjectProxy(
                    targetUUID, mappedTargteXmiid);
        addProxyRelation(source, currentRel, newProxy, isCompositeRelation);
      } else if (currentProxy instanceof MDFNoReadAccessProxy) {
        noReadAccessProxiesToResolve.add(currentProxy.getXmiid());
      } else if (lazyLoadingEnabled) {
        // With onlyPreserveTypeOfEnds, proxies are made only for ends tagged isTypeOf or
        // requiresCheckIn.
        if (!(environment.isOnlyPreserveTypeOfEnds())
            || isTypeOfRelation(genericExtend.getGenericExtend(), ((MDFClassImpl) source.refGetClass()).mdfGetMofName(),
                currentRel)) {
          if (revertEnvironment.deltaModel.getUUIDToRemovedObjectData().get(targetUUID) != null) {
            // Target of that potential proxy will be deleted.
            return;
          }

          boolean oppositeComposite = !isCompositeRelation && isOppositeComposite(genericExtend, source, currentRel);
          MDFObjectProxy newProxy =
              ((MDFOutermostPackageImpl) converterImpl).createMDFObjectProxy(targetUUID, mappedTargteXmiid);
          // Targets of opposite-composite relations are always loaded rather than linked as
          // proxies.
          if (resolveProxiesByLazyLoading || oppositeComposite) {
            loadProxies(converterImpl, currentRel, source, newProxy);
          } else {
            addProxyRelation(source, currentRel, newProxy, isCompositeRelation);
          }
        }
      } else if (!ignoreMissingRelationEnds) {
        Log.errorMessage("Target object of relation " + currentRel + " is missing",
            mappedTargteXmiid);
        return;
      }
    } else {
      // A relinked target no longer needs to be re-added by the caller.
      if (missingOnes.size() > 0) {
        missingOnes.remove(target);
      }
      IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND result =
          IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK;
      if (isCompositeRelation) {
        MDFObject container = genericExtend.getGenericExtend().getElementByXmiId(currentSrcXmiID);
        MDFObject child = genericExtend.getGenericExtend().getElementByXmiId(mappedTargteXmiid);
        if (traceEnabled) {
          Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} created",
              currentRel, describeObject(container), describeObject(child));
        }
        // An existing containment is left untouched.
        boolean isLinkRestored = hasRelation(container, child, currentRel);
        if (isLinkRestored) {
          // Relation already exists.
          return;
        }
        result = genericExtend.createMDFRelation(currentRel, currentSrcXmiID, mappedTargteXmiid);
      } else {
        if (traceEnabled && traceRelations) {
          Log.printInfoText("Relation ''{0}'' from source {1} to target {2} created", currentRel, describeObject(source), describeObject(target));
        }
        result = genericExtend.makeNonCompositeRelation(source, target, currentRel);
      }
      if (result != IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK) {
        throw new MDFRuntimeException("error creating relations");
      }
    }

  }

  /**
   * Collection-typed features are searched; single features are compared with equals.
   */
  private boolean hasRelation(MDFObject container, MDFObject child, String currentRel) {
    if ((container == null) || (child == null)) {
      return false;
    }
    Class<?> targetType = ((MDFFeaturedImpl) container).mdfGetFeatureType(currentRel);
    if ((targetType == Set.class) || (targetType == List.class) || (targetType == Collection.class)) {
      return ((Collection<?>) container.mdfGetValue(currentRel)).contains(child);
    } else {
      MDFObject currentObject = (MDFObject) container.mdfGetValue(currentRel);
      if (currentObject != null) {
        return currentObject.equals(child);
      }
    }
    return false;
  }

  /**
   * Without a database, the proxy is neither loaded nor linked.
   */
  private void loadProxies(MDFOutermostPackage converterImpl, String currentRel,
      final MDFObject source, final MDFObjectProxy newProxy) {
    IMDFModelAccess db = converterImpl.getDB();
    if (db != null) {
      db.loadMDFObjectProxies(source, currentRel, new MDFObjectProxy[] { newProxy });
    }
  }

  /**
   * Only with DELAYED_LOCKING: true when the recorded relation changes for this source and
   * relation contain a removal to this target, so that the relation is not restored.
   */
  private boolean isDelayedRelationRemoved(MDFOutermostPackage converterImpl,
      String currentSrcXmiID,
      String targetXmiID, String currentRel) {
    if (MDFOutermostPackage.DELAYED_LOCKING) {
      IIgnoreCheckInStatesAndLocksResult checkResult = ((MDFOutermostPackageImpl) converterImpl).getIgnoreCheckInStatesAndLocksResult();
      if (checkResult != null) {
        Map changeMap = checkResult.getChangeRelations();
        MDFObjectWrapper sourceWrapper = checkResult.getMDFObjectWrapper(currentSrcXmiID);
        MDFObjectWrapper targetWrapper = checkResult.getMDFObjectWrapper(targetXmiID);
        if ((sourceWrapper != null) && (targetWrapper != null)) {
          Map relationMap = (Map) changeMap.get(sourceWrapper);
          if (relationMap != null) {
            List changes = (List) relationMap.get(currentRel);
            if (changes != null) {
              for (Object changeObject : changes) {
                IRelationChange currentChange = (IRelationChange) changeObject;
                if (currentChange.getTarget().equals(targetWrapper)) {
                  if (currentChange instanceof IRemovedRelation) {
                    // Relation should be deleted -> no need to restore it.
                    return true;
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Collection features get the proxy appended; single features are set to it.
   */
  private void addProxyRelation(final MDFObject localSource, String relationName,
      final AbstractMDFObjectProxy addressedProxy, boolean isCompositeRelation) {

    if (traceEnabled) {
      if (isCompositeRelation) {
        Log.printInfoText("Composite relation ''{0}'' from container {1} to proxy object {2} created",
            relationName, describeObject(localSource), addressedProxy);
      } else if (traceRelations) {
        Log.printInfoText("Relation ''{0}'' from source {1} to proxy target {2} created", relationName, describeObject(localSource), addressedProxy);
      }
    }
    final Class<?> proxyType = localSource.mdfGetFeatureType(relationName);
    if (Collection.class.isAssignableFrom(proxyType)) {
      final Collection<Object> localTarget =
          (Collection<Object>) localSource.mdfGetValue(relationName);
      localTarget.add(addressedProxy);
    } else {
      localSource.mdfSetValue(relationName, addressedProxy);
    }
  }

  /**
   * Keys are shortened by extractMethodName; values stay as read.
   */
  private void readAttributeMap(IBinaryReader reader,
      Map<String, String> localObjectAttributes, IMDFModelBridge<?, ?, ?> genericExtend) throws IOException {
    while (reader.readNextAttribute()) {
      localObjectAttributes.put(genericExtend.extractMethodName(reader.getAttName()),
          reader.getAttValue());
    }
  }

  // Incoming changes take precedence
  private void updateAttributes(MDFObject localSource,
      Map<String, String> deltaObjectAttributes,
      Map<String, String> localObjectAttributes, IMDFModelBridge<?, ?, ?> genericExtend) {
    // The first pass resets each local attribute the delta does not carry to its metamodel initial
    // value. It skips null values, volatile attributes, default values, ignored attributes, and
    // configuration attributes unless overwriting is enabled. Both the local and the shortened
    // name are checked because local keys may be qualified. Example: local name 'A' and
    // description 'x' with delta name 'B': description is reset, then the second pass sets name to
    // 'B'.
    for (Map.Entry<String, String> currentEntry : localObjectAttributes.entrySet()) {
      String attributeName = currentEntry.getKey();
      String deltaAttributeName = genericExtend.extractMethodName(attributeName);
      String deltaAttributeValue = currentEntry.getValue();
      if ((deltaObjectAttributes.get(attributeName) != null)
          || (deltaObjectAttributes.get(deltaAttributeName) != null)) {
        // this attribute is in the delta model.
        continue;
      }
      if (deltaAttributeValue == null) {
        // Do not set already null attributes.
        continue;
      }
      if (genericExtend.isVolatileAttribute(attributeName)) {
        continue;
      }
      if (isDefaultValue(localSource, attributeName)) {
        // Do not set any default value
        continue;
      }
      if (isAttributeIgnored(localSource, deltaAttributeName)) {
        // The applied environment contains a rule that forbids writing this attribute.
        continue;
      }
      if (localSource.mdfGetAttributeKind(deltaAttributeName) == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) {
        if (overwriteContextAttributes) {
          Object defaultValue = defaultAttributeValue(localSource, deltaAttributeName);

          localSource.mdfSetValue(deltaAttributeName, defaultValue);
        }
        continue;
      }
      // handle all non configuration attributes
      Object defaultValue = defaultAttributeValue(localSource, deltaAttributeName);

      localSource.mdfSetValue(deltaAttributeName, defaultValue);
    }
    // The second pass writes every delta value through compareAndUpdateAttributeValue, with the
    // same volatile, ignore and configuration filters.
    for (Map.Entry<String, String> currentEntry : deltaObjectAttributes.entrySet()) {
      String attributeName = currentEntry.getKey();
      String attributeValue = currentEntry.getValue();
      String deltaAttributeName = genericExtend.extractMethodName(attributeName);
      if (genericExtend.isVolatileAttribute(deltaAttributeName)) {
        continue;
      }
      if (isAttributeIgnored(localSource, deltaAttributeName)) {
        // The applied environment contains a rule that forbids writing this attribute.
        continue;
      }
      if (localSource.mdfGetAttributeKind(deltaAttributeName) == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) {
        if (overwriteContextAttributes) {
          MDFObjectUtil.compareAndUpdateAttributeValue(localSource,
              deltaAttributeName, attributeValue, genericExtend);
        }
        continue;
      }
      MDFObjectUtil.compareAndUpdateAttributeValue(localSource, deltaAttributeName,
          attributeValue, genericExtend);
    }
  }

  /**
   * Rules are keyed by the local object's XMIID and list short attribute names.
   */
  private boolean isAttributeIgnored(MDFObject localObject, String attributeName) {
    Collection<String> ignoredAttributes = revertEnvironment.attributesToIgnore.get(localObject.getXMIID());
    if (ignoredAttributes != null
        && ignoredAttributes.contains(attributeName)) {
      return true;
    }
    return false;
  }

  /**
   * Converts the metamodel initial value of the attribute to the feature type; Attribute lookups
   * are cached per metaclass.
   */
  private Object defaultAttributeValue(MDFObject localSource, String attributeName) {
    attributeName = MDFObjectUtil.shortenName(attributeName);
    Class<?> expectedClass = localSource.mdfGetFeatureType(attributeName);
    Map<String, Attribute> localMap = attributeCache.get(localSource.refMetaObject());
    if (localMap == null) {
      localMap = new HashMap<>();
      attributeCache.put((MofClass) localSource.refMetaObject(), localMap);
    }
    Attribute currentAttribute = localMap.get(attributeName);
    if (currentAttribute == null) {
      currentAttribute = MDFObjectUtil.getAttributeByName(localSource, attributeName);
      localMap.put(attributeName, currentAttribute);
    }
    String defaultValue = currentAttribute.getInitialValue();
    return convertAttributeValue(defaultValue, expectedClass, localSource
        .mdfGetOutermostPackage());
  }

  /**
   * Maps a string onto a feature type. Null becomes 0 for the numeric wrapper types, an empty list
   * for collections and false for Boolean; '*' becomes -1 for Integer, and 'a,b' becomes [a, b].
   * Enums are matched case-insensitively among the constants of the class named after the type
   * plus 'Enum', and no match gives null. Unknown types throw.
   */
  private static Object convertAttributeValue(String val, Class<?> t, MDFOutermostPackage outer) {
    if (t == String.class) {
      return val;
    } else if (t == Boolean.class) {
      return Boolean.valueOf(val);
    } else if (t == Byte.class) {

      return Byte.valueOf(val);
    } else if (t == Integer.class) {
      if (val == null) {
        return 0;
      }
      if ("*".equals(val)) {
        return -1;
      }
      return Integer.valueOf(val);
    } else if (t == Long.class) {
      if (val == null) {
        return 0L;
      }
      return Long.valueOf(val);
    } else if (t == Short.class) {
      if (val == null) {
        return (short) 0;
      }
      return Short.valueOf(val);
    } else if (t == Float.class) {
      if (val == null) {
        return 0.0f;
      }
      return Float.valueOf(val);
    } else if (t == Double.class) {
      if (val == null) {
        return 0.0;
      }
      return Double.valueOf(val);
    } else if (t == Date.class) {
      return MDFObjectUtil.convertToDate(val);
    } else if (t == SimpleDate.class) {
      return SimpleDate.create(val);
    } else if (t == BigInteger.class) {
      return new BigInteger(val);
    } else if (t == BigDecimal.class) {
      return new BigDecimal(val);
    } else if (t == MDFRichText.class) {
      if (val == null) {
        return null;
      }
      return MDFInputOutputUtils.convertExpressionToRichText(val);
    } else if (t == Collection.class || t == List.class) {
      List<String> valueList = new ArrayList<>();
      if (val == null) {
        return valueList;
      }
      StringTokenizer tok = new StringTokenizer(val, ",");
      while (tok.hasMoreTokens()) {
        valueList.add(tok.nextToken());
      }
      return valueList;
    } else if (RefEnum.class.isAssignableFrom(t)) {
      try {
        Class<?> enumType = outer.getClass().getClassLoader().loadClass(t.getName()
            + "Enum");
        if (enumType.isEnum()) {
          for (Object enumValue : enumType.getEnumConstants()) {
            if (enumValue.toString().equalsIgnoreCase(val)) {
              return enumValue;
            }
          }
        } else {
          return null;
        }
      } catch (ClassNotFoundException e) {
        return null;
      }
    } else {
      throw new RuntimeException("Could not convert attribute value to feature type "
          + t.getCanonicalName());
    }
    return null;
  }

  /**
   * Returns false unless checkForDefaultValues is set. With a non-null initial value, compares it
   * to the string form of the local value. Without one, false, 0.0 and 0 count as defaults for
   * Boolean, Double, Float, Integer and Long features.
   */
  private boolean isDefaultValue(MDFObject localSource, String attributeName) {
    if (!checkForDefaultValues) {// Check is disabled
      return false;
    }
    String shortName = MDFObjectUtil.shortenName(attributeName);
    Class<?> expectedClass = localSource.mdfGetFeatureType(shortName);
    String localValue = localSource.mdfGetValue(shortName) != null ? localSource.mdfGetValue(
        shortName).toString() : null;
    Object meta = defaultAttributeValue(localSource, attributeName);
    if (meta != null) {
      if (meta.equals(localValue)) {
        return true;
      }
      return false;
    }
    if (Boolean.class.isAssignableFrom(expectedClass)) {
      if (Boolean.FALSE.equals(localSource.mdfGetValue(shortName))) {
        return true;
      }
    } else if (Double.class.isAssignableFrom(expectedClass)) {
      if (Double.valueOf(0.0).equals(localSource.mdfGetValue(shortName))) {
        return true;
      }
    } else if (Float.class.isAssignableFrom(expectedClass)) {
      if (Float.valueOf(0.0f).equals(localSource.mdfGetValue(shortName))) {
        return true;
      }
    } else if (Integer.class.isAssignableFrom(expectedClass)) {
      if (Integer.valueOf(0).equals(localSource.mdfGetValue(shortName))) {
        return true;
      }
    } else if (Long.class.isAssignableFrom(expectedClass)) {
      if (Long.valueOf(0L).equals(localSource.mdfGetValue(shortName))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same update, with authority temporarily enabled for the attribute writes.
   */
  private void updateAttributesWithAuthority(final MDFObject localSource,
      final Map<String, String> deltaObjectAttributes, final Map<String, String> localObjectAttributes,
      final IMDFModelBridge<?, ?, ?> genericExtend) {
    ((MDFOutermostPackageImpl) localSource.mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {

      @Override
      public Void call() {
        updateAttributes(localSource, deltaObjectAttributes, localObjectAttributes, genericExtend);
        return null;
      }
    });
  }

  /**
   * For each no-read-access pair read from the delta, a loaded object is replaced by a proxy. For
   * a root UUID without a loaded object, every object in every instance of its reusable container
   * is flagged as invisible reuse.
   */
  private void markInvisibleReuses(MDFOutermostPackageImpl converterImpl) {
    IMDFModelBridge genericExtend = (IMDFModelBridge) converterImpl.getModelBridge();
    for (Pair<String, String> currentPair : noReadAccessPairs) {
      MDFObject currentElement = converterImpl.getElementByUUID(currentPair.getValue1());
      if (currentElement != null) {
        replaceWithProxy(currentElement, genericExtend);
      } else {
        ComposedUUID composed = ComposedUUIDParser.parseComposedUUID(currentPair.getValue1());
        if (composed.isRoot()) {
          MContainerType<?> container =
              converterImpl.getReusableContainerByUUID(composed.getVersionID());
          if (container == null) {
            continue;
          }
          for (MContainerInstance<?> instance : container.mdfGetInstances()) {
            for (MDFObject currentObject : instance.mdfGetContained()) {
              ((CheckedOutInDatabaseState) currentObject).setInvisibleReuse(true);
            }
          }
        }
      }
    }
  }

  private void replaceWithProxy(MDFObject currentElement,
      IMDFModelBridge<?, ?, ?> genericExtend) {
    MDFOutermostPackageImpl genericExtendImpl =
        (MDFOutermostPackageImpl) genericExtend.getGenericExtend();
    genericExtendImpl.replaceMdfObjectByProxy(currentElement.getUUID(), currentElement.getXMIID(), false);
  }

  /**
   * Used only in trace and warning messages.
   */
  private String describeObject(MDFObject object) {
    return object.mdfGetInterfaceClass().getSimpleName() + " [UUID: " + object.getUUID() + " XMIID: " + object.getXMIID() + "]";
  }

  /**
   * Stores the argument directly as recreatedFlagEnabled for all instances, so passing true keeps
   * the recreated-locally handling on.
   */
  public static void setDoNotSetRecrationFlag(boolean doNotSetFlag) {
    MDFDeltaModelBinaryTransformation.recreatedFlagEnabled = doNotSetFlag;
  }

  /**
   * Outcome of comparing a local collection with the delta list: rebuild completely, append only
   * the missing targets, or leave untouched.
   */
  enum RelationMergeMode {
    COMPLETE, ADD_ONLY, SKIP
  }

  /**
   * How writing treats visibility. DISABLED writes everything without access checks. ENABLED
   * replaces invisible created objects by no-read-access pairs and omits relations to invisible
   * targets. The NOREADACCESS_PROXY variant writes such relations flagged and also records
   * unwritten changed objects.
   */
  public enum AuthorityMngMode {
    AUTHORITY_MANAGEMENT_DISABLED,
    AUTHORITY_MANAGEMENT_ENABLED, AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY;
  }

  /**
   * Accepts every object and target and always reports relevant artifacts, so writes with it never
   * end in CANCEL.
   */
  public static class DefaultConversionStrategy implements IConversionStrategy {
    @Override
    public boolean relevantArtifactsFound() {
      return true;
    }

    @Override
    public boolean isRelevantRelationTargetForConversion(MDFObject source, String targetUuid) {
      return true;
    }

    @Override
    public boolean isRelevantRelationTargetForConversion(MDFObject source, MDFObject target) {
      return true;
    }

    @Override
    public boolean isRelevantForConversion(MDFObject object) {
      return true;
    }
  }

  /**
   * Filters the write side; relevantArtifactsFound is asked once, after all sections are written.
   */
  public interface IConversionStrategy {
    boolean isRelevantForConversion(MDFObject object);

    boolean isRelevantRelationTargetForConversion(MDFObject source, String targetUuid);

    boolean isRelevantRelationTargetForConversion(MDFObject source, MDFObject target);

    boolean relevantArtifactsFound();
  }

  /**
   * Relations of one delta source object, split by containment, multiplicity and order; each pair
   * holds target XMIID and target UUID. Single maps keep the last target per relation name.
   * allExistingRelationNames lists every name seen, which restoreObjectRelations uses to find
   * local relations the delta does not mention.
   */
  static class ForwardRelationsOfOneSourceObject {

    private Map<String, Pair<String, String>> nonCompositeSingle = new HashMap<>();
    private Map<String, Pair<String, String>> compositeSingle = new HashMap<>();
    private Map<String, List<Pair<String, String>>> compositeMany = new HashMap<>();

    private Map<String, List<Pair<String, String>>> nonCompositeUnordered = new HashMap<>();
    private Map<String, List<Pair<String, String>>> nonCompositeOrdered = new HashMap<>();

    /**
     * Also receives names whose only target was an object created or changed by this delta, with
     * no target entry recorded.
     */
    private Set<String> allExistingRelationNames = new java.util.HashSet<>();

    /**
     * xmiid of the object taken from the delta-model file
     */
    private String sourceXmiid;

    public ForwardRelationsOfOneSourceObject(String sourceXmiid) {
      this.sourceXmiid = sourceXmiid;
    }

    public Set<String> getAllExistingRelationNames() {
      return allExistingRelationNames;
    }

    public Map<String, Pair<String, String>> getNonCompositeRelNameToSingleTargetObject() {
      return nonCompositeSingle;
    }

    public Map<String, List<Pair<String, String>>> getRelNameToCompositeTargetObjects() {
      return compositeMany;
    }

    public Map<String, List<Pair<String, String>>> getRelNameToNonCompositeUnOrderedTargetObjects() {
      return nonCompositeUnordered;
    }

    public Map<String, List<Pair<String, String>>> getRelNameToNonCompositeOrderedTargetObjects() {
      return nonCompositeOrdered;
    }

    public void addNonCompositeRelNameToSingleTargetObject(String relationName,
        String targetXmiid, String targetUuid) {
      nonCompositeSingle.put(relationName, new Pair<>(targetXmiid, targetUuid));
      allExistingRelationNames.add(relationName);
    }

    public void addCompositeRelNameToSingleTargetObject(String relationName,
        String targetXmiid, String targetUuid) {
      compositeSingle.put(relationName, new Pair<>(targetXmiid, targetUuid));
      allExistingRelationNames.add(relationName);
    }

    public Map<String, Pair<String, String>> getCompositeRelNameToSingleTargetObject() {
      return compositeSingle;
    }

    public void addRelNameToNonCompositeUnorderedTargetObjects(String relationName,
        String targetXmiid, String targetUuid) {

      // The first target of a name creates the list and registers the name.
      if (nonCompositeUnordered.get(relationName) != null) {

        nonCompositeUnordered.get(relationName).add(new Pair<>(targetXmiid, targetUuid));
      } else {
        List<Pair<String, String>> newList = new ArrayList<>();
        nonCompositeUnordered.put(relationName, newList);
        nonCompositeUnordered.get(relationName).add(new Pair<>(targetXmiid, targetUuid));
        allExistingRelationNames.add(relationName);
      }

    }

    public void addRelNameToNonCompositeOrderedTargetObjects(String relationName,
        String targetXmiid, String targetUuid) {
      if (nonCompositeOrdered.get(relationName) != null) {
        nonCompositeOrdered.get(relationName).add(new Pair<>(targetXmiid, targetUuid));
      } else {
        List<Pair<String, String>> newList = new ArrayList<>();
        nonCompositeOrdered.put(relationName, newList);
        newList.add(new Pair<>(targetXmiid, targetUuid));
        allExistingRelationNames.add(relationName);
      }

    }

    public void addRelNameToCompositeTargetObjects(String relationName, String targetXmiid,
        String targetUuid) {
      if (compositeMany.get(relationName) != null) {
        compositeMany.get(relationName).add(new Pair<>(targetXmiid, targetUuid));
      } else {
        List<Pair<String, String>> newList = new ArrayList<>();
        compositeMany.put(relationName, newList);
        newList.add(new Pair<>(targetXmiid, targetUuid));
        allExistingRelationNames.add(relationName);
      }
    }
  }

  /**
   * Streams the relation section, one source object per next. hasNext skips sources not loaded
   * locally, together with their continuation entries. next collects the -2 entry and the
   * non-negative continuation entries after it. hasPending makes hasNext read ahead only once per
   * next, so callers alternate the two.
   */
  class ForwardRelationsIterator implements Iterator<ForwardRelationsOfOneSourceObject> {
    private final IBinaryReader reader;
    private boolean hasPending = true;
    private boolean hasRelations = false;
    private int nextMarker;
    private final IMDFModelBridge<?, ?, ?> bridge;
    private final Set<String> changedAndAddedXmiids;

    public ForwardRelationsIterator(IBinaryReader reader, IMDFModelBridge<?, ?, ?> genericExtend,
        Set<String> changedAndAddedXmiids) {
      this.reader = reader;
      this.bridge = genericExtend;
      this.changedAndAddedXmiids = changedAndAddedXmiids;
      try {
        // The first marker is read at construction.
        this.nextMarker = this.reader.readNextRelationBegin();
      } catch (IOException e) {
        Log.logException("", e);
        throw new UncheckedIOException(e);
      }
    }

    @Override
    public boolean hasNext() {
      try {
        if (hasPending) {
          // -2 starts the relations of a new source object, -1 ends the file
          while (this.nextMarker == -2) {
            this.reader.readNextRelation();
            String sourceXmiId = this.reader.getSourceObject();
            sourceXmiId = MDFDeltaModelBinaryTransformation.this.mapXmiId(sourceXmiId);
            MDFObject localObject =
                ((MDFOutermostPackageImpl) bridge.getGenericExtend()).getLoadedXMIID2MDFObject().get(
                    sourceXmiId);
            // A loaded source stops the scan with its first relation already read, which next then
            // picks up.
            if (localObject != null) {
              hasRelations = true;
              break;
            } else {
              nextMarker = reader.readNextRelationBegin();
              while (nextMarker >= 0) {
                reader.readNextRelationContinue(nextMarker);
                nextMarker = reader.readNextRelationBegin();
              }
            }
          }
          if (nextMarker == -1) {
            hasRelations = false;
          }
        }
      } catch (IOException e) {
        Log.logException("", e);
        throw new UncheckedIOException(e);
      }
      hasPending = false;
      return hasRelations;
    }

    @Override
    public ForwardRelationsOfOneSourceObject next() {
      hasPending = true;
      ForwardRelationsOfOneSourceObject currentForwards = null;
      try {
        // Reads a start entry itself when hasNext did not leave one pending.
        if (this.nextMarker != -2) {
          nextMarker = reader.readNextRelationBegin();
          this.reader.readNextRelation();
        }

        String sourceXmiId = this.reader.getSourceObject();
        sourceXmiId = MDFDeltaModelBinaryTransformation.this.mapXmiId(sourceXmiId);
        MDFObject localSource =
            ((MDFOutermostPackageImpl) this.bridge.getGenericExtend()).getLoadedXMIID2MDFObject().get(
                sourceXmiId);

        currentForwards = new ForwardRelationsOfOneSourceObject(sourceXmiId);
        addRelation(currentForwards, localSource);
        nextMarker = reader.readNextRelationBegin();

        while (nextMarker >= 0) {
          reader.readNextRelationContinue(nextMarker);
          addRelation(currentForwards, localSource);
          nextMarker = reader.readNextRelationBegin();
        }

        return currentForwards;
      } catch (IOException e) {
        Log.logException("", e);
        throw new UncheckedIOException(e);
      }
    }

    /**
     * Files one relation under its category. Composite relations from the source side go by target
     * multiplicity. Other multiple-target relations are ordered when order is relevant, else
     * unordered. Single non-composite targets are stored as single, except that a target-composite
     * end whose target was created or changed in this delta only records the name. Unreadable
     * targets are remembered in noReadAccessTargets.
     */
    private void addRelation(ForwardRelationsOfOneSourceObject currentForwards,
        MDFObject localSource) {
      String relationName = this.reader.getRelationName();
      boolean targetNoReadAccess = this.reader.getRelationTargetNoReadAccess();

      String currentId = this.reader.getRelationObject();
      currentId = MDFDeltaModelBinaryTransformation.this.mapXmiId(currentId);
      if (targetNoReadAccess) {
        noReadAccessTargets.add(currentId);
      }
      String mdfRelationName = bridge.extractMethodName(relationName);
      MDFRelationInfo info = localSource.mdfGetClass().mdfGetRelationInfo(mdfRelationName);
      String sourceXmiId = this.reader.getSourceObject();
      sourceXmiId = MDFDeltaModelBinaryTransformation.this.mapXmiId(sourceXmiId);
      boolean isSourceOrderRelevant = info.isRelationOrderedAndIsOrderRelevant();
      String changedTargetUuid = this.reader.getRelationTargetObjectUUID();
      if (info.isToSourceIsComposite()) {
        if (info.isToTargetMultiple()) {
          currentForwards.addRelNameToCompositeTargetObjects(mdfRelationName, currentId,
              changedTargetUuid);
        } else {
          currentForwards.addCompositeRelNameToSingleTargetObject(mdfRelationName, currentId,
              changedTargetUuid);
        }
      } else {
        if (info.isToTargetMultiple()) {
          if (isSourceOrderRelevant) {
            currentForwards.addRelNameToNonCompositeOrderedTargetObjects(mdfRelationName, currentId,
                changedTargetUuid);
          } else {
            currentForwards.addRelNameToNonCompositeUnorderedTargetObjects(mdfRelationName, currentId,
                changedTargetUuid);
          }
        } else {
          if (info.isToTargetIsComposite() && changedAndAddedXmiids.contains(currentId)) {
            // only mark the relation as existing, no non-composite target is recorded
            currentForwards.getAllExistingRelationNames().add(mdfRelationName);
          } else {
            currentForwards.addNonCompositeRelNameToSingleTargetObject(mdfRelationName,
                currentId, changedTargetUuid);
          }
        }
      }

      assert relationName != null && mdfRelationName != null : "Relation name should not be null";
      assert !(currentId.equals(sourceXmiId)) : "Cycle relation is not supported";
    }

    /**
     * Removal is not supported; the call does nothing.
     */
    @Override
    public void remove() {

    }

  }

  /**
   * Options for one revert. The outer class reads the private fields directly; the setters and the
   * two factory methods only fill them.
   */
  public static class RevertEnvironment {

    private boolean onlyPreserveTypeOfEnds = false;
    private boolean ignoreExistingObjects = false;
    private boolean ignoreNotLoadedObjects = false;
    private Set<String> objectsToBeIgnored = new HashSet();
    private Map<String, Map<String, Collection<String>>> relationsToBeIgnored = new HashMap<>();
    private boolean enabledLazyLoading = false;
    private boolean disabledEventPolicy = false;
    /**
     * Authority management, dynamic loading and container sync are off by default during a revert.
     */
    private boolean disabledAuthority = true;
    private boolean enableLRSCalculation = false;
    private boolean transactional = false;
    private boolean revertAttributesWithExplicitlyEnabledAuthority = false;
    private boolean replaceNoReadAccessProxies = false;
    private boolean unloadObjectsIfAllowed = false;
    private boolean disableDynamicLoad = true;

    /**
     * Maps the XMIID of a missing target to the UUID of an existing local object to use instead.
     */
    private Map<String, String> missingXmiToExistingUuid = new HashMap<String, String>();
    private boolean mergeObjectWhenLockedByUser = false;
    private boolean isNewFlagForReusedObjects = false;
    private boolean contextAttributesOverwritten = true;
    private boolean resolveProxiesByLazyLoading = false;
    /**
     * Value 1 holds the object UUID of the root source object, value 2 the XMIID of its new
     * parent. When set, single relations of the root whose opposite end is composite are
     * redirected there, and restoreRelationPair creates no composite relations.
     */
    private Pair<String, String> typeUuidOfRootSrcObject = null;
    private boolean syncContainerDisabled = true;
    private boolean alwaysAddInsteadOfChange = false;
    private boolean revertWithRecreatedLocally = false;
    /**
     * Passed to MDFDeltaMergeAnalyser.
     */
    private Collection<String> mandatoryTypes = Collections.emptySet();
    private boolean ignoreMissingRelationEnds = false;
    private boolean resetFlagsForExistingObjects = false;
    /**
     * When false, lock, shared-lock and checkout states of changed objects keep their local
     * values.
     */
    private boolean mergeDbConcerningObjectFlags = true;
    private boolean ignoreMultipleRootsAfterMerge = false;
    /**
     * Shared by reference with the transformation; a non-empty map also suppresses the analyser.
     */
    private Map<String, String> currentMapOld2NewXmiid = new HashMap<>();
    private boolean acceptIdenticalObjectsInMultipleDeltas = false;
    private boolean alwaysMergeRelations = false;
    private boolean forceCheckAccess = false;
    /**
     * revertInternal passes its negation to execWithIsMerging.
     */
    private boolean collectModelChanges = false;
    private boolean checkForDefaultValues;
    /**
     * Receives the merge records and is the model inside the returned merge result.
     */
    private MDFDeltamodel deltaModel = new MDFDeltamodel();
    private Map<String, Collection<String>> attributesToIgnore = new HashMap<>();
    /**
     * Mask of status bits that setObjectFlags keeps local when creating objects.
     */
    private int objectFlagsToIgnore = 0;
    /**
     * When true, the analyser is not run.
     */
    private boolean skipAnalyser = false;

    /**
     * Objects and targets locked by the current user then keep their local state.
     */
    public void setMergeObjectWhenLockedByUser(boolean mergeObjectWhenLocked) {
      this.mergeObjectWhenLockedByUser = mergeObjectWhenLocked;
    }

    public static RevertEnvironment createDefaultRevertEnvironment() {
      return new RevertEnvironment();
    }

    /**
     * Preset with no missing-XMIID fallback and no root redirection, authority enabled for
     * attribute reverts, outdated-reuse marking and LRS relinking on, and database state flags
     * kept local.
     */
    public static RevertEnvironment getMergeClientCommitInServerModel() {
      RevertEnvironment environment = createDefaultRevertEnvironment();
      environment
          .setMissingXmiToExistingUUIDMap(Collections.<String, String>emptyMap());
      environment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(null);
      environment.setRevertAttributesWithExplicitlyEnabledAuthority(true);
      environment.setIsNewFlagForReusedObjects(true);
      environment.setEnableLRSCalculation(true);
      environment.setMergeDbConcerningObjectFlags(false);

      return environment;
    }

    /**
     * Existing objects named in creation entries are then left alone apart from their reuse flags.
     */
    public void setIgnoreExistingObjects(boolean ignoreExistingObjects) {
      this.ignoreExistingObjects = ignoreExistingObjects;
    }

    /**
     * The set is used directly and grows during the revert.
     */
    public void setObjectsToBeIgnored(Set<String> objectsToBeIgnored) {
      this.objectsToBeIgnored = objectsToBeIgnored;
    }

    /**
     * Only takes effect together with enabled lazy loading.
     */
    public void setIgnoreNotLoadedObjects(boolean ignoreNotLoadedObjects) {
      this.ignoreNotLoadedObjects = ignoreNotLoadedObjects;
    }

    public boolean isContextAttributesOverwritten() {
      return contextAttributesOverwritten;
    }

    public void setOverwriteContextAttributes(boolean contextAttributesOverwritten) {
      this.contextAttributesOverwritten = contextAttributesOverwritten;
    }

    public boolean isResolveMDFObjectProxiesByLazyLoading() {
      return resolveProxiesByLazyLoading;
    }

    public void setResolveMDFObjectProxiesByLazyLoading(boolean resolveProxiesByLazyLoading) {
      this.resolveProxiesByLazyLoading = resolveProxiesByLazyLoading;
    }

    /**
     * Turns missing relation targets into proxies and lets the analyser ignore unconnected
     * objects.
     */
    public void setEnabledLazyLoading(boolean enabledLazyLoading) {
      this.enabledLazyLoading = enabledLazyLoading;
    }

    /**
     * Events are disabled only for the run; the previous policy is restored in finally.
     */
    public void setDisabledEventPolicy(boolean disabledEventPolicy) {
      this.disabledEventPolicy = disabledEventPolicy;
    }

    public void setDisabledAuthority(boolean disabledAuthority) {
      this.disabledAuthority = disabledAuthority;
    }

    /**
     * Enables relinkReusedObjects after reading.
     */
    public void setEnableLRSCalculation(boolean enableLRSCalculation) {
      this.enableLRSCalculation = enableLRSCalculation;
    }

    /**
     * Adds the TRANSACTIONAL run state.
     */
    public void setTransactional(boolean transactional) {
      this.transactional = transactional;
    }

    public void setIsNewFlagForReusedObjects(boolean isNewFlagForReusedObjects) {
      this.isNewFlagForReusedObjects = isNewFlagForReusedObjects;
    }

    /**
     * If set to true, the attributes of changed objects are reverted with temporarily enabled authority.
     * 
     * @param temporarilyEnabledAuthorityEnabled
     */
    public void setRevertAttributesWithExplicitlyEnabledAuthority(boolean temporarilyEnabledAuthorityEnabled) {
      revertAttributesWithExplicitlyEnabledAuthority = temporarilyEnabledAuthorityEnabled;
    }

    /**
     * true creates ordinary MDFObjectProxy targets instead of no-read-access proxies for flagged
     * targets.
     */
    public void setReplaceNoReadAccessProxys(boolean replaceNoReadAccessProxies) {
      this.replaceNoReadAccessProxies = replaceNoReadAccessProxies;
    }

    /**
     * Created objects whose flags carry the 4096 bit are then skipped.
     */
    public void setUnloadObjectsIfAllowed(boolean unloadObjectsIfAllowed) {
      this.unloadObjectsIfAllowed = unloadObjectsIfAllowed;
    }

    public void setMissingXmiToExistingUUIDMap(Map<String, String> missingXmiToExistingUuid) {
      this.missingXmiToExistingUuid = missingXmiToExistingUuid;
    }

    public void setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(Pair<String, String> typeUuidOfRootSrcObject) {
      this.typeUuidOfRootSrcObject = typeUuidOfRootSrcObject;
    }

    /**
     * If true, proxies for missing relation targets are only created for relation ends tagged as
     * isTypeOf or requiresCheckIn.
     * 
     * @return
     */
    public boolean isOnlyPreserveTypeOfEnds() {
      return onlyPreserveTypeOfEnds;
    }

    public void setOnlyPreserveTypeOfEnds(boolean onlyPreserveTypeOfEnds) {
      this.onlyPreserveTypeOfEnds = onlyPreserveTypeOfEnds;
    }

    /**
     * Newly created objects get the recreated-locally status, and the 8192 bit joins the flags
     * considered for undo, while the static switch is on.
     */
    public void setRevertWithRecreatedLocally(boolean revertWithRecreatedLocally) {
      this.revertWithRecreatedLocally = revertWithRecreatedLocally;
    }

    /**
     * Every changed object missing locally is then first tried as a creation.
     */
    public void setAlwaysAddInsteadOfChange(boolean alwaysAddInsteadOfChange) {
      this.alwaysAddInsteadOfChange = alwaysAddInsteadOfChange;
    }

    /**
     * If set, a new object of the delta that already exists locally is treated as a changed object.
     * 
     * @return
     */
    public boolean getAcceptIdenticalObjectsInMultipleDeltas() {
      return acceptIdenticalObjectsInMultipleDeltas;
    }

    public void setAcceptIdenticalObjectsInMultipleDeltas(boolean acceptIdenticalObjectsInMultipleDeltas) {
      this.acceptIdenticalObjectsInMultipleDeltas = acceptIdenticalObjectsInMultipleDeltas;
    }

    public void setMandatoryTypes(Collection<String> mandatoryTypes) {
      this.mandatoryTypes = mandatoryTypes;
    }

    public boolean isIgnoreMissingRelationEnds() {
      return ignoreMissingRelationEnds;
    }

    public void setIgnoreMissingRelationEnds(boolean ignoreMissingRelationEnds) {
      this.ignoreMissingRelationEnds = ignoreMissingRelationEnds;
    }

    /**
     * Suppresses the root count check after merging.
     */
    public void setIgnoreMultipleRootsAfterMerge(boolean ignoreMultipleRootsAfterMerge) {
      this.ignoreMultipleRootsAfterMerge = ignoreMultipleRootsAfterMerge;
    }

    public boolean isSyncContainerDisabled() {
      return syncContainerDisabled;
    }

    /**
     * true adds DISABLED_SYNC_CONTAINERS to the run states.
     */
    public void setSyncContainerDisabled(boolean syncContainerDisabled) {
      this.syncContainerDisabled = syncContainerDisabled;
    }

    /**
     * Set this to true if the objects that are overwritten by the merge process should behave as if
     * they are imported, i.e. no changed flag and reset object state flags.
     * 
     * @param resetFlagsForExistingObjects
     */
    public void setResetFlagsForExistingObjects(boolean resetFlagsForExistingObjects) {
      this.resetFlagsForExistingObjects = resetFlagsForExistingObjects;
    }

    public void setCheckForDefaultValues(boolean checkForDefaultValues) {
      this.checkForDefaultValues = checkForDefaultValues;
    }

    public void setDeltaModel(MDFDeltamodel delta) {
      deltaModel = delta;
    }

    public void setCurrentMapOld2NewXMIID(Map<String, String> currentMapOld2NewXmiid) {
      this.currentMapOld2NewXmiid = currentMapOld2NewXmiid;
    }

    public boolean isMergeDbConcerningObjectFlags() {
      return mergeDbConcerningObjectFlags;
    }

    public void setMergeDbConcerningObjectFlags(boolean mergeDbConcerningObjectFlags) {
      this.mergeDbConcerningObjectFlags = mergeDbConcerningObjectFlags;
    }

    /**
     * Layout: source XMIID to target XMIID to relation names.
     */
    public void setRelationsToBeIgnored(Map<String, Map<String, Collection<String>>> relationsToBeIgnored) {
      this.relationsToBeIgnored = relationsToBeIgnored;
    }

    /**
     * Makes restoreCompositeChildren process every many-composite relation, not only those
     * touching this delta.
     */
    public void setAlwaysMergeRelations(boolean alwaysMergeRelations) {
      this.alwaysMergeRelations = alwaysMergeRelations;
    }

    /**
     * If set to true, access checks are enabled on the model while the revert runs.
     * 
     * @param forceCheckAccess
     */
    public void setForceCheckAccess(boolean forceCheckAccess) {
      this.forceCheckAccess = forceCheckAccess;
    }

    /**
     * Set a map containing the attributes to ignore during the merge. Can be used to prevent
     * attributes to be updated during a merge.
     * 
     * @param attributesToIgnore
     */
    public void setAttributesToIgnore(Map<String, Collection<String>> attributesToIgnore) {
      this.attributesToIgnore = attributesToIgnore;
    }

    /**
     * Bits set here keep their local value in setObjectFlags.
     */
    public void setObjectFlagsToIgnore(int objectFlagsToIgnore) {
      this.objectFlagsToIgnore = objectFlagsToIgnore;
    }

    public void setCollectModelChanges(boolean collectModelChanges) {
      this.collectModelChanges = collectModelChanges;
    }

    /**
     * Set to true to disable the analyzer during the merge
     * 
     * @param skipAnalyser
     */
    public void setSkipAnalyser(boolean skipAnalyser) {
      this.skipAnalyser = skipAnalyser;
    }
  }

}
