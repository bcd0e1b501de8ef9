package ru.jallezo.mdf.impl.timeslice;

public interface ISuccessionNumberProvider {

	/**
	 * Generates an new succession of elements
	 * 
	 * @return an unique numerical that is used for ModelSequence identification
	 */
	long getSuccessionNumber();

}
