/*
 * A MarkerAttributeTag extended with a link back to the source tag it was parsed from and a map of
 * display texts keyed by language code, such as "de" or "en".
 */
package ru.jallezo.mdf.generator.markerattributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MarkerAttributeTag;

public class GenMarkerAttributeTag<T> extends MarkerAttributeTag {
    
    private T mofTag;
    
    /**
     * Adding the same language code again replaces the earlier text.
     */
    private Map<String,String> nls = new HashMap<String,String>();
    
    public GenMarkerAttributeTag(String name) { super(name); }
    
    public T getMofTag()
    {
        return mofTag;
    }

    public void setMofTag(T mofTag)
    {
        this.mofTag = mofTag;
    }
    
    public void addNLS(String type, String nls) {
        this.nls.put(type, nls);
    }
    
    public Map<String,String> getNLS() {
        // Callers get a read-only view that still reflects later addNLS calls.
        return Collections.unmodifiableMap(nls);
    }

}
