package vellavex.mdf.util;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.reflect.RefObject;

/**
 * Contains some utility methods for creating a objects of the class
 * <code>RefObjectResultStatus</code>.
 */
public class RefObjectResultStatusUtil{

    /**
     * Creates a list of RefObjects from a single object.
     * 
     * @param refObject
     *            The ref object.
     * @return Returns a list with only one entry, i.e. refObject, or an empty list
     *         if refObject is null.
     */
    public static List<RefObject> convertToRefObjectList(RefObject refObject){

        // A new mutable list is returned on every call, so callers may add to it freely.
        List<RefObject> result = new ArrayList<RefObject>();
        if (refObject != null){
            result.add(refObject);
        }
        return result;
    }

    /**
     * Creates a list of RefObjects from a list of objects.
     * 
     * @param refObjects
     *            A list of ref objects.
     * @return Returns a List with the ref objects; ref objects that are null in
     *         the input cause no entries in the output.
     */
    public static List<RefObject> convertToRefObjectList(RefObject... refObjects){

        // The varargs form drops null elements, and an empty call gives an empty list. Passing a
        // null array itself throws NullPointerException in the loop.
        List<RefObject> result = new ArrayList<RefObject>();
        for (RefObject refObject : refObjects){
            if (refObject != null){
                result.add(refObject);
            }
        }
        return result;
    }
}
