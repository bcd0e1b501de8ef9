package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUIDParser;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * MDFObjectWrapper is a wrapper for the interface {@link MDFObject}, containing mostly read-only information about
 * the MDFObjects. The cached information is collected when the wrapper is created and is used
 * once the wrapped artifact has been removed.
 */
public class MDFObjectWrapper {

    // the MDFObject is wrapped
    private MDFObject artifact;
    // cached informations
    private String _xmiid; private String _uuid; private String _displayName; private String nlsTypeName;
    /**
     * Null until computed for simple wrappers. It is kept once computed, even when it is "" for an
     * element without composite parents.
     */
    private String artifactPath;
    // useful information for the wrapper for faster processing during a collection of more than one object.
    private boolean readAccess;

    /**
     * Private constructor. See {@link #wrap(MDFObject)} and {@link #wrapSimple(MDFObject)}.
     *
     * @param object the wrapped artifact
     * @param simple if true, only XMI-Id and UUID are cached
     */
    private MDFObjectWrapper(MDFObject object, boolean simple) {
        // Simple wrappers cache only the XMI-Id and UUID. Name, type name and path stay null, and
        // readAccess stays false.
        artifact = object;
        _xmiid = object.getXMIID();
        _uuid = object.getUUID();
        if(simple) {
            return;
        }
        _displayName = object.refGetElementName();
        nlsTypeName = object.refNLSName();
        // Computed now so that the path is still available after the artifact is removed and its
        // composite chain can no longer be walked.
        this.artifactPath = getPath(object);
        ((MDFOutermostPackageImpl) object.mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {

            // The read-access check runs with authority temporarily enabled on the outermost
            // package. The cast requires that package to be an MDFOutermostPackageImpl; any other
            // implementation throws ClassCastException here.
            @Override
            public Void call() {
                // Assigned inside the callable, so the value is only known once the call has
                // finished running.
                readAccess = object.hasReadAccess();
                return null;
            }
        });
    }

    /**
     * Creates a new wrapper for a MDFObject and registers it at the outermost package of the object.
     */
    public static MDFObjectWrapper wrap(MDFObject object) {
        // A null object gives a null wrapper rather than an exception.
        if (object == null) {
            return null;
        } else {
            MDFObjectWrapper wrapper = new MDFObjectWrapper(object, false);
            // Only full wrappers are registered at the outermost package; wrapSimple never
            // registers.
            object.mdfGetOutermostPackage().registerMDFObjectWrapper(wrapper);
            return wrapper;
        }
    }

    /**
     * Builds a lightweight wrapper that caches only the XMI-Id and UUID, is not registered, and
     * reports no read access.
     */
    public static MDFObjectWrapper wrapSimple(MDFObject object) {
        if (object == null) {
            return null;
        } else {
            return new MDFObjectWrapper(object, true);
        }
    }

    public MDFObject getArtifact() {
        return artifact;
    }

    /**
     * While the artifact exists, the live value is returned. After removal, the value cached at
     * construction is returned.
     */
    public String getXmiid() {
        if(isNotRemoved()) {
            return artifact.getXMIID();
        } else {
            return _xmiid;
        }
    }

    public String getUuid() {
        if(isNotRemoved()){
            return artifact.getUUID();
        } else {
            return _uuid;
        }
    }

    /**
     * Identity is that of the wrapped artifact, so two wrappers of the same object are equal. The
     * artifact is never null, because the constructor dereferences it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MDFObjectWrapper) {
            return artifact.equals(((MDFObjectWrapper)obj).artifact);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return artifact.hashCode();
    }

    /**
     * Null for simple wrappers. This is the name cached at construction and is never refreshed.
     */
    @Override
    public String toString() {
        return _displayName;
    }

    public String getName() {
        if(isNotRemoved()){
            return artifact.refGetElementName();
        } else {
            return _displayName;
        }
    }

    private boolean isNotRemoved() {
        return !artifact.refIsRemoved();
    }

    /**
     * Lazily fills the path for simple wrappers. If the artifact is already removed and nothing
     * was cached, the result is null.
     */
    public String getArtifactPath() {
        if(artifactPath != null)
            return artifactPath;
        else if(isNotRemoved())
            artifactPath = getPath(artifact);
        return artifactPath;
    }

    public String getTypeName() {
        if(isNotRemoved()) {
            return artifact.refNLSName();
        } else {
            return nlsTypeName;
        }
    }

    /**
     * Yields " / <branch>;<revision>" for container roots with a UUID, and "" otherwise. For
     * example, branch "main" with no revision gives " / main;-".
     */
    public static String getRevision(MDFObject artifact) {
        if (artifact.mdfIsMDFContainerRoot() && artifact.getUUID() != null) {

            MContainer c = artifact.mdfGetMDFContainer();

            String revisionNumber = null;
            String branchName = null;

            if (c != null) {
                MContainerType ctr = c.mdfGetContainerType();
                if (ctr != null) {
                    revisionNumber = ctr.mdfGetRevision();
                    branchName = ctr.mdfGetBranch();
                }
            }

            if (revisionNumber == null) {
                revisionNumber = "-";
            }

            // A branch name resolved from the branch UUID inside the composed UUID takes
            // precedence over the branch of the container type.
            String realBranchName = artifact.mdfGetOutermostPackage().getBranchName(
                    ComposedUUIDParser.parseComposedUUID(artifact.getUUID()).getBranchUUID()
            );
            if (realBranchName != null) {
                branchName = realBranchName;
            }
            if (branchName == null) {
                branchName = "-";
            }

            // Missing parts are shown as "-", so the format always has both fields.
            return new StringBuilder(" / ").append(branchName).append(";").append(revisionNumber).toString();
        } else {
            return "";
        }
    }

    /*
     * Builds the path of the composite parents, each prefixed with "/".
     */
    public static String getPath(RefObject o) {
        // Starts at the parent, so the object's own name is never part of the path. The nearest
        // parent comes first: C inside B inside A gives "/B/A". A top-level element gives "".
        RefObject parent = o.refImmediateComposite();
        StringBuffer sb = new StringBuffer();

        while (parent != null) {
            sb.append("/").append(parent.refGetElementName());
            parent = parent.refImmediateComposite();
        }
        return sb.toString();
    }

    /**
     * States if the current subject has read access on the object
     * @return the read access state determined when the wrapper was created; false for simple wrappers
     */
    public boolean hasReadAccess() {
        // The value is a snapshot taken when the wrapper was built; it is not rechecked later.
        return readAccess;
    }

}
