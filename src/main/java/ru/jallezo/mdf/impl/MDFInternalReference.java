package ru.jallezo.mdf.impl;

import vellavex.utilities.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A class that wraps the one or more target objects of a single "internal"
 * reference.<br>
 * If the reference is single, an instance of this class will wrap it's one
 * target.<br>
 * If the reference is multiple, an instance of this class will wrap a
 * collection of the target objects.
 * <br><br>
 * It is possible to get the source object of the reference via {@link #getSource()}
 * and the relation info via {@link #getRelationInfo()}.
 */
public class MDFInternalReference implements Iterable<Object>
{
    /**
     * The source artifact of the reference
     */
    private MDFObject _source;

    /**
     * The target, which holds an object reference to the target artifact of the
     * reference or a collection of targets, if the reference is multiple and
     * has more than one target.
     */
    private Object target;

    /**
     * The relation info of the internal reference
     */
    private MDFRelationInfo relationInfo;

    /**
     * Creates a new {@link MDFInternalReference} from the given data.
     *
     * @param source the source of the reference
     * @param target the target of the reference. If the reference is multiple,
     *           the target should be a collection of objects.
     * @param relationInfo the relation info of the internal reference
     */
    public MDFInternalReference(MDFObject source, Object target, MDFRelationInfo relationInfo)
    {
        // The target is kept as given, so a collection passed in here is the same one seen by
        // later iteration.
        _source = source;
        this.target = target;
        this.relationInfo = relationInfo;
    }

    /* (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<Object> iterator()
    {
        // A null target iterates as empty, a collection element by element, and any other object
        // as a single element.
        if (target == null)
        {
            return Collections.emptySet().iterator();
        }
        else if (target instanceof Collection<?>)
        {
            // Collections are tested before the general case, so a collection target is never
            // returned as one element.
            return CollectionUtils.toTargetTypedIterable((Collection<?>)target, Object.class).iterator();
        }
        else if (target instanceof Object)
        {
            return Collections.singleton(target).iterator();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the source of the reference.
     *
     * @return the source of the reference
     */
    public MDFObject getSource()
    {
        return _source;
    }

    /**
     * Returns the relation info of the internal reference
     *
     * @return the relation info
     */
    public MDFRelationInfo getRelationInfo()
    {
        return relationInfo;
    }
}
