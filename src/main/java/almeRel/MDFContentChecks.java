package almeRel;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Generic checks on content.
 */
public class MDFContentChecks {

	
	/**
	 * This method will traverse a collection of  refObjects or mdfObjects checking if one of the elements
	 * contains invisible content
	 * 
	 * @param refObjects - collection of  refObjects or mdfObjects to check
	 * @return - true if one of the objects or their contents contains invisible content
	 */
    public static boolean containsInvisibleContent(Collection<? extends RefObject> refObjects) {

        // An empty collection has no content to inspect, and skipping it keeps the first-element
        // lookup below from failing.
        if (refObjects.size() < 1) {
            return false;
        }
        RefObject refObject = refObjects.iterator().next();

        // The traversal hint goes to the database of the first object's outermost package only, so
        // all objects are expected to share that package.
        if (refObject instanceof MDFObject) {
            MDFObject object = (MDFObject)refObject;
            object.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(object);
        }

        // Nested objects are dropped so each subtree is walked once from its root; the recursion
        // below still reaches the children.
        Collection<MDFObject> objects = MDFObjectUtil.getRootsOfDisjunctSubtreesAndDeleteChilds((Collection<MDFObject>) refObjects);
        for (MDFObject object : objects) {

            if (isInvisibleContent(object)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recursive depth-first check that stops at the first element reporting invisible element
     * contents.
     */
    public static boolean isInvisibleContent(MDFObject object) {

        if (object.mdfContainsInvisbleElementContents()) {
            return true;
        }

        for (MDFObject element : object.mdfGetElementContents() ) {
            if (isInvisibleContent(element)) {
                return true;
            }
        }

        return false;

    }

}
