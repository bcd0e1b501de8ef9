package vellavex.mdf.util;

import vellavex.utilities.status.DetailedResultStatus;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import java.util.List;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;

/**
 * Contains some utility methods for creating a RefObjectResultStatus.
 */
public class RefObjectResultStatus<T_Result> extends DetailedResultStatus<T_Result, List<? extends RefObject>>{

    /**
     * T_Details is declared but never used. This factory returns the interface type, while the
     * factory methods below return the concrete class.
     */
    public static final <T_Result, T_Details> IResultStatus<T_Result> createRefObjectResultStatus(IStatus status,
        T_Result result, List<RefObject> refObjects){

        return new RefObjectResultStatus<T_Result>(status, result, refObjects);
    }

    public static final <T_Result, T_Details> RefObjectResultStatus<T_Result> createRefObjectStatus(IStatus status,
        T_Result result, RefObject refObject){

        // A null refObject gives an empty detail list, so the status never holds a null entry.
        return new RefObjectResultStatus<T_Result>(status, result,
            RefObjectResultStatusUtil.convertToRefObjectList(refObject));
    }

    public static final <T_Result, T_Details> RefObjectResultStatus<T_Result> createRefObjectsStatus(IStatus status,
        T_Result result, List<RefObject> refObjects){

        return new RefObjectResultStatus<T_Result>(status, result, refObjects);
    }

    /**
     * Creates a new error status for the given ref object.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObject
     *            The ref object this exception is about.
     * @param message
     *            An error message.
     * @param result
     *            The expr for which this status is created with.
     * @return A severity error <code>ResultStatus</code> for the given ref object.
     */
    public static <T_Type> IResultStatus<T_Type> createRefObjectResultErrorStatus(RefObject refObject, String message,
        T_Type result){

        // The same result object goes both into the inner error status and into the wrapper, so
        // the two always agree.
        return (createRefObjectStatus(ResultStatus.createError(result, message), result, refObject));
    }

    /**
     * Creates a new error status for the given ref objects.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObjects
     *            The ref objects this exception is about.
     * @param message
     *            An error message.
     * @param result
     *            The expr for which this status is created with.
     * @return A severity error <code>ResultStatus</code> for the given ref object.
     */
    public static <T_Type> IResultStatus<T_Type> createRefObjectResultErrorStatus(List<RefObject> refObjects,
        String message, T_Type result){

        // The list is stored as given, and null entries are not removed here.
        return (createRefObjectsStatus(ResultStatus.createError(result, message), result, refObjects));
    }

    /**
     * Creates a new warning status for the given ref object.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObject
     *            The ref object this exception is about.
     * @param message
     *            A warning message.
     * @param result
     *            The expr for which this status is created with.
     * @return A severity warning <code>ResultStatus</code> for the given ref object.
     */
    public static <T_Type> IResultStatus<T_Type> createRefObjectResultWarningStatus(RefObject refObject, String message,
        T_Type result){

        return createRefObjectStatus(ResultStatus.createWarning(result, message), result, refObject);
    }

    /**
     * Creates a new warning status for the given ref objects.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObjects
     *            The ref objects this exception is about.
     * @param message
     *            A warning message.
     * @param result
     *            The expr for which this status is created with.
     * @return A severity warning <code>ResultStatus</code> for the given ref object.
     */
    public static <T_Type> IResultStatus<T_Type> createRefObjectResultWarningStatus(List<RefObject> refObjects,
        String message, T_Type result){

        return createRefObjectsStatus(ResultStatus.createWarning(result, message), result, refObjects);
    }

    /**
     * Constructor.
     * 
     * @param status
     *            The status for the new RefObjectResultStatus.
     * @param result
     *            The result of the expr for which this status is computed.
     * @param details
     *            A List of RefObjects to which this status refers.
     */
    public RefObjectResultStatus(IStatus status, T_Result result, List<RefObject> details){
        // The result and details are kept next to the given status; whether severity and message
        // come from status depends on DetailedResultStatus.
        super(status, result, details);
    }
}
