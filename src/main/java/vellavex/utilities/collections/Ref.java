package vellavex.utilities.collections;

/**
 * A mutable reference to a value, e.g. to let a called method hand back a value.
 */
public class Ref<T> {

	/**
	 * May hold null. Access isn't synchronized.
	 */
	private T _value;

	public Ref(T value) {
		_value = value;
	}

	public T getValue() {
		return _value;
	}

	public void setValue(T value) {
		_value = value;
	}
}
