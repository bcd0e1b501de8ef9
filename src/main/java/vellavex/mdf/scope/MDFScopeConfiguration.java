package vellavex.mdf.scope;

/**
 * Scope settings of a model, handed to its scope handler through configure.
 */
public class MDFScopeConfiguration implements IMDFScopeConfiguration
{
  private boolean scopeDefinitionMode;

  public void setScopeDefinitionMode(boolean isScopeDefinitionMode)
  {
    this.scopeDefinitionMode = isScopeDefinitionMode;
  }

  /**
   * Reports the flag set through setScopeDefinitionMode; false until it is set.
   */
  public boolean hasScopeDefinitionModeSupport()
  {
    return scopeDefinitionMode;
  }
}
