package ru.jallezo.mdf.impl;

import vellavex.utilities.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A class that wraps the one or more target objects of a single reference.<br>
 * If the reference is single, an instance of this class will wrap it's one target.<br>
 * If the reference is multiple, an instance of this class will wrap a collection
 * of the target objects.<br>
 * It is possible to get the source object of the reference via {@link #getSource()},
 * the role names of the reference via {@link #getRoleName() getRoleName} and
 * {@link #getOppositeRoleName() getOppositeRoleName},
 * the fully qualified names of the role names via {@link #getRoleNameFullyQualified() getRoleNameFullyQualified}
 * and {@link #getOppositeRoleNameFullyQualified() getOppositeRoleNameFullyQualified},
 * and the target(s) via {@link #getTarget()} or through iteration.
 */

public class MDFReference implements Iterable<MDFObject>
{
    /**
     * The source artifact of the reference
     */
    private final MDFObject _source;

    /**
     * The role name of the reference
     */
    private final String _roleName;

    /**
     * The role name of the opposite of the reference
     */
    private final String _oppositeRoleName;

    /**
     * The fully qualified role name of the reference
     */
    private final String roleNameFullyQualified;

    /**
     * The fully qualified role name of the opposite of this reference
     */
    private final String oppositeRoleNameFullyQualified;

    /**
     * The target, which holds an object reference to the target
     * artifact of the reference or a collection of targets, if the reference
     * is multiple and has more than one target.
     */
	private final Object target;

    /**
     * The relation info of the reference
     */
    private final MDFRelationInfo relationInfo;

    /**
     *
     * @param source
     *            the source of the reference
     * @param target
     *            the target of the reference. If the reference is multiple,
     *            the target should be a collection of objects.
     * @param fqRoleName
     *            the role name of the reference
     * @param oppositeFQRoleName
     *            the role name of the opposite of the reference
     * @param roleNameFullyQualified
     *            the fully qualified role name of the reference
     * @param oppositeRoleNameFullyQualified
     *            the fully qualified role name of the opposite reference
     * @param relationInfo the relation info of the reference
     */
    public MDFReference(
            MDFObject source,
            Object target,
            String fqRoleName,
            String oppositeFQRoleName,
            String roleNameFullyQualified,
            String oppositeRoleNameFullyQualified,
            MDFRelationInfo relationInfo)
    {
        // All fields are final, so a reference never changes after construction. A target
        // collection, however, is stored as given and not copied. The third argument is what
        // getRoleName returns, and the fourth is what getOppositeRoleName returns.
        super();
        _source = source;
        this.roleNameFullyQualified = roleNameFullyQualified;
        this.oppositeRoleNameFullyQualified = oppositeRoleNameFullyQualified;
        _roleName = fqRoleName;
        _oppositeRoleName = oppositeFQRoleName;
        this.target = target;
        this.relationInfo = relationInfo;
    }

    /**
     *
     * @param source
     *            the source of the reference
     * @param target
     *            the target of the reference. If the reference is multiple,
     *            the target should be a collection of objects.
     * @param fqRoleName
     *            the role name of the reference
     * @param oppositeFQRoleName
     *            the role name of the opposite of the reference
     * @param roleNameFullyQualified
     *            the fully qualified role name of the reference
     * @param oppositeRoleNameFullyQualified
     *            the fully qualified role name of the opposite reference
     * @deprecated use the constructor taking an {@link MDFRelationInfo}
     */
    @SuppressWarnings("dep-ann")
    @Deprecated
    public MDFReference(
            MDFObject source,
            Object target,
            String fqRoleName,
            String oppositeFQRoleName,
            String roleNameFullyQualified,
            String oppositeRoleNameFullyQualified,
            boolean sourceIsComposite,
            boolean targetIsTaggedByRealizationEA,
            boolean sourceIsTagedByRealizationEA,
            boolean targetIsRealizedByRealizationEA,
            boolean targetIsMultiple)
    {
        super();
        _source = source;
        this.roleNameFullyQualified = roleNameFullyQualified;
        this.oppositeRoleNameFullyQualified = oppositeRoleNameFullyQualified;
        _roleName = fqRoleName;
        _oppositeRoleName = oppositeFQRoleName;
        this.target = target;

        // The relation info registered on the source's class under fqRoleName takes precedence.
        // The boolean arguments are used only when none is registered. The source and its class
        // must be non-null.
        MDFRelationInfo ri = source.mdfGetClass().mdfGetRelationInfo(fqRoleName);
        
        if (ri == null)
        {
            // Each true argument ORs one flag into the mask, so the new relation info carries
            // every selected property at once. With all arguments false, it has no flags.
            short flags = 0;
            if (sourceIsComposite)
            {
                flags |= MDFRelationInfo.TO_SOURCE_IS_COMPOSITE;
            }
            if (targetIsTaggedByRealizationEA)
            {
                flags |= MDFRelationInfo.TO_TARGET_IS_TYPE_OF;
            }
            if (sourceIsTagedByRealizationEA)
            {
                flags |= MDFRelationInfo.TO_SOURCE_IS_TYPE_OF;
            }
            if (targetIsRealizedByRealizationEA)
            {
                flags |= MDFRelationInfo.TO_TARGET_IS_TYPE_OF;
            }
            if (targetIsMultiple)
            {
                flags |= MDFRelationInfo.TO_TARGET_IS_MULTIPLE;
            }
            ri = new MDFRelationInfo(flags);
        }
        // Assigned exactly once here on both paths, as the final field requires.
        relationInfo = ri;
    }

    /**
     * @return the source of the reference
     */
    public MDFObject getSource()
    {
        return _source;
    }

    /**
     * @return the role name of the reference
     */
    public String getRoleName()
    {
        return _roleName;
    }

    /**
     * @return the role name of the opposite reference
     */
    public String getOppositeRoleName()
    {
        return _oppositeRoleName;
    }

    /**
     * <b>Returns the absolute role name</b>,
     * including the package name, the class name and the feature name
     * (in this order and seperated by '.')
     * of the feature, under which this reference will be found in
     * the source (this).
     *
     * @return the role name of the reference
     */
    public String getRoleNameFullyQualified()
    {
        return roleNameFullyQualified;
    }

    /**
     * <b>Returns the absolute role name</b>,
     * including the package name, the class name and the feature name
     * (in this order and seperated by '.')
     * of the feature, under which the opposite of this reference will be found in
     * the target.
     *
     * @return the role name of the opposite reference
     */
    public String getOppositeRoleNameFullyQualified()
    {
        return oppositeRoleNameFullyQualified;
    }

    /**
     * @return the target(s) of the reference, as a object or a collection of
     * objects, if it is a multiple reference. Otherwise, this will be a single
     * object.
     */
    public Object getTarget()
    {
        // The raw stored target: null, a single object, or the collection given at construction.
        return target;
    }

    /* (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<MDFObject> iterator()
    {
        // Null iterates as empty. A single MDFObject is tested before collections, and collection
        // elements are exposed as MDFObject.
        if (target == null)
        {
            return Collections.<MDFObject>emptySet().iterator();
        }
        else if (target instanceof MDFObject)
        {
            return Collections.singleton((MDFObject)target).iterator();
        }
        else if (target instanceof Collection<?>)
        {
            return CollectionUtils.toTargetTypedIterable((Collection<?>)target, MDFObject.class).iterator();
        }

        // Any other target type gives null instead of an iterator.
        return null;
    }

    /**
     * Returns the relation info of this reference
     *
     * @return the relation info
     */
    public MDFRelationInfo getRelationInfo()
    {
        return this.relationInfo;
    }

}
