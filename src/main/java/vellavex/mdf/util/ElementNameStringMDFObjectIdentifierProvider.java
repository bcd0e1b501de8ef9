/*
 * Identifies an object by its element name, so distinct objects with equal names give equal
 * identifier strings.
 */
package vellavex.mdf.util;

import ru.jallezo.mdf.ext.MDFObject;

public class ElementNameStringMDFObjectIdentifierProvider extends StringMDFObjectIdentifierProvider {
	@Override
	public String getIdentifierString(MDFObject mdfObject) {
		return mdfObject.refGetElementName();
	}
}
