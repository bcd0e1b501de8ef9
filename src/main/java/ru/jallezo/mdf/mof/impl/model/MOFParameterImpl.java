/*
 * Repository-backed Parameter. It adds direction and multiplicity to the inherited typed-element
 * features, and each one is read and written through its own MOFFeature slot. The ParameterClass
 * proxy is fetched lazily and cached per instance.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.DirectionKind;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Parameter;
import javax.jmi.model.ParameterClass;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Parameter.
 */
public class MOFParameterImpl extends MOFTypedElementImpl implements Parameter
{
	public MOFParameterImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public DirectionKind getDirection()
	{
		// The cast throws ClassCastException if the slot holds anything other than a
		// DirectionKind.
		return (DirectionKind) get(MOFFeature.DIRECTION);
	}

	public void setDirection(DirectionKind value)
	{
		set(MOFFeature.DIRECTION, value);
	}

	public MultiplicityType getMultiplicity()
	{
		// Uses the P_MULTIPLICITY slot. A MultiplicityType read from XMI is the
		// MOFMultiplicityTypeImpl that the reader builds from lower, upper, isOrdered and
		// isUnique.
		return (MultiplicityType) get(MOFFeature.P_MULTIPLICITY);
	}

	public void setMultiplicity(MultiplicityType value)
	{
		set(MOFFeature.P_MULTIPLICITY, value);
	}

	public Class mdfGetInterfaceClass()
	{
		return Parameter.class;
	}

	private MDFClass cachedMetaClass;

	public RefClass refGetClass()
	{
		// Asks the repository once and reuses the result on later calls.
		if (cachedMetaClass == null) {
			cachedMetaClass = (MDFClass) repository.getMetaObject(ParameterClass.class);
		}
		return cachedMetaClass;
	}
}
