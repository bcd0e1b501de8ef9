/*
 * Relation descriptor that adds an IMDFComplexTypeEvaluator to MDFRelationInfo. Each constructor
 * passes its other arguments unchanged to the matching superclass constructor and stores the
 * evaluator. The class and four of its constructors are deprecated; the one taking an int kind,
 * marker attribute infos and an inverse type is not.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.generator.jmi.IMDFComplexTypeEvaluator;

@Deprecated
public class MDFComplexTypeRelationInfo extends MDFRelationInfo {
	
	/**
	 * Assigned once by every constructor; it is null if the caller passes null.
	 */
	private final IMDFComplexTypeEvaluator complexTypeEvaluator;

	@Deprecated
	public MDFComplexTypeRelationInfo(short kind, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(kind);
		this.complexTypeEvaluator = complexTypeEvaluator;
	}

	@Deprecated
	public MDFComplexTypeRelationInfo(short kind, String typeName, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(kind, typeName);
		this.complexTypeEvaluator = complexTypeEvaluator;
	}

	@Deprecated
	public MDFComplexTypeRelationInfo(short kind, String typeName, String mofName, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(kind, typeName, mofName);
		this.complexTypeEvaluator = complexTypeEvaluator;
	}

	@Deprecated
	public MDFComplexTypeRelationInfo(String ns, String value, short syntaxivKind, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(ns, value, syntaxivKind);
		this.complexTypeEvaluator = complexTypeEvaluator;
	}

	/**
	 * Only constructor that also passes marker attribute infos and an inverse type to the
	 * superclass.
	 */
	public MDFComplexTypeRelationInfo(String ns, String value, int syntaxivKind, MDFMarkerAttributeInfo[] markerAttrInfos, Class<?> inverseType, IMDFComplexTypeEvaluator complexTypeEvaluator) {
		super(ns, value, syntaxivKind, markerAttrInfos, inverseType);
		this.complexTypeEvaluator = complexTypeEvaluator;
	}
	
}
