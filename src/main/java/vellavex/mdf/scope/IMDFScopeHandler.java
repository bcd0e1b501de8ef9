package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MDFScopeHandler is a store for different scopes.
 * One scope has an uuid as identifier and a list of the xmiids for the containing mdfobjects.
 */
public interface IMDFScopeHandler {
  
 
	/**
	 * Check if there is an active scope.
	 * @return <code>true</code> if an active scope exisiting, otherwise <code>false</code>.
	 */
	boolean isScopeActive();
	

  /**
   * 
   * @return <code>true</code> if scope definition mode is activated, <code>false</code> otherwise.
   */
  boolean isScopeDefinitionMode();
  

  /**
   * True unless boundary checking was turned off for the current thread.
   */
  boolean isBoundaryEnabled();
	
	/**
   * Activates the context represented by the given scope UUID. 
   * 
   * @param scopeUUID the scope id
   */
  public void activateScope(String scopeUUID);

  /**
   * Activates the scope with the given scope UUID. 
   * 
   * @param scopeUUID the uuid of the scope
   * @param progressMonitor the progress monitor
   * @return the status of scope activation, may not be fatal
   */
  public IStatus activateScope(String scopeUUID, IProgressMonitor progressMonitor);


  /**
   * Returns the identifier of the active scope.
   * @return The active scope id.
   */
  public String getActiveScopeUUID();

  /**
   * Returns the name of the active scope.
   * @return The active scope name.
   */
  public String getActiveScopeName();

  /**
   * Set and update the name of the scope.
   * @param scopeUUID The uuid of the scope.
   * @param scopeName The name of the scope.
   */
  public void setScopeName(String scopeUUID, String scopeName);

  /**
   * Creates a empty scope.
   * 
   * 
   * @param scopeUUID
   * @param name
   */
    public void createScope(String scopeUUID, String name);

  /**
   * Checks whether a scope with the given uuid exists.
   * 
   * @param uuid
   * @return <code>true</code> when the scope is avaiable, otherwise <code>false</code>.
   */
    public boolean hasScope(String uuid);

	/**
	 * Creates a scope.
	 * @param scopeUUID
	 * @param name
	 * @param scope
	 * @param temporaryScope
	 */
	public void createScope(String scopeUUID, String name, Set<String> scope, Set<String> temporaryScope);
  
  
  /**
   * 
   * Adds the passed in collection as persistent and/or temporary artifacts in the active scope.
   * 
   * @param mdfElements the mdf model elements to be added
   * @param fromSource true execute command from source
   * @param isTemporary indicates if the new scope is temporary or persistent
   * @param progressMonitor empty progress monitor when caller does want to know progress
   */
  public void addToActiveScope(Collection<? extends MDFObject> mdfElements,
                       boolean isTemporary,
                       boolean fromSource,
                       IProgressMonitor progressMonitor);

  /**
   * Adds the passed in collection as persistent or temporary artifacts in the given scope.
   * @param mdfElements The elements to add to the scope.
   * @param temporary 
   * @param scopeUUID The scope name where the elements should be added to.
   */
  public void addToScope(Collection<? extends MDFObject> mdfElements,
                          boolean temporary,
                          String scopeUUID);

  /**
   * Adds the passed in collection as persistent or temporary artifacts in the given scope.
   * @param mdfElements The elements to add to the scope.
   * @param temporary 
   * @param scopeUUID The scope name where the elements should be added to.
   * @param fromSource
   */
  public void addToScope(Collection<? extends MDFObject> mdfElements,
                          boolean temporary,
                          String scopeUUID,
                          boolean fromSource);
  
  
  /**
   * Removes all elements with the specified xmiids from the scope
   * @param xmiids
   */
  public void removeFromScope(Collection<Object> xmiids);
  
  
  /**
   * Same as the one-argument form, but for the scope with the given id.
   */
  public void removeFromScope(Collection<Object> xmiids, String scopeID);
  
  
  /**
   * Checks membership in the active scope.
   */
  public boolean isInScope(MDFObject mdfObject);
  
  /**
   * Checks if the given element is within scope boundary.
   * 
   * @param mdfObject The MDF object to check.
   * @return <code>true</code> if element is on scope boundary otherwise <code>false</code>.
   */
  public boolean isInScopeBoundary(MDFObject mdfObject);
  
  /**
   * Checks is the element is within scope  or on the scope boundary.
   * 
   * @param proxy to check.
   * @return <code>true</code> if the given element is in scope otherwise <code>false</code>.
   */
  public boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy proxy);
  
  
  /**
   * Tells whether the object may be navigated to although it lies outside the scope.
   */
  public boolean isOutOfScopeNavigable(MDFObject object);
  
  /**
   * @return a collection of all elements in the active scope
   */
  public Collection<MDFObject> getElementsInActiveScope();
  
  /**
   * @return a collection of all objects in the specified scope
   */
  public Collection<MDFObject> getElementsInScope(String scopeUUID);
  
  /**
   * 
   * @return the xmiids of the elements in scope
   */
  public Collection<String> getElementXmiIdsInScope(String scopeUuid);

  /**
   * Runs the runnable with the scope disabled for the current thread.
   */
  public void runScopeDisabled(Runnable runnable);
  
  /**
   * Enables the scope for the current thread until the returned object is closed; close restores
   * the earlier value.
   */
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledScope();
  /**
   * Disables the scope for the current thread until the returned object is closed; close restores
   * the earlier value.
   */
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScope();
  
  /**
   * Unlike execWithDisabledScope, this affects every thread, not just the caller.
   */
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScopeForAllThreads();
  
  
  /**
   * Disables all scope accesses while the callable is running. Afterwards the scope is
   * activated again. If the exception was thrown or not, does not impact the scope de-activation.
   *
   * Take care to implement proper error handling when using multi-threading in callable
   * @param <T_Result> the expected return value 
   * @param <T_CallException> the expected exception in the result
   * @param callable what to run
   * @return the result 
   * @throws T_CallException possible exceptions thrown 
   */
  public <T_Result, T_CallException extends Exception> T_Result runScopeDisabled(ICallable<T_Result, T_CallException> callable) throws T_CallException;
  
  /**
   * Stops new artifacts from being added to the scope while the runnable runs, for the current
   * thread only.
   */
  public void runWithDisabledAddNewArtifactsToScope(Runnable runnable);
  
  
  /**
   * Stops adding new artifacts to the scope until the returned object is closed.
   */
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledAddNewArtifactsToScope();

  
  /**
   * Method to temporarily disable the given scope states (scope, element adding to scope and
   * the scope boundary settings) while the callable runs<br/>
   * 
   * @param <T_Result> the expected return value 
   * @param <T_CallException> the expected exception in the result
   * @param modificationModes the scope states to disable
   * @param callable what to run
   * @return the result 
   * @throws T_CallException possible exceptions thrown 
   */
  public <T_Result, T_CallException extends Exception> 
    T_Result runWithScopeStates(EnumSet<MDFScopeState> modificationModes, ICallable<T_Result, T_CallException> callable) throws T_CallException;
  

  /**
   * True only when a scope is active and adding is not disabled in this thread.
   */
  public boolean isAddingNewArtifactsToScope();
  
  /**
   * Return all objects contained in the temporary scope of the active scope
   */
  public Collection<MDFObject> getElementsInActiveTemporaryScope();

  /**
   * Return all objects contained in the temporary scope of the scope
   */
  public Collection<MDFObject> getElementsTemporarilyAddedToScope(String scopeUuid);
  /**
   * Tells whether a scope has temporarily added artifacts.
   */
  public boolean hasArtifactsInTemporaryScope(String scopeUUID);
    
  public void addScopeChangeListener(IMDFScopeChangeListener changeListener);
  
  public void removeScopeChangeListener(IMDFScopeChangeListener changeListener);

  
  /**
   * Persistent and temporary root xmiids of the active scope merged.
   */
  public Set<String> getActiveScopeRootXMIIDs();
  
  /**
   * Maps old xmiids to new ones so scope contents follow renamed ids.
   */
  public void updateChangedXMIIDs(Map<String, String> changedXmiIds);
  
  /**
   * True if the xmiid is a persistent member of any scope.
   */
  public boolean isArtifactRootOfScope(String xmiID);
  
  
  /**
   * Creates a scope handler copy ready to use with the other provided outermost package
   * 
   * This provides a simpler way to initialize a new scope handler with all values from another
   * one but with a different root element tree.
   * 
   * @param mdfop
   * @return a scope handler of the same type as this one
   * @throws CloneNotSupportedException 
   */
  public IMDFScopeHandler  getScopeHandlerCopyForOtherOutermost(MDFOutermostPackage mdfop) throws CloneNotSupportedException;
  /**
   * Releases the listeners held by this scope handler.
   */
  public void cleanup();
   
  /**
   * Remembers which scope was active so it can be restored later.
   */
  public void setActiveScopeUuidBeforSwitchToLegacyModel(String scopeUuidBeforeSwitchToLegacyModel);
  public String getActiveScopeUuidBeforSwitchToLegacyModel();
  
  /**
   * Sets the xmiids of the last active scope.
   *
   * @param xmiIds
   */
  public void setLastActiveScopeXMIIDs(Set<String> xmiIds);
  
  /**
   * 
   * 
   * @return true if scope definition mode was activated without previous check that there is an active scope
   */
  public boolean isScopeDefinitionModeWithoutActiveScopeCheck();
  
  /**
   * The definition state of the scope handled here.
   */
  public IScopeDefinition getScopeDefinition();
  
  public void configure(IMDFScopeConfiguration configConfiguration);
  
  public boolean deactivateScopeDefinitionMode();
  
  public boolean activateScopeDefinitionMode();

  /**
   * Each state names something that runWithScopeStates turns off while its callable runs.
   */
  public static enum MDFScopeState
  {
    /**
     * Turns scope element filter out of scope elements off
     */
    DISABLED(),
    /**
     * Turns the adding of new scope artefacts and it's contents to the scope to off
     */
    DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE(),
    /**
     * Turns checking if the scope element is in the scope boundary off
     */
    DISABLED_IS_IN_SCOPE_BOUNDARY();
    
    MDFScopeState()
    {
      
    }
    
  }

  
}
