package vellavex.mdf.scope;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Answers the scope queries of one thread by {@link MDFScopeUtil}. While the cache is enabled, the
 * answer for an object is computed once and kept, so the scope must not change meanwhile; the
 * kept answers are dropped when the outermost enabling handle is closed.
 */
public class MDFScopeCache
{
  private boolean enabled;

  /**
   * Keyed by object only, so the answer kept from the first query is returned for later queries
   * with other scopeIds.
   */
  private final Map<MDFObject, Boolean> inScope = new HashMap<MDFObject, Boolean>();

  private final Map<MDFObject, Boolean> outOfScopeNavigable = new HashMap<MDFObject, Boolean>();

  private final Map<MDFObject, Boolean> inScopeBoundary = new HashMap<MDFObject, Boolean>();

  public boolean isInScope(MDFObject object, Set<String> scopeIds)
  {
    if (!enabled)
    {
      return MDFScopeUtil.isInScope(object, scopeIds);
    }
    Boolean result = inScope.get(object);
    // Null means not asked yet; a kept false is returned from the map just like a kept true.
    if (result == null)
    {
      result = MDFScopeUtil.isInScope(object, scopeIds);
      inScope.put(object, result);
    }
    return result;
  }

  public boolean isOutOfScopeNavigable(MDFObject object, Set<String> scopeIds)
  {
    if (!enabled)
    {
      return MDFScopeUtil.isOutOfScopeNavigable(object, scopeIds);
    }
    Boolean result = outOfScopeNavigable.get(object);
    if (result == null)
    {
      result = MDFScopeUtil.isOutOfScopeNavigable(object, scopeIds);
      outOfScopeNavigable.put(object, result);
    }
    return result;
  }

  public boolean isInScopeBoundary(MDFObject object, Set<String> scopeIds)
  {
    if (!enabled)
    {
      return MDFScopeUtil.isInScopeBoundary(object, scopeIds);
    }
    Boolean result = inScopeBoundary.get(object);
    if (result == null)
    {
      result = MDFScopeUtil.isInScopeBoundary(object, scopeIds);
      inScopeBoundary.put(object, result);
    }
    return result;
  }

  /**
   * Enables the cache until the returned handle is closed; nested handles keep it enabled until
   * the outermost one is closed.
   */
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithScopeCacheEnabled()
  {
    return new MDFOutermostPackageImpl.MDFAutoCloseable()
    {
      // Read when the handle is created, so a nested handle remembers true and its close leaves
      // the cache enabled.
      private final boolean previous = enabled;
      {
        enabled = true;
      }

      public void close()
      {
        enabled = previous;
        // Only the outermost close drops the kept answers; handles must be closed in reverse order
        // of creation for previous to hold.
        if (!previous)
        {
          inScope.clear();
          outOfScopeNavigable.clear();
          inScopeBoundary.clear();
        }
      }
    };
  }
}
