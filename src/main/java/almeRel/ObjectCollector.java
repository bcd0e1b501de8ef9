package almeRel;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A Helper class that is able to collect children from a given object. It is able to filter
 * depending on if the type or a subtype of the object is demanded. The search can go into recursion
 * or just search in the children.
 * 
 */
public class ObjectCollector {
    private String typeName;
    private boolean matchSubtypes;
    private boolean recursive;
    
    /**
     * Constructor to setup a new type of ObjectCollector. 
     * @param typeName the name of the type which you want to search for.
     * @param matchSubtypes if subtypes of the supplied type should be included into the search.
     * @param recursive if the search for a searched type should be continued in the children.
     */
    public ObjectCollector(String typeName, boolean matchSubtypes, boolean recursive){
        this.typeName = typeName;
        this.matchSubtypes = matchSubtypes;
        this.recursive = recursive;
    }
    
    /**
     * It creates a collection of found objects depending on the search model supplied in the constructor.
     * @param object the object as root for the search on the children.
     * @return a list containing all found objects of the search model.
     */
    public List<MDFObject> collectObjects(final MDFObject object){
        if(object == null){
            return Collections.emptyList();
        }
        
        List<MDFObject> result = new ArrayList<MDFObject>();
        
        // Optimize storage if there is direct hierarchical access on it.
        object.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(object);
        
        // Start searching for the elements
        collectChildren(object, result);
        
        return result;
    }
    
    // collects the children of an element.
    private void collectChildren(final MDFObject object, Collection<MDFObject> result){
        Set<MDFObject> children = object.mdfGetElementContents();
        for (Object child : children) {
            // Skips non-model contents, and does not descend into them.
            if(!(child instanceof MDFObject)){
                continue;
            }
            MDFObject mdfChild = (MDFObject) child;
            
            if(matchSubtypes){
                if(MDFObjectUtil.isSubtypeOf(mdfChild, typeName)){
                    result.add(mdfChild);
                }
            } else {
                // Exact match compares the fully qualified class name with the type name.
                MofClass klass = MDFObjectUtil.getTypeClass(mdfChild);
                if(klass.getName().equals(typeName)){
                    result.add(mdfChild);
                }
            }
            // Recursion runs whether or not the child matched, so matching descendants below a
            // match are collected too, parents before children.
            if(recursive){
                collectChildren(mdfChild, result);
            }
        }
    }
}
