/*
 * Keeps named scopes of xmiids, stored in a map the subclass supplies and keyed by scope uuid, and
 * purges ids from them when the model drops them. A feature listener on the outermost package
 * removes an xmiid from every scope when its element is removed or its xmiid is cleared; no
 * listener is registered for a MOFModelPackageImpl. Three per-thread flags hold whether the scope
 * is active, whether the boundary is checked and whether new artifacts join the scope. Every run
 * and exec helper saves the current thread's flag, sets it, and restores the saved value after the
 * work or on close. A copy for another outermost package gets fresh thread-locals seeded from the
 * calling thread only.
 */
package vellavex.mdf.scope;

import vellavex.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFVolatileFeatureEvent;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

public abstract class AbstractMDFScopeHandler implements IMDFScopeHandler, Cloneable
{
  /**
   * The scopes handled by this scope handler keyed by their uuids.
   */
  protected abstract Map<String, MDFScope> getScopes();
  
  
  /**
   * Stays null until a disabling helper or a copy creates it; its per-thread initial value is
   * null, so a thread that never set it reads null, not false.
   */
  protected ThreadLocal<Boolean> _isScopeActiveThreadLocal;
  
  /**
   * Only runWithScopeStates or a copy creates this holder; isBoundaryEnabled treats a missing
   * holder or a null value as true.
   */
  protected ThreadLocal<Boolean> _isBoundaryEnabledThreadLocal;
  
  /**
   * Starts as TRUE on every thread, so new artifacts are added unless a helper has switched this
   * off.
   */
  protected ThreadLocal<Boolean> _isAddingNewArtifactsToScope = new IsAddingNewArtifactsToScope();

  private MDFOutermostPackage _outermostPackage;
  
  /**
   * A HashSet, so adding the same listener twice keeps one entry; subclasses reach it through
   * getScopeChangeListeners.
   */
  private HashSet<IMDFScopeChangeListener> scopeChangeListeners = new HashSet<IMDFScopeChangeListener>();
    
  /**
   * Remains null for a MOFModelPackageImpl, which is why cleanup checks it before removing it.
   */
  private MDFFeatureListener featureListener;
  
  public AbstractMDFScopeHandler(MDFOutermostPackage mdfop)
  {
    _outermostPackage = mdfop;
    //the MOFModelPackage is excluded from the scope handling 
    if(! (_outermostPackage instanceof MOFModelPackageImpl)){
    
      featureListener = new MDFFeatureListener() 
      {
        public void removed(MDFFeatureEvent event)
        {
          // Removals caused by a reload or an unload leave all scopes untouched.
          if(event.isCausedByReload() || event.isCausedByUnload())
          {
            return;
          }        
          // Only ELEMENT_REMOVED carries a removed xmiid that is purged from every scope.
          if(event.getEventType() == MDFFeatureEvent.ELEMENT_REMOVED)
          {
            String removedXMIID = event.getRemovedXMIID();
            removeFromAllScopes(removedXMIID);
          }        
        }
  
        private void removeFromAllScopes(String removedXMIID)
        {
          // Null entries in the scope map are skipped rather than dereferenced.
          for(MDFScope scope : getScopes().values())
          {
            if(scope != null)
            {
              scope.removeFromScope(removedXMIID);
            }
          }
        }
        
        public void propertyChanged(MDFFeatureEvent event)
        {
          // Volatile feature events are dropped before any other check.
          if(event instanceof MDFVolatileFeatureEvent)
          {
            return;
          }
          if(event.isCausedByReload() || event.isCausedByUnload())
          {
            return;
          }
          // Only changes to the xmiid attribute matter; for example, a PROPERTY_SET whose old
          // value is an id and whose new value is null removes that id from every scope, while a
          // change from one id to another does nothing here.
          if(AttributeKindEnum.XMIID_ATTRIBUTE.equals(event.getAttributeKind()))
          {
            // An xmiid cleared to null (a property set with only a removed value) drops the old id from
            // all scopes.
            if(event.getEventType() == MDFFeatureEvent.PROPERTY_SET &&
               event.getAddedValue() == null && 
               event.getRemovedValue() != null){
              
              removeFromAllScopes(event.getRemovedValue().toString());
            }
          } 
        }
        
        public void created(MDFFeatureEvent event)
        {
          // do nothing
        }
      };
      // Registered once here and taken off again in cleanup.
      _outermostPackage.addMDFFeatureListener(featureListener);
    }
  }
  
  /**
   * Creates a empty scope.
   * 
   * @param scopeUuid unique scope name
   * @param name Title of the scope
   */
  public void createScope(String scopeUuid, String name)
  {
    MDFScope mdfScope;
    // An existing scope with this uuid is kept as it is, and its name is not updated.
    if((mdfScope = getScopes().get(scopeUuid)) == null)
    {
      mdfScope = new MDFScope(scopeUuid, name);
      getScopes().put(scopeUuid, mdfScope);
    }
  }
  
  /**
   * Creates a scope initialized with the xmiids in scope parameter.
   * 
   * @param name of the scope (shown to user) not unique
   * @param scopeUuid unique scope name
   * @param scope contains the scope xmiids at object level
   * @param rootArtifacts the temporary scope
   */
  public void createScope(String scopeUuid, String name, Set<String> scope, Set<String>rootArtifacts)
  {
    // Unlike the two-argument overload, this replaces any scope already stored under the same
    // uuid.
    MDFScope mdfScope = new MDFScope(scopeUuid, name, scope, rootArtifacts);
    getScopes().put(scopeUuid, mdfScope);
  }
  
  public void runScopeDisabled(Runnable runnable)
  {
    // With no active scope the runnable runs directly and the thread-local is neither created nor
    // changed.
    if(!isScopeActive())
    {
      runnable.run();
      return;
    }
    if(_isScopeActiveThreadLocal == null)
    {
      _isScopeActiveThreadLocal = new IsScopeEnabled();
    }
    // May be null on a thread that never set the flag; that null is put back afterwards.
    Boolean previous = _isScopeActiveThreadLocal.get();
    _isScopeActiveThreadLocal.set(Boolean.FALSE);
    try
    {
      runnable.run();
    }
    finally
    {
      // Restored in finally, so an exception from the runnable or a nested call still unwinds to
      // the prior state.
      _isScopeActiveThreadLocal.set(previous);
    }
  }
  
  
  
  /**
   * Unlike runScopeDisabled, this switches the flag off even when no scope is active; the previous
   * value returns only when the caller invokes close.
   */
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScope()
  {
    
    return new MDFOutermostPackageImpl.MDFAutoCloseable()
    {
      Boolean previousValue;
      {
        // This instance initializer runs while the object is built, so the flag is already off
        // when the method returns.
        if(_isScopeActiveThreadLocal == null)
        {
          _isScopeActiveThreadLocal = new IsScopeEnabled();
        }
        previousValue = _isScopeActiveThreadLocal.get();
        _isScopeActiveThreadLocal.set(Boolean.FALSE);
      }
      
      public void close()
      {
        _isScopeActiveThreadLocal.set(previousValue);
      }
    };
  }
  
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledScope()
  {
    
    return new MDFOutermostPackageImpl.MDFAutoCloseable()
    {
      Boolean previousValue;
      {
        if(_isScopeActiveThreadLocal == null)
        {
          _isScopeActiveThreadLocal = new IsScopeEnabled();
        }
        previousValue = _isScopeActiveThreadLocal.get();
        _isScopeActiveThreadLocal.set(Boolean.TRUE);
      }
      
      public void close()
      {
        _isScopeActiveThreadLocal.set(previousValue);
      }
    };
  }
  
  public void runWithDisabledAddNewArtifactsToScope(Runnable runnable)
  {
    // The initial value is TRUE, so get never returns null for a thread that has not set the flag.
    boolean previous = _isAddingNewArtifactsToScope.get().booleanValue();
    _isAddingNewArtifactsToScope.set(Boolean.FALSE);
    try
    {
      runnable.run();
    }
    finally
    {
      _isAddingNewArtifactsToScope.set(previous);
    }
  }
  
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledAddNewArtifactsToScope()
  {
    
    return new MDFOutermostPackageImpl.MDFAutoCloseable()
    {
      Boolean previousValue;
      {
        previousValue = _isAddingNewArtifactsToScope.get();
        _isAddingNewArtifactsToScope.set(Boolean.FALSE);
      }
      
      public void close()
      {
        // A null saved value is restored as FALSE rather than as null.
        if(previousValue != null && previousValue)
        {
          _isAddingNewArtifactsToScope.set(Boolean.TRUE);
        }
        else
        {
          _isAddingNewArtifactsToScope.set(Boolean.FALSE);
        }
      }
    };
  }


  /**
   * Method to run the callable with the scope disabled for the current thread
   * @see #runScopeDisabled(Runnable)
   * @param <T_Result> the expected return value 
   * @param <T_CallException> the expected exception in the result
   * @param callable what to run
   * @return the result 
   * @throws T_CallException possible exceptions thrown 
   */
  public <T_Result, T_CallException extends Exception> T_Result runScopeDisabled(ICallable<T_Result, T_CallException> callable) 
    throws T_CallException
  {
    // Same save, set, restore sequence as the Runnable overload, returning the callable's result
    // from inside the try.
    if(!isScopeActive())
    {
      return callable.call();
    }
    if(_isScopeActiveThreadLocal == null)
    {
      _isScopeActiveThreadLocal = new IsScopeEnabled();
    }
    Boolean previous = _isScopeActiveThreadLocal.get();
    _isScopeActiveThreadLocal.set(Boolean.FALSE);
    try
    {
      return callable.call();
    }
    finally
    {
      _isScopeActiveThreadLocal.set(previous);
    }
  }
  
  /**
   * @return a collection of all elements in the active scope
   */
  public Collection<MDFObject> getElementsInActiveScope()
  {
    return getElementsInScope(getActiveScopeUUID());
  }
  
  /**
   * Return all objects contained in the temporary scope of the active scope
   */
  public Collection<MDFObject> getElementsInActiveTemporaryScope()
  {
    return getElementsTemporarilyAddedToScope(getActiveScopeUUID());
  }
  /**
   * Return all objects contained in the temporary scope of the specified scope
   */
  public Collection<MDFObject> getElementsTemporarilyAddedToScope(String scopeUuid)
  {
    MDFScope scope = getScopes().get(scopeUuid);
    if(scope != null)
    {
      Set<String> temporaryScope = scope.getTemporaryScope();
      
      // Unlike getElementsInScope, this lookup is not wrapped in runScopeDisabled.
      return getOutermostPackage().getElementsByXMIID(temporaryScope);

    }
    else
    {
      return Collections.emptySet();
    }
  }
  
  /**
   * @return a collection of all objects in the specified scope
   * @param scopeUuid
   */
  public Collection<MDFObject> getElementsInScope(final String scopeUuid)
  {
    final MDFScope scope = getScopes().get(scopeUuid);
    if(scope != null)
    {
      // The Runnable cannot return a value, so results are gathered into this final set.
      final HashSet<MDFObject> elements = new HashSet<MDFObject>();
      
      // The lookup runs with the scope switched off for this thread, and the previous state is
      // restored when it ends.
      runScopeDisabled(new Runnable()
      {

        public void run()
        {
          elements.addAll(getOutermostPackage().getElementsByXMIID(scope.getScope()));
          
        }
      });
      
      return elements;
    }
    else
    {
      return Collections.emptySet();
    }
  }
  
  public Collection<String> getElementXmiIdsInScope(String scopeUuid)
  {
    MDFScope mdfScope = getScopes().get(scopeUuid);
    if(mdfScope != null)
    {
      return mdfScope.getScope();
    }
    else
    {
      return Collections.emptySet();
    }
  }
  
  public boolean hasArtifactsInTemporaryScope(String scopeUUID)
  {
    MDFScope mdfScope = getScopes().get(scopeUUID);
    // An unknown uuid yields false as well as an empty temporary scope does.
    return mdfScope != null && !mdfScope.getTemporaryScope().isEmpty();

  }

  /**
   * Get the {@link MDFOutermostPackage} of this scope handler.
   * 
   * @return The outermost package.
   */
  public MDFOutermostPackage getOutermostPackage()
  {
    return _outermostPackage;
  }

  public boolean hasScope(String scopeUuid)
  {
    return getScopes().containsKey(scopeUuid);    
  }


  public void addScopeChangeListener(IMDFScopeChangeListener listener)
  {
    scopeChangeListeners.add(listener);
  }
  
  public void removeScopeChangeListener(IMDFScopeChangeListener listener)
  {
    scopeChangeListeners.remove(listener);
  }
  
  protected Set<IMDFScopeChangeListener> getScopeChangeListeners()
  {
    return scopeChangeListeners;
  }
  
  
  public void activateScope(String scopeUUID)
  {
    activateScope(scopeUUID, new NullProgressMonitor()); 
  }
  
  
  public boolean isAddingNewArtifactsToScope()
  {
    // Without an active scope this is false whatever the thread's flag says.
    if(getActiveScopeUUID() == null)
    {
      return false;
    }
    return _isAddingNewArtifactsToScope.get();
  }


  /**
   * {@inheritDoc}
   */
  public boolean isBoundaryEnabled()
  {
    // Defaults to true when the holder was never created or the thread's value is null.
    if(_isBoundaryEnabledThreadLocal != null)
    {
      Boolean b = _isBoundaryEnabledThreadLocal.get();
      if(b != null)
      {
        return b;
      }
    }
    return true;
  }


  /**
   * {@inheritDoc}
   */
  public <T_Result, T_CallException extends Exception> 
    T_Result runWithScopeStates(EnumSet<MDFScopeState> states,
      ICallable<T_Result, T_CallException> callable)
      throws T_CallException
  {
    // Each requested state's current per-thread value is saved, then set to false; the finally
    // block writes the saved values back, so the states are restored whether the callable returns
    // or throws. The EnumSet is walked in declaration order in both loops, and it cannot hold a
    // state twice.
    Map<MDFScopeState,Boolean> savedValues = new HashMap<MDFScopeState,Boolean>();
    for(MDFScopeState state : states)
    {
      switch (state)
      {
        case DISABLED:
        {
          if(_isScopeActiveThreadLocal == null)
          {
            _isScopeActiveThreadLocal = new IsScopeEnabled();
          }
          
          // The saved value may be null and is put back as null.
          savedValues.put(state, _isScopeActiveThreadLocal.get());
          
          _isScopeActiveThreadLocal.set(Boolean.FALSE);
          break;
        }
        case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE:
        {
          savedValues.put(state, _isAddingNewArtifactsToScope.get());
          
          _isAddingNewArtifactsToScope.set(Boolean.FALSE);
          break;
        }
        case DISABLED_IS_IN_SCOPE_BOUNDARY:
        {
          if(_isBoundaryEnabledThreadLocal == null)
          {
            _isBoundaryEnabledThreadLocal = new IsScopeEnabled();
          }
          
          savedValues.put(state, _isBoundaryEnabledThreadLocal.get());
          
          _isBoundaryEnabledThreadLocal.set(false);
          break;
        }
      }
    }
    try
    {
      return callable.call();
    }
    finally
    {
      // The holders used here are non-null, because the first loop created any that were missing
      // for these states.
      for(MDFScopeState state : states)
      {
        switch (state)
        {
          case DISABLED:
          {
            _isScopeActiveThreadLocal.set(savedValues.get(state));
            break;
          }
          case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE:
          {
            _isAddingNewArtifactsToScope.set(savedValues.get(state));
            break;
          }
          case DISABLED_IS_IN_SCOPE_BOUNDARY:
          {
            _isBoundaryEnabledThreadLocal.set(savedValues.get(state));
            break;
          }
        }
      }
    }
  }
  
  
    /**
     * Null when the active uuid names no stored scope.
     */
    public Set<String> getActiveScopeRootXMIIDs(){
      return getScopeRoots(getActiveScopeUUID());
    }
    
    protected Set<String> getScopeRoots(String scopeUUID){
      // Returns persistent and temporary ids merged; for a scope with ids {a} and temporary {b}
      // the result is {a, b}.
      MDFScope scope = getScopes().get(scopeUUID);
      if(scope != null){
        // A new set is built, so adding the temporary ids leaves the scope's own set unchanged.
        Set<String> tmpXmiIDs = new HashSet<String>(scope.getScope());
        tmpXmiIDs.addAll(scope.getTemporaryScope());
    
        return tmpXmiIDs;
      }
      // Null rather than an empty set for an unknown uuid.
      return null;
  }
  
  public boolean isArtifactRootOfScope(String xmiID){
    
    // Only the persistent ids of each scope are checked, not the temporary ones.
    for(MDFScope scope : getScopes().values())
    { 
      if(scope.getScope().contains(xmiID)){
        return true;
      }
    }
    return false;
  }
  
  /**
   * Creates a scope handler copy ready to use with the other provided outermost package
   * 
   * This provides a simpler way to initialize a new scope handler with all values from another
   * one but with a different root element tree.
   * 
   * <p>It is not made sure the scopes are a valid subset of all elements in the other outermost package.</p>
   * 
   * @param mdfop
   * @return a scope handler of the same type as this one
   * @throws CloneNotSupportedException 
   */
  @SuppressWarnings("unchecked")
  public IMDFScopeHandler getScopeHandlerCopyForOtherOutermost(MDFOutermostPackage mdfop) throws CloneNotSupportedException
  {
    // Object.clone copies fields by reference; fields not reassigned below, such as
    // featureListener, refer to the same objects as in this handler.
    AbstractMDFScopeHandler clone = (AbstractMDFScopeHandler) super.clone();
    clone._outermostPackage = mdfop;
    // Fresh thread-locals make the copy's flags independent; only the calling thread's current
    // values are carried over, and other threads see the initial values.
    clone._isAddingNewArtifactsToScope = new IsAddingNewArtifactsToScope();

    clone._isAddingNewArtifactsToScope.set(this._isAddingNewArtifactsToScope.get());

    if(_isBoundaryEnabledThreadLocal != null)
    {
      clone._isBoundaryEnabledThreadLocal = new IsScopeEnabled();
      clone._isBoundaryEnabledThreadLocal.set(this._isBoundaryEnabledThreadLocal.get());
    }
    if(_isScopeActiveThreadLocal != null)
    {
      clone._isScopeActiveThreadLocal = new IsScopeEnabled();
      clone._isScopeActiveThreadLocal.set(_isScopeActiveThreadLocal.get());
    }
    
    // The listener set is cloned, so adding or removing a listener on one handler no longer
    // affects the other.
    clone.scopeChangeListeners = (HashSet<IMDFScopeChangeListener>) scopeChangeListeners.clone();
    
    
    return clone;
    
  }
  
  
  /**
   * Drops every scope change listener and detaches the feature listener from the current outermost
   * package.
   */
  public void cleanup()
  {
    scopeChangeListeners.clear();
    if(featureListener != null){
      _outermostPackage.removeMDFFeatureListener(featureListener);
    }
    
  }

  /**
   * Does nothing and always reports success.
   */
  public boolean activateScopeDefinitionMode()
  {
    //do nothing
    return true;
  }

  /**
   * Does nothing and always reports success.
   */
  public boolean deactivateScopeDefinitionMode()
  {
    //do nothing
    return true;
  }

  /**
   * Thread-local whose initial value is TRUE on each thread.
   */
  public static final class IsAddingNewArtifactsToScope  extends ThreadLocal<Boolean>
  {
    protected IsAddingNewArtifactsToScope()
    {
    }

    @Override
    protected Boolean initialValue()
    {
      return Boolean.TRUE;
    }
  }

  /**
   * Initial value null lets readers tell a never-set flag from one set explicitly to false.
   */
  public static final class IsScopeEnabled extends ThreadLocal<Boolean>
  {
    protected IsScopeEnabled()
    {
    }

    @Override
    protected Boolean initialValue()
    {
      return null;
    }
  }


}
