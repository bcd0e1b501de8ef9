package vellavex.modelbridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vellavex.mmregistry.IMetamodelIdentifier;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import com.elredor.generalStore.model.IModelBridge;

/**
 * Creates model bridges through the IModelBridgeFactory service registered for a metamodel. The
 * factory services got for a bundle context stay in use until releaseBridgeFactory is called for
 * that context.
 */
public final class BridgeFactoryHelper {

    /**
     * For each bundle context, the references whose services were got through it. A reference is
     * listed once per successful createBridge, so releaseBridgeFactory ungets it as often as it
     * was got.
     */
    private static final Map<BundleContext, List<ServiceReference<IModelBridgeFactory>>> usedFactories =
        new HashMap<BundleContext, List<ServiceReference<IModelBridgeFactory>>>();

    private BridgeFactoryHelper() {
    }

    /**
     * Creates a bridge without initializing its outermost package.
     */
    public static IModelBridge<?, ?, ?, ?> createBridge(BundleContext context, IMetamodelIdentifier metamodelIdentifier) {
        return createBridge(context, metamodelIdentifier, false);
    }

    /**
     * Creates a bridge for the metamodel, or returns null if no factory is registered for it.
     */
    public static IModelBridge<?, ?, ?, ?> createBridge(BundleContext context, IMetamodelIdentifier metamodelIdentifier,
            boolean initialize) {
        Collection<ServiceReference<IModelBridgeFactory>> references;
        try {
            // The id goes into the filter as it is. An id that breaks the filter syntax, such as
            // one with an unmatched parenthesis, ends in IllegalArgumentException.
            references = context.getServiceReferences(IModelBridgeFactory.class,
                "(metamodel=" + metamodelIdentifier.getId() + ")");
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException("invalid metamodel id: " + metamodelIdentifier.getId(), e);
        }
        if (references.isEmpty()) {
            return null;
        }
        // With several factories registered for one metamodel, only the first reference returned
        // is used.
        ServiceReference<IModelBridgeFactory> reference = references.iterator().next();
        IModelBridgeFactory factory = context.getService(reference);
        // getService gives null when the service was unregistered in the meantime. Such a
        // reference is not recorded, so nothing is ungotten for it.
        if (factory == null) {
            return null;
        }
        synchronized (usedFactories) {
            List<ServiceReference<IModelBridgeFactory>> used = usedFactories.get(context);
            if (used == null) {
                used = new ArrayList<ServiceReference<IModelBridgeFactory>>();
                usedFactories.put(context, used);
            }
            // This is added even when the reference is already listed, because each getService
            // counts one more use that must be undone.
            used.add(reference);
        }
        // The bridge is created outside the lock, so a slow factory doesn't block other callers.
        return factory.createBridge(metamodelIdentifier, initialize);
    }

    /**
     * Releases every factory service got for the context.
     */
    public static void releaseBridgeFactory(BundleContext context) {
        List<ServiceReference<IModelBridgeFactory>> used;
        synchronized (usedFactories) {
            // The list is taken out under the lock but ungotten outside it, so framework callbacks
            // don't run while the lock is held.
            used = usedFactories.remove(context);
        }
        if (used != null) {
            for (ServiceReference<IModelBridgeFactory> reference : used) {
                context.ungetService(reference);
            }
        }
    }
}
