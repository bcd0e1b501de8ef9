/*
 * Supplies one matching query: the left object, the left object set and the right-hand candidates.
 */
package vellavex.mdf.modelcompare;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public interface IIdentityFunctionModelInfo {
	Collection<MDFObject> getModel2();
	Collection<MDFObject> getModel1();
	MDFObject getModel1MdfObject();
}
