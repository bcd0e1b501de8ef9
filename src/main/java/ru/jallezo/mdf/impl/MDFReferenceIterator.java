package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the given artifacts {@link MDFReference references} that match
 * the given {@link MDFReferenceIteratorKind iterator kind}.
 * 
 * @deprecated The reference iterator is deprecated
 */
@Deprecated
public class MDFReferenceIterator
        implements Iterator<MDFReference>
{
    /**
     * Remembers the next references
     */
    private final Iterator<MDFReference> references;
    /**
     * Remembers the next object to be returned by {@link #next()}.
     */
    private MDFReference nextReference;

	/**
	 * Derived once from the requested kinds and never changed afterwards.
	 */
	private final MDFReferenceIteratorEnvironment environment;

    /**
     * Creates a new iterator over the references in the given collection of references,
     * that matches at least one
     * {@link MDFReferenceIteratorKind enum set values} kind, that is 'contained' in the given enum set.
     *
     * @param references
     *            the collection of references to be iterated
     * @param iteratorKinds all kind of references that should be returned
     */
    public MDFReferenceIterator(Collection<MDFReference> references,
            EnumSet<MDFReferenceIteratorKind> iteratorKinds)
    {
        // The first match is fetched here so hasNext is correct before the first next. From then
        // on, the underlying iterator is always one match ahead.
        this.references = references.iterator();
    	this.environment = MDFReferenceIteratorEnvironment.ofKinds(iteratorKinds);
        this.findNext();
    }

	/**
     * Finds the next object and stores it in {@link #nextReference}.
     */
    private void findNext()
    {
        // A reference is returned if it matches any enabled kind. The order of the checks only
        // decides which check succeeds first, not whether the reference is returned. Each
        // reference needs non-null relation info unless 'all' is set.
        while (this.references.hasNext())
        {
            MDFReference ref = this.references.next();

            if (this.environment.all)
            {
                this.nextReference = ref;
                return;
            }
            if (this.environment.compositeChildren && ref.getRelationInfo().isToSourceIsComposite())
            {
                this.nextReference = ref;
                return;
            }
            if (this.environment.compositeParent && ref.getRelationInfo().isToTargetIsComposite())
            {
                this.nextReference = ref;
                return;
            }
            if (this.environment.typeOf && ref.getRelationInfo().isToTargetIsTypeOf())
            {
                this.nextReference = ref;
                return;
            }
            if (this.environment.instanceOf && ref.getRelationInfo().isToSourceIsTypeOf())
            {
                this.nextReference = ref;
                return;
            }
            if (this.environment.allAssociations && !ref.getRelationInfo().isToSourceIsComposite() && !ref.getRelationInfo().isToTargetIsComposite())
            {
                this.nextReference = ref;
                return;
            }
            if (this.environment.structureSync && ref.getRelationInfo().isStructureSyncRelation())
            {
                this.nextReference = ref;
                return;
            }
        }

        // if we have not yet returned, there is no next reference.
        this.nextReference = null;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
        // Only reports the prefetched match; never advances.
        if (this.nextReference != null)
        {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public MDFReference next()
    {
        if (nextReference == null)
        {
            throw new NoSuchElementException();
        }
        // The following match is found before returning, so the underlying iterator has already
        // moved past the result.
        MDFReference result = this.nextReference;
        this.findNext();
        return result; 
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove()
    {
        // Removal is not offered because the underlying iterator has already advanced beyond the
        // returned reference.
        throw new UnsupportedOperationException();
    }
}
