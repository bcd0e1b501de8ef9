/*
 * Declares one boolean-returning sync of a type-of role, given the clone and original models and a
 * cloned object.
 */
package ru.jallezo.mdf.ext;

public interface IMContainerStructuredSync
{

	boolean syncTypeOf(final MDFObject modelClone, final MDFObject modelOriginal, final String roleTypeOf, final MDFObject objectClone);

}
