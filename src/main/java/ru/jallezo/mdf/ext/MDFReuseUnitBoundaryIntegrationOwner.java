/*
 * Owner side that lists the boundary integrations as plain model objects.
 */
package ru.jallezo.mdf.ext;

import java.util.Collection;

public interface MDFReuseUnitBoundaryIntegrationOwner {

	Collection<MDFObject> mdfGetBoundaryIntegrations();
}
