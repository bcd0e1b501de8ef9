package vellavex.mdf.uuid;

import vellavex.log.Log;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.ComposedUUIDUtil;
import vellavex.uuid.GUIDgeneration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class UUIDAdaptionUtil
{
    /**
     * Wraps the adapter call in operationStarted/operationFinished; the finally block ends the
     * operation even if the adapter throws.
     */
    public static void adaptUUIDs(final MDFOutermostPackageImpl outermostPackage, final IUUIDAdapter adapter)
    {
        outermostPackage.operationStarted();
        try
        {
            outermostPackage.runAuthorityManagementDisabled(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    return adapter.adaptUUIDs(outermostPackage);
                }
            });
        }
        catch (Exception e)
        {
            // Exceptions are logged, not rethrown, so callers are not told about a failure.
            Log.logException("", e);
        }
        finally
        {
            outermostPackage.operationFinished();
        }
    }

    /**
     * Runs adaptUUIDs(MDFObject) with authority management disabled; the package must be an
     * MDFOutermostPackageImpl or the cast fails.
     */
    public static void adaptUUIDs2(MDFObject object)
    {
        final MDFObject rootObject = object;
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) object.mdfGetOutermostPackage();
        try
        {
            outermostPackage.runAuthorityManagementDisabled(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    UUIDAdaptionUtil.adaptUUIDs(rootObject);
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            Log.logException("", e);
        }
    }

    /**
     * Adapt all versionUUIDs in the current MDF model. This one just iterates all elements and adjusts
     * UUID information for all MDFContainerRoots.
     * @param newBaseObject The MDFObject that defines the base of the MDF model to adapt
     */
    public static void adaptUUIDs(MDFObject newBaseObject)
    {
        MDFOutermostPackage op = newBaseObject.mdfGetOutermostPackage();
        // The previous access-check flag is saved so the finally block can restore it instead of
        // forcing it on.
        boolean authorityCheck = op.isCheckAccess();
        try
        {
            ((MDFOutermostPackageImpl) op).operationStarted();
            op.setCheckAccess(false);

            // The base object is normalised first, so it already has a revision, a branch and a
            // context when the loop below reaches it.
            createInitialRevisionAndBranchForRoot(newBaseObject);

            if (op.hasReusableContainerSupport())
            {
                // we need a new copied collection, otherwise we'll run into a
                // ConcurrentModificationException when changing the UUIDs.
                List<MDFObject> newCollection = new ArrayList<MDFObject>(op.getUUID2MDFObject().values());

                for (MDFObject object : newCollection)
                {
                    if (object.mdfIsMDFContainerRoot())
                    {
                        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());

                        boolean uuidChanged = false;
                        // are we a "branch root" ?
                        if (composedUUID.getBranchUUID() == null)
                        {
                            // mark ourselves as branch root
                            ComposedUUIDUtil.adaptComposedUUIDForBranchSupport(composedUUID, null);
                            // add initial branch name
                            op.addBranchUuid2Name(composedUUID.getBranchUUID(), "-");
                            uuidChanged = true;
                        }

                        // Both a null and an empty revision count as missing.
                        if (composedUUID.getRevision() == null || composedUUID.getRevision().length() == 0)
                        {
                            // use rev. 0 as first one.
                            composedUUID.setRevision("0");
                            uuidChanged = true;
                        }
                        // now. write back the changed/updated UUID information.
                        if (uuidChanged)
                        {
                            ((MDFObjectImpl) object).mdfInternalSetUUID(composedUUID.toString());
                        }
                    }
                }
            }
        }
        finally
        {
            op.setCheckAccess(authorityCheck);
            ((MDFOutermostPackageImpl) op).operationFinished();
        }
    }

    public static void createInitialRevisionAndBranchForRoot(MDFObject newBaseObject)
    {
        boolean uuidChanged = false;
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(newBaseObject.getUUID());
        // Relative revisions are reset to "0" as well, not only missing ones.
        if (composedUUID.isRelativeRevision() || (composedUUID.getRevision() == null) || (composedUUID.getRevision().length() == 0))
        {
            // start with revision "0"
            uuidChanged = true;
            composedUUID.setRevision("0");
        }
        if (composedUUID.getBranchUUID() == null || (composedUUID.getBranchUUID().length() == 0))
        {
            uuidChanged = true;
            // A missing or empty branch defaults to the object's own UUID, making it the head of
            // its own branch.
            composedUUID.setBranchUUID(composedUUID.getObjectUUID());
            // add initial branch name
            newBaseObject.mdfGetOutermostPackage().addBranchUuid2Name(composedUUID.getBranchUUID(), "-"); //$NON-NLS-1$

        }
        else if (newBaseObject.mdfGetOutermostPackage().getBranchName(composedUUID.getBranchUUID()) == null)
        {
            // add initial branch name
            newBaseObject.mdfGetOutermostPackage().addBranchUuid2Name(composedUUID.getBranchUUID(), "-"); //$NON-NLS-1$
        }
        // the base object should always be a root object
        if (!composedUUID.isRoot())
        {
            uuidChanged = true;
            composedUUID.setRoot(true);
        }
        // If for some reason a context UUID is missing, generate one
        if (composedUUID.getContextUUID() == null || composedUUID.getContextUUID().length() == 0)
        {
            uuidChanged = true;
            // A fresh GUID is generated only when the context UUID is null or empty.
            composedUUID.setContextUUID(GUIDgeneration.generate());
        }
        // now. write back the changed/updated UUID information.
        if (uuidChanged)
        {
            ((MDFObjectImpl) newBaseObject).mdfInternalSetUUID(composedUUID.toString());
        }
    }
}
