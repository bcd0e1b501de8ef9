/*
 * Describes one attribute change by its name and its old and new values.
 */
package ru.jallezo.mdf.ext;

public interface IAttributeValue
{
	String getAttributeName();

	Object getAttributeNewValue();

	Object getAttributeOldValue();
}
