package vellavex.deltamodel;

/**
 * Base class of delta models. Makes the copy of {@link IDeltaModel#clone()} public for every
 * subclass.
 */
public abstract class AbstractDeltaModel implements IDeltaModel
{
	/**
	 * Being abstract, every concrete delta model must supply its own copy.
	 */
	@Override
	public abstract IDeltaModel clone() throws CloneNotSupportedException;
}
