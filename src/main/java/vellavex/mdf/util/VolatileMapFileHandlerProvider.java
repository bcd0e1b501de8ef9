/*
 * Keeps a map from an "attribute" string to a volatile map file handler. The map is filled from
 * contributions to the extension point named by the two constants, and callers read it through one
 * lazily created instance. registerExtension adds handlers and releaseExtension removes them, both
 * keyed by each configuration element's "attribute" value. referenceDeactivated removes a handler
 * by instance rather than by key.
 */
package vellavex.mdf.util;

import vellavex.commonresources.extensionpoint.AbstractExtensionPointEvaluator;
import vellavex.commonresources.extensionpoint.IReferenceListener;
import vellavex.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Provides VolatileMapFileHandler for volatile files consisting of attribute maps. This is a factory for the
 * VolatileMapFileHandler instances, it holds the instances and forwards them to requesting
 * application classes. 
 */
public final class VolatileMapFileHandlerProvider extends AbstractExtensionPointEvaluator implements IReferenceListener {

	private static final String PLUGIN_ID = "vellavex.mdf";
	private static final String EXTENSIONPOINT_ID = "volatilemapFileHandler";

	/**
	 * The set of file handlers
	 */
	private Map<String, IVolatileMapFileHandler<MDFObject, Object>> fileHandlers = new HashMap<>();
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static VolatileMapFileHandlerProvider instance = null;
	
	/**
	 * Constructor
	 */
	private VolatileMapFileHandlerProvider() {
		this.initialEvaluateExtensionPoint(PLUGIN_ID, EXTENSIONPOINT_ID);
	}
	
	
	/**
	 * @return Singleton instance
	 */
	public static VolatileMapFileHandlerProvider getInstance() {
		if (instance == null) {
			instance = new VolatileMapFileHandlerProvider();
		}
		return instance;
	}
	

	/**
	 * @see vellavex.commonresources.extensionpoint.AbstractExtensionPointEvaluator#registerExtension(org.eclipse.core.runtime.IExtension)
	 */
	@Override
	public void registerExtension(IExtension aExtension) {
		IConfigurationElement[] fileMapperConfigurationElements = aExtension.getConfigurationElements();
		for (IConfigurationElement configElement : fileMapperConfigurationElements) {
			try {
				// Instantiates the class named by the element's "fileHandler" attribute and passes
				// this provider as the IReferenceListener argument.
				IVolatileMapFileHandler handler = this.createExecutableExtension(configElement, "fileHandler", IVolatileMapFileHandler.class, this);
				String fileClassId = configElement.getAttribute("attribute");
				
				
				// A later element with the same attribute value replaces the earlier handler, and
				// a missing attribute is stored under the null key.
				fileHandlers.put(fileClassId, handler);
			} catch (CoreException e) {
				// A failing element is logged and skipped, and the loop goes on with the remaining
				// elements.
				Log.logException("unable to create executable extension from contribution of "
				+ configElement.getContributor().getName(), e);
			}
		}
		
	}

	/**
	 * @see vellavex.commonresources.extensionpoint.AbstractExtensionPointEvaluator#releaseExtension(org.eclipse.core.runtime.IExtension)
	 */
	@Override
	public void releaseExtension(IExtension aExtension) {
		IConfigurationElement[] mappers = aExtension.getConfigurationElements();
		for (IConfigurationElement mapper : mappers) {
			String fileClassId = mapper.getAttribute("attribute");
			// Removes by key, so a handler registered under the same attribute by another
			// extension is dropped too.
			fileHandlers.remove(fileClassId);
		}
	}

	/**
	 * @see vellavex.commonresources.extensionpoint.IReferenceListener#referenceDeactivated(java.lang.Object)
	 */
	@Override
	public void referenceDeactivated(Object aServiceInstance) {
		Collection<IVolatileMapFileHandler<MDFObject, Object>> fileHandlerInstances = fileHandlers.values();
		if (fileHandlerInstances.contains(aServiceInstance)) {
			// Removing through the values() view deletes the map entry, but only the first one
			// that holds this instance.
			fileHandlerInstances.remove(aServiceInstance);
		}
	}


	/**
	 * Returns FileHandler mapped to given fileClassId
	 * 
	 * @param aFileClassId  attribute the file handler is registered for
	 * @return volatile file handler
	 */
	public IVolatileMapFileHandler<MDFObject, Object> getFileHandler(String aFileClassId) {
		// Returns null when no handler is registered for the key.
		return fileHandlers.get(aFileClassId);
	}
	
	
}
