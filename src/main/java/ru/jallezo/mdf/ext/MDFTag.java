package ru.jallezo.mdf.ext;

/**
 * Tags used in metamodels. Each constant holds the exact tag string that is matched by
 * valueOfTagId, so changing a string breaks matching against existing metamodels.
 */
public enum MDFTag {
    IS_NAME_ATTRIBUTE("IsNameAttribute"), // for attributes
    IS_PRIO_B("isPrioB"), // for meta classes
    COMPLEX_TYPE("ComplexType"), // for meta classes
    TYPE_OF("isTypeOf"),
	/**
	 * ATTENTION: if you rename the tag REQUIRES_CHECKIN then you have to change the
	 * '-buildId 'default'=true' argument in the model build;
	 * otherwise you get problems with the model merge continuously
	 * reporting too high revision numbers of elements 
	 */
    REQUIRES_CHECKIN("requiresCheckIn"), // for meta classes
    /**
     * No usage comment is given for this tag in its declaration.
     */
    GENERIC_VERSION_OBJECT("isGenericVersionObject"), 
    FORCE_CONTAINED_TO_NON_VERSION_OBJECT("forceContainedToNonVersionObject"),
    COPYABLE("copyable"), // for relationship ends/attributes
    MOVEABLE("moveable"), // for relationship ends/attributes
    DELETEABLE("deleteable"), // for composite relationship ends/attributes
    REUSEABLE("reuseable"), // for composite relationship ends/attributes
    HOOKABLE("hookable"), // for relationship ends/attributes, composite end is implicit
    CONSTRAINT("constraint"), // for relationship ends/attributes
    PROPAGATE("propagate"), // for attributes
    UNIT("unit"), // for relationships
    IMPLICIT("implicit"), // for relationships/classes
    UNIT_RELATION("unitRelation"), // for classes
    CHILDREN_ALWAYS_MOVEABLE("ChildrenAlwaysMoveable"),
    FORCE_COPY_CONTEXT("forceCopyContext"), 
    LINKED_WITH("LinkedWith"),
    /**
     * The tag strings contain dots, so these names are used as they are, not as identifiers.
     */
    AUTO_VALUE_ID("AutoValue.ID"),
    AUTO_VALUE_CREATION("AutoValue.Creation"),
    AUTO_VALUE_LAST_MODIFICATION("AutoValue.LastModification"),
    INTERNAL("internal"),
	MARKER_ATTRIBUTE("markerAttribute"),
	IGNORE_ON_MARKER_ATTRIBUTE_GENERATION("IgnoreOnMarkerAttributeGeneration"),
	ALWAYS_OUT_OF_SCOPE_NAVIGABLE("alwaysNavigableOutOfScope"), // for refs and attributes
	IS_READ_ONLY("isReadOnly"), // For classes and features.
	PROHIBIT_FILES("prohibitFiles"), // For classes.
	/**
	 * The constant name differs from its tag string. Lookups by tag must use
	 * "PropagateMarkerToParent".
	 */
	PROPAGATE_CHANGE_TO_PARENT("PropagateMarkerToParent"),
	STOP_PROPAGATE_MARKER_TO_PARENT("StopPropagateMarkerToParent"),
	IGNORE_ON_CLIENT_COMMIT("IgnoreOnClientCommit"),
	DEPRECATED_MODEL_ELEMENT("deprecatedModelElement"), // for classes and attributes
	LAZY_FEATURE("lazyFeature"), //for attributes
	MODEL_ROOT("modelRoot"), // for classes
	SET_ATTRIBUTE_RETURN_VALUE("setAttributeReturnValue"),
	DYNAMIC_LOAD_STRATEGY("dynamicLoadStrategy"),
	SYNC_CONTEXT_ONLY("syncContextOnly"),
	REQUIRES_SHARED_LOCK("requiresSharedLock"),
	USE_RIGHT_OF_OPPOSITE_ROLE("useRightOfOppositeRole"),
	CONTEXT_FREEZING_POINT("contextFreezingPoint"),
	STRUCTURED_SYNC("structuredSync"),
	IGNORE_LOCK_STATE_FOR_REMOVE("ignoreLockStateForRemove"),
	REUSAGE_RELATION("reusageRelation"),
	CONTEXT_SENSITIVE("contextSensitive"),
	/** Do not support null lock holders. */ 
	COMMIT_WITHOUT_LOCK("CommitWithoutLock"),
	IS_ORDER_RELEVANT("isOrderRelevant"),
	FORCE_ATTRIBUTE_COPY_CONTEXT("forceAttributeCopyContext"),
	DENY_ATTRIBUTE_COPY_CONTEXT("denyAttributeCopyContext"),

    /**
     * The RU_ prefix marks tags used for reuse units. Their tag strings do not carry the prefix.
     */
    RU_CORE_AGGREGATION("CoreAggregation"),
    RU_BOUNDARY_AGGREGATION("BoundaryAggregation"),
	RU_CORE_INTEGRATION("CoreIntegration"),
    RU_BOUNDARY_INTEGRATION("BoundaryIntegration"),
    RU_CONTAINED_REUSE_UNITS("ContainedReuseUnits"),
	RU_CORE_TO_INTEGRATE("CoreToIntegrate"),
	RU_BOUNDARY_TO_INTEGRATE("BoundaryToIntegrate"),
	RU_AGGREGATION_CONTAINER("AggregationContainer"),
	RU_TRACE_TO_ORIGIN_REUSE_UNIT("TraceToOriginReuseUnit"),
	RU_ORIGIN_REUSE_UNIT("OriginReuseUnit"),
	RU_CORE_INTEGRATION_OWNER("CoreIntegrationOwner"),
	RU_BOUNDARY_INTEGRATION_OWNER("BoundaryIntegrationOwner"),
	
	RU_TO_CONNECT("ToConnect"),
	RU_TO_INTEGRATE("ToIntegrate");

    
    private String _tagName;
    
    MDFTag (String tagName) {
        _tagName = tagName;
    }
    
    public String getTagName () {
        return _tagName;
    }
    
    /**
     * Matches the tag string first and then falls back to the constant name, so
     * "IS_NAME_ATTRIBUTE" and "IsNameAttribute" both resolve. An unknown id makes valueOf throw
     * IllegalArgumentException, and a null id throws NullPointerException.
     */
    public static MDFTag valueOfTagId (String tagId) {
        for (MDFTag tag : values ())
            if (tag.getTagName ().equals (tagId)) return tag;
        return valueOf (tagId);
    }
    
}
