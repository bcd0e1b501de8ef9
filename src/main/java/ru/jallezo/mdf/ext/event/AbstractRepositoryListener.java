package ru.jallezo.mdf.ext.event;

import java.util.Collection;
import java.util.HashSet;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Specialized base class maintaining a {@link MDFFeatureListener} on a
 * {@link MDFOutermostPackage}.
 * 
 * @see MDFFeatureListener
 */
public abstract class AbstractRepositoryListener implements MDFFeatureListener {
    private MDFOutermostPackage _repository;

    /**
     * Starts listening on attribute changes of objects in the given repository.
     */
    public void hook(MDFOutermostPackage repository) {
        // Hooking the same repository again is a no-op, so the listener is never registered twice
        // on it; a null repository throws here.
        if (repository.equals(_repository)) {
            // nothing to do here indeed ;)
            return;
        }
        // Detach from the previous repository first so events are only received from one
        // repository at a time.
        final MDFOutermostPackage oldRepository = _repository;
        if (oldRepository != null) {
            oldRepository.removeMDFFeatureListener(this);
        }
        _repository = repository;
        _repository.addMDFFeatureListener(this);
    }

    /**
     * Stops listening on attribute changes.
     */
    public void unhook() {
        // Safe to call repeatedly or before any hook.
        if (_repository != null) {
            _repository.removeMDFFeatureListener(this);
            _repository = null;
        }
    }

    /**
     * Returns all the different event types from the given list of
     * {@link MDFFeatureEvent}s.
     * 
     * @param evts
     *            list of {@link MDFFeatureEvent}s to inspect for their event
     *            type.
     * @return {@link Collection} of {@link Integer}s of the different event
     *         types using {@link MDFFeatureEvent}'s defines.
     * @see MDFFeatureEvent
     */
    protected Collection<Integer> getDifferentEventTypes(MDFFeatureEvent[] evts) {
        // A set collapses duplicates, so each event type appears once regardless of how many
        // events share it.
        Collection<Integer> types = new HashSet<Integer>();
        // A null array gives an empty collection rather than null.
        if (evts == null) {
            return types;
        }
        for (int i = 0; i < evts.length; i++) {
            // A null element in the array would throw here.
            types.add(evts[i].getEventType());
        }
        return types;
    }
}
