/*
 * Wraps another map entry so that it can be read but not changed: key, value, hashCode and
 * toString come from the wrapped entry, and setValue is rejected.
 */
package almeRel;

import java.util.Map;

public class ReadOnlyEntry<T_Key, T_Value> implements Map.Entry<T_Key, T_Value> {
    private Map.Entry<? extends T_Key, ? extends T_Value> wrapped;

    public ReadOnlyEntry(Map.Entry<? extends T_Key, ? extends T_Value> wrapped) {
        this.wrapped = wrapped;
    }

    public T_Key getKey() {
        return wrapped.getKey();
    }

    public T_Value getValue() {
        return wrapped.getValue();
    }

    public T_Value setValue(T_Value value) {
        // Always throws, so the wrapped entry is never modified through this object.
        throw new UnsupportedOperationException();
    }

    @Override
    public int hashCode() {
        return wrapped.hashCode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof Map.Entry)) { return false; }
        Map.Entry oe = (Map.Entry) other;
        // Equal to any Map.Entry with equal key and value; for example, (null, 1) equals another
        // (null, 1).
        if (equalsNullSafe(wrapped.getKey(), oe.getKey())
                && equalsNullSafe(wrapped.getValue(), oe.getValue())) { return true; }
        return false;
    }

    @Override
    public String toString() {
        return wrapped.toString();
    }

    /**
     * Two nulls are equal; otherwise the first argument's equals decides.
     */
    static boolean equalsNullSafe(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
