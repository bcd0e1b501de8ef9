/*
 * Base for a single relation change that holds a position index and the target wrapper, and
 * exposes both through IRelationChange.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

public abstract class AbstractRelationChange implements IRelationChange
{

    /**
     * Both fields are set only by the constructor and have no setters.
     */
    private int              _index;
    private MDFObjectWrapper target;

    public AbstractRelationChange(final int index, final MDFObjectWrapper target)
    {
        _index = index;
        this.target = target;
    }

    @Override
    public int getIndex()
    {
        return _index;
    }

    @Override
    public MDFObjectWrapper getTarget()
    {
        return target;
    }
}
