package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.ContentHandler;

/**
 * Interface of all XMI Reader Handlers.
 *
 */
public interface IMDFXMIReaderHandler extends ContentHandler
{
    /**
     * Returns the status collected while reading.
     */
    public IStatus getHandlerStatus();

    /**
     * Notifies the handler that the content part has been read.
     */
    public void contentFinished();

    /**
     * Gives the model bridge the handler writes into.
     */
    public IMDFModelBridge<?, ?, ?> getBridge();

    /**
     * Selects whether ISO 8601 date strings are turned into dates while reading.
     */
    public void setConvertFromISO8601ToDate(boolean isConvertFromISO8601ToDate);

}
