/*
 * Reads a model from a URL into the given outermost package, reporting failures as GGenException.
 */
package ru.jallezo.mdf.impl;

import java.net.URL;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.generator.GGenException;

public abstract interface IXMI11MOF13ReaderDOM
{
    void read(MDFOutermostPackage omp, URL urlP) throws GGenException;
}
