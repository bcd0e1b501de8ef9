package vellavex.mdf.util;

import vellavex.utilities.collections.IIdentifierProvider;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Abstract Identifier provider for MDFObjects. These providers are used with
 * {@link CollectionConverter} and {@link StringMdfCollectionConverter} to convert
 * plain or filtered collections of MDFObjects to string collections. They provide
 * two methods to generate Strings representing MDFObjects in subclasses. One is
 * used by default by the converors, the other can be used to access the String
 * generators directly.
 */
public abstract class StringMDFObjectIdentifierProvider implements IIdentifierProvider<MDFObject, String>{

	/**
	 * The public interface method delegates to the abstract hook, so subclasses only decide the
	 * string form.
	 */
	@Override
	public String getIdentifier(MDFObject result){

		// Null handling for result is left entirely to the subclass implementation.
		return getIdentifierString(result);
	}

	/**
	 * Returns the single strings that represent an MDFObject for use in a <code>StringMdfCollectionConverter</code>
	 * or a <code>CollectionConverter<MDFObject, String></code>.
	 * 
	 * @param resultObj
	 *            The MDFObject to represent as a String.
	 * @return A String representing this MDFObject.
	 */
	protected abstract String getIdentifierString(MDFObject resultObj);
}
