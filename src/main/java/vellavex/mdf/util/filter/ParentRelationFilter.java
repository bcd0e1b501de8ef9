package vellavex.mdf.util.filter;

import javax.jmi.reflect.RefObject;

/**
 * This filter removes all objects from the input collection which is no child of the given
 * relation to filtered.
 * 
 */
public class ParentRelationFilter extends AbstractJustCheckingFilterExtension {

    private String relationName;

    /**
     * The role name that the element must be contained under in its parent.
     */
    public ParentRelationFilter(String relationName) {
        this.relationName = relationName;
    }

    @Override
    protected boolean isValid(RefObject original) {
        // Top-level objects with no composite are always rejected.
        RefObject parent = original.refImmediateComposite();
        if (parent==null) {
            return false;
        }
        String rolename = original.refGetContainingRolenameFromParent();
        // Calling equals on relationName makes a null role from the object simply fail the match.
        if (relationName.equals(rolename)) {
            return true;
        }
        return false;
    }

    
}
