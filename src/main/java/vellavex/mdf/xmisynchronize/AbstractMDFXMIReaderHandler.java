/*
 * Base SAX handler for the XMI readers that gathers reading problems by error type and turns them
 * into one Eclipse status on request. Subclasses report through addError, which keeps a bounded
 * list per type and counts the rest; getHandlerStatus then merges the lists and the counts. It
 * also stores the ISO 8601 date conversion flag for subclasses and extracts XMI ids from gsid
 * references.
 */
package vellavex.mdf.xmisynchronize;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the base class of all XMI Reader Handlers. It provides the support
 * Code which is common for a number of Handlers.
 *
 */
public abstract class AbstractMDFXMIReaderHandler extends DefaultHandler implements IMDFXMIReaderHandler
{
    public enum ReaderErrorType
    {
        ILLEGAL_ARGUMENT, UNKNOWN_CLASS, ARTIFACT_CREATION, UNKNOWN_ID, DUPLICATE_ID, CORRUPT_XML
    }

    private Map<ReaderErrorType, List<IStatus>> errorsByType = new HashMap<ReaderErrorType, List<IStatus>>();
    /**
     * For each type, how many errors were dropped once its list was full; a type has no entry
     * until its first drop.
     */
    private Map<ReaderErrorType, Integer> overflowCountsByType = new HashMap<ReaderErrorType, Integer>();
    /**
     * Static, so every handler instance shares this cap.
     */
    private static Integer maxErrorsPerType = 50;

    protected boolean _isConvertFromISO8601ToDate = false;

    // ------------------------------------------------ Special handling of GSID

    /**
     * pattern for recognizing GSID
     */
    protected Pattern _gsidPattern = Pattern.compile("gsid:([\\w]+)"); //$NON-NLS-1$

    /**
     * Returns the errors collected while reading as a status.
     */
    @Override
    public IStatus getHandlerStatus()
    {
        if (!errorsByType.isEmpty())
        {
            // A severity above WARNING means ERROR or CANCEL; one such status makes the merged
            // result an ERROR, otherwise it is a WARNING.
            boolean seriousErrors = false;
            outer: for (Map.Entry<ReaderErrorType, List<IStatus>> entry : errorsByType.entrySet())
            {
                for (IStatus status : entry.getValue())
                {
                    if (status.getSeverity() > IStatus.WARNING)
                    {
                        seriousErrors = true;
                        break outer;
                    }
                }
            }

            MultiStatus result = new MultiStatus("vellavex.mdf", seriousErrors ? IStatus.ERROR : IStatus.WARNING,
                            "Error(s) while reading content part of model file", null);

            // Types come out in HashMap order, which is unspecified. Each type's kept statuses are
            // followed by one warning with its overflow count, if it has one.
            for (Map.Entry<ReaderErrorType, List<IStatus>> entry : errorsByType.entrySet())
            {
                for (IStatus status : entry.getValue())
                {
                    result.add(status);
                }
                Integer overflowCount = overflowCountsByType.get(entry.getKey());
                if (overflowCount != null)
                {
                    result.add(new Status(IStatus.WARNING, "vellavex.mdf", 0, MessageFormat.format(
                                    "There are {0} additional errors of this type", overflowCount), null));
                }
            }
            return result;
        }
        // With no recorded errors, the shared OK status is returned.
        return Status.OK_STATUS;
    }

    @Override
    public void setConvertFromISO8601ToDate(boolean isConvertFromISO8601ToDate)
    {
        _isConvertFromISO8601ToDate = isConvertFromISO8601ToDate;
    }

    /**
     * Adds an error to the error map, making sure not to add too many of them
     * (without this feature the status handling would become very slow or worse)
     *
     * @param type
     * @param status
     */
    protected void addError(ReaderErrorType type, IStatus status)
    {
        // Trace with the cap of 50: the list grows while it holds 50 or fewer entries, so it stops
        // at 51. From the 52nd call for a type on, each call only raises that type's overflow
        // count.
        List<IStatus> errors = errorsByType.get(type);
        if (errors == null)
        {
            errors = new ArrayList<>();
            errorsByType.put(type, errors);
            errors.add(status);
        }
        else if (errors.size() > maxErrorsPerType)
        {
            Integer overflowCount = overflowCountsByType.get(type);
            if (overflowCount == null)
            {
                overflowCount = 0;
            }
            overflowCount += 1;
            overflowCountsByType.put(type, overflowCount);
        }
        else
        {
            errors.add(status);
        }
    }

    protected String getXMIID(String gsid)
    {
        // find() matches anywhere in the string, and the group takes the word characters after
        // "gsid:", so "ref gsid:ab_12-3" yields "ab_12". A string without that prefix throws
        // MDFRuntimeException.
        Matcher matcher = _gsidPattern.matcher(gsid);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        else
        {
            throw new MDFRuntimeException("Could not parse xmiid: " + gsid);
        }
    }

}
