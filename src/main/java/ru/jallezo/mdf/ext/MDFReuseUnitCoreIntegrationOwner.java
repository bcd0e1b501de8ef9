/*
 * Owner side that lists the core integrations as plain model objects.
 */
package ru.jallezo.mdf.ext;

import java.util.Collection;

public interface MDFReuseUnitCoreIntegrationOwner {

	Collection<MDFObject> mdfGetCoreIntegrations();
}
