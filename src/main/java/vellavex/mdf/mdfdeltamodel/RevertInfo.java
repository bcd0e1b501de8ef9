package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.data.IBinaryModelWrapper;

import java.util.Collection;
import java.util.Map;

/**
 * Holds the inputs for a revert; every field may be null, and collections and the map are stored
 * as given, not copied.
 */
public class RevertInfo implements IRevertInfo {

	/**
	 * Wrapper that contains binary information about the model, may be null.
	 */
	private IBinaryModelWrapper binaryModelWrapper;
	/**
	 * Overwrite contextattributes in the binarymodel with values in stub.
	 */
	private boolean overwriteContextAttributes;
	/**
	 * Collection of Object infos of reuses that are checked-in in HEAD.
	 */
	private Collection<ObjectInfo> reusesInHead;
	/**
	 * Collection of Object infos of children and types that are reused in HEAD.
	 */
	private Collection<ObjectInfo> childOrTypeReusesInHead;
	/**
	 * Collection of Object infos of children and types that are not the newest
	 * version and are checked out.
	 */
	private Collection<ObjectInfo> childOrTypeNotNewestAndCheckedOut;
	/**
	 * Has the information about the path of the model in the repository.
	 */
	private Map<String, String> svnPaths;

	/**
	 * Initialize a revert context that only holds the given wrapper.
	 */
	public RevertInfo(IBinaryModelWrapper wrapper) {
		// Only the wrapper is set; overwriting defaults to false and all collections and the path
		// map stay null, so callers must check for null.
		this(wrapper, false, null, null, null, null);
	}

	public RevertInfo(IBinaryModelWrapper binaryModelWrapper,
			boolean overwriteContextAttributes,
			Collection<ObjectInfo> reusesInHead,
			Collection<ObjectInfo> childOrTypeReusesInHead,
			Collection<ObjectInfo> childOrTypeNotNewestAndCheckedOut,
			Map<String, String> svnPath) {
		// Arguments are kept by reference, so later changes made by the caller to the collections
		// or map show through the getters.
		this.binaryModelWrapper = binaryModelWrapper;
		this.overwriteContextAttributes = overwriteContextAttributes;
		this.reusesInHead = reusesInHead;
		this.childOrTypeReusesInHead = childOrTypeReusesInHead;
		this.childOrTypeNotNewestAndCheckedOut = childOrTypeNotNewestAndCheckedOut;
		this.svnPaths = svnPath;
	}

	@Override
	public IBinaryModelWrapper getBinaryModelWrapper() {
		return binaryModelWrapper;
	}

	/**
	 * Whether the context attributes in the binary model are overwritten.
	 * 
	 * @return boolean 
	 */
	@Override
	public boolean isOverwriteContextAttributes() {
		return overwriteContextAttributes;
	}

	public static IRevertInfo build(IBinaryModelWrapper binaryModelWrapper) {
		return new RevertInfo(binaryModelWrapper);
	}

	public static IRevertInfo build(IBinaryModelWrapper binaryModelWrapper,
			boolean overwriteContextAttributes,
			Collection<ObjectInfo> reusesInHead,
			Collection<ObjectInfo> childOrTypeReusesInHead,
			Collection<ObjectInfo> childOrTypeNotNewestAndCheckedOut,
			Map<String, String> svnPath) {
		return new RevertInfo(binaryModelWrapper, overwriteContextAttributes,
				reusesInHead, childOrTypeReusesInHead,
				childOrTypeNotNewestAndCheckedOut, svnPath);
	}

	/**
	 * Yields a context whose wrapper, collections and path map are all null, with overwriting off.
	 */
	public static IRevertInfo buildEmpty() {

		return RevertInfo.build(null);

	}

	/**
	 * The only mutable field after construction; all other state is fixed by the constructor.
	 */
	@Override
	public void setOverwriteContextAttributes(boolean overwriteContextAttributes) {
		this.overwriteContextAttributes = overwriteContextAttributes;
	}

	@Override
	public Collection<ObjectInfo> getReusesInHead() {
		return reusesInHead;
	}

	@Override
	public Collection<ObjectInfo> getChildOrTypeReusesInHead() {
		return childOrTypeReusesInHead;
	}

	@Override
	public Collection<ObjectInfo> getChildOrTypeNotNewestAndCheckedOut() {
		return childOrTypeNotNewestAndCheckedOut;
	}

	@Override
	public Map<String, String> getSvnPaths() {
		return svnPaths;
	}

}
