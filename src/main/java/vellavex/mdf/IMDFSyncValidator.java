package vellavex.mdf;

import vellavex.core.mm.container.MContainer;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl.CloneEnvironment;

/**
 * OSGi service that takes part in synchronizing the instances of a reusable container with its
 * type, for the classes it names.
 */
public interface IMDFSyncValidator
{
	/**
	 * @return the interface classes of the artifacts this validator is asked about
	 */
	Collection<Class<?>> getClassesForSyncValidator();

	/**
	 * @return false if the artifact must not be synchronized
	 */
	boolean syncArtifact(MDFObject artifact, CloneEnvironment cloneEnvironment);

	/**
	 * @return true if the relation from source to target is handled like a relation to the type
	 */
	boolean isRelationHandledLikeTypeOf(MDFObject source, String relationName, MDFObject target);

	/**
	 * @return true if the object needs a copy of its context when cloned between the two containers
	 */
	boolean needContextCopy(MDFObject object, MContainer<?> sourceContainer, MContainer<?> oppositeContainer);
}
