/*
 * Clones an MDF object into a different outermost package, then clones objects reached through
 * recorded open associations, and finally points each clone at the clone of its original
 * composite. Every public entry point runs through cloneObjectCore; they differ only in which
 * callback they pass and in the progress monitor. Results come back as an IResultStatus: cancel
 * when the monitor reports cancellation at a checkpoint, otherwise OK.
 */
package almeRel;

import vellavex.mdf.IArtifactCloneCallback;
import vellavex.mdf.ICloneEnvironment;
import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.ICloneEnvironmentCallback;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class ObjectCloneUtil {

    /**
     * Passes only the environment callback and, on success, returns just the clone, dropping the
     * environment.
     */
    public static IResultStatus<MDFObject> cloneObjectForPackage(final MDFObject i_source, final MDFOutermostPackage i_target, final ICloneEnvironmentCallback i_cloneEnvironmentCallback,
            final IProgressMonitor i_progressMonitor) {
        IResultStatus<Pair<MDFObject, ICloneEnvironment>> result = cloneObjectCore(i_source, i_target, null, i_cloneEnvironmentCallback, i_progressMonitor);
        if (!result.isOK()) {
            // Forwards the non-OK status under the narrower result type.
            return ResultStatus.createResultStatus(result);
        }

        return ResultStatus.createOK(result.getResult().getValue1());
    }

    @SuppressWarnings("javadoc")
    public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneObjectWithArtifactCallback(
            final MDFObject i_source,
            final MDFOutermostPackage i_target,
            final IArtifactCloneCallback i_artifactCloneCallback,
            final IProgressMonitor i_progressMonitor) {

        return cloneObjectCore(i_source, i_target, i_artifactCloneCallback, null, i_progressMonitor);
    }


    /**
     * The monitor must be non-null and the source must belong to another outermost package, else
     * MDFRuntimeException. Cancellation is checked before cloning, after the main clone, and
     * before each relation and collection element.
     */
    @SuppressWarnings("javadoc")
    public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneObjectCore(
            final MDFObject i_source,
            final MDFOutermostPackage i_target,
            final IArtifactCloneCallback i_artifactCloneCallback,
            final ICloneEnvironmentCallback i_cloneEnvironmentCallback,
            final IProgressMonitor i_progressMonitor
    ) {
        if (i_progressMonitor.isCanceled()) {
            return ResultStatus.createCancel(null);
        }
        MDFOutermostPackage owningOP = i_source.mdfGetOutermostPackage();
        if (owningOP.equals(i_target)) {
            throw new MDFRuntimeException("target outermost is the same as the source objects outermost");
        }
        // Starts from the default reusage environment for the target and overrides its flags; the
        // callbacks below run afterwards, so the environment callback can still change any of
        // them.
        MDFObjectImpl.CloneEnvironment environment = MDFObjectImpl.generateDefaultReusageCloneEnvironment(i_target);
        environment._copyExternalRelationsIfTargetNeedsNoLock = false;
        environment._copyIsTypeOfRelations = false;
        environment._preserveXMIIDs = true;
        environment._preserveContextUUID = true;
        environment._fillOpenAssociationsSet = true;
        environment._foreignDestinationOutermostPackage = true;
        environment._preserveAutoValues = true;
        environment._reattachFiles = true;
        environment._considerForceCopyContext = false;
        environment._openExternalRelationTable = false;
        if (i_artifactCloneCallback != null) {
            environment.setArtifactCloneCallback(i_artifactCloneCallback);
        }
        if (i_cloneEnvironmentCallback != null) {
            i_cloneEnvironmentCallback.callback(environment);
        }

        // The source must be an MDFObjectImpl for this cast to succeed.
        MDFObject clone = ((MDFObjectImpl)i_source).mdfClone(environment);
        if (i_progressMonitor.isCanceled()) {
            return ResultStatus.createCancel(null);
        }
        // Second pass: for each recorded object and relation name, clones every referenced object
        // without an entry in _originalToClone yet, after clearing both flags so these clones run
        // with other settings than the main one.
        if (environment._openAssociationMap != null) {
            environment._withChildren = false;
            environment._fillOpenAssociationsSet = false;
            for (Map.Entry<MDFObject, Set<String>> entry : environment._openAssociationMap.entrySet()) {
                MDFObject object = entry.getKey();
                for (String relationName : entry.getValue()) {
                    if (i_progressMonitor.isCanceled()) {
                        return ResultStatus.createCancel(null);
                    }
                    // Values that are neither an MDFObject nor a Collection, such as null, are
                    // skipped.
                    Object value = object.mdfGetValue(relationName);
                    if (value instanceof MDFObject) {
                        // Already cloned targets are skipped, so no original gets a second clone.
                        MDFObject clonePartner = environment._originalToClone.get(value);
                        if (clonePartner != null) {
                            continue;
                        }
                        ((MDFObjectImpl) value).mdfClone(environment);
                    } else if (value instanceof Collection) {
                        Collection<?> collection = ((Collection) value);
                        for (Object element : collection) {
                            if (i_progressMonitor.isCanceled()) {
                                return ResultStatus.createCancel(null);
                            }
                            MDFObject clonePartner = environment._originalToClone.get(element);
                            if (clonePartner != null) {
                                continue;
                            }
                            ((MDFObjectImpl) element).mdfClone(environment);
                        }
                    }
                }
            }
        }

        // re-attach each clone to the clone of its original composite
        for (Map.Entry<? extends MDFObject, ? extends MDFObject> entry : environment._originalToClone.entrySet()) {
            // Example: original C under composite P, both cloned to C' and P': C's composite
            // relation on C' is set to P'. Originals whose composite was not cloned keep their
            // clone unchanged.
            MDFObject original = entry.getKey();
            MDFObjectImpl composite = environment._originalToClone.get(original.refImmediateComposite());
            if (composite != null) {
                ((MDFObjectImpl)entry.getValue()).mdfSetValue(original.mdfGetImmediateCompositeRelationInfo().getName(), composite);
            }
        }
        // Also returns the environment so callers can read the original-to-clone mapping.
        return ResultStatus.createOK(new Pair<MDFObject, ICloneEnvironment>(clone, environment));
    }

    /**
     * Same as cloneObjectDefault: artifact callback only, with a fresh NullProgressMonitor.
     */
    public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneObjectUnmonitored(
            final MDFObject i_source,
            final MDFOutermostPackage i_target,
            final IArtifactCloneCallback i_artifactCloneCallback) {
        return cloneObjectWithArtifactCallback(i_source, i_target, i_artifactCloneCallback, new NullProgressMonitor());
    }


    public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneObjectDefault(
            final MDFObject i_source,
            final MDFOutermostPackage i_target,
            final IArtifactCloneCallback i_artifactCloneHook) {

        return cloneObjectWithArtifactCallback(i_source, i_target, i_artifactCloneHook, new NullProgressMonitor());
    }



}
