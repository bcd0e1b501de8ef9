package vellavex.mdf.scope;

/**
 * Switches scope definition mode on and off for a model.
 */
public interface IMDFScopeDefinitionStateMachine
{
 void activateScopeDefinitionMode();

 void deactivateScopeDefinitionMode();

 /**
  * Disposes the state machine
  */
 void dispose();
}
