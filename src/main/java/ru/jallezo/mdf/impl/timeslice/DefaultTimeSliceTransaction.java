package ru.jallezo.mdf.impl.timeslice;

/**
 * This is a transaction that relies on time slicing, meant to be used with the try-with-resource construct.
 *
 */
public class DefaultTimeSliceTransaction extends AbstractTimeSliceTransaction {

}
