package ru.jallezo.mdf.impl;

/**
 * The class Relation stores all informations available to the client
 * model framework about a relation that was defined in a mdf model.
 * One Relation is used for 1:1, 1:m and m:n relations depending on
 * isToTargetMultiple and isToSourceMultiple.
 * 1 and m mean limited to one and many items on one side of the relation.
 */

public class MDFRelationInfo extends MDFFeatureInfo
{
	/**
	 * Each constant is a distinct bit in _infoFlags, so several can be combined with |; a new flag
	 * must use an unused shift, the next free one being 1<<20.
	 */
	public static int TO_TARGET_IS_MULTIPLE = 1;
	public static int TO_SOURCE_IS_MULTIPLE = 1 << 1;
	public static int TO_TARGET_IS_ORDERED = 1 << 2;
	public static int TO_SOURCE_IS_ORDERED = 1 << 3;
	public static int TO_TARGET_IS_TYPE_OF = 1 << 4;
	public static int TO_SOURCE_IS_TYPE_OF = 1 << 5;
	public static int TO_TARGET_IS_COMPOSITE = 1 << 6;
	public static int TO_SOURCE_IS_COMPOSITE = 1 << 7;
	public static int TO_TARGET_IS_REQUIRES_SHARED_LOCK = 1 << 8;
	public static int TO_SOURCE_IS_REQUIRES_SHARED_LOCK = 1 << 9;
	public static int TO_SOURCE_IS_IGNORE_LOCK = 1 << 10;
	public static int TO_TARGET_IS_IGNORE_LOCK = 1 << 11;
	public static int TO_SOURCE_IS_ORDER_RELEVANT = 1 << 12;
	public static int TO_TARGET_IS_ORDER_RELEVANT = 1 << 13;

	public static int RELATION_IS_STRUCTURED_SYNC = 1 << 14;
	public static int IS_IGNORE_ON_CLIENT_COMMIT = 1 << 15;
	
	public static int TO_SOURCE_IS_COMPLEX_TYPE = 1 << 16;
	public static int TO_TARGET_IS_COMPLEX_TYPE = 1 << 17;

	public static int TO_TARGET_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE = 1<<18;
	public static int TO_SOURCE_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE = 1<<19;
	
	/**
	 * Creates a Relation without name and target type name.
	 */

	@Deprecated
	public MDFRelationInfo (short id)
	{
		// No name, target type name or marker attribute data is known here; all are passed to the
		// superclass as null.
		super(id, null, null, null, null);
	}

	/**
	 * Creates a Relation with an opposite role name but without
	 * name and target type name.
	 */
	@Deprecated
	public MDFRelationInfo (short id, String oppositeRoleName)
	{
		super(id, null, null, null, null);
		this._oppositeRoleName = oppositeRoleName;
	}
	
	/**
	 * Creates a Relation with name and opposite role name
	 * but without target type name.
	 */
	@Deprecated
	public MDFRelationInfo (short id,String oppositeRoleName, String name)
	{
		super(id, name, null, null, null);
		this._oppositeRoleName = oppositeRoleName;
	}

	/**
	 * Creates a Relation with the role name targetRoleName
	 * and the target type name targetTypeName.
	 */
	@Deprecated
	public MDFRelationInfo (
		String targetRoleName,
		String targetTypeName,
		short id )
	{
		super(id, targetRoleName, targetTypeName, null, null);
		// The target type name is kept both in the superclass and in _classTypeName, which
		// getOppositeQualifiedRoleName reads through getClassTypeName.
		_classTypeName = targetTypeName;
	}
	
	
	/**
	 * Creates a Relation with the role name targetRoleName,
	 * the target type name targetTypeName and the given
	 * marker attribute infos and marker attribute type.
	 */
	public MDFRelationInfo (
		String targetRoleName,
		String targetTypeName,
		int id,
		MDFMarkerAttributeInfo[] markerAttributesInfo,
		Class<?> markerAttributesType)
	{
		super(id, targetRoleName, targetTypeName, markerAttributesInfo, markerAttributesType);
		_classTypeName = targetTypeName;
	}

	/**
	 * Every flag test below masks _infoFlags with one single-bit constant, so the result depends
	 * only on that bit and ignores all others.
	 */
	public boolean isToTargetMultiple()
	{
		if ((_infoFlags & TO_TARGET_IS_MULTIPLE) == TO_TARGET_IS_MULTIPLE)
		{
			return true;
		}
		return false;
	}

	public boolean isToSourceMultiple()
	{
		if ((_infoFlags & TO_SOURCE_IS_MULTIPLE) == TO_SOURCE_IS_MULTIPLE)
		{
			return true;
		}
		return false;
	}
	
	public boolean isToTargetIsOrdered()
	{
		if ((_infoFlags & TO_TARGET_IS_ORDERED) == TO_TARGET_IS_ORDERED)
		{
			return true;
		}
		return false;
	}

	public boolean isToSourceIsOrdered()
	{
		if ((_infoFlags & TO_SOURCE_IS_ORDERED) == TO_SOURCE_IS_ORDERED)
		{
			return true;
		}
		return false;
	}
	
	public boolean isToTargetIsTypeOf()
	{
		if ((_infoFlags & TO_TARGET_IS_TYPE_OF) == TO_TARGET_IS_TYPE_OF)
		{
			return true;
		}
		return false;
	}

	public boolean isToSourceIsTypeOf()
	{
		if ((_infoFlags & TO_SOURCE_IS_TYPE_OF) == TO_SOURCE_IS_TYPE_OF)
		{
			return true;
		}
		return false;
	}
	
	public boolean isToTargetIsComposite()
	{
		if ((_infoFlags & TO_TARGET_IS_COMPOSITE) == TO_TARGET_IS_COMPOSITE)
		{
			return true;
		}
		return false;
	}

	public boolean isToSourceIsComposite()
	{
		if ((_infoFlags & TO_SOURCE_IS_COMPOSITE) == TO_SOURCE_IS_COMPOSITE)
		{
			return true;
		}
		return false;
	}

	public boolean isToTargetRequiresSharedLock()
	{
		if ((_infoFlags & TO_TARGET_IS_REQUIRES_SHARED_LOCK) == TO_TARGET_IS_REQUIRES_SHARED_LOCK)
		{
			return true;
		}
		return false;	
	}

	public boolean isToSourceRequiresSharedLock()
	{
		if ((_infoFlags & TO_SOURCE_IS_REQUIRES_SHARED_LOCK) == TO_SOURCE_IS_REQUIRES_SHARED_LOCK)
		{
			return true;
		}
		return false;	
	}

	public boolean isToSourceComplexType()
	{
		if ((_infoFlags & TO_SOURCE_IS_COMPLEX_TYPE) == TO_SOURCE_IS_COMPLEX_TYPE)
			return true;
		return false;
	}

	public boolean isToTargetComplexType()
	{
		if ((_infoFlags & TO_TARGET_IS_COMPLEX_TYPE) == TO_TARGET_IS_COMPLEX_TYPE)
			return true;
		return false;
	}

	/**
	 * TO_SOURCE_IS_IGNORE_LOCK is 1<<10 and TO_TARGET_IS_IGNORE_LOCK is 1<<11, the reverse of the
	 * target-before-source order used by the other flag pairs.
	 */
	public boolean isToSourceIgnoreLockForRemove()
	{
		if ((_infoFlags & TO_SOURCE_IS_IGNORE_LOCK) == TO_SOURCE_IS_IGNORE_LOCK)
			return true;
		return false;
	}

	public boolean isToTargetIgnoreLockForRemove()
	{
		if ((_infoFlags & TO_TARGET_IS_IGNORE_LOCK) == TO_TARGET_IS_IGNORE_LOCK)
			return true;
		return false;
	}

	public boolean isToSourceOrderRelevant()
	{
		if ((_infoFlags & TO_SOURCE_IS_ORDER_RELEVANT) == TO_SOURCE_IS_ORDER_RELEVANT)
			return true;
		return false;
	}

	public boolean isToTargetOrderRelevant()
	{
		if ((_infoFlags & TO_TARGET_IS_ORDER_RELEVANT) == TO_TARGET_IS_ORDER_RELEVANT)
			return true;
		return false;
	}
	
	public boolean isIgnoreOnClientCommit()
	{
		if ((_infoFlags & IS_IGNORE_ON_CLIENT_COMMIT) == IS_IGNORE_ON_CLIENT_COMMIT)
			return true;
		return false;		
	}
	
	/**
	 * An opposite relation info, when present, takes precedence over the stored _oppositeRoleName.
	 */
	public String getOppositeRoleName()
	{
		MDFRelationInfo thatRelationInfo = getOppositeRelationInfo();
		if (thatRelationInfo != null)
			return thatRelationInfo.getName();
		return _oppositeRoleName;
	}
		
	public String getOppositeQualifiedRoleName()
	{
		MDFRelationInfo thatRelationInfo = getOppositeRelationInfo();
		if (thatRelationInfo != null)
			return thatRelationInfo.getClassTypeName() + "." + thatRelationInfo.getName();
		String ret = getOppositeRoleName();
		// Without an opposite relation info the target type is unknown,
		// so only the plain role name can be returned.
		return ret;
	}

	/**
	 * Returns null here, so in this class both opposite role name getters fall back to
	 * _oppositeRoleName.
	 */
	public MDFRelationInfo getOppositeRelationInfo()
	{
		return null;
	}
	
	public boolean isStructureSyncRelation()
	{
		if ((this._infoFlags & RELATION_IS_STRUCTURED_SYNC) == RELATION_IS_STRUCTURED_SYNC)
			return true;
		return false;
	}
	
	// Gibt true zurück, wenn die Relation zum Target ordered ist, zum Source composite ist
	// und isToTargetOrderRelevant gesetzt ist
	public boolean isRelationOrderedAndIsOrderRelevant()
	{
		// True only when all three hold: TO_TARGET_IS_ORDERED, TO_SOURCE_IS_COMPOSITE and
		// TO_TARGET_IS_ORDER_RELEVANT; with no flags set the result is false.
		boolean result = isToTargetIsOrdered();
		if (result)
		{
			if (isToSourceIsComposite())
			{
				if (!isToTargetOrderRelevant())
					result = false;
				
			}
			else
				result = false;
		}
		return result;
	}
	
	/** 
	 * Liefert true, wenn das Flag TO_TARGET_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE gesetzt ist.
	 */
	public boolean isToTargetAlwaysNavigableOutOfScope()
	{
		if ((_infoFlags & TO_TARGET_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE) == TO_TARGET_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE)
			return true;
		return false;
		
	}
	/**
	 * Siehe {@link #isToTargetAlwaysNavigableOutOfScope()}
	 */
	public boolean isToSourceAlwaysNavigableOutOfScope()
	{
		
		if ((_infoFlags & TO_SOURCE_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE) == TO_SOURCE_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE)
			return true;
		return false;
	}
	
	@Deprecated
	private String _oppositeRoleName;


}
