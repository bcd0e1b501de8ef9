package javax.jmi.reflect;

/**
 * Models the connectivity between two instances of MOF classes.
 * <p>
 * A simple interface for the access on link data.
 * <p>
 */
public interface RefAssociationLink  {
    
    /**
     * Gets the reference for the first and of the association data.
     * @return reference for the first and of the association data.
     */
    public RefObject refFirstEnd();

    /**
     * Gets the reference for the second and of the association data.
     * @return reference for the second and of the association data.
     */
    public RefObject refSecondEnd();
    
}
