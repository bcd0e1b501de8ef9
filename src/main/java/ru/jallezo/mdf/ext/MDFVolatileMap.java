/*
 * Map-like store of values keyed by model object for one volatile attribute, with silent put and
 * remove variants beside the plain ones and a settable default value.
 */
package ru.jallezo.mdf.ext;

import java.util.Set;

public interface MDFVolatileMap
{
    Object get(
            MDFObject key);

    Object put(
            MDFObject key,
            Object value);

    Object remove(
            MDFObject key);

    Object silentPut(
            MDFObject key,
            Object value);

    Object silentRemove(
            MDFObject key);

    void clear();

    int size();

    boolean isEmpty();

    boolean containsKey(
            MDFObject key);

    /**
     * Raw Set types, so the signature fixes no entry or key type.
     */
    Set entrySet();

    Set keySet();

    void setDefaultValue(
            Object value);

    void resetDefaultValue();

    String getVolatileAttributeName();
}
