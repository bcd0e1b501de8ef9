package ru.jallezo.mdf.impl;

import java.util.EnumSet;

/**
 * Values for the enum set, that tell
 * {@link MDFReferenceIterator} how to find
 * and how to iterate the references. Multiple values can be set also by using
 * {@link EnumSet}. For this, {@link EnumSet#of(Enum)} and
 * {@link EnumSet#copyOf(EnumSet)} can be used.<br>
 * <br>
 * There are two kinds:
 * <dl>
 * <dt>{@link #ALL}</dt>
 * <dd>returns all references</dd>
 * <dt>every other kind</dt>
 * <dd>defines filters that may be combined to a result list</dd>
 * </dl>
 * 
 * @see MDFReferenceIterator
 */
public enum MDFReferenceIteratorKind {
    /**
     * Iterate all kinds of references
     */
    ALL,
    /**
     * Iterate children of the object
     */
    COMPOSITE_CHILDREN,
    /**
     * Iterate parent of the object
     */
    COMPOSITE_PARENT,
    /**
     * Iterate all kinds of associations
     */
    ALL_ASSOCIATIONS,
    /**
     * Iterate all links where the source is typed by the target
     */
    TYPE_OF,
    /**
     * Iterate all links where the target allows the source as a template
     */
    INSTANCE_OF,
    /**
     * Find all structure sync relations for the object
     */
    STRUCTURE_SYNC;
    
    /**
     * Preinitialized constants. Can be returned for performance reasons, otherwise
     * use the factory methods with {@link EnumSet#of}, {@link EnumSet#copyOf}
     */
    public static final EnumSet<MDFReferenceIteratorKind> INSTANCEOF_ENUM_SET = EnumSet.of(INSTANCE_OF);
    /**
     * These shared sets are mutable EnumSets. Copy them with EnumSet.copyOf before changing
     * anything, or every user sees the change.
     */
    public static final EnumSet<MDFReferenceIteratorKind> COMPOSITE_CHILDREN_ENUM_SET = EnumSet.of(COMPOSITE_CHILDREN);
    /**
     * Associations, parent and instance-of links, but not children or type-of links.
     */
    public static final EnumSet<MDFReferenceIteratorKind> SCOPE_REFERENCES_ENUM_SET = EnumSet.of(ALL_ASSOCIATIONS, COMPOSITE_PARENT, INSTANCE_OF);
}
