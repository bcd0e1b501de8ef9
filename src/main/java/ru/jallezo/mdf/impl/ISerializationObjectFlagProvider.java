/*
 * Callback returning one boolean per MDFObject, read as its invisible-reuse flag.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Simple callback interface.
 */
public abstract interface ISerializationObjectFlagProvider
{
    boolean getInvisibleReuseFlag(MDFObject obj);
}
