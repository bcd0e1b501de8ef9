/*
 * Lists the kinds of association a container can have, with UNKNOWN last.
 */
package ru.jallezo.mdf.ext;

public enum MDFContainerAssociationKind
{
	INNER,
	OUTER,
	EXCLUDED,
	REUSAGE,
	TO_REUSED_CHILD,
	PARENT_CONTAINER,
	TO_PARENT,
	TO_ANY_PARENT,
	TO_ANY_CHILD,
	UNKNOWN;
}
