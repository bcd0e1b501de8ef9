/*
 * Declares a visibility check for base objects, adding and removing access filters, and an
 * auto-closeable scope with filters disabled.
 */
package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public interface IAccessFilterProvider
{

	boolean isVisible(MDFBaseObjectImpl mdfBaseObjectImpl);

	void registerFilter(IAccessFilter accessFilter);

	void deregisterFilter(IAccessFilter accessFilter);

	MDFOutermostPackageImpl.MDFAutoCloseable execWithAccessFiltersDisabled();

}
