package almeRel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;

/**
 * This is a registry of adapters. You can add new type adapters and ask for a specific adapter.
 * <p/>
 * Beside the new almeRel adapters you can ask for adapters, registered in the eclipse platform.
 * 
 */
public class AdapterRegistry {
    private static AdapterRegistry instance;

    private Map<Class<?>, IAdapterFactory> adapterFactories = new HashMap<Class<?>, IAdapterFactory>();

    private AdapterRegistry() {}

    /**
     * Returns an instance of an adapter registry. The registry itself is a singleton.
     * 
     * @return the adapter registry.
     */
    public static AdapterRegistry getInstance() {
        // Lazy creation is not synchronized, so concurrent first calls may create separate
        // registries.
        if (instance == null) {
            instance = new AdapterRegistry();
        }
        return instance;
    }

    /**
     * Registers the adapter factory for the selected object adaptable. You can only register one
     * adapter per model at a time. So be aware of interlapping model adapters.
     * 
     * @param adaptable
     *            the adaptable class.
     * @param adapterFactory
     *            the adapter factory that creates the adapter classes.
     */
    public void registerAdapter(Class<?> adaptable, IAdapterFactory adapterFactory) {
        if (adaptable == null || adapterFactory == null)
            return;

        // Registering again with a factory of the same class is ignored and keeps the first
        // instance; a different factory class for the same key fails.
        IAdapterFactory existingFactory = adapterFactories.get(adaptable);
        if (existingFactory == null) {
            adapterFactories.put(adaptable, adapterFactory);
        } else if (!existingFactory.getClass().equals(adapterFactory.getClass())) {
            throw new RuntimeException("There is already an adaptable for the adapter");
        }
    }

    /**
     * Unregisters the factory for the adaptable.
     * 
     * @param adaptable
     *            the adaptable class.
     * @return the removed factory.
     */
    public IAdapterFactory unregisterAdapter(Class<?> adaptable) {
        if (adaptable == null)
            return null;

        return adapterFactories.remove(adaptable);
    }

    /**
     * Ask if there is any adapter registered at the adapter registry. Adapters registered only
     * in the Platform are not considered.
     * 
     * @param adapter
     *            the class of the adapter.
     * @return true if there is an adapter, else false.
     */
    public boolean hasAdapter(Class<?> adapter) {
        if (adapter == null)
            return false;

        return adapterFactories.containsKey(adapter);
    }

    /**
     * Ask for an adapter for the selected object. If no factory is registered here, the Platform
     * adapter manager is asked.
     * 
     * @param adaptable
     *            the object to be adapted.
     * @param adapter
     *            the adapterClass to be adapted.
     * @return an adapted object or null.
     */
    public Object getAdapter(Object adaptable, Class<?> adapter) {
        if (adapter == null)
            return null;

        // Factories are looked up by the adapter class, not by the adaptable's class as
        // registerAdapter's parameter name suggests.
        Object registered = adapterFactories.get(adapter);
        if (registered instanceof IAdapterFactory) {
            return ((IAdapterFactory) registered).getAdapter(adaptable, adapter);
        } else {
            if (registered == null) {
                // Falls back to the platform adapter manager only when nothing is registered here.
                registered = Platform.getAdapterManager().getAdapter(adaptable, adapter);
            }
            return registered;
        }
    }
}
