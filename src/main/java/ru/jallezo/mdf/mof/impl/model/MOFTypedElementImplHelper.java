/*
 * Adds to TypedElement the numbered type accessors and reverse-link hooks, so MOFTypedElementImpl
 * can move a type from another object by this interface alone.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Classifier;
import javax.jmi.model.TypedElement;

public interface MOFTypedElementImplHelper extends TypedElement  {
	Classifier getType107();
	void setType107(Classifier classifier);
	void internalRefByType107( Classifier value );
	void internalUnrefByType107( Classifier value );
}
