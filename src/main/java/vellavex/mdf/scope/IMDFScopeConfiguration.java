/*
 * Toggles scope definition mode and reports whether that mode is supported.
 */
package vellavex.mdf.scope;

public interface IMDFScopeConfiguration
{
  void setScopeDefinitionMode(boolean isScopeDefinitionMode); 
  
  boolean hasScopeDefinitionModeSupport();
  
}
