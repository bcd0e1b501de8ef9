/*
 * Abstract XMI reader that loads XMI into an MDFOutermostPackage from a stream or a named file;
 * main runs a round trip from standard input to standard output.
 */
package ru.jallezo.mdf.ext.xmi;

import java.io.InputStream;

import javax.jmi.xmi.XmiReader;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public abstract class XMIReader implements XmiReader {
    public abstract void read(MDFOutermostPackage ext, InputStream isstream);

    public abstract void read(MDFOutermostPackage ext, String filename);

    public static void main(String args[]) {
        try {
            // args[0] names the package class, built with its no-argument constructor; any failure
            // below is only printed.
            MDFOutermostPackage mdfop = (MDFOutermostPackage) Class.forName(args[0]).newInstance();

            XMIReader reader = mdfop.getXMIReader("1.1");
            reader.read(mdfop, System.in);

            XMIWriter writer = mdfop.getXMIWriter("1.1");
            writer.write(mdfop, System.out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
