/*
 * One relation change: the target as an object wrapper, plus an int index.
 */
package ru.jallezo.mdf.ext;

public interface IRelationChange
{

	int getIndex();

	MDFObjectWrapper getTarget();

}
