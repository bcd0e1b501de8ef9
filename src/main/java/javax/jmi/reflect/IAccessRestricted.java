package javax.jmi.reflect;

/**
 * This interface is for the access management of MDF-elements.<br>
 * Via this interface it is known if the current user has at least one right or
 * the right for the given feature.
 */
public interface IAccessRestricted {

  /**
   * Returns <b><code>true</code></b> if the current user has read access to this object because
   * of a customer rule;<br>
   * and <b><code>false</code></b> if not.<br>
   * <b>Invalidator for this information is only the invalidateRightsManagementCache
   * event!</b>
   * 
   * @return <code>true</code> if read access is allowed; otherwise <code>false</code>.
   */
  boolean hasReadAccess ();

  /**
   * Returns <b><code>true</code></b> if the name of the current user can be found in the
   * OP's exclusive read access list for the given feature name; and
   * <b><code>false</code></b> if not.<br>
   * A <code>null</code> feature name is valid, but returns <code>false</code>.<br>
   * If this feature is not only check the given feature but also about the whole object
   * <b>that method is expensive because here also all
   * supertypes are checked for that feature</b>
   * 
   * @param in_sFeatureName
   *          Feature name that will check.
   * @return <code>true</code> if the current user has read access (rights by locks, e.g.)
   *         for the *<b>feature</b>* or the whole element; otherwise
   *         <code>false</code>.
   */
  boolean hasReadAccess (String in_sFeatureName);

  /**
   * Returns <b><code>false</code></b> if the name of the current user can be found in the
   * OP's exclusive read access list for the given feature name; and
   * <b><code>true</code></b> if not.<br>
   * A <code>null</code> feature name is invalid.<br>
   * If this feature is not only check the given feature but also about the whole object
   * <b>that method is expensive because here also all
   * supertypes are checked for that feature</b>
   *
   * @param in_sFeatureName
   *          Feature name that will check.
   * @return <code>true</code> if the current user has write access (rights by locks, e.g.)
   *         for the *<b>feature</b>* and for the whole element; otherwise
   *         <code>false</code>.
   */
  boolean hasWriteAccess (String in_sFeatureName);

  /**
   * Returns <b><code>true</code></b> if the current user has write access to this object for
   * any of his/her personalisations; and <b><code>false</code></b> if not.<br>
   * <b>Invalidator for this information is only the invalidateRightsManagementCache
   * event!</b>
   *
   * @return <code>true</code> if the current user has write access; otherwise
   *         <code>false</code>.
   */
  boolean hasWriteAccess ();

  /**
   * Invalidates management for read- or write-access.
   */
  void invalidateRightsManagementCache ();
}
