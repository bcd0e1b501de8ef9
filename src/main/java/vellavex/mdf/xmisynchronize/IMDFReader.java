package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.io.AuthorityMode;
import vellavex.utilities.status.IResultStatus;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The IMDFReader Interface does not care about the reading technology used.
 * It provides different convenience methods.
 *
 */
public interface IMDFReader
{
    /**
     * Reads the referenced source into the referenced MDFOutermostPackage /
     * MDFObjects and writes it into the referenced model.
     *
     * @param source The scriptSource to read from
     * @param pm
     *            A progress monitor which is given status during reading
     *
     * @return Result status
     * @throws MDFXMIReaderException
     */
    public IResultStatus<MDFObject> read(File source, IProgressMonitor pm) throws MDFXMIReaderException;

    /**
     * Reads the referenced source into the referenced MDFOutermostPackage /
     * MDFObjects and writes it into the referenced model.
     *
     * @param source The URL to read from
     * @param pm     A progress monitor which is given status during reading
     *
     * @return Result status
     * @throws MDFXMIReaderException
     */
    public IResultStatus<MDFObject> read(URL source, IProgressMonitor pm) throws MDFXMIReaderException;

    /**
     * Reads the referenced source into the referenced MDFOutermostPackage /
     * MDFObjects and writes it into the referenced model.
     *
     * @param source The scriptSource to read from
     * @param pm A progress monitor which is given status during reading
     * @param mdfModelBridge
     *            The model which is synchronized with the XMI filecontent.
     *            Could be an empty one.
     * @param handlerProvider
     *            Provider for the XMI handler to be used. This might be another handler than the
     *            default handler
     * @param authorityMode
     *            Toggle authority control: true will activate explicit authority control
     * @param synchronizeAllSequences
     *            Toggle for synchronizing vellavex.mdf$aggregatedElement
     * @return Result status
     * @throws MDFXMIReaderException
     */
    public IResultStatus<MDFObject> read(File source, IProgressMonitor pm,
                                                                   IMDFModelBridge<?, ?, ?> mdfModelBridge,
                                                                   IMDFXMIReaderHandlerProvider handlerProvider, AuthorityMode authorityMode,
                                                                   boolean synchronizeAllSequences) throws MDFXMIReaderException;

    /**
     * Reads the referenced source into the referenced MDFOutermostPackage /
     * MDFObjects and writes it into the referenced model.
     *
     * @param source The scriptSource to read from
     * @param pm A progress monitor which is given status during reading
     * @param mdfModelBridge The model which is synchronized with the XMI filecontent.
     *                       Could be an empty one.
     *
     * @return Result status
     * @throws MDFXMIReaderException
     */
    public IResultStatus<MDFObject> read(File source, IProgressMonitor pm, IMDFModelBridge<?, ?, ?> mdfModelBridge)
            throws MDFXMIReaderException;

    /**
     * Reads the referenced source into the referenced MDFOutermostPackage /
     * MDFObjects and writes it into the referenced model.
     *
     * @param source The scriptSource to read from
     * @param pm A progress monitor which is given status during reading
     * @param mdfModelBridge
     *            The model which is synchronized with the XMI filecontent.
     *            Could be an empty one.
     *
     * @return Result status
     * @throws MDFXMIReaderException
     */
    public IResultStatus<MDFObject> read(URL source, IProgressMonitor pm, IMDFModelBridge<?, ?, ?> mdfModelBridge)
            throws MDFXMIReaderException;

    /**
     * Reads the referenced source into the referenced MDFOutermostPackage /
     * MDFObjects and writes it into the referenced model.
     *
     * @param source The File to read from
     * @param pm A progress monitor which is given status during reading
     * @param handlerProvider
     *            Provider for the XMI handler to be used. This might be a handler that is different from the
     *            default handler of the bridge
     * @return Result status
     * @throws MDFXMIReaderException
     */
    public IResultStatus<MDFObject> read(File source, IProgressMonitor pm,
                                                                   IMDFModelBridge<?, ?, ?> mdfModelBridge,
                                                                   IMDFXMIReaderHandlerProvider handlerProvider)
                    throws MDFXMIReaderException;

    /**
     * Reads the referenced source using the given authority management mode.
     *
     * @param wellFormableSource
     *            The URL to read from
     * @param pm
     *            A progress monitor which is given status during reading
     * @param authorityManagementMode
     *            The authority management mode used while reading
     * @param isTemporaryChange
     *            Whether the change is a temporary one
     *
     * @return Result status
     * @throws MDFXMIReaderException
     */
    public IResultStatus<MDFObject> read(URL wellFormableSource, IProgressMonitor pm, AuthorityMode authorityManagementMode,
                                                                   boolean isTemporaryChange) throws MDFXMIReaderException;

    /**
     * Reads the referenced source into the referenced MDFOutermostPackage /
     * MDFObjects and writes it into the referenced model.
     *
     * @param source The scriptSource to read from
     * @param pm A progress monitor which is given status during reading
     * @param mdfModelBridge
     *            The model which is synchronized with the XMI filecontent.
     *            Could be an empty one.
     *
     * @return Result status
     * @throws MDFXMIReaderException
     */
    public IResultStatus<MDFObject> read(URL source, IProgressMonitor pm, IMDFModelBridge<?, ?, ?> mdfModelBridge,
            AuthorityMode authorityMode, boolean synchronizeAllSequences) throws MDFXMIReaderException;
}
