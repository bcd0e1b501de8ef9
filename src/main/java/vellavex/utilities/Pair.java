/*
 * Holds two mutable values whose equals and hashCode both follow the two values, compared
 * null-safely, so a pair can serve as a map key as long as its values stay unchanged while it is
 * one.
 */
package vellavex.utilities;

import java.io.Serializable;

/**
 * A mutable pair of two values. Equality and hash code follow both values, so pairs can be used as
 * keys.
 */
public class Pair<T_Value1, T_Value2> implements Serializable {

	private static final long serialVersionUID = -1830416364916237426L;

	private T_Value1 _value1;
	private T_Value2 _value2;

	public Pair() {
	}

	public Pair(T_Value1 value1, T_Value2 value2) {
		_value1 = value1;
		_value2 = value2;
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

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any Pair matches regardless of its type arguments, so pairs of different declared types
		// holding equal values are equal.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return ObjectUtils.equalsSafely(_value1, other._value1) && ObjectUtils.equalsSafely(_value2, other._value2);
	}

	@Override
	public int hashCode() {
		// Example: values with hash codes 2 and 5 give 31*2+5 = 67, and a null value counts as 0.
		return 31 * (_value1 == null ? 0 : _value1.hashCode()) + (_value2 == null ? 0 : _value2.hashCode());
	}

	@Override
	public String toString() {
		return "(" + _value1 + ", " + _value2 + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
