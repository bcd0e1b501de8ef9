/*
 * Looks up the meta-class attribute info for a model object, and callers treat a null result as
 * none.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.IMetaClassAttributeInfo;

import ru.jallezo.mdf.ext.MDFObject;

public interface IMetaClassAttributeInfoProvider {
	IMetaClassAttributeInfo getMetaClassAttributeInfo(MDFObject mdfObject);
}
