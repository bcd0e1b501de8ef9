package vellavex.mdf.scope;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Keeps this listener registered with at most one scope handler at a time, the one of the last
 * hooked outermost package.
 */
public abstract class AbstractMDFScopeChangeListener implements IMDFScopeChangeListener
{
  private MDFOutermostPackage _outermostPackage;
    
  /**
   * Registers this listener at the scope handler of the given outermost package,
   * unregistering it from the previously hooked one.
   * @param mdfop
   */
  public void hook(MDFOutermostPackage mdfop)
  {
    // Re-hooking the same package is a no-op, so the listener is never added twice; a null
    // argument throws here.
    if(mdfop.equals(_outermostPackage))
    {
      return;
    }
    if(_outermostPackage != null)
    {
      _outermostPackage.getMdfScopeHandler().removeScopeChangeListener(this);
    }
      
    _outermostPackage = mdfop;
      
    _outermostPackage.getMdfScopeHandler().addScopeChangeListener(this);
  }
    
  
  /**
   * Safe to call repeatedly; only the first call after a hook unregisters.
   */
  public void unHook()
  {
    if(_outermostPackage != null)
    {
      _outermostPackage.getMdfScopeHandler().removeScopeChangeListener(this);
      _outermostPackage = null;
    }
  }
}
