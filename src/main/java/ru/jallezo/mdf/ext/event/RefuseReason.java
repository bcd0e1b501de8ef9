/*
 * Three constants; reordering them changes their ordinal values and compareTo results.
 */
package ru.jallezo.mdf.ext.event;

public enum RefuseReason
{
	NOT_WRITABLE, NOT_WRITABLE_WITHOUTLOCK, NOT_CHECKEDOUT
}
