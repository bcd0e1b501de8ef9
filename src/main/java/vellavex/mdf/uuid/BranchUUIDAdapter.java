/*
 * Gives MDF objects without a branch UUID one, when branch support is on and their package
 * supports reusable containers. New composed UUIDs are first collected in a map keyed by object
 * and are written back only after the scan. Container roots are adapted with no branch UUID given.
 * Other elements copy the branch UUID of their container's root, which getRootComposedUUID may
 * adapt and cache before the root's own turn in the loop.
 */
package vellavex.mdf.uuid;

import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.ComposedUUIDUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class BranchUUIDAdapter extends AbstractUUIDAdapter
{
    private boolean branchSupportEnabled;

    public BranchUUIDAdapter(boolean branchSupportEnabled)
    {
        this.branchSupportEnabled = branchSupportEnabled;
    }

    @Override
    public IStatus adaptUUIDs(Collection<MDFObject> objectCollection)
    {
        // When disabled, nothing changes, yet OK is still returned.
        if (branchSupportEnabled)
        {
            // Adapt UUIDs (set missing branch UUIDs)
            Map<MDFObject, ComposedUUID> composedUUIDMap = new HashMap<MDFObject, ComposedUUID>();
            for (MDFObject object : objectCollection)
            {
                MDFOutermostPackage mdfop = object.mdfGetOutermostPackage();

                // Check if branch support is enabled
                if (mdfop.hasReusableContainerSupport())
                {
                    String uuid = object.getUUID();
                    // Only objects whose parsed UUID has no branch UUID go on; those that already
                    // carry one are skipped.
                    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
                    // Check if branch uuid can be determined
                    if (composedUUID.getBranchUUID() == null)
                    {
                        if (composedUUID.isRoot())
                        {
                            // Example: child C of root R comes first, so R is adapted and cached
                            // while C is handled and C copies R's branch UUID. On R's turn this
                            // check skips R, so its cached entry is not replaced.
                            if (composedUUIDMap.containsKey(object))
                            {
                                // Already adapted while handling one of its children
                                continue;
                            }
                            ComposedUUIDUtil.adaptComposedUUIDForBranchSupport(composedUUID, null);
                        }
                        else
                        {
                            // Non-root elements take the branch UUID of their container root
                            MDFObject root = object.mdfGetMDFContainer().mdfGetRoot();
                            String branchUUID = getRootComposedUUID(root, objectCollection, composedUUIDMap).getBranchUUID();

                            if (branchUUID != null)
                            {
                                ComposedUUIDUtil.adaptComposedUUIDForBranchSupport(composedUUID, branchUUID);
                            }
                            else
                            {
                                // A root that yields no branch UUID, for example one outside the
                                // collection, leaves the child unchanged.
                                continue;
                            }
                        }
                    }
                    else
                    {
                        continue;
                    }

                    // Only UUIDs whose string form changed are queued for writing.
                    if (!uuid.equals(composedUUID.toString()))
                    {
                        composedUUIDMap.put(object, composedUUID);
                    }
                }
            }

            // Set the changed UUIDs
            for (Map.Entry<MDFObject, ComposedUUID> entry : composedUUIDMap.entrySet())
            {
                MDFObject object = entry.getKey();
                ComposedUUID composedUUID = entry.getValue();
                String uuid = composedUUID.toString();
                ((MDFObjectImpl) object).mdfInternalSetUUID(uuid);

                // Add initial branch name
                MDFOutermostPackage mdfop = object.mdfGetOutermostPackage();
                // Objects that share a branch UUID register its initial name "-" only once,
                // because of this null check.
                if (mdfop.getBranchName(composedUUID.getBranchUUID()) == null)
                {
                    mdfop.addBranchUuid2Name(composedUUID.getBranchUUID(), "-");
                }
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Returns the cached root UUID if there is one. Otherwise it parses the root's stored UUID and
     * adapts and caches it only when it lacks a branch UUID, is flagged as root, is in the
     * collection and its package supports reusable containers. In every other case the parse is
     * returned untouched, possibly with a null branch UUID.
     */
    private static ComposedUUID getRootComposedUUID(MDFObject root, Collection<MDFObject> objectCollection,
        Map<MDFObject, ComposedUUID> composedUUIDMap)
    {
        ComposedUUID rootComposedUUID = composedUUIDMap.get(root);
        if (rootComposedUUID == null)
        {
            rootComposedUUID = ComposedUUIDParser.parseComposedUUID(root.getUUID());
            if (rootComposedUUID.getBranchUUID() == null && rootComposedUUID.isRoot()
                && objectCollection.contains(root)
                && root.mdfGetOutermostPackage().hasReusableContainerSupport())
            {
                ComposedUUIDUtil.adaptComposedUUIDForBranchSupport(rootComposedUUID, null);
                composedUUIDMap.put(root, rootComposedUUID);
            }
        }
        return rootComposedUUID;
    }
}
