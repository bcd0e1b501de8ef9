/*
 * Callback returning a short proxy type code for each MDFObject.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Simple callback interface.
 */
public abstract interface ISerializationProxyTypeProvider
{
    short getProxyType(MDFObject obj);
}
