package ru.jallezo.mdf.impl.memory;

import vellavex.mdf.MDFActivator;

import com.elredor.generalStore.model.MDFOutOfMemoryException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IMDFHighWatermarkReachedHandler;

public class MDFMemoryHighWatermark extends AbstractMemoryHighWatermark {

  private MDFOutermostPackage _outermostPackage;

  /**
   * Read once when the class loads; later changes to the property have no effect.
   */
  final private static boolean disabled = MDFMemoryHighWatermark.isDisabled();

  /**
   * Checks the system property "disableMemoryHighWatermark", returns true iff it is not set or set to
   * one of the string representations of {@code Boolean.TRUE}.
   */
  public static boolean isDisabled() {
    // The default is "true", so checks stay disabled unless the property is explicitly set to
    // something other than true.
    String param = System.
      getProperty("disableMemoryHighWatermark", Boolean.TRUE.toString());
    return Boolean.parseBoolean(param);
  }

  /**
   * Do not use directly. Use {@link #getInstance} instead to allow disabling
   * high water mark checks by setting property "disableMemoryHighWatermark".
   */
  protected MDFMemoryHighWatermark(MDFOutermostPackage outermostObject) {
    _outermostPackage = outermostObject;
  }

  @Override
  protected void handleOutOfMemory() {
    // notify registered high watermark handlers
    try {
      // Outside a running OSGi bundle no handlers are notified, but the exception is still thrown.
      if (MDFActivator.getDefault() != null) {
        BundleContext ctx = MDFActivator.getDefault().
          getBundle().getBundleContext();
        Collection<ServiceReference<IMDFHighWatermarkReachedHandler>> refs = ctx.
          getServiceReferences(IMDFHighWatermarkReachedHandler.class, null);
        if (refs != null) {
          for (ServiceReference<IMDFHighWatermarkReachedHandler> ref : refs) {
            // Handlers run first; the exception below is thrown whatever they do, unless one of
            // them throws.
            ctx.getService(ref).highWatermarkReached(this);
          }
        }
      }
    } catch (InvalidSyntaxException isx) {
        throw new MDFRuntimeException("Could not initialize structure sync service", isx);    
    }
    // throw exception
    Runtime instance = Runtime.getRuntime();
    // Heap figures in MiB, used only in the message.
    long used = (instance.totalMemory() - instance.freeMemory()) / (1024 * 1024);
    long max = (instance.maxMemory()) / (1024 * 1024);

    throw new MDFOutOfMemoryException(MessageFormat.format("Not enough free memory to create artifact! Currently used: {0} of {1} [mb]", used, max));
  }

  public MDFOutermostPackage getOutermostPackage() {
    return _outermostPackage;
  }

  @Override
  public boolean isStillValid() {
    /**
     * We simply piggyback on the validity of the outermost package, since the
     * high watermark is only meaningful if there is a relevant outermost
     * package to be checked against the high watermark.
     */
    if (_outermostPackage != null) {
      return true;
    } else {
      return false;
    }
  }

  public static MDFMemoryHighWatermark getInstance(MDFOutermostPackage outermostObject) {
    if (disabled) {
      // Callers must handle null, which is returned whenever checks are disabled by the property.
      return null;
    } else {
      return new MDFMemoryHighWatermark(outermostObject);
    }
  }

  public void setOutermostPackage(MDFOutermostPackage outermostObject) {
    this._outermostPackage = outermostObject;
  }

}
