package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Base class for all kinds of refused actions involving a dedicated feature of
 * an {@link MDFObject}. All these events provide the feature name as source of
 * the event call.
 * 
 */
public abstract class AbstractMDFRefusedFeatureAction extends AbstractMDFFeaturedRefusedActionEvent {
    private static final long serialVersionUID = -9018649614159469608L;

    /**
     * May be null, so the feature part of the object-feature-action triple is optional.
     */
    private String _feature;

    /**
     * Instantiates a new refused action event for the given feature name.
     * 
     * @param source
     *            the MDFObject involved in this refused action.
     * @param featureName
     *            the name of the feature
     */
    public AbstractMDFRefusedFeatureAction(MDFObject source, String featureName) {
        super(source);
        _feature = featureName;
    }

    /**
     * Retrieves the name of the feature as source of this refused action event.
     * Therefore AbstractMDFRefusedFeatureActions can be considered to be
     * tripples: object-feature-action, with the featurename of course being
     * optional.
     * 
     * @return String holding the name of the feature.
     */
    public String getFeature() {
        return _feature;
    }

    /**
     * Appends the feature after '#'; a missing feature prints as "null".
     */
    public String toString() {
        return super.toString() + "#" + getFeature();
    }
}
