package vellavex.mdf.util.filter;

import javax.jmi.reflect.RefObject;

/**
 * This filter can be used to reduce the returned objects by a given type value. The
 * result of this filter is not type safe, so this filter is intended to use in other
 * (typed filter).
 * 
 */
public class TypeFilter extends AbstractFilterExtension {

    private Class<?> targetType;

    public TypeFilter(Class<?> targetType) {
        this.targetType = targetType;
    }

    @Override
    protected RefObject filter(RefObject original) {
        // Uses the runtime class, so subclasses and implementations of targetType pass.
        if (targetType.isAssignableFrom(original.getClass())) {
            return original;
        }
        return null;
    }

}
