package vellavex.mdf.scope;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Tells the {@link IMDFScopeChangeListener}s how a scope changed. Events on artifacts carry the
 * affected objects in two collections: the artifacts added to or removed from the user-visible
 * scope (explicit) and the others; events on the scope itself carry none.
 */
public class MDFScopeChangeEvent
{
  private final String scopeUUID;

  private final MDFScopeChangeEventType type;

  /**
   * May be null, as the constructor allows; check before iterating.
   */
  private final Collection<Object> affectedObjects;

  private final Collection<Object> explicitlyAffectedObjects;

  private final boolean activeScope;

  private final MDFOutermostPackage outermostPackage;

  /**
   * @param affectedObjects the affected objects that are not explicit, may be null
   * @param explicitlyAffectedObjects the objects explicitly added to or removed from the scope, may be null
   * @param activeScope whether the event concerns the active scope
   */
  public MDFScopeChangeEvent(String scopeUUID, MDFScopeChangeEventType type, Collection<Object> affectedObjects,
      Collection<Object> explicitlyAffectedObjects, boolean activeScope, MDFOutermostPackage outermostPackage)
  {
    this.scopeUUID = scopeUUID;
    this.type = type;
    // The collections are kept as given, not copied; changes to the caller's collections show
    // through the getters.
    this.affectedObjects = affectedObjects;
    this.explicitlyAffectedObjects = explicitlyAffectedObjects;
    this.activeScope = activeScope;
    this.outermostPackage = outermostPackage;
  }

  public String getScopeUUID()
  {
    return scopeUUID;
  }

  public MDFScopeChangeEventType getType()
  {
    return type;
  }

  public Collection<Object> getAffectedObjects()
  {
    return affectedObjects;
  }

  public Collection<Object> getExplicitlyAffectedObjects()
  {
    return explicitlyAffectedObjects;
  }

  public boolean isActiveScope()
  {
    return activeScope;
  }

  public MDFOutermostPackage getOutermostPackage()
  {
    return outermostPackage;
  }

  /**
   * What happened to the scope.
   */
  public static enum MDFScopeChangeEventType
  {
    ARTIFACTS_ADDED,
    ARTIFACTS_REMOVED,
    SCOPE_ACTIVATED,
    /** sent before the active scope is deactivated */
    SCOPE_PRE_DEACTIVATE,
    SCOPE_DEACTIVATED,
    /** sent after the objects of the scope were loaded */
    SCOPE_LOADED
  }
}
