/*
 * Options for a clean operation: whether to clean context attributes and external relations, and
 * which failure kinds to ignore; all fields are public and read directly.
 */
package ru.jallezo.mdf.ext;

import java.util.Collections;
import java.util.Set;

public final class MDFCleanConfiguration
{
	public boolean _cleanExternalRelations;
	public boolean _cleanContextAttributes;

	/**
	 * Defaults to the immutable empty set, so adding to it throws; the three-argument constructor
	 * stores the caller's set as given.
	 */
	public Set<MDFCleanFailures> _ignoreFailures = Collections.emptySet();

	public MDFCleanConfiguration()
	{
	}

	public MDFCleanConfiguration(final boolean cleanContextAttributes, final boolean cleanExternalRelations)
	{
		_cleanExternalRelations = cleanExternalRelations;
		_cleanContextAttributes = cleanContextAttributes;
	}

	/**
	 * The context flag comes first in the arguments, the reverse of the field order.
	 */
	public MDFCleanConfiguration(final boolean cleanContextAttributes, final boolean cleanExternalRelations,
			final Set<MDFCleanFailures> ignoreFailures)
	{
		_cleanContextAttributes = cleanContextAttributes;
		_cleanExternalRelations = cleanExternalRelations;
		_ignoreFailures = ignoreFailures;
	}
}
