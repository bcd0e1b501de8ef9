package vellavex.core.mm.container;

/**
 * Marks a model change visitor whose owner may refuse (veto) the changes it is told about.
 */
public interface IVetoableModelChangeVisitor<T> extends IModelChangeVisitor<T>
{
}
