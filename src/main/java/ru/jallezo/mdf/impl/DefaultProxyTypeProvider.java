/*
 * Chooses the serialization proxy type for an object by trying to resolve its UUID in the
 * outermost package, with authority management enabled and scope handling disabled. It returns 1
 * when the UUID does not resolve and 2 when it does. Both modes last only for the lookup, because
 * both handles are closed as the method returns.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class DefaultProxyTypeProvider implements ISerializationProxyTypeProvider
{
	private MDFOutermostPackage _outermostPackage;

	public DefaultProxyTypeProvider(MDFOutermostPackage outermostPackage)
	{
		_outermostPackage = outermostPackage;
	}

	@Override
	public short getProxyType(MDFObject object)
	{
		String uuid = object.getUUID();

		// The casts require the package to be an MDFOutermostPackageImpl.
		try (MDFOutermostPackageImpl.MDFAutoCloseable enabled = ((MDFOutermostPackageImpl) _outermostPackage).execWithAuthorityManagementEnabled())
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable noScope = ((MDFOutermostPackageImpl) _outermostPackage).getMdfScopeHandler().execWithDisabledScope())
			{
				// proxy type 1 if the element cannot be resolved, otherwise 2
				if (_outermostPackage.getElementByUUID(uuid) == null)
				{
					return 1;
				}
				return 2;
			}
		}
	}

}
