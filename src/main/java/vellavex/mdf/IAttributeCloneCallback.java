package vellavex.mdf;

/**
 * Decides which attributes of a cloned object are copied.
 */
public interface IAttributeCloneCallback
{
	/**
	 * True copies the named attribute into the clone; false leaves it out.
	 */
	boolean cloneAttribute(String attributeName);
}
