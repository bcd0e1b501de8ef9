package ru.jallezo.mdf.generator.impl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFSizeCalculationStatistic;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;

public class GenMMImplObject extends GenMMInterfaceWriter 
{
	public  MofClass thisCls;
    /**
     * The comparator fixes iteration order, and attributes it compares as equal are kept only
     * once.
     */
    protected Set<Attribute> instanceAttributes = new TreeSet<Attribute>(new ModelElementComparator());
    
    /**
     * Must be set before the estimate is written, because it is iterated without a null check.
     */
    private List<AssociationEnd> associationEnds;
    
    private void writeCalculateMemoryUsage() throws GGenException
	{
		override();
		// The statistic argument may be null, so every call on it in the generated body is
		// guarded.
		line("public long calculateMemoryUsageOfObject("+MDFSizeCalculationStatistic.class.getCanonicalName()+" statistic)");
		sblock();
		// Fields of levels outside notImpl() are left to the superclass's method. Only the classes
		// returned by notImpl() are added here.
		line("long result = super.calculateMemoryUsageOfObject(statistic);");
		for(final Object element:notImpl())
		{
			for (final Object obj : ((MofClass) element).getContents()) 
			{
				if (obj instanceof Attribute)
				{
					if (((Attribute) obj).isVolatile())
	                    continue;
	                if (_generator.hasTag((ModelElement) obj, MDFTag.INTERNAL))
	                    continue;
	                // Booleans are skipped here, so this method adds nothing for them. The
	                // estimate counts them as packed bytes.
	                if (_jmi.isBoolean(((Attribute) obj).getType()))
	                    continue;
	                if(_generator.isLazyFeature((TypedElement) obj))
	                    continue;
					Attribute attribute = (Attribute) obj;
	                final Classifier type = attribute.getType();
	                // Labels each attribute's contribution in the generated source.
	                line("//"+getName(attribute));
	                if (_jmi.isString(type))
	                {
	                    // The reference slot is charged even when the string is null. Only the
	                    // character payload depends on the value.
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("long stringSize = "+MDFSizeCalculationUtil.class.getCanonicalName()+".calculateSizeOfString("+vname(attribute)+");");
		                    sif("statistic != null");
		                    {
			                    line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.STRING.name()+",stringSize);");
		                    }
		                    eif();
		                    line("result += stringSize;");
	                    }
	                    pelse();
	                    {
	                    	sif("statistic != null");
	                    	{
		                    	// A null string still reports a zero under STRING.
		                    	line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.STRING.name()+",0L);");
	                    	}
	                    	eif();
	                    }
	                    eif();
	                }
	                else if (_jmi.isBoolean(type))
	                {
	                    // Reached only if the boolean filter above is removed, because boolean
	                    // attributes are skipped before this chain is entered.
	                    throw new GGenException("Error in algorithm, boolean attributes are handled else where");
	                }
	                else if (_jmi.isInteger(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".INT_SIZE;");
	                }
	                else if (_jmi.isLong(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".LONG_SIZE;");
	                }
	                else if (_jmi.isShort(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".SHORT_SIZE;");
	                }
	                else if (_jmi.isFloat(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".FLOAT_SIZE;");
	                }
	                else if (_jmi.isDouble(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".DOUBLE_SIZE;");
	                }
	                else if (_jmi.isByte(type))
	                {
	                	line("result += "+MDF_SIZE_CALCULATION_UTIL+".BYTE_SIZE;");
	                }
	                else if (_jmi.isEnum(type))
	                {
	                    // Enums are charged a pointer plus an object base with no null check,
	                    // whatever the value.
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_BASE_SIZE;");
	                }
	                else if (_jmi.isDate(type))
	                {
	                	// date attributes are counted with a fixed size
	                	line("result += 5;");
	                }
	                else if (_jmi.isSimpleDate(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".calculateSizeOfDate();");
	                    }
	                    eif();
	                }
	                else if (_jmi.isRichText(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
	                    	line("long richTextSize = " + vname(attribute) + ".calculateMemorySize();");
	                    	sif("statistic != null");
	                    	{
	                    		line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.MDFRICHTEXT.name()+",richTextSize);");
	                    	}
	                    	eif();
	                    	line("result += richTextSize;");
	                    }
	                    pelse();
	                    {
	                    	sif("statistic != null");
	                    	{
	                    		line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.MDFRICHTEXT.name()+",0L);");
	                    	}
	                    	eif();
	                    }
	                    eif();
	                }
	                else if (_jmi.isStruct(type))
	                {
	                    throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
	                }
	                else if (_jmi.isBoxed(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    // A non-null boxed value is charged an object base plus a fixed 8-byte
		                    // payload.
		                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_BASE_SIZE + 8;");
	                    }
	                    eif();
	                }
	                else if (_jmi.isBigInteger(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".calcualteSizeOfBigInteger("+vname(attribute)+");");
	                    }
	                    eif();
	                }
	                else if (_jmi.isBigDecimal(type))
	                {
	                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                    sif(vname(attribute)+"!= null");
	                    {
		                    line("result += "+MDF_SIZE_CALCULATION_UTIL+".calcualteSizeOfBigDecimal("+vname(attribute)+");");
	                    }
	                    eif();
	                }
	                else
	                {
	                    throw new GGenException("Unsupported attribute type of attribute " + attribute.getName());
	                }
				}
			}
			
			// elementsByType can return other typed elements, so only association ends are taken.
			for (final TypedElement element2 : (Collection<TypedElement>) _jmi.elementsByType((MofClass)element)) 
			{
				if (element2 instanceof AssociationEnd)
				{
	                final AssociationEnd e = (AssociationEnd) element2;
	                final AssociationEnd o = _jmi.oppositeEnd(e);
	                // The counted field is the one named after the opposite end. Composite and
	                // lazy opposite ends get no field here, and the estimate below applies the
	                // same two filters.
	                if (isComposite(o))
	                    continue;
	                if(_generator.isLazyFeature(o))
	                    continue;
	                line("//"+getName(o));
	                line("result += "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
	                if (_jmi.isMulti(o))
	                {
	                	sif(vname(o)+"!= null");
	                	{
		                	// The generated code casts the field, so it must hold an MDFListImpl
		                	// at runtime or the cast throws ClassCastException.
		                	line("long collectionSize = (("+MDFListImpl.class.getCanonicalName()+")"+vname(o)+").calculateMemorySize();");
		                	sif("statistic != null");
		                	{
		                		line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.COLLECTION.name()+",collectionSize);");
		                	}
		                	eif();
		                	line("result += collectionSize;");
	                	}
	                	pelse();
	                	{
	                		sif("statistic != null");
	                		{
	                			line("statistic.addMemorySizeForType("+MDFSizeCalculationStatistic.CalculatingSizeType.class.getCanonicalName()+"."+MDFSizeCalculationStatistic.CalculatingSizeType.COLLECTION.name()+",0L);");
	                		}
	                		eif();
	                	}
	                	eif();
	                }
				}
			}
		}
		// Padding is applied once to this level's total, which already includes the superclass
		// result.
		line("return "+MDF_SIZE_CALCULATION_UTIL+".addPadding(result);");
		eblock();
	}
	
	private void writeEstimatedMemoryUsage() throws GGenException
	{
		// Abstract classes get no getEstimatedMemoryUsage. Each instantiable subclass generates
		// one that covers its supertypes' attributes.
		if (thisCls.isAbstract())
		{
			return;
		}
		int typeCountString = 0;
		int typeCountBoolean = 0;
		int typeCountInt = 0;
		int typeCountLong = 0;
		int typeCountShort = 0;
		int typeCountFloat = 0;
		int typeCountDouble = 0;
		int typeCountEnum = 0;
		int typeCountMdfDateAttribute = 0;
		int typeCountBoxSimpleDate = 0;
		int typeCountRichText = 0;
		int typeCountByte = 0;
		int typeCountMultiRelations = 0;
		int typeCountSingleRelations = 0;
		// The estimate does not chain to super. Each concrete class sums the attributes of all its
		// supertypes, while relations are taken only from this class's association ends.
		for (Object sup : getAllSuperTypes(thisCls, null))
		{
			for (Object obj : ((MofClass) sup).getContents())
			{
				if(obj instanceof Attribute)
				{
	                if (((Attribute) obj).isVolatile())
	                    continue;
	                if (_generator.hasTag((ModelElement) obj, MDFTag.INTERNAL))
	                    continue;
	                if(_generator.isLazyFeature((TypedElement) obj))
	                    continue;
					Attribute attribute = (Attribute) obj;
	                final Classifier type = attribute.getType();
	                if (_jmi.isString(type))
	                {
	                	typeCountString++;
	                }
	                else if (_jmi.isBoolean(type))
	                {
	                	typeCountBoolean++;
	                }
	                else if (_jmi.isInteger(type))
	                {
	                	typeCountInt++;
	                }
	                else if (_jmi.isLong(type))
	                {
	                	typeCountLong++;
	                }
	                else if (_jmi.isShort(type))
	                {
	                	typeCountShort++;
	                }
	                else if (_jmi.isFloat(type))
	                {
	                	typeCountFloat++;
	                }
	                else if (_jmi.isDouble(type))
	                {
	                	typeCountDouble++;
	                }
	                else if (_jmi.isEnum(type))
	                {
	                	typeCountEnum++;
	                }
	                else if (_jmi.isDate(type))
	                {
	                	//java.util.date
	                	//hack we add 5
	                	typeCountMdfDateAttribute++;
	                }
	                else if (_jmi.isSimpleDate(type))
	                {
	                	//simple data is a object pointer+date object
	                	typeCountBoxSimpleDate++;
	                }
	                else if (_jmi.isRichText(type))
	                {
	                	typeCountRichText++;
	                }
	                else if (_jmi.isStruct(type))
	                {
	                    throw new GGenException("Struct as data type is not supported for attributes - attribute in error is " + attribute.getName());
	                }
	                else if (_jmi.isBoxed(type))
	                {
	                	//count nothing
	                }
	                else if (_jmi.isBigInteger(type))
	                {
	                	//count nothing
	                }
	                else if (_jmi.isBigDecimal(type))
	                {
	                	//count nothing
	                }
	                else if (_jmi.isByte(type))
	                {
	                	typeCountByte++;
	                }
	                else
	                {
	                    throw new GGenException("Unsupported attribute type of attribute " + attribute.getName());
	                }
				}
			}
		}
		//relations are counted only from the association ends of this class,
		//not from those of the super classes
		for (AssociationEnd e : this.associationEnds)
		{
			final AssociationEnd o = _jmi.oppositeEnd(e);
            if (isComposite(o))
                continue;
            if(_generator.isLazyFeature(o))
                continue;
            if (_jmi.isMulti(o))
            {
            	typeCountMultiRelations++;
            }
            else
            {
            	typeCountSingleRelations++;
            }
		}
		
		override();
		line("public long getEstimatedMemoryUsage()");
		sblock();
		// The base size is always included, so a class with no counted features estimates exactly
		// OBJECT_BASE_SIZE. No padding is applied, unlike the calculated size.
		line("long estimatedSize = "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_BASE_SIZE;");
		// Each term is emitted only for a nonzero count, with the count written as a literal.
		// Example: 2 ints, 10 booleans and 1 multi relation give OBJECT_BASE_SIZE + 2 * INT_SIZE +
		// 2 * BYTE_SIZE + OBJECT_POINTER_SIZE + AVERAGE_MDF_COLLECTION_SIZE.
		if (typeCountByte > 0)
		{
			line("//byte attributes (not flag blocks for boolean attributes)");
			line("estimatedSize += "+Integer.toString(typeCountByte)+" * "+MDF_SIZE_CALCULATION_UTIL+".BYTE_SIZE;");
		}
		if (typeCountInt > 0)
		{
			line("//int attributes");
			line("estimatedSize += "+Integer.toString(typeCountInt)+" * "+MDF_SIZE_CALCULATION_UTIL+".INT_SIZE;");
		}
		if (typeCountShort > 0)
		{
			line("//short attributes");
			line("estimatedSize += "+Integer.toString(typeCountShort)+" * "+MDF_SIZE_CALCULATION_UTIL+".SHORT_SIZE;");
		}
		if (typeCountFloat > 0)
		{
			line("//float attributes");
			line("estimatedSize += "+Integer.toString(typeCountFloat)+" * "+MDF_SIZE_CALCULATION_UTIL+".FLOAT_SIZE;");
		}
		if (typeCountDouble > 0)
		{
			line("//double attributes");
			line("estimatedSize += "+Integer.toString(typeCountDouble)+" * "+MDF_SIZE_CALCULATION_UTIL+".DOUBLE_SIZE;");
		}
		if (typeCountLong > 0)
		{
			line("//long attributes");
			line("estimatedSize += "+Integer.toString(typeCountLong)+" * "+MDF_SIZE_CALCULATION_UTIL+".LONG_SIZE;");
		}
		if (typeCountBoolean > 0)
		{
			line("//boolean attributes");
			// Booleans are packed eight to a byte plus one more byte, using integer division in
			// the generated code: 7 booleans give 1 byte, 8 give 2, and 10 give 2.
			line("estimatedSize += (("+Integer.toString(typeCountBoolean)+" / 8) + 1) * "+MDF_SIZE_CALCULATION_UTIL+".BYTE_SIZE;");
		}
		if (typeCountMdfDateAttribute > 0)
		{
			line("//date attributes");
			//hack we add 5
			line("estimatedSize += "+Integer.toString(typeCountMdfDateAttribute)+" * 5;");
		}
		if (typeCountBoxSimpleDate > 0)
		{
			line("//string attributes");
			line("estimatedSize += "+Integer.toString(typeCountBoxSimpleDate)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			{
				line("estimatedSize += "+Integer.toString(typeCountBoxSimpleDate)+" * "+MDF_SIZE_CALCULATION_UTIL+".SIZE_SIMPLE_DATE;");
			}
		}
		if (typeCountString > 0)
		{
			line("//string attributes");
			line("estimatedSize += "+Integer.toString(typeCountString)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			{
				line("estimatedSize += "+Integer.toString(typeCountString)+" * "+MDF_SIZE_CALCULATION_UTIL+".AVERAGE_STRING_SIZE;");
			}
		}
		if (typeCountEnum > 0)
		{
			line("//Enum attributes");
			line("estimatedSize += "+Integer.toString(typeCountEnum)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			line("estimatedSize += "+Integer.toString(typeCountEnum)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_BASE_SIZE;");
		}
		if (typeCountRichText > 0)
		{
			line("//richtext attributes");
			line("estimatedSize += "+Integer.toString(typeCountRichText)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			line("estimatedSize += "+Integer.toString(typeCountRichText)+" * "+MDF_SIZE_CALCULATION_UTIL+".AVERAGE_RICHTEXT_SIZE;");
		}
		if (typeCountMultiRelations > 0)
		{
			line("//multi relations");
			line("estimatedSize += "+Integer.toString(typeCountMultiRelations)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
			line("estimatedSize += "+Integer.toString(typeCountMultiRelations)+" * "+MDF_SIZE_CALCULATION_UTIL+".AVERAGE_MDF_COLLECTION_SIZE;");
		}
		if (typeCountSingleRelations > 0)
		{
			line("//single relations");
			line("estimatedSize += "+Integer.toString(typeCountSingleRelations)+" * "+MDF_SIZE_CALCULATION_UTIL+".OBJECT_POINTER_SIZE;");
		}
		
		line("return estimatedSize;");
		eblock();
	}
    
    private void writeMarkedAsChanged() {
        List<Attribute> markers = new ArrayList<Attribute>();
        Set<String> markerSet = new HashSet<String>();
        // ChangedMarker is always a case, so the switch is never empty. With no tagged attributes
        // that case returns only the superclass's answer.
        markerSet.add("ChangedMarker");

        for (Attribute attr : instanceAttributes) {
            Tag tag = _generator.getTag(attr, MDFTag.MARKER_ATTRIBUTE);
            if (tag != null) {
                for (Object value : tag.getValues()) {
                    String str = (String) value;
                    // Values without '=' are ignored. The key before the first '=' is compared
                    // case-insensitively and the rest is kept as the marker name, so
                    // "marker=Dirty" yields the marker Dirty.
                    int i = str.indexOf("=");
                    if (i != -1) {
                        String parAndVal = str.substring(0, i);
                        String markerDef = str.substring(i+1);
                        if ("Marker".equalsIgnoreCase(parAndVal)) {
                            markers.add(attr);
                            markerSet.add(markerDef);
                        }
                    }
                }
            }
        }

        line("@Override");
        line("public boolean mdfIsMarkedAsChanged("+String.class.getCanonicalName()+" marker)");
        sblock();
        sswitch("marker");
        // A HashSet drops duplicate markers, which keeps case labels unique. Its iteration order
        // is unspecified, so case order in the generated source may differ between runs.
        for (String marker : markerSet) {
            scase("\"" + marker + "\"");
            List<Attribute> markedWith = new ArrayList<Attribute>();
            String expression = "";
            for (Attribute attr : markers) {
                // Attributes are matched by whether their name contains the marker text, not by
                // the tag value they carry. So one attribute can feed every marker whose text
                // occurs in its name.
                if (_jmi.getName(attr).contains(marker)) {
                    markedWith.add(attr);
                }
            }
            for (final Iterator<Attribute> j = markedWith.iterator(); j.hasNext(); ) {
                StructuralFeature p = j.next();

                // Accessors are joined with ||, so every marker attribute must be boolean-typed or
                // the generated class will not compile.
                expression += _jmi.accessor(p);
                if (j.hasNext()) {
                    expression += " || ";
                }
            }
            if (expression.length() > 0) {
                expression += " || ";
            }
            // The superclass check is always the last operand, so markers declared higher up are
            // still honoured.
            expression += "super.mdfIsMarkedAsChanged(marker)";

            ecaseReturn(expression);
        }
        sDefaultCase();
        // Any marker not collected for this class or given by default fails at runtime instead of
        // returning false.
        line("throw new "+IllegalArgumentException.class.getCanonicalName()+"(\"unknown marker \" + marker);");
        eDefaultCase();
        eswitch();
        eblock();
   }
    
}
