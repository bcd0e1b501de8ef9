package vellavex.mdf.util;

import javax.jmi.reflect.RefObject;

/**
 * Returns if the given artifact must be rendered
 */
public interface IInvisibleArtifactDetector {
	/**
	 * @param baseObject
	 *            to render
	 * @return true, if the given artifact is invisible
	 */
	public boolean isInvisibleArtifact(RefObject baseObject);
	
	/**
	 * Determines Invisibility by the given class.
	 * (Definition for an class is for all artifacts of this specific class)
	 */
	public boolean isInvisibleArtifact(Class<? extends RefObject> clazz);
}
