package ru.jallezo.mdf.ext.event;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Maintains a stub for a {@link MDFFeatureListener} taking care to remove
 * itself as listener from the hooked {@link MDFObject}s, when the hook is
 * released.
 * 
 */
public class HookingMDFFeatureListenerStub extends MDFFeatureListenerStub {
    // List of objects we're hooked to.
    private List<MDFObject> hookedObjects;

    /**
     * Starts listening to MDF feature changes of the given RefObject.
     * 
     * @param hookedObject
     *            the RefObject from which to receive feature change events.
     */
    public void hook(RefObject hookedObject) {
        // The cast throws ClassCastException for a RefObject that is not an MDFObject.
        MDFObject mdfObject = (MDFObject)hookedObject;
        if (mdfObject == null) {
            return;
        }

        mdfObject.addMDFFeatureListener(this);
        // Hooking the same object twice adds it twice to the list, and the list is what unhookAll
        // iterates.
        track(mdfObject);
    }

    /**
     * Keep track of the object where we're listening on.
     * 
     * @param hookedObject
     *            the object where we're listening on.
     */
    private void track(MDFObject hookedObject) {
        // The list is created lazily; unhookAll resets it to null, so this also re-creates it
        // after a full unhook.
        if (hookedObjects == null) {
            hookedObjects = new ArrayList<MDFObject>(2);
        }
        if (hookedObject == null) {
            return;
        }
        hookedObjects.add(hookedObject);
    }

    /**
     * Stops listening to MDF feature changes for the given RefObject and
     * removes itself from this list.
     * 
     * @param unhookedObject
     *            the list from which to remove the listener from.
     */
    public void unhook(RefObject unhookedObject) {
        // Objects unhooked here are also dropped from tracking so unhookAll will not remove the
        // listener again.
        MDFObject mdfObject = (MDFObject)unhookedObject;
        if (mdfObject == null) {
            return;
        }
        mdfObject.removeMDFFeatureListener(this);
        untrack(mdfObject);
    }

    /**
     * Remove tracking of object from list of tracked objects.
     * 
     * @param unhookedObject
     *            the object which has been unhooked.
     */
    private void untrack(MDFObject unhookedObject) {
        if (hookedObjects != null) {
            // Removes only the first occurrence, matching one hook call.
            hookedObjects.remove(unhookedObject);
        }
    }

    /**
     * Unhooks all objects which are still under tracking.
     */
    public void unhookAll() {
        if (hookedObjects != null) {
            for (MDFObject mdfObject : hookedObjects) {
                // Iterates the tracked list directly; the listener removal must not call unhook on
                // this stub, which would modify the list mid-iteration.
                mdfObject.removeMDFFeatureListener(this);
            }
        }
        hookedObjects = null;
    }
}
