package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Computes default values of attributes for a metamodel.
 */
public interface IDefaultValueHandler
{
	/**
	 * @return the default value of the attribute of the object, null if there is none
	 */
	Object getDefaultValue(MDFObject object, String attributeName, Class<?> attributeType);

	/**
	 * Releases what the handler holds; it is not used afterwards.
	 */
	void dispose();
}
