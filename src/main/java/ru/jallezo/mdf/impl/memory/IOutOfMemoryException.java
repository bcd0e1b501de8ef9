package ru.jallezo.mdf.impl.memory;

/**
 * Marks exceptions raised when a memory check fails.
 */
public interface IOutOfMemoryException {
/* placeholder for marker exceptions */  
}
