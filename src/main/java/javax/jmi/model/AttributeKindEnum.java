package javax.jmi.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The attribute kinds; the label of a constant is its lower-case name (VERSION_ATTRIBUTE is
 * "version_attribute"), the form the XMI of a metamodel carries.
 */
public enum AttributeKindEnum implements AttributeKind {
	VERSION_ATTRIBUTE,
	CONFIGURATION_ATTRIBUTE,
	NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE,
	NON_FINALIZABLE_VERSION_ATTRIBUTE,
	UUID_ATTRIBUTE,
	XMIID_ATTRIBUTE,
	ELEMENT_ATTRIBUTE;

	/**
	 * Every constant returns the same unmodifiable list.
	 */
	private static final List<String> typeName = Collections.unmodifiableList(Arrays.asList("Model", "AttributeKind"));

	@Override
	public List refTypeName() {
		return typeName;
	}

	@Override
	public String toString() {
		// forName matches against this label, so changing it breaks reading labels from
		// metamodels.
		return name().toLowerCase();
	}

	/**
	 * Returns the constant with the given label, or null when there is none.
	 */
	public static AttributeKindEnum forName(String label) {
		for (AttributeKindEnum kind : values()) {
			if (kind.toString().equals(label)) {
				return kind;
			}
		}
		// Matching is case-sensitive: "VERSION_ATTRIBUTE" gives null.
		return null;
	}
}
