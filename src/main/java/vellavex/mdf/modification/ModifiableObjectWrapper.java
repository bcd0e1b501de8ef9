package vellavex.mdf.modification;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Wrapper um MDF-Objekte, um benötigte Sperren auf dem Objekten
 * abzubilden. Um Definitionen über Objekte im Modellierungsbaum darstellen zu
 * können, wird neben der reinen Objektinformation noch ein entsprechender
 * Merker für das Feature gefordert.
 * 
 *  
 */
public class ModifiableObjectWrapper {
    /**
     * Holds either an MDFObject or an MDFClass, depending on the constructor used.
     */
    private MDFFeatured mdfFeatured;
    /**
     * null means the whole object. IRequiredModifiableStatesInformation requires an empty string
     * instead of null for LOCKED_ONLY entries, so null and "" are different keys.
     */
    private String _attributeName;
    
    public ModifiableObjectWrapper(MDFObject mdfObject, String attributeName) {
        this.mdfFeatured = mdfObject;
        this._attributeName = attributeName;
    }
    
    /**
     * Whole-object wrapper. It is not equal to a wrapper made with attribute name "".
     */
    public ModifiableObjectWrapper(MDFObject mdfObject) {
        this.mdfFeatured = mdfObject;
        this._attributeName = null;
    }
    
    public ModifiableObjectWrapper(MDFClass mdfClass) {
        this.mdfFeatured = mdfClass;
        this._attributeName = null;
    }
    
    public ModifiableObjectWrapper(MDFClass mdfClass, String attributeName) {
        this.mdfFeatured = mdfClass;
        this._attributeName = attributeName;
    }
    
    /**
     * Funktion zur Ermittlung des Feature-Name, welches beim entsprechenden
     * Objekt gewonnen werden soll; ist dieses mit <code>null</code> gesetzt,
     * so gilt die Prüfung für das Gesamt-Objekt
     * 
     * @return Name für die Eigenschaft, welche beim entsprechenden Objekt
     *         behandelt werden soll
     */
    public String getAttributeName() {
        return _attributeName;
    }
    
    /**
     * Funktion zur Gewinnung des MDF-Objekts
     * 
     * @return MDF-Objekt, welches vom Wrapper beschrieben werden soll
     */
    public MDFFeatured getMdfFeatured() {
        return mdfFeatured;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object objectToCompare) {
        if (objectToCompare instanceof ModifiableObjectWrapper) {
            if (this == objectToCompare) {
                return true;
            }
            
            ModifiableObjectWrapper compareWrapper = (ModifiableObjectWrapper) objectToCompare;
            
            // Attribute names must both be null or be equal. Only after that is the wrapped object
            // compared.
            if (((this._attributeName == null) && (compareWrapper.getAttributeName() == null)) ||
                ((this._attributeName != null) && (this._attributeName.equals(compareWrapper
                        .getAttributeName())))) {
                // Two wrappers with null mdfFeatured are never equal unless they are the same
                // instance, even though their hash codes match.
                if (this.mdfFeatured != null) {
                    return this.mdfFeatured.equals(compareWrapper.getMdfFeatured());
                }
            }
            
            return false;
        } else {
            return false;
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int primaryHash = 31;
        int hashValue = 1;
        // A null part is skipped instead of mixed in. A wrapper with only mdfFeatured set hashes
        // as 31 + featured.hashCode(), and one with only the attribute "a" hashes as 31 +
        // "a".hashCode().
        if (this._attributeName != null) {
            hashValue = primaryHash * hashValue + this._attributeName.hashCode();
        }
        if (this.mdfFeatured != null) {
            hashValue = primaryHash * hashValue + this.mdfFeatured.hashCode();
        }
        return hashValue;
    }
    
    public MDFOutermostPackage getOutermostPackage() {
        // Throws NullPointerException if the wrapper was built with a null object.
        return this.mdfFeatured.mdfGetOutermostPackage();
    }
}
