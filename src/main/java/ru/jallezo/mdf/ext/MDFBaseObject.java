package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefBaseObject;

/**
 * <p>
 * Extension to the JMI {@link RefBaseObject RefBaseObject}.
 * </p>
 */
public interface MDFBaseObject extends RefBaseObject
{
	/**
	 * <p>
	 * Returns the interface class of the instance. This may differ from the internal implementation class of the instance, implementing the <code>MDFObject</code> interface. The implementation class usually has the same package
	 * and class name as the interface class, suffixed with <code>Impl</code>.
	 * </p>
	 * 
	 * @return the interface class of the instance
	 */
	public Class mdfGetInterfaceClass();

	/**
	 * Repository that owns this object.
	 */
	public MDFOutermostPackage mdfGetOutermostPackage();

}
