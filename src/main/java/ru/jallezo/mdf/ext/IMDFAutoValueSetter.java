package ru.jallezo.mdf.ext;

/**
 * Interface to add new or overwrite existing auto set methodes.
 */
public interface IMDFAutoValueSetter
{
	/**
	 * Computes and sets an automatic value for the named attribute from the tag.
	 */
	void setAutoValue(final MDFObject contextObject, final String attributeName, final MDFTag tag);

	/**
	 * Notified after an auto-valued attribute changes to value.
	 */
	void autoValueChanged(final MDFObject contextObject, final String attributeName, final MDFTag tag, final Object value);

	/**
	 * Applies every associatede auto value to the {@link MDFTag} based on architecture overruling.
	 *
	 * @param mdfObject
	 *            on which the architecture overruling was successfully performed.
	 * @param tag
	 *            with which the architecture overruling is performed.
	 */
	void propagateAutoValueToParent(final MDFObject mdfObject, final MDFTag tag);

}
