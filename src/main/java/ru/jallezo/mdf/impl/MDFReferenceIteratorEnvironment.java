package ru.jallezo.mdf.impl;

import java.util.EnumSet;

/**
 * An environment used by an iterator that iterates over references. The
 * iterator environment tells the iterator, which references (and which not) it
 * should iterate and if it should return empty ({@code null}) relations or not.
 */
public class MDFReferenceIteratorEnvironment {
	
	/**
	 * A flag to indicate if {@code null} relations should be returned by the
	 * iterator or not.
	 */
	private boolean includeEmptyRelations = false;

	/**
	 * A flag to indicate that all references should be returned, so all other
	 * flags in this class should be <code>true</code>. This flag results from an
	 * {@link MDFReferenceIteratorKind#ALL} value in an enum set.
	 */
	boolean all;

	/**
	 * A flag to indicate that children should be iterated. This flag results
	 * from an {@link MDFReferenceIteratorKind#COMPOSITE_CHILDREN} value in an
	 * enum set.
	 */
	boolean compositeChildren;

	/**
	 * A flag to indicate that parents should be iterated. This flag results from
	 * an {@link MDFReferenceIteratorKind#COMPOSITE_PARENT} value in an enum
	 * set.
	 */
	boolean compositeParent;

	/**
	 * A flag to indicate that type-of references should be iterated. This flag
	 * results from an {@link MDFReferenceIteratorKind#TYPE_OF} value in an enum set.
	 */
	boolean typeOf;

	/**
	 * A flag to indicate that instance-of references should be iterated. This flag
	 * results from an {@link MDFReferenceIteratorKind#INSTANCE_OF} value in an enum set.
	 */
	boolean instanceOf;

	/**
	 * A flag to indicate that all normal associations should be iterated, but
	 * no compositions. 
	 */
	boolean allAssociations;

	/**
	 * A flag to indicate that structure sync relations should be iterated.
	 */
	boolean structureSync;

    /**
     * Creates a new environment, initializes it with the references that should
     * be returned.
     * 
     * @param kinds a set of reference iterator kinds, to find reference flags
     *            from
     * @return the initialized environment
     */
    static MDFReferenceIteratorEnvironment ofKinds(EnumSet<MDFReferenceIteratorKind> kinds) {
    	// ALL overrides any other kinds in the set. An empty set turns every flag off, so nothing
    	// is accepted. includeEmptyRelations stays false here and is set separately.
    	MDFReferenceIteratorEnvironment result = new MDFReferenceIteratorEnvironment();
		result.all = kinds.contains(MDFReferenceIteratorKind.ALL);
    	
    	// With ALL, every single flag is set too, so code that tests one flag behaves as if that
    	// kind had been requested.
    	if (result.all) {
    		// 'all' implies every other flag
    		result.compositeChildren = true;
    		result.compositeParent = true;
    		result.typeOf = true;
    		result.instanceOf = true;
    		result.allAssociations = true;
    		result.structureSync = true;
    	}
    	else {
    		result.compositeChildren = kinds.contains(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
    		result.compositeParent = kinds.contains(MDFReferenceIteratorKind.COMPOSITE_PARENT);
    		result.typeOf = kinds.contains(MDFReferenceIteratorKind.TYPE_OF);
    		result.instanceOf = kinds.contains(MDFReferenceIteratorKind.INSTANCE_OF);
    		result.allAssociations = kinds.contains(MDFReferenceIteratorKind.ALL_ASSOCIATIONS);
    		result.structureSync = kinds.contains(MDFReferenceIteratorKind.STRUCTURE_SYNC);
    	}

    	return result;
    }
    
	/**
	 * Sets the flag, which tells the iterator if it should return
	 * {@code null} relations or not.
	 * 
	 * {@code true}: returns also empty relations (that is
	 * relations without any targets).
	 * 
	 * @param value the value to be set
	 */
	public void setIncludeEmptyRelations(boolean value) {
		// acceptRelation doesn't read this flag; it is only stored for the code doing the
		// iteration.
		this.includeEmptyRelations = value;
	}

	/**
	 * Returns the flag, which tells the iterator if it should return
	 * {@code null} relations or not.
	 * 
	 * {@code true}: returns also empty relations (that is
	 * relations without any targets).
	 * 
	 * @return the value that has been set
	 */
	public boolean isIncludeEmptyRelations() {
		return includeEmptyRelations;
	}

	/**
	 * Returns <code>true</code>, if the relation matches the environment, and
	 * therefore it can be returned from the iterator.
	 * 
	 * @param relInfo the relation info to check
	 * @return <code>true</code>, if the environment allows to return this
	 *         relation while iterating
	 */
	public boolean acceptRelation(MDFRelationInfo relInfo) {
		// Tested first, so relInfo is never read when 'all' is set and may then be null. Otherwise
		// the flags combine with OR. For {TYPE_OF, INSTANCE_OF}, a relation is accepted if it is
		// type-of in either direction.
		if (all) {
			return true; 
		}
        if (compositeChildren && relInfo.isToSourceIsComposite())
        {
            return true;
        }
        if (compositeParent && relInfo.isToTargetIsComposite())
        {
            return true;
        }
        if (typeOf && relInfo.isToTargetIsTypeOf())
        {
            return true;
        }
        if (instanceOf && relInfo.isToSourceIsTypeOf())
        {
            return true;
        }
        // Plain associations are those with neither end composite. Compositions are left out here
        // and are only accepted through the other flags.
        if (allAssociations && !relInfo.isToSourceIsComposite() && !relInfo.isToTargetIsComposite())
        {
            return true;
        }
        if (structureSync && relInfo.isStructureSyncRelation())
        {
            return true;
        }
        return false;
	}
}
