/*
 * Lets a collection report an estimated element count, which UnmodifableMap forwards from its
 * delegate.
 */
package com.elredor.generalStore.utilities;

public interface IEstimatedSizeCollection {
	public int getEstimatedSize();
}
