/*
 * Exposes the CanRaise association through typed JMI methods that forward to the generic link
 * operations, with the operation as end one and the exception as end two.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.CanRaise;
import javax.jmi.model.MofException;
import javax.jmi.model.Operation;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The MOF association CanRaise (Operation.exceptions); the operations of an exception are
 * searched.
 */
public class MOFCanRaiseImpl extends MOFAssociationProxyImpl implements CanRaise
{
	public MOFCanRaiseImpl(MDFOutermostPackageImpl outermostPackage)
	{
		// Only the operation side names a reference (exceptions); the seventh argument is null, so
		// MofException has no reference back to its operations.
		super(outermostPackage, "CanRaise", "operation", Operation.class, "exceptions", "except", MofException.class, null);
	}

	public boolean exists(Operation operation, MofException except)
	{
		return linkExists(operation, except);
	}

	public Collection getOperation(MofException except)
	{
		return end1Of(except);
	}

	public List getExcept(Operation operation)
	{
		// The exceptions of an operation come back as a List, so end two is treated as ordered.
		return (List) end2Of(operation);
	}

	public boolean add(Operation operation, MofException except)
	{
		return addLink(operation, except);
	}

	public boolean remove(Operation operation, MofException except)
	{
		return removeLink(operation, except);
	}
}
