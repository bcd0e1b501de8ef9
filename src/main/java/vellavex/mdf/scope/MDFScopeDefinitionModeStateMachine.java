package vellavex.mdf.scope;

import vellavex.log.Log;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Switches a model into and out of scope definition mode. The mode is entered only while the
 * scope handler of the model allows it (dynamic load with loading of entire scopes, and no active
 * scope); a disposed state machine does not switch any more.
 */
public class MDFScopeDefinitionModeStateMachine implements IMDFScopeDefinitionStateMachine
{
  private MDFOutermostPackage outermostPackage;

  private State state = State.INACTIVE;

  public MDFScopeDefinitionModeStateMachine(MDFOutermostPackage outermostPackage)
  {
    this.outermostPackage = outermostPackage;
  }

  public void activateScopeDefinitionMode()
  {
    // The state is checked first, so after dispose the nulled package is never read; a repeated
    // call while ACTIVE logs nothing.
    if (state == State.INACTIVE && outermostPackage.getMdfScopeHandler().isScopeDefinitionMode())
    {
      state = State.ACTIVE;
      Log.printInfoText("Scope definition mode activated");
    }
  }

  public void deactivateScopeDefinitionMode()
  {
    // A disposed machine is never ACTIVE, so deactivating it after dispose does nothing.
    if (state == State.ACTIVE)
    {
      state = State.INACTIVE;
      Log.printInfoText("Scope definition mode deactivated");
    }
  }

  public void dispose()
  {
    state = State.DISPOSED;
    outermostPackage = null;
  }

  private static enum State
  {
    INACTIVE, ACTIVE, DISPOSED
  }
}
