/*
 * Kinds of clean failure a caller may choose to ignore, each holding a localized text read from
 * Messages when the enum initializes; getByLocalizedText maps such a text back to its constant.
 */
package ru.jallezo.mdf.ext;

public enum MDFCleanFailures
{
	// Failure types that may be ignored.

	MISSING_WRITE_ACCESS_TO_ATTRIBUTE(Messages.getString("MDFCleanFailures.MissingWriteAccessToAttribute")), //$NON-NLS-1$

	MISSING_WRITE_ACCESS_TO_ROLE(Messages.getString("MDFCleanFailures.MissingWriteAccessToRole")), //$NON-NLS-1$

	REUSED_CONTEXT_RELATION(Messages.getString("MDFCleanFailures.ReusedContextRelation")), //$NON-NLS-1$

	CONTEXT_IMMUTABLE(Messages.getString("MDFCleanFailures.ContextImmutable")), //$NON-NLS-1$

	IMMUTABLE(Messages.getString("MDFCleanFailures.ObjectImmutable")); //$NON-NLS-1$

	private String _localizedText;

	private MDFCleanFailures(final String localizedText)
	{
		_localizedText = localizedText;
	}

	public String getLocalizedText()
	{
		return _localizedText;
	}

	/**
	 * Linear scan in declaration order; the first constant whose text equals the argument wins, so
	 * with two equal texts the earlier is returned, and a text matching none yields null.
	 */
	public static final MDFCleanFailures getByLocalizedText(final String localizedText)
	{
		for (final MDFCleanFailures failure : MDFCleanFailures.values())
		{
			if (failure._localizedText.equals(localizedText))
			{
				return failure;
			}
		}
		return null;
	}
}
