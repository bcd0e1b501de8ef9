package javax.jmi.reflect;

/**
 * This interface enhance the IAccessRestricted for meta-information
 *
 */
public interface IAccessMetaRestricted extends IAccessRestricted {
  
  /**
   * If this feature is not only check the given feature about the locked
   * status and the current user but also about the environment or VB.<br>
   * Please be aware <b>that this method is expensive because here also all
   * supertypes are checked for that feature</b>
   *
   * @param featureName Name of the feature which must be checked
   * @return True if the current user has write access and nothing is locked, false otherwise
   */
  boolean hasWriteAccessIfNothingLocked (String featureName);
}
