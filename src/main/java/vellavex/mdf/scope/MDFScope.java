package vellavex.mdf.scope;

import java.util.HashSet;
import java.util.Set;

/**
 * A scope: its uuid, its name and the xmiids of its root artifacts, kept in two sets, the
 * user-visible scope and the temporary scope. The sets are handed out as they are and changed by
 * the scope handlers.
 */
public class MDFScope
{
  private final String scopeUUID;

  private String name;

  private final Set<String> scope;

  private final Set<String> temporaryScope;

  public MDFScope(String scopeUUID, String name)
  {
    // No sets given means both scopes start empty.
    this(scopeUUID, name, null, null);
  }

  /**
   * @param scope the xmiids of the user-visible scope, copied; null for none
   * @param temporaryScope the xmiids of the temporary scope, copied; null for none
   */
  public MDFScope(String scopeUUID, String name, Set<String> scope, Set<String> temporaryScope)
  {
    this.scopeUUID = scopeUUID;
    this.name = name;
    // Copies, so later changes to the caller's sets do not reach this scope, nor the other way
    // round.
    this.scope = scope == null ? new HashSet<String>() : new HashSet<String>(scope);
    this.temporaryScope = temporaryScope == null ? new HashSet<String>() : new HashSet<String>(temporaryScope);
  }

  public String getScopeUUID()
  {
    return scopeUUID;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * @return the xmiids of the user-visible scope, the live set
   */
  public Set<String> getScope()
  {
    return scope;
  }

  /**
   * @return the xmiids of the temporary scope, the live set
   */
  public Set<String> getTemporaryScope()
  {
    return temporaryScope;
  }

  /**
   * Adds the xmiid to the user-visible scope, where it replaces a temporary entry, or to the
   * temporary scope; a temporary add leaves a user-visible entry as it is.
   */
  public void addToScope(String xmiid, boolean isUserVisibleScope)
  {
    if (isUserVisibleScope)
    {
      // Removing the temporary entry first keeps an xmiid in at most one of the two sets.
      temporaryScope.remove(xmiid);
      scope.add(xmiid);
    }
    else if (!scope.contains(xmiid))
    {
      temporaryScope.add(xmiid);
    }
  }

  /**
   * Removes the xmiid from the user-visible and from the temporary scope.
   */
  public void removeFromScope(String xmiid)
  {
    scope.remove(xmiid);
    temporaryScope.remove(xmiid);
  }
}
