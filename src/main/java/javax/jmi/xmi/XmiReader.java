/*
 * Declares reading an input stream into a given RefPackage, returning a raw collection.
 */
package javax.jmi.xmi;

import java.io.InputStream;
import java.util.Collection;

import javax.jmi.reflect.RefPackage;

public interface XmiReader {

  public Collection read(
    InputStream inputStream,
    RefPackage modelPackage
  );

}

//XmiReader
