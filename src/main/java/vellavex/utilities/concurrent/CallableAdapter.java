package vellavex.utilities.concurrent;

/**
 * An {@link ICallable} that gets an input set before each call.
 */
public abstract class CallableAdapter<T_Result, T_Input, T_Exception extends Exception> implements ICallable<T_Result, T_Exception> {

	/**
	 * The input stays set between calls and is shared by concurrent calls.
	 */
	protected T_Input _input;

	public void setInput(T_Input input) {
		_input = input;
	}
}
