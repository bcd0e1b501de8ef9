package vellavex.mdf.util;

import vellavex.utilities.collections.CollectionConverter;
import vellavex.utilities.collections.IIdentifierProvider;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Collection Converter for String Identifiers of MDFObjects.
 * 
 * Synchronization and other behaviour will be inherited from CollectionConverter
 */
public class StringMdfCollectionConverter extends CollectionConverter<MDFObject, String>{

	/**
	 * Creates a new Collection converter for Strings identifying the given MDFObjects.
	 * 
	 * @param innerCollection
	 *            The collection to convert.
	 * @param identifierProvider
	 *            The identifierProvider, defining the string representation of the
	 *            MDFObjects.
	 */
	public StringMdfCollectionConverter(Collection<MDFObject> innerCollection,
        IIdentifierProvider<MDFObject, String> identifierProvider){

		// The constructor only forwards its arguments; conversion behaviour comes entirely from
		// CollectionConverter.
		super(innerCollection, identifierProvider);
	}
}
