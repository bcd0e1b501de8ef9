/*
 * Reports whether an active scope has been defined.
 */
package vellavex.mdf.scope;

public interface IScopeDefinition
{
  boolean hasDefinedActiveScope();
}
