/*
 * Gives scope definitions, either without an argument or for a given scope uuid.
 */
package vellavex.mdf.scope;

public interface IScopeDefinitionService
{
  IScopeDefinition getScopeDefinition();
  IScopeDefinition getScopeDefinition(String scopeUuid);
}
