package vellavex.mm.impl.m2m.rm3.core;

import com.elredor.generalStore.model.IModelBridge;

/**
 * The outermost package of a model whose elements are of type T: it names its metamodel and
 * gives the bridge that connects the model to its store.
 */
public interface IOutermostPackage<T extends IM2MModelElement> {
	String getMetaModelName();

	String getMetaModelVersion();

	/**
	 * The bridge is typed with T as well, which ties it to the element type of this package.
	 */
	IModelBridge<T, ?, ?, ?> getModelBridge();
}
