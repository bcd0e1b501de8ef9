package ru.jallezo.mdf.ext;

import java.util.Set;

import ru.jallezo.mdf.impl.AbstractModificationLoggingCollection;

/**
 * {@link Set} implementation that keep track of modifications performed on
 * it (add and remove operations).
 */
public class ModificationLoggingSet<E> extends AbstractModificationLoggingCollection<Set<E>, E> implements Set<E> {
    /**
     * Constructs a {@link ModificationLoggingSet} with the given list of
     * modifications. The modifications will be applied to the given master set.
     * 
     * @param master
     *            the reference {@link Set} on which to apply modifications to
     * @param newModifications
     *            the {@link Set} of modifications to apply to the master set
     */
    public ModificationLoggingSet(Set<E> master, Set<E> newModifications) {
        super(master, newModifications);
    }

    /**
     * Apply recorded modifications to the given collection
     *
     * @param target
     *            the collection to apply modifications to
     */
    @Override
    public void applyModifications(Set<E> target) {
        // Replays recorded modifications in their recorded order, so an add followed by a remove
        // of the same element leaves it absent.
        for (Object element : _listModifications) {
            Modification m = (Modification) element;
            switch (m.getType()) {
                case ADD:
                    // The cast is unchecked; the recorded object is assumed to be of the element
                    // type.
                    target.add((E) m.getObject());
                    break;
                case REMOVE:
                    target.remove(m.getObject());
                    break;
                // Any other modification type is ignored and leaves the target unchanged.
                default:
                    break;
            }
        }
    }
}
