/*
 * Supplies initial scope xmiids paired with flags, and checks a model returning a status.
 */
package vellavex.mdf.scope;

import vellavex.utilities.Pair;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

public interface IInitialScopeContent
{
  List<Pair<String, Boolean>> getInitialScopeXMIIDs();
  IStatus checkModelForScope();
}
