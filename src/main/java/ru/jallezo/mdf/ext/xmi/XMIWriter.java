/*
 * Abstract XMI writer that serializes an MDFOutermostPackage to a named file or an output stream.
 */
package ru.jallezo.mdf.ext.xmi;

import java.io.OutputStream;

import javax.jmi.xmi.XmiWriter;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public abstract class XMIWriter implements XmiWriter {
    public abstract void write(MDFOutermostPackage op, String filename);

    public abstract void write(MDFOutermostPackage op, OutputStream os);
}
