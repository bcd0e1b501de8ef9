/*
 * Holds three mutable values with equals and hashCode over all of them, using Objects.equals and
 * Objects.hash so null values are allowed.
 */
package vellavex.utilities.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * A mutable triple of values; equality and hash code follow all three values.
 */
public class Triple<T_Value1, T_Value2, T_Value3> implements Serializable {

	private static final long serialVersionUID = 2410356622914728617L;

	private T_Value1 _value1;
	private T_Value2 _value2;
	private T_Value3 _value3;

	public Triple(T_Value1 value1, T_Value2 value2, T_Value3 value3) {
		_value1 = value1;
		_value2 = value2;
		_value3 = value3;
	}

	public T_Value1 getValue1() {
		return _value1;
	}

	public void setValue1(T_Value1 value1) {
		_value1 = value1;
	}

	public T_Value2 getValue2() {
		return _value2;
	}

	public void setValue2(T_Value2 value2) {
		_value2 = value2;
	}

	public T_Value3 getValue3() {
		return _value3;
	}

	public void setValue3(T_Value3 value3) {
		_value3 = value3;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any Triple matches regardless of its type arguments; only the three values are compared.
		if (!(obj instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
		return Objects.equals(_value1, other._value1) && Objects.equals(_value2, other._value2) && Objects.equals(_value3, other._value3);
	}

	@Override
	public int hashCode() {
		// Objects.hash gives 31*(31*(31+h1)+h2)+h3 with 0 for null, e.g. hash codes 1, 2, 3 give
		// 31*(31*32+2)+3 = 30817; changing a value of a triple used as a key changes this result.
		return Objects.hash(_value1, _value2, _value3);
	}

	@Override
	public String toString() {
		return "(" + _value1 + ", " + _value2 + ", " + _value3 + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
