/*
 * Holds a relation name linking source and target objects, plus a source parent and a parent; only
 * the parent can change after construction.
 */
package almeRel;

import ru.jallezo.mdf.ext.MDFObject;

public class ObjectRelation {

    private MDFObject source;
    
    private MDFObject target;
    
    private String relationName;
    
    private MDFObject sourceParent;
    
    private MDFObject parent;

    public ObjectRelation(MDFObject source, MDFObject target, String relationName, MDFObject sourceParent, MDFObject parent) {
        this.source = source;
        this.target = target;
        this.relationName = relationName;
        this.sourceParent = sourceParent;
        this.parent = parent;
    }
    
    /**
     * All accessors synchronize on the instance, so a value set by setParent is visible to threads
     * reading through getParent.
     */
    public synchronized MDFObject getSource() {
        return source;
    }

    public synchronized MDFObject getTarget() {
        return target;
    }

    public synchronized String getRelationName() {
        return relationName;
    }

    public synchronized MDFObject getSourceParent() {
        return sourceParent;
    }

    public synchronized MDFObject getParent() {
        return parent;
    }

    public synchronized void setParent(MDFObject parent) {
        this.parent = parent;
    }
    
    
}
