/*
 * Marks a relation change as a removal, with no members of its own.
 */
package ru.jallezo.mdf.ext;

public interface IRemovedRelation extends IRelationChange
{

}
