package javax.jmi.reflect;

import java.util.Collection;

/**
 * The base interface from which all proxy interfaces for MOF classes, associations, and structure extend from.
 * This base interface contains operations that provide reflective identity, package access, and
 * common object behavior.<P><B>5.3.1 - RefBaseObject</b>
 */
public interface RefBaseObject
{
    /**
     * Returns an interface to the meta object that describes the the meta type of
     * this object. This interface allows navigation up the meta object
     * hierarchy to access and modify data that relies on the immediately enclosing
     * object for scoping and classification.
     *
     * @return the meta object associated with this object.
     */
    public RefObject refMetaObject();

    /**
     * Returns an interface to the enclosing package in the MOF hierarchy. The package
     * is the immediate container in the containment hierarchy; i.e., packages and associations that are
     * defined on the top level of a package are defined in the outermost package.
     *
     * @return an interface that allows access to the outermost package that the object is in
     *
     */
    public RefPackage refImmediatePackage();

    /**
     * @return an interface that allows access to the outermost package that the object is in.
     */
    public RefPackage refOutermostPackage();

    /**
     * Returns a system-wide, globally unique identifier. The refMofId is not
     * guaranteed to be stable between two invocations so it can not be used to
     * identify objects across invocations of a program or runtime environment.
     *
     * @return a String that represents the globally unique MOF specific identifier for
     * the object.
     */
    public java.lang.String refMofId();


    /**
     * Verifies that the object meets all constraints implied by the metadata.
     * @param yForDeep Flag describing whether or not all composite contained
     * objects are to be checked as well.
     *
     * @return a Collection containing all constraints that have been violated.
     * No exception is raised since an exception is caught by a Collection containing
     * an empty java.util.Collection.
     */
    public java.util.Collection refVerify(boolean yForDeep);

    /**
     * Redeclared here only to make the contract explicit; it adds no new behaviour.
     */
    public boolean equals(java.lang.Object obj);
    
    /**
     * Must stay consistent with equals so these objects work correctly as hash keys.
     */
    public int hashCode();

    /**
     * Returns a String containing the text of the advanced name property
     * for the NLS instance corresponding to the current default locale.<p>
     *
     * @return locale-specific string containing the advanced name of this element
     */
    public String refNLSName();

    /**
     * Returns a String containing the text of the advanced name property
     * for the NLS instance corresponding to the given locale.<p>
     *
     * @param yLocale identifier of the locale for which the textual
     * information should be returned. Examples for can be found in the
     * ISO 639 [ISO639] and ISO 3166 [ISO3166] specification sets.
     *
     * @return locale-specific string containing the advanced name of this element
     */
    public String refNLSName(String yLocale);

    /**
     * Returns a String containing localised text obtained from the advanced name or
     * the comment of this element.
     *
     * @param labelKind {@link DirectionEnum#FORWARD} refers to the
     *      advanced name or Comment, 
     *      {@link DirectionEnum#BACKWARD} refers to the corresponding comment.
     * 
     * @return the locale-specific text associated with this element based
     *      on the labeling kind which corresponds to <CODE>nName</CODE>
     *      or if the advanced name property is not available for the element
     *      or if the text for a locale is not available, then an empty
     *      String is returned.
     */
    public String refNLSName(RefEnum labelKind);
    
    /**
     * Returns a String containing localised text obtained from the advanced name or
     * the comment of this element.
     *
     * @param labelKind the labeling kind of the requested text.
     *
     * @param direction {@link DirectionEnum#FORWARD} or {@link DirectionEnum#BACKWARD}
     *      direction of the requested text.
     *
     * @return the locale-specific text associated with this element based
     *      on the labeling kind which corresponds to <CODE>nName</CODE>
     *      or if the advanced name property is not available for the element
     *      or if the text for a locale is not available, then an empty
     *      String is returned.
     */
    public String refNLSName(RefEnum labelKind, DirectionEnum direction);

    /**
     * Returns a String containing localised text obtained from the advanced name or
     * the comment of this element.
     *
     * @param labelKind {@link DirectionEnum#FORWARD} refers to the
     *      advanced name or Comment, 
     *      {@link DirectionEnum#BACKWARD} refers to the corresponding comment.
     *
     * @param yLocale identifier of the locale for which the textual
     * information should be returned. Examples for can be found in the
     * ISO 639 [ISO639] and ISO 3166 [ISO3166] specification sets.
     *
     * @return the locale-specific text associated with this element based
     *      on the labeling kind which corresponds to <CODE>nName</CODE>
     *      or if the advanced name property is not available for the element
     *      or if the text for a locale is not available, then an empty
     *      String is returned.
     */
    public String refNLSName(String yLocale, DirectionEnum labelKind);
}
