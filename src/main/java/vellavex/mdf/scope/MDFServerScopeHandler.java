/*
 * Keeps scope state per thread for a server-side handler: each thread has its own active scope
 * UUID, its own map of scopes keyed by UUID and its own scope cache. Activating a scope only
 * records the UUID. Membership queries such as isInScope pass the active scope's root XMI IDs to
 * the thread's cache, and report every object as in scope while no scope is active. Operations
 * that would change scope contents, copy the handler or record last active XMI IDs throw
 * UnsupportedOperationException, and several definition-mode queries return fixed values.
 */
package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class MDFServerScopeHandler extends AbstractMDFScopeHandler {
	
	/**
	 * Per-thread active scope UUID; null means no scope is active for the calling thread, and a
	 * value set in one thread is not seen by another.
	 */
	private ThreadLocal<String> activeScopeUUID = new ThreadLocal<String>();
	/**
	 * Created lazily by getScopes, so getActiveScopeName and setScopeName, which read it directly,
	 * see null until getScopes has run on the same thread.
	 */
	private ThreadLocal<Map<String, MDFScope>> scopes = new ThreadLocal<Map<String,MDFScope>>();
	/**
	 * Unlike the other two fields, each thread gets a fresh cache on first access, so get() never
	 * returns null here.
	 */
	private ThreadLocal<MDFScopeCache> scopeCache = new ThreadLocal<MDFScopeCache>() {
		protected MDFScopeCache initialValue() {
			return new MDFScopeCache();
		};
	};
	
	public MDFServerScopeHandler(MDFOutermostPackage mdfop) {
		super(mdfop);
	}
	
	@Override
	protected Map<String, MDFScope> getScopes() {
		Map map = scopes.get();
		// Stores the map on first use so later calls on this thread return the same mutable
		// instance.
		if(map == null){
			map = new HashMap<String, MDFScope>();
			scopes.set(map);
		}	
		return map;
	}

	@Override
	public boolean isScopeActive() {
		String activeScopeUUID = getActiveScopeUUID();
		// A per-thread demand from the inherited _isScopeActiveThreadLocal takes precedence when
		// set: the result is true only if the demand is true and a UUID is active, e.g. a false
		// demand with a UUID set gives false. When the demand is unset or absent, the UUID alone
		// decides.
		if(_isScopeActiveThreadLocal != null){
			Boolean hasScopeActivationDemand = _isScopeActiveThreadLocal.get();
			if(hasScopeActivationDemand != null){
				if(activeScopeUUID != null && hasScopeActivationDemand){
					return true;
				}
				return false;
			}
		}
		String scopeForActiveObject = activeScopeUUID;
		if(scopeForActiveObject != null){
			return true;
		}
		return false;
	}

	@Override
	public IStatus activateScope(String scopeUUID, IProgressMonitor progressMonitor) {
		// Only records the UUID; no scope entry is created or checked and the monitor is unused,
		// so this always reports OK.
		activeScopeUUID.set(scopeUUID);
		return Status.OK_STATUS;
	}
	
	@Override
	public String getActiveScopeUUID() {
		return activeScopeUUID.get();
	}

	@Override
	public String getActiveScopeName() {
		String uuid = activeScopeUUID.get();
		Map<String, MDFScope> map = scopes.get();
		if(uuid != null && map != null){
			// A UUID activated without a matching scope entry has no name, so null is returned.
			MDFScope scope = map.get(uuid);
			if(scope != null){
				return scope.getName();
			}
		}
		return null;
	}

	@Override
	public void addToActiveScope(Collection<? extends MDFObject> addToActive,	boolean guihookOption,boolean addCompositeParent, IProgressMonitor monitor) {
		throw new UnsupportedOperationException("This operation is not supported by the middleware!");
	}

	@Override
	public void addToScope(Collection<? extends MDFObject> collection, boolean guiHookOption, String scopeUUID) {
		throw new UnsupportedOperationException("This operation is not supported by the middleware!");
	}

	@Override
	public void addToScope(Collection<? extends MDFObject> addToActive,
			boolean guiHookOption, String scopeUUID, boolean addCompositeParent) {
		throw new UnsupportedOperationException("This operation is not supported by the middleware!");
	}

	@Override
	public void removeFromScope(Collection<Object> objects) {
		throw new UnsupportedOperationException("This operation is not supported by the middleware!");
	}
	
	@Override
	public void removeFromScope(Collection<Object> objects, String scopeUUID) {
		throw new UnsupportedOperationException("This operation is not supported by the middleware!");
	}

	@Override
	public boolean isInScope(MDFObject object) {
		if(isScopeActive()){
			// With no active scope every object counts as in scope; otherwise the thread's cache
			// answers against the active scope's root XMI IDs.
			return scopeCache.get().isInScope(object,getActiveScopeRootXMIIDs());
		}
		return true;
	}

	@Override
	public boolean isOutOfScopeNavigable(MDFObject object) {
		if(isScopeActive()){
			// With no active scope nothing is out-of-scope navigable or on the boundary, the
			// opposite default to isInScope.
			return scopeCache.get().isOutOfScopeNavigable(object,getActiveScopeRootXMIIDs());
		}
		return false;
	}

	@Override
	public boolean isInScopeBoundary(MDFObject object) {
		if(isScopeActive()){
			return scopeCache.get().isInScopeBoundary(object,getActiveScopeRootXMIIDs());
		}
		return false;
	}
	
	@Override
	public boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy proxy) {
		if(isScopeActive()){
			// Uses the proxy's own in-scope and boundary flags rather than the cache; with no
			// active scope every proxy passes.
			if(!proxy.isInScope() && !proxy.isInScopeBoundary()){
				return false;
			}
		}
		return true;
	}



	@Override
	public boolean isAddingNewArtifactsToScope() {
		return false;
	}

	@Override
	public void updateChangedXMIIDs(Map<String, String> map) {
	}

	@Override
	public void setScopeName(String scopeUUID, String name) {
		Map<String, MDFScope> map = scopes.get();
		// Does nothing when this thread has no scope map or no scope for the UUID.
		if(map != null){
			MDFScope scope = map.get(scopeUUID);
			if(scope != null){
				scope.setName(name);
			}
		}
	}

	@Override
	public IMDFScopeHandler getScopeHandlerCopyForOtherOutermost(MDFOutermostPackage mdfop) throws CloneNotSupportedException {
		throw new UnsupportedOperationException("This operation is not supported by the middleware!");
	}
	
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithScopeCacheEnabled() {
		// Acts on the calling thread's cache only.
		return scopeCache.get().execWithScopeCacheEnabled();
	}

	@Override
	public String getActiveScopeUuidBeforSwitchToLegacyModel() {
		return null;
	}

	@Override
	public void setActiveScopeUuidBeforSwitchToLegacyModel( String activeScopeUuidBeforSwitchToLegacyModel) {
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScopeForAllThreads() {
		throw new NotImplementedException();
	}

	@Override
	public void setLastActiveScopeXMIIDs(Set<String> lastActiveScopeXMIIDs) {
		throw new UnsupportedOperationException("This operation is not supported by the middleware!");
	}

	@Override
	public boolean isScopeDefinitionMode() {
		return false;
	}

	@Override
	public boolean isScopeDefinitionModeWithoutActiveScopeCheck() {
		return false;
	}

	@Override
	public IScopeDefinition getScopeDefinition() {
		return null;
	}

	@Override
	public void configure(IMDFScopeConfiguration scopeConfiguration) {
	}
}
