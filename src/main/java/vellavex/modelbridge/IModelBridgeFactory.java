package vellavex.modelbridge;

import vellavex.mmregistry.IMetamodelIdentifier;

import com.elredor.generalStore.model.IModelBridge;

/**
 * OSGi service that creates model bridges for one metamodel. A factory is registered with the
 * service property "metamodel" set to the id of its metamodel.
 */
public interface IModelBridgeFactory {

    /**
     * Creates a bridge for the given metamodel. With initialize set, its outermost package is
     * created with its predefined root element.
     */
    IModelBridge<?, ?, ?, ?> createBridge(IMetamodelIdentifier metamodelIdentifier, boolean initialize);
}
