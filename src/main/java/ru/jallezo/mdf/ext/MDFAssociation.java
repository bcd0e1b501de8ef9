/*
 * Joins the JMI association with the MDF base object interface, adding nothing.
 */
package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefAssociation;

public interface MDFAssociation extends RefAssociation, MDFBaseObject
{

}
