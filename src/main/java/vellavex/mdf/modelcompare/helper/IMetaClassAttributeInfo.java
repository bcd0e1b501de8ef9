/*
 * Describes a metaclass by its Java class, an id and attribute names.
 */
package vellavex.mdf.modelcompare.helper;

import java.util.List;

public interface IMetaClassAttributeInfo {
	public List<String> getAttributeNames();

	public Class<?> getMetaClass();

	public String getMetaClassId();
}
