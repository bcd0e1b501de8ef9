package vellavex.modelbridge.io;

/**
 * A filter applied to the elements of type T of a model before they are exported. The kinds of
 * element a filter judges are declared by its subtypes.
 */
public interface IModelExportFilter<T> {
}
