/*
 * Emits the reflective accessors of a generated object implementation class for one MOF class:
 * refGetValue, refSetValue and a lazily cached refGetClass. Each generated accessor matches the
 * requested feature against the qualified names of the attributes and references that the class
 * itself contains, and hands any other feature to the superclass version. Attributes tagged
 * internal get no branch in either method.
 */
package ru.jallezo.mdf.generator.impl.object;

import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;

public class GenMMImplObjectRefAPI extends GenMMImplObject
{

	public GenMMImplObjectRefAPI(CommonState _state, MofClass _cls)
	{
		super(_state, _cls);
	}

	/**
	 * Both paths emit the same methods, since generateInheritedMethods only delegates to
	 * rootAbstractMethods.
	 */
	public void generate()
	{
		if(superTypes(thisCls).size() == 0)
			rootAbstractMethods();
		else
			generateInheritedMethods();
	}

	private void rootAbstractMethods()
	{
		generateRefGetValue();
		generateRefSetValue();
		refFeaturedMethods(thisCls);
		emitPlaceholderMethods();
		generateRefGetClass();
	}

	private void emitPlaceholderMethods()
	{
		emitNothing();
	}

	private void emitNothing()
	{
	}

	private void generateRefGetClass()
	{
		line((new StringBuilder()).append("public ").append(REF_CLASS).append(" refGetClass()").toString());
		sblock();
		// The generated code fetches the metaclass only once, using the class literal of the
		// matching <interface>Class proxy interface as the key, and after that returns the cached
		// _metaClass.
		sif("_metaClass == null");
		line((new StringBuilder()).append("_metaClass = (").append(MDF_CLASS).append(")repository.getMetaObject( ").append(_jmi.javaInterfacePackage(thisCls.getContainer())).append(".").append(_jmi.nameOfInterface(thisCls)).append("Class.class );").toString());
		eif();
		line("return _metaClass;");
		eblock();
	}

	private void generateReferenceSetBranch(Reference _r)
	{
		pelseIf((new StringBuilder()).append(MDF_BASE_OBJECT_IMPL).append(".checkQualifiedName( feature, ").append(_jmi.getQualifiedNameAsParamList(_r)).append(" )").toString());
		// Multi-valued references are replaced through collectionSetting on the collection
		// returned by the getter; single ones go to the setter, with the value cast to the
		// referenced type.
		if(_jmi.isMultiple(_r))
		{
			line((new StringBuilder()).append("collectionSetting(").append(_jmi.getter(_jmi.genName(_r.getReferencedEnd()), new String[0])).append(", (java.util.Collection)value);").toString());
		} else
		{
			line((new StringBuilder()).append(_jmi.setter(_jmi.genName(_r.getReferencedEnd()), (new StringBuilder()).append("(").append(_jmi.type(_r.getType())).append(") value").toString())).append(";").toString());
		}
		eif();
		// Leaves a started "else " line, so the next branch, or the fallback block written after
		// the loop, joins the same if/else-if chain.
		sline("else ");
	}

	private void generateAttributeSetBranch(Attribute _a)
	{
		pelseIf((new StringBuilder()).append(MDF_BASE_OBJECT_IMPL).append(".checkQualifiedName( feature, ").append(_jmi.getQualifiedNameAsParamList(_a)).append(" )").toString());
		if(_jmi.isMultiple(_a))
			line((new StringBuilder()).append("collectionSetting(").append(_jmi.getter(_jmi.genName(_a), new String[0])).append(", (java.util.Collection)value);").toString());
		else
			line((new StringBuilder()).append(_jmi.mutator(_a, (new StringBuilder()).append("(").append(_jmi.type(_a)).append(") value").toString())).append(";").toString());
		eif();
		sline("else ");
	}

	private void generateRefSetValue()
	{
		line((new StringBuilder()).append("public void refSetValue(").append(REF_OBJECT).append(" feature, Object value)").toString());
		sblock();
		// Opens the line that the first branch continues, or that the fallback block continues
		// when the class has no settable features.
		sline();
		for(Object obj : thisCls.getContents())
			if(isInstanceLevelAttribute(obj) && !_generator.hasTag((ModelElement)obj, MDFTag.INTERNAL))
				generateAttributeSetBranch((Attribute)obj);
			else
			if(obj instanceof Reference)
				generateReferenceSetBranch((Reference)obj);

		// Ends the pending line, so the block that follows becomes the final else, or a plain
		// block when no branch was written; either way it passes unmatched features to super.
		println();
		sblock();
		line("super.refSetValue( feature, value  );");
		eblock();
		eblock();
	}

	private void generateRefGetValue()
	{
		line((new StringBuilder()).append("public Object refGetValue(").append(REF_OBJECT).append(" feature)").toString());
		sblock();
		// Here each feature gets an independent if that returns, so a miss simply falls through to
		// the super call at the end.
		for(Object obj : thisCls.getContents())
		{
			if(isInstanceLevelAttribute(obj))
			{
				Attribute a = (Attribute)obj;
				if(!_generator.hasTag(a, MDFTag.INTERNAL))
				{
					sif((new StringBuilder()).append(MDF_BASE_OBJECT_IMPL).append(".checkQualifiedName( feature, ").append(_jmi.getQualifiedNameAsParamList(a)).append(")").toString());
					// Values of dual types are returned from the accessor as they are, collection
					// or not; values of other types pass through
					// convertExpressionToAutoBoxedObject so they fit the Object return type.
					if(_jmi.isDualType(a.getType()) && !_jmi.isCollection(a))
						line((new StringBuilder()).append("return ").append(_jmi.accessor(a)).append(";").toString());
					else
					if(_jmi.isDualType(a.getType()) && _jmi.isCollection(a))
						line((new StringBuilder()).append("return ").append(_jmi.accessor(a)).append(";").toString());
					else
						line((new StringBuilder()).append("return ").append(convertExpressionToAutoBoxedObject(a.getType(), _jmi.accessor(a))).append(";").toString());
					eif();						
				}
			}

			// References get a branch whatever their tags, because the internal-tag check applies
			// only to attributes.
			if(obj instanceof Reference)
			{
				Reference r = (Reference)obj;
				sif((new StringBuilder()).append(MDF_BASE_OBJECT_IMPL).append(".checkQualifiedName( feature, ").append(_jmi.getQualifiedNameAsParamList(r)).append(")").toString());
				line((new StringBuilder()).append("return ").append(_jmi.accessor(r)).append(";").toString());
				eif();
			}
		}

		line("return super.refGetValue(feature);");
		eblock();
	}

	private void generateInheritedMethods()
	{
		rootAbstractMethods();
	}
}
