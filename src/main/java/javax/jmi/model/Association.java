package javax.jmi.model;

/**
 * The MOF 1.4 Association, extended by the container that excludes it.
 */
public interface Association extends Classifier {
	public boolean isDerived();

	public void setDerived(boolean newValue);

	/**
	 * The container that lists this association among its excluded elements.
	 */
	public MofContainer getMofContainerOfExcluded();
}
