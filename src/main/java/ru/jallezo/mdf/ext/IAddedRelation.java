/*
 * Marks a relation change as an addition, with no members of its own.
 */
package ru.jallezo.mdf.ext;

public interface IAddedRelation extends IRelationChange
{

}
