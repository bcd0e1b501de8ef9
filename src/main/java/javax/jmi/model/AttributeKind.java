package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * Kind of an attribute in the extended MOF: how its value is versioned and configured.
 */
public interface AttributeKind extends RefEnum {
}
