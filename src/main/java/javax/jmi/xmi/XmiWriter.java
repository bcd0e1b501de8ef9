/*
 * Declares writing either a whole RefPackage or a given collection of objects to an output stream.
 */
package javax.jmi.xmi;

import java.io.OutputStream;
import java.util.Collection;

import javax.jmi.reflect.RefPackage;

public interface XmiWriter {

  public void write(
    OutputStream outputStream,
    RefPackage modelPackage
  );

  public void write(
    OutputStream outputStream,
    Collection objects
  );

}

//XmiWriter
