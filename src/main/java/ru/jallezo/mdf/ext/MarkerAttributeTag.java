/*
 * Describes one marker attribute by its name, with flags for reset on new, initial value and
 * propagation to the parent, plus the usage kinds, attribute or relation, it applies to. Identity
 * rests on the marker name alone: hashCode and equals use only that name, so tags with equal names
 * count as equal even when their flags or usages differ.
 */
package ru.jallezo.mdf.ext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;

public class MarkerAttributeTag {

	public enum MarkerAttributeUsage {
		ATTRIBUTE, 
		RELATION;
	}
	
	private final String marker;
	/**
	 * Stays null until the first addUsage call.
	 */
	private Set<MarkerAttributeUsage> usages = null;
	private boolean resetOnNew;
	private boolean initialValue;
	private boolean propagateToParent;
	
	public MarkerAttributeTag (String marker) {
		this.marker = marker;
	}
	
	public String getMarker () {
		return marker;
	}
	
	public void setResetOnNew(boolean resetOnNew) {
		this.resetOnNew = resetOnNew;
	}

	public void setInitialValue(boolean initialValue) {
		this.initialValue = initialValue;
	}
	
	public boolean isResetOnNew() {
		return resetOnNew;
	}
	
	public boolean getInitialValue () {
		return initialValue;
	}
	
	/**
	 * Precondition: call only after at least one addUsage, since Collections.unmodifiableSet
	 * throws a NullPointerException on the null field.
	 */
	public Set<MarkerAttributeUsage> getUsages () {
		return Collections.unmodifiableSet(usages);
	}
	
	public void setPropagateToParent (boolean propagateToParent) {
		this.propagateToParent = propagateToParent;
	}
	
	public boolean isPropagateToParent () {
		return propagateToParent;
	}
	
	public void addUsage (MarkerAttributeUsage usage) {
		if (usages == null)
			usages = new HashSet<MarkerAttributeUsage> (2);
		usages.add (usage);
	}

	@Override
	public int hashCode() {
		// Hashing only the marker keeps hashCode consistent with equals, which compares only
		// marker names.
		return marker.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Equality is checked against MarkerAttributeTag and GenMarkerAttributeTag by marker name.
		if (other instanceof MarkerAttributeTag)
			return marker.equals(((MarkerAttributeTag) other).getMarker());
		if (other instanceof GenMarkerAttributeTag)
			return marker.equals(((GenMarkerAttributeTag) other).getMarker());
		return false;
	}
	
	
}
