package ru.jallezo.mdf.ext;

import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefFeatured;

import ru.jallezo.mdf.ext.event.MDFFeatureListener;

/**
 * <p>
 * Extension to the JMI {@link RefFeatured RefFeatured}.
 * </p>
 */
public interface MDFFeatured extends RefFeatured, MDFBaseObject
{
	/**
	 * Adds a MDFFeatureListener to this MDFFeatured element.
	 *
	 * @param pListener the MDFFeatureListener
	 *
	 * @see MDFFeatured
	 *
	 */
	public void addMDFFeatureListener(MDFFeatureListener pListener);

	/**
	 * Removes a MDFFeatureListener from this MDFFeatured element.
	 *
	 * @param pListener the MDFFeatureListener
	 *
	 * @see MDFFeatured
	 *
	 */
	public void removeMDFFeatureListener(MDFFeatureListener pListener);

	/**
	 * Returns all registered MDFFeatureListeners for this MDFFeatured element.
	 *
	 * @return a List with the MDFFeatureListeners
	 *
	 * @see MDFFeatured
	 *
	 */
	public List<MDFFeatureListener> mdfGetElementListeners();

    /**
     * Generic feature access by name, the untyped form of generated accessors.
     */
    public void mdfSetValue(String featureName, Object newValue);

    public Object mdfGetValue(String featureName);

	/**
	 * Fills objToName with the objects referenced and their names.
	 */
	public void mdfGetReferences(Map<?, ?> objToName);

	public Class<?> mdfGetFeatureType(String featureName);

	/**
	 * Type of a single element in a multi-valued feature.
	 */
	public Class<?> mdfGetFeatureElementType(String featureName);

}
