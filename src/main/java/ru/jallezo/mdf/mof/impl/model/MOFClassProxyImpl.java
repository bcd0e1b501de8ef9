package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;
import javax.jmi.reflect.WrongSizeException;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Shared part of the MOF class proxies: creates instances through the repository, answers the
 * reflective queries and gathers the extent of the class and its subclasses. A proxy declares no
 * class-level features, structs or enums of its own.
 */
public abstract class MOFClassProxyImpl extends MDFClassImpl
{
	private final String mofName;
	private final Class<?> instanceInterface;

	protected MOFClassProxyImpl(MDFOutermostPackageImpl outermostPackage, String mofName, Class<?> instanceInterface)
	{
		super(outermostPackage);
		this.mofName = mofName;
		this.instanceInterface = instanceInterface;
	}

	/**
	 * Names of the features the full create method sets, in parameter order; none for a class
	 * without one.
	 */
	protected String[] mdfGetCreateFeatures()
	{
		// With none, refCreateInstance accepts only an empty argument list. Any other count throws
		// WrongSizeException.
		return new String[0];
	}

	/**
	 * Creates an instance and sets the create features to the given values, in order.
	 */
	protected final MDFObject createInstance(Object[] values)
	{
		// values.length must not exceed the number of create features, or indexing features throws
		// ArrayIndexOutOfBoundsException.
		MDFObject element = repository.create(instanceInterface);
		String[] features = mdfGetCreateFeatures();
		for (int i = 0; i < values.length; i++) {
			element.mdfSetValue(features[i], values[i]);
		}
		return element;
	}

	/**
	 * Accepts no arguments, or one value for each create feature in their order; any other count
	 * throws WrongSizeException. An abstract class has no instances and throws for any count.
	 */
	public RefObject refCreateInstance(List args)
	{
		if (args == null)
			throw new NullPointerException();
		// The abstract check comes before the size check, so even an empty list throws for an
		// abstract class.
		if (MOFModelPackageImpl.getImplementationClass(instanceInterface) == null)
			throw new UnsupportedOperationException(mofName + " is abstract");
		// An empty list creates an instance with no features set, the same as the no-argument
		// create method.
		if (args.size() == 0)
			return repository.create(instanceInterface);
		// For example, Attribute has 7 create features, so a list of 3 throws WrongSizeException.
		if (args.size() != mdfGetCreateFeatures().length)
			throw new WrongSizeException(null);
		// The list order is the feature order; values are matched by index.
		return createInstance(args.toArray());
	}

	public RefStruct refCreateStruct(String structName, List args)
	{
		if (structName == null)
			throw new NullPointerException();
		// A proxy declares no structs, so any non-null name is a type mismatch.
		throw new TypeMismatchException(null, null, null);
	}

	public RefStruct refCreateStruct(RefObject struct, List args)
	{
		if (struct == null)
			throw new NullPointerException();
		throw new TypeMismatchException(null, null, null);
	}

	public RefEnum refCreateEnum(String enumName, String label)
	{
		if (enumName == null)
			throw new NullPointerException();
		// A proxy declares no enums either, so any non-null name is a type mismatch.
		throw new TypeMismatchException(null, null, null);
	}

	public RefEnum refCreateEnum(RefObject enumType, String label)
	{
		if (enumType == null)
			throw new NullPointerException();
		throw new TypeMismatchException(null, null, null);
	}

	public Object refGetValue(String name)
	{
		// Reflective access goes straight to the MDF features with no name check here.
		return mdfGetValue(name);
	}

	public void refSetValue(String name, Object value)
	{
		mdfSetValue(name, value);
	}

	public Object refInvokeOperation(RefObject operation, List args)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public Object refInvokeOperation(String operation, List args)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	/**
	 * Every MOF class proxy lives directly in the ModelPackage, which is also the outermost
	 * package.
	 */
	public RefPackage refOutermostPackage()
	{
		// Every MOF class proxy lives directly in the ModelPackage, which is also the outermost
		// package.
		return (ModelPackage) repository.getMetaObject(ModelPackage.class);
	}

	public RefPackage refImmediatePackage()
	{
		return (ModelPackage) repository.getMetaObject(ModelPackage.class);
	}

	public String mdfGetMofName()
	{
		return mofName;
	}

	public String refMofId()
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public Class mdfGetInstanceInterfaceClass()
	{
		return instanceInterface;
	}

	/**
	 * The proxy interface, which each proxy implements as its only direct interface.
	 */
	public Class mdfGetInterfaceClass()
	{
		// A subclass that declares no interface of its own would make this throw
		// ArrayIndexOutOfBoundsException.
		return getClass().getInterfaces()[0];
	}

	public void mdfAddValueBefore(String featureName, Object value, Object featureElement)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public void mdfModifyValue(String featureName, Object value, Object newValue)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public Object mdfInvokeOperation(String operationName, List args)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	private Collection allOfTypeCollection;

	/**
	 * The instances of this class and of all its subclasses: the union of the extents of every
	 * concrete MOF class whose instances are of this class's type. Built once, it follows the
	 * extents as they change.
	 */
	public Collection refAllOfType()
	{
		// The set of proxies is fixed on the first call. Only the extents behind them change
		// afterwards.
		if (allOfTypeCollection == null) {
			List proxies = new ArrayList();
			for (Class<?> proxyInterface : MOFModelPackageImpl.getClassProxyInterfaces()) {
				MDFClass proxy = (MDFClass) repository.getMetaObject(proxyInterface);
				// Takes this class's own proxy and every proxy whose instance interface extends
				// it. For Classifier, that includes the Association and CollectionType proxies.
				if (instanceInterface.isAssignableFrom(proxy.mdfGetInstanceInterfaceClass()))
					proxies.add(proxy);
			}
			allOfTypeCollection = new MDFAllTypeCollection(proxies);
		}
		return allOfTypeCollection;
	}
}
