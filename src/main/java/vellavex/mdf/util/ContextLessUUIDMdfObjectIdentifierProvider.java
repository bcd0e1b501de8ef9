/*
 * Identifies an object by the version-ID part of its composed UUID instead of the whole UUID.
 */
package vellavex.mdf.util;

import ru.jallezo.mdf.ext.MDFObject;

public class ContextLessUUIDMdfObjectIdentifierProvider extends StringMDFObjectIdentifierProvider {
	@Override
	protected String getIdentifierString(MDFObject mdfObject) {
		return ComposedUUIDParserMDF.extractVersionID(mdfObject);
	}
}
