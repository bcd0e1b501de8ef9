package vellavex.mdf.util;

import vellavex.utilities.status.MultiDetailedResultStatus;
import vellavex.utilities.status.MultiResultStatus;

import java.util.List;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;

/**
 * Contains some utility methods for creating a
 * MultiRefObjectResultStatus.
 */
public class MultiRefObjectResultStatus<T_Result>
    extends MultiDetailedResultStatus<T_Result, List<? extends RefObject>>{

    /**
     * Constructor.
     * 
     * @param pluginId
     *            The id of the plugin creating this status.
     * @param severity
     *            Indicates the severity of the problems described in this
     *            object.
     * @param children
     *            Descriptions of the problems that make up this problem.
     * @param message
     *            A text message describing the general problems embodied by this status.
     * @param throwable
     *            An exception describing one of the failures.
     * @param details
     *            The list of the ref objects to which this status applies.
     */
    public MultiRefObjectResultStatus(String pluginId, int severity, IStatus[] children, String message,
        Throwable throwable, List<RefObject> details){
        // The constructors accept only List<RefObject>, while the superclass detail type is List<?
        // extends RefObject>, so lists of subtypes must be copied or converted first.
        super(pluginId, severity, children, message, throwable, details);
    }

    /**
     * Constructor.
     * 
     * @param pluginID
     *            The id of the plugin creating this status.
     * @param severity
     *            Indicates the severity of the problems described in this
     *            object.
     * @param children
     *            Descriptions of the problems that make up this problem.
     * @param message
     *            A text message describing the general problems embodied by this status.
     * @param throwable
     *            An exception describing one of the failures.
     * @param expr
     *            The result of the expr for which this status is created.
     * @param details
     *            The list of the ref objects to which this status applies.
     */
    public MultiRefObjectResultStatus(String pluginID, int severity, IStatus[] children, String message,
        Throwable throwable, T_Result expr, List<RefObject> details){
        super(pluginID, severity, children, message, throwable, expr, details);
    }

    /**
     * Constructor.
     * 
     * @param pluginID
     *            The id of the plugin creating this status.
     * @param severity
     *            Indicates the severity of the problems described in this
     *            object.
     * @param message
     *            A text message describing the general problems embodied by this
     *            status.
     * @param throwable
     *            An exception describing one of the failures.
     * @param details
     *            The list of the ref objects to which this status applies.
     */
    public MultiRefObjectResultStatus(String pluginID, int severity, String message, Throwable throwable,
        List<RefObject> details){
        super(pluginID, severity, message, throwable, details);
    }

    /**
     * Constructor.
     * 
     * @param pluginID
     *            The id of the plugin creating this status.
     * @param severity
     *            Indicates the severity of the problems described in this
     *            object.
     * @param message
     *            A text message describing the general problems embodied by this status.
     * @param throwable
     *            An exception describing one of the failures.
     * @param expr
     *            The result of the expr for which this status is created.
     * @param details
     *            The list of the ref objects to which this status applies.
     */
    public MultiRefObjectResultStatus(String pluginID, int severity, String message, Throwable throwable, T_Result expr,
        List<RefObject> details){
        super(pluginID, severity, message, throwable, expr, details);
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
     * @param children
     *            A array of other ResultStatus used to specify subexceptions
     *            the error is based on.
     * @return A severity error <code>ResultStatus</code> for the given ref object.
     */
    public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultErrorStatus(RefObject refObject,
        String message, IStatus... children){

        // A null refObject gives an empty detail list, not a list that holds null.
        return createMultiRefObjectResultStatus(RefObjectResultStatusUtil.convertToRefObjectList(refObject),
            IStatus.ERROR, message, children);
    }

    /**
     * Creates a new error status for the given ref objects which takes the given
     * <code>ResultStatus</code> as exception to describe why this exception is
     * thrown.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObjects
     *            The ref objects this exception is about.
     * @param message
     *            An error message.
     * @param children
     *            A array of other ResultStatus used to specify subexceptions
     *            the error is based on.
     * @return A severity error <code>ResultStatus</code> for the given ref objects.
     */
    public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultErrorStatus(List<RefObject> refObjects,
        String message, IStatus... children){

        // The list is passed on as given; unlike the single-object overloads, it is not filtered
        // for null entries.
        return createMultiRefObjectResultStatus(refObjects, IStatus.ERROR, message, children);
    }

    /**
     * Creates a new warning status for the given ref objects which takes the
     * given <code>ResultStatus</code> as exception to describe why this exception
     * is thrown.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObjects
     *            The ref objects this exception is about.
     * @param message
     *            A warning message.
     * @param children
     *            A array of other ResultStatus used to specify subexceptions
     *            the error is based on.
     * @return A severity warning <code>ResultStatus</code> for the given ref objects.
     */
    public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultWarningStatus(
        List<RefObject> refObjects, String message, IStatus... children){

        return createMultiRefObjectResultStatus(refObjects, IStatus.WARNING, message, children);
    }

    /**
     * Creates a new warning status for the given ref object which takes the given
     * <code>MultiResultStatus</code> as exception to describe why this exception is
     * thrown.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObject
     *            The ref object this exception is about.
     * @param message
     *            A warning message.
     * @param children
     *            A array of other ResultStatus used to specify subexceptions
     *            the error is based on.
     * @return A severity warning <code>ResultStatus</code> for the given ref object.
     */
    public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultWarningStatus(RefObject refObject,
        String message, IStatus... children){

        return createMultiRefObjectResultStatus(RefObjectResultStatusUtil.convertToRefObjectList(refObject),
            IStatus.WARNING, message, children);
    }

    /**
     * Creates a new info status for the given ref objects which takes the given
     * <code>MultiResultStatus</code> as exception to describe why this exception is
     * thrown.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObjects
     *            The ref objects this exception is about.
     * @param message
     *            An info message.
     * @param children
     *            A array of other ResultStatus used to specify subexceptions
     *            the error is based on.
     * @return A severity OK <code>ResultStatus</code> for the given ref objects.
     */
    public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultOKStatus(List<RefObject> refObjects,
        String message, IStatus... children){

        // Severity OK is used even though the status may carry children; what a multi status
        // reports overall for its children depends on MultiDetailedResultStatus.
        return createMultiRefObjectResultStatus(refObjects, IStatus.OK, message, children);
    }

    /**
     * Creates a new info status for the given ref object which takes the given
     * <code>MultiResultStatus</code> as exception to describe why this exception is
     * thrown.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObject
     *            The ref object this exception is about.
     * @param message
     *            An info message.
     * @param children
     *            A array of other ResultStatus used to specify subexceptions
     *            the error is based on.
     * @return A severity OK <code>ResultStatus</code> for the given ref objects.
     */
    public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultOKStatus(RefObject refObject,
        String message, IStatus... children){

        return createMultiRefObjectResultStatus(RefObjectResultStatusUtil.convertToRefObjectList(refObject), IStatus.OK,
            message, children);
    }

    /**
     * Utility method that creates a MultiResultStatus for the given IResultStatuses
     * and detail list.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param refObjects
     *            The detail list containing all detailed variable bindings.
     * @param severity
     *            The severity of this status.
     * @param description
     *            The description of this status.
     * @param children
     *            The child statuses of this status.
     * @return A MultiResultStatus for the given results.
     */
    public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultStatus(List<RefObject> refObjects,
        int severity, String description, IStatus... children){

        // Every status built by these helpers carries the plugin id "vellavex.mdf" and a null
        // throwable, so all failure detail must come from the message and the children.
        return new MultiRefObjectResultStatus<T_Type>("vellavex.mdf", severity, children, description, null,
            refObjects);
    }

    /**
     * Utility method that creates a MultiResultStatus for the given IResultStatuses,
     * detail list and result.
     * 
     * @param <T_Type>
     *            The type of the result expr of this status.
     * @param severity
     *            The severity of this status.
     * @param description
     *            The description of this status.
     * @param children
     *            The child statuses of this status.
     * @param details
     *            The detail list containing all detailed variable bindings.
     * @param result
     *            The result of this status.
     * @return A MultiResultStatus for the given results.
     */
    @SuppressWarnings("javadoc")
    public static <T_Type> MultiResultStatus<T_Type> createMultiRefObjectResultStatusWithResult(
        List<RefObject> details, int severity, String description, T_Type result, IStatus... children){

        // This differs from createMultiRefObjectResultStatus only by passing the result to the
        // constructor that takes expr, so the status carries a result value as well.
        return new MultiRefObjectResultStatus<T_Type>("vellavex.mdf", severity, children, description, null,
            result, details);
    }
}
