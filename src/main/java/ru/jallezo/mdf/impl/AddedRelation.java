/*
 * A relation change marking a target wrapper added at a given index.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IAddedRelation;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

public class AddedRelation extends AbstractRelationChange implements IAddedRelation
{

    public AddedRelation(final int index, MDFObjectWrapper wrapper)
    {
        super(index, wrapper);
    }
}
