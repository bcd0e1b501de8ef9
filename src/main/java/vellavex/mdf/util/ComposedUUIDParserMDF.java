/*
 * Reads each object's UUID string and passes it to ComposedUUIDParser or ComposedUUIDUtil, so each
 * result is what those helpers return for that string. A null object fails with
 * NullPointerException at getUUID before any parsing happens.
 */
package vellavex.mdf.util;

import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.uuid.ComposedUUIDUtil;

import ru.jallezo.mdf.ext.MDFObject;

public class ComposedUUIDParserMDF {
	
	public static ComposedUUID parseComposedUUID(MDFObject object) {
		final String uuid = object.getUUID();
		return ComposedUUIDParser.parseComposedUUID(uuid);
	}
	
	public static String extractObjectUUID(MDFObject object) {
		final String uuid = object.getUUID();
		return ComposedUUIDParser.extractObjectUUID(uuid);
	}
	
	public static String extractContextUUID(MDFObject object) {
		final String uuid = object.getUUID();
		return ComposedUUIDParser.extractContextUUID(uuid);
	}
	
	public static String extractVersionID(MDFObject object) {
		final String uuid = object.getUUID();
		return ComposedUUIDParser.extractVersionID(uuid);
	}
	
	public static String extractRevision(MDFObject object) {
		final String uuid = object.getUUID();
		return ComposedUUIDParser.extractRevision(uuid);
	}
	
	/**
	 * The same revision part that extractRevision returns, converted to a long by the parser.
	 */
	public static long extractRevisionAsNumber(MDFObject object) {
		final String uuid = object.getUUID();
		return ComposedUUIDParser.extractRevisionAsNumber(uuid);
	}
	
	public static boolean isRelativeRevision(MDFObject object){
		final String uuid = object.getUUID();
		return ComposedUUIDUtil.isRelativeRevision(uuid);
	}
}
