package vellavex.commonresources.extensionpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;

/**
 * Base class of the evaluators of an extension point: each extension is passed to
 * {@link #registerExtension(IExtension)} when it is present or added and to
 * {@link #releaseExtension(IExtension)} when it is removed. Without an extension registry, e.g.
 * outside a running platform, there are no extensions.
 */
public abstract class AbstractExtensionPointEvaluator implements IRegistryEventListener {

	/** the objects created from each extension, with the listener to tell when it is removed */
	private final Map<IExtension, List<Object[]>> _references = new HashMap<IExtension, List<Object[]>>();

	/**
	 * Registers the extensions present now and the ones added later.
	 */
	protected void initialEvaluateExtensionPoint(String namespace, String extensionPointName) {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		// Outside a running platform there is no registry. Nothing is registered and no listener
		// is added.
		if (registry == null) {
			return;
		}
		IExtensionPoint extensionPoint = registry.getExtensionPoint(namespace, extensionPointName);
		// For an unknown extension point there is nothing to evaluate and nothing to listen to.
		if (extensionPoint == null) {
			return;
		}
		// The listener is added before the present extensions are read, so an extension added in
		// between is not missed. Such an extension can reach registerExtension both from added and
		// from this loop.
		registry.addListener(this, extensionPoint.getUniqueIdentifier());
		for (IExtension extension : extensionPoint.getExtensions()) {
			registerExtension(extension);
		}
	}

	public abstract void registerExtension(IExtension extension);

	public abstract void releaseExtension(IExtension extension);

	/**
	 * Creates the object named by the attribute of the configuration element.
	 * 
	 * @param listener
	 *            is told when the extension of the element is removed, or null
	 * @throws CoreException
	 *             if the object cannot be created or is not of the type
	 */
	protected <T> T createExecutableExtension(IConfigurationElement element, String attributeName, Class<T> type,
			IReferenceListener listener) throws CoreException {
		Object instance = element.createExecutableExtension(attributeName);
		// The type is checked before the object is tracked or returned, so an object of the wrong
		// type is never recorded under its extension. The exception names the contributor.
		if (!type.isInstance(instance)) {
			throw new CoreException(new Status(IStatus.ERROR, element.getContributor().getName(),
					instance.getClass().getName() + " is no " + type.getName())); //$NON-NLS-1$
		}
		if (listener != null) {
			// _references is read and changed only while holding its own lock.
			synchronized (_references) {
				List<Object[]> references = _references.get(element.getDeclaringExtension());
				if (references == null) {
					references = new ArrayList<Object[]>();
					_references.put(element.getDeclaringExtension(), references);
				}
				// One extension can yield many objects, and each object keeps its own listener.
				references.add(new Object[] { instance, listener });
			}
		}
		return type.cast(instance);
	}

	@Override
	public void added(IExtension[] extensions) {
		for (IExtension extension : extensions) {
			registerExtension(extension);
		}
	}

	@Override
	public void removed(IExtension[] extensions) {
		for (IExtension extension : extensions) {
			// For each extension, releaseExtension runs first; only then are the listeners of its
			// objects told.
			releaseExtension(extension);
			List<Object[]> references;
			synchronized (_references) {
				// The entry is taken out under the lock, but the listeners are called after the
				// lock is released, so a listener never runs while it is held.
				references = _references.remove(extension);
			}
			// Null when no object of this extension was created with a listener.
			if (references != null) {
				for (Object[] reference : references) {
					((IReferenceListener) reference[1]).referenceDeactivated(reference[0]);
				}
			}
		}
	}

	@Override
	public void added(IExtensionPoint[] extensionPoints) {
		// only extensions are evaluated
	}

	@Override
	public void removed(IExtensionPoint[] extensionPoints) {
		// only extensions are evaluated
	}
}
