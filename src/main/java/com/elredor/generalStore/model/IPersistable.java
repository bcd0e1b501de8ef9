package com.elredor.generalStore.model;

/**
 * Marks an element that is kept in the persistence layer.
 */
public interface IPersistable {
}
