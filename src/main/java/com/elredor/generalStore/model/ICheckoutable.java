package com.elredor.generalStore.model;

/**
 * An element that can be checked out.
 */
public interface ICheckoutable {

	/**
	 * @return true if the element is checked out
	 */
	boolean isCheckedout();

	/**
	 * @return the qualified name of the element's class
	 */
	String getObjectClass();
}
