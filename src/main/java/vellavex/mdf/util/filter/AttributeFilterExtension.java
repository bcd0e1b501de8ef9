package vellavex.mdf.util.filter;

import vellavex.utilities.ObjectUtils;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Filters the input {@link RefObject}s if the attribute name equals the value set in the constructor.
 */
public class AttributeFilterExtension extends AbstractFilterExtension {

    /**
     * Attribute name looked up on each object through MDFObjectUtil.
     */
    protected String _attributeName;

    protected Object _valueToCheck;

    /**
     * Constructor.
     * 
     * @param attributeName
     *            The attribute name to check.
     * @param value
     *            The value which the attribute must have. If not, the object is removed from the collection.
     */
    public AttributeFilterExtension(String attributeName, Object value) {
        _attributeName = attributeName;
        _valueToCheck = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RefObject filter(RefObject original) {
        // The cast requires every filtered element to be an MDFObject; any other RefObject causes
        // a ClassCastException.
        MDFObject obj = (MDFObject)original;
        Object value = MDFObjectUtil.getAttributeValueFromMDFObject(obj, _attributeName);
        // The object is kept only when the attribute value equals the configured value. A null
        // expected value matches a null attribute, assuming equalsSafely handles nulls.
        if (isValid(value)) {
            return original;
        } else {
            return null;
        }
    }

    /**
     * Checks whether the given attribute value equals the expected value.
     */
    protected boolean isValid(Object objectToCheck) {
        // The expected value is the first argument, so its equality rule decides the comparison.
        if (ObjectUtils.equalsSafely(_valueToCheck, objectToCheck)) {
            return true;
        }
        return false;
    }

}
