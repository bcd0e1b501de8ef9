package ru.jallezo.mdf.ext;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

/**
 * Provides the name for artifacts, that are instance of derived classes
 */
public interface IMDFNameProvider
{
	/**
	 * Registry key, equal to the fully qualified interface name.
	 */
	public final static String SERVICE_NAME = IMDFNameProvider.class.getName();

	/**
	 *
	 * @param m2mElement
	 *            Element, for which the name is to be computed
	 * @return informs, whether the service can determine a name for the given m2m model element.
	 */
	public boolean canDetermineNameFor(IM2MModelElement m2mElement);

	/**
	 * Computes the name for the elements handled by the provider. If canDetermineNameFor() is true.
	 *
	 * @param m2mElement
	 *            Element, for which the name is to be computed
	 * @return the name of the element or null
	 */
	public String getName(IM2MModelElement m2mElement);

	/**
	 * Sets a new name (and further properties) of the provider managed instances
	 *
	 * @param m2mElement
	 *            for which the name is to be set
	 * @param name
	 *            that is controlled by the provider
	 * @return the old name or null
	 */
	abstract String setName(IM2MModelElement m2mElement, String name);

}
