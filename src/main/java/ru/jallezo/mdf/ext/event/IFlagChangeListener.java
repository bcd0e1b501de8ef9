package ru.jallezo.mdf.ext.event;

import almeRel.CheckedOutInDatabaseState;

/**
 * Listener interface for a state change of an object or a package (eg. state:
 * {@code CHECKED_OUT}.
 * 
 */
public interface IFlagChangeListener {
	/**
	 * Indicates that a particular state flag was set or unset.
	 * 
	 * @param theObject
	 *            object or package for which the flag state was changed
	 * @param theFlag
	 *            flag which was manipulated
	 * @param isSet
	 *            {@code true} if the flag was set otherwise {@code false}
	 * @param isPendingUserTransaction
	 *            efficiency hint, indicating that some more flag changes follow
	 *            soon, so this listener may wait a while and take action on
	 *            further state changing invocations
	 */
	public void notifyFlagSet(CheckedOutInDatabaseState theObject, int theFlag, boolean isSet, boolean isPendingUserTransaction);

}
