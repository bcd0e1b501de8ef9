package ru.jallezo.mdf.impl.memory;

/**
 * Marker interface to mark classes used in size calculation for
 * column values.
 * 
 *
 */
public interface ISizeCalculationMapper {
  /* placeholder for marker interface */  
}
