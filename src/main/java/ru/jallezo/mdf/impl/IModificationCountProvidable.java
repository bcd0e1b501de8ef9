/*
 * A cloneable, trimmable List that also reports a modification count; clone returns this same
 * type.
 */
package ru.jallezo.mdf.impl;

import java.util.List;

import ru.jallezo.mdf.ext.ITrimmable;

public interface IModificationCountProvidable<T_Element> extends Cloneable, List<T_Element>, ITrimmable
{
    int getModCount();

    IModificationCountProvidable<T_Element> clone();
}
