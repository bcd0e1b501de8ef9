package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.Classifier;
import javax.jmi.model.TypedElement;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Repository-backed Classifier: the other end of TypedElement.type, the typed elements, under
 * feature id 108.
 */
public abstract class MOFClassifierImpl extends MOFGeneralizableElementImpl implements Classifier
{
	public MOFClassifierImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	public List getTypedElements108()
	{
		// The typed elements whose type is this classifier.
		return getList(MOFFeature.TYPED_ELEMENTS);
	}

	/**
	 * Called from the typed element side; adds without going back to it.
	 */
	public void internalRefByTypedElements108(TypedElement element)
	{
		// Updates only this side. The typed element that calls it keeps its own type feature.
		internalRef(MOFFeature.TYPED_ELEMENTS, element);
	}

	public void internalUnrefByTypedElements108(TypedElement element)
	{
		// Counterpart of internalRefByTypedElements108; it also leaves the typed element side
		// alone.
		internalUnref(MOFFeature.TYPED_ELEMENTS, element);
	}

	public Class mdfGetInterfaceClass()
	{
		return Classifier.class;
	}
}
