package vellavex.mdf.scope;

/**
 * Listener for {@link MDFScopeChangeEvent}s.
 */
public interface IMDFScopeChangeListener
{
  /**
   * Called for every listener registered at the scope handler.
   */
  public void scopeChanged(MDFScopeChangeEvent event);
  
}
