package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.utilities.Pair;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * OSGi service that creates the container that takes the artifacts which a replace could not
 * match in the model.
 */
public interface IDeltaModelReplaceTransformationTypeOfContainerProvider
{
   /**
    * Creates a container for additional artifacts below <code>base</code>.
    * 
    * @param base the object the container is created under
    * @param name the name of the new container
    * @return the container and the name of its role that takes the additional artifacts
    */
   Pair<MDFObject, String> createContainerForAdditionalArtifacts(MDFObject base, String name);
}
