package ru.jallezo.mdf.ext.event;

/**
 * Event signalizing a branch change of an editable MDFModel
 * 
 */
public class MDFBranchEvent extends AbstractMDFConfigurationEvent {
    /**
     * Values are stored as String but exposed as Object.
     */
    private Object _changedValue;
    private Object _changedUUID;
    private Object _oldValue;

    /**
     * Instantiates a new branch changed event based on the given source.
     * 
     * @param source
     *            the source, either a context ID or an MDFOutermostPackage
     * @param changedValue
     *            the new branch's ID
     * @param changedUUID
     *            the UUID of the changed object
     * @param oldValue
     *            the old branch's ID
     */
    public MDFBranchEvent(Object source, String changedValue, String changedUUID, String oldValue) {
        super(source);
        _changedUUID = changedUUID;
        _changedValue = changedValue;
        _oldValue = oldValue;
    }

    public String toString() {
        // Prints UUID and new branch but not the old branch.
        return super.toString() + " BRANCH_CHANGED, = " + getChangedUUID() + " / " + getChangedValue();
    }
    
    /**
     * @return Object the changed value
     */
    public Object getChangedValue() {
        return _changedValue;
    }

    /**
     * @return Object the old value
     */
    public Object getOldValue() {
        return _oldValue;
    }

    /**
     * @return Object the changed UUID
     */
    public Object getChangedUUID() {
        return _changedUUID;
    }

}
