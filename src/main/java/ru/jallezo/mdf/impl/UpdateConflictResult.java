/*
 * Collects, per conflict kind, the XMI IDs that UpdateConflictChecker found in conflict; the add
 * methods deduplicate through sets and the getters return the live sets. hasConflict reports
 * whether any of the seven sets is non-empty, while the lock collection and the adapter passed to
 * the constructor are carried along but never affect it.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;

public class UpdateConflictResult
{
    /**
     * Supplied by the constructor and only handed back through getConflictLocks; the checker
     * passes an empty set.
     */
    private Collection<Integer> conflictLocks            = null;
    /**
     * Null when the result comes from the checker; it can be set later through setAdapter.
     */
    private IAdaptable          adaptable;

    private Set<String>         conflictAddedArtifacts   = new HashSet<String>();
    private Set<String>         conflictDeletedArtifacts = new HashSet<String>();
    private Set<String>         conflictUUIDsChanged     = new HashSet<String>();
    private Set<String>         conflictAttrChanged      = new HashSet<String>();
    private Set<String>         conflictRelations        = new HashSet<String>();
    private Set<String>         conflictCheckedInArtifacts        = new HashSet<String>();
    private Set<String>         conflictLocallyDeleted   = new HashSet<String>();

    public UpdateConflictResult(Collection<Integer> locks, IAdaptable adaptable)
    {
        this.conflictLocks = locks;
        this.adaptable = adaptable;
    }

    public void setAdapter(IAdaptable adaptable)
    {
        this.adaptable = adaptable;
    }

    public Collection<Integer> getConflictLocks()
    {
        return this.conflictLocks;
    }

    public IAdaptable getAdaptable()
    {
        return adaptable;
    }

    public void addConflictAddedArtifacts(String element)
    {
        conflictAddedArtifacts.add(element);
    }

    /**
     * Getters return the internal sets, so callers that modify them change this result.
     */
    public Set<String> getConflictAddedArtifacts()
    {
        return conflictAddedArtifacts;
    }

    public void addConflictDeletedArtifact(String element)
    {
        conflictDeletedArtifacts.add(element);
    }

    public Set<String> getConflictDeletedArtifacts()
    {
        return conflictDeletedArtifacts;
    }

    public void addConflictUUIDChanged(String element)
    {
        conflictUUIDsChanged.add(element);
    }

    public Set<String> getConflictUUIDsChanged()
    {
        return conflictUUIDsChanged;
    }

    public void addConflictAttributeChanged(String element)
    {
        conflictAttrChanged.add(element);
    }

    public Set<String> getConflictAttributeChanged()
    {
        return conflictAttrChanged;
    }

    public void addConflictChangedRelation(String element)
    {
        conflictRelations.add(element);
    }

    public Set<String> getConflictChangedRelations()
    {
        return conflictRelations;
    }

    public void addConflictCheckedInArtifact(String element)
    {
        conflictCheckedInArtifacts.add(element);
    }

    public Set<String> getConflictCheckedInArtifacts()
    {
        return conflictCheckedInArtifacts;
    }
    
    public void addConflictLocallyDeletedIncommingChangeArtifactXmiId(String element)
    {
        conflictLocallyDeleted.add(element);
    }
    
    public Set<String> getConflictLocallyDeletedIncommingChangeArtifactXmiIds()
    {
        return conflictLocallyDeleted;
    }
    
    /**
     * Looks at all seven XMI ID sets; a result whose only entries are in the lock collection
     * reports no conflict.
     */
    public boolean hasConflict()
    {
        if (getConflictAddedArtifacts().size() > 0 || getConflictChangedRelations().size() > 0 ||
                getConflictDeletedArtifacts().size() > 0 ||
                getConflictAttributeChanged().size() > 0 ||
                getConflictUUIDsChanged().size() > 0 ||
                getConflictCheckedInArtifacts().size() > 0 ||
                getConflictLocallyDeletedIncommingChangeArtifactXmiIds().size() > 0)
        {
            return true;
        }
        return false;
    }
}
