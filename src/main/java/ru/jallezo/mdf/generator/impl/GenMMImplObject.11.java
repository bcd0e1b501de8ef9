package ru.jallezo.mdf.generator.impl;
import vellavex.log.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.IMDFModelSerializationReader;
import ru.jallezo.mdf.impl.IMDFModelSerializationWriter;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Generates the implementation class code for a MofClass: child checks, clone-context checks, the
 * attribute map and the serialization methods.
 */
public class GenMMImplObject extends GenMMInterfaceWriter
{
    public MofClass thisCls;

    /**
     * Holds the opposite ends of this class's instance-level associations, sorted by
     * ModelElementComparator. Every generated method iterates it in this order, and ends the
     * comparator treats as equal appear only once.
     */
    protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());

    /**
     * Accepts only types that are not root classes of any container.
     */
    class RootClassTypesFilter implements ITypesFilter
    {
        /**
         * Rejects a class that is the root class of at least one container.
         */
        public boolean shouldAddType(MofClass mc)
        {
            Collection rootClassesToContainer = (Collection) _generator.getRootClassesToContainers().get(mc);
            if(rootClassesToContainer.size() > 0)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    /**
     * Rejects types that are root classes of a container contained in the given container.
     */
    class ContainedClassTypesFilter implements ITypesFilter
    {
        private MofContainer container;

        ContainedClassTypesFilter(MofContainer container)
        {
            this.container = container;
        }

        public boolean shouldAddType(MofClass mc)
        {
            Collection rootClassesToContainer = (Collection) _generator.getRootClassesToContainers().get(mc);
            if(rootClassesToContainer != null)
            {
                if(rootClassesToContainer.size() > 0)
                {
                    // Only the first container in the collection is checked.
                    Object rootContainer = rootClassesToContainer.iterator().next();
                    if(container.getContainedMofContainers().contains(rootContainer))
                    {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Generates overrides of mdfHasChildren(String) and mdfHasChildren() for ends whose
     * opposite end is a composite.
     */
    private void generateMDFHasChildren()
    {
        // This local set shadows the field and keeps only the ends whose opposite, this end, is
        // composite. Objects on those ends are this object's children.
        Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());
        for(AssociationEnd otherEnd : this.instanceOtherEnds)
        {
            AssociationEnd thisEnd = _jmi.oppositeEnd(otherEnd);
            if(AggregationKindEnum.COMPOSITE == thisEnd.getAggregation())
            {
                instanceOtherEnds.add(otherEnd);
            }
        }
        if(!instanceOtherEnds.isEmpty())
        {
            override();
            line("public boolean mdfHasChildren(String feature)");
            sblock();
            for(AssociationEnd end : instanceOtherEnds)
            {
                // Each known feature name returns at once. Unknown names fall through to the
                // superclass.
                sif("\"" + getName(end) + "\".equals(feature)");
                // A single-valued end counts as present when its internal field is non-null. A
                // multi-valued end counts when its backing list is not empty.
                if(upper(end) == 1)
                {
                    line("return " + _jmi.getterInternal(_jmi.genName(end)) + " != null;");
                }
                else
                {
                    line("return !((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter(_jmi.genName(end)) + ").internalGetList().isEmpty();");
                }
                eif();
            } //for each other end of containment
            line("return super.mdfHasChildren(feature);");
            eblock();

            override();
            line("public boolean mdfHasChildren()");
            sblock();
            for(AssociationEnd end : instanceOtherEnds)
            {
                // The first end with a child returns true. Only if none has one does the
                // superclass decide.
                if(upper(end) == 1)
                {
                    sif(_jmi.getterInternal(_jmi.genName(end)) + " != null");
                }
                else
                { //upper != 1
                    sif("!((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter(_jmi.genName(end)) + ").internalGetList().isEmpty()");
                }
                line("return true;");
                eif();
            } //for each other end of containment
            line("return super.mdfHasChildren();");
            eblock();
        }
    }

    /**
     * Generates an override of needsContextCopyWhileCloning for ends tagged with
     * {@link MDFTag#SYNC_CONTEXT_ONLY}.
     */
    private void generateNeedsContextCopyWhileCloning()
    {
        Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());
        for(AssociationEnd otherEnd : this.instanceOtherEnds)
        {
            if(_generator.hasTag(otherEnd, MDFTag.SYNC_CONTEXT_ONLY))
            {
                instanceOtherEnds.add(otherEnd);
            }
        }
        if(!instanceOtherEnds.isEmpty())
        {
            // *************************************
            // method needsContextCopyWhileCloning
            // *************************************
            override();
            line("public boolean needsContextCopyWhileCloning(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment)");
            sblock();
            for(AssociationEnd end : instanceOtherEnds)
            {
                // Only single-valued ends are supported. A multi-valued tagged end is logged and
                // left out of the generated method while generation goes on.
                if(upper(end) == 1)
                {
                    line(MDFObject.class.getCanonicalName() + " artifact = " + _jmi.getter(_jmi.genName(end)) + ";");
                    // True only when the referenced artifact exists and belongs to the clone
                    // environment.
                    sif("artifact != null && isPartOfCloneEnvironment(cloneEnvironment,artifact)");
                    line("return true;");
                    eif();
                }
                else
                {
                    Log.errorMessage("Association tagged with syncContextOnly with multiplicity > 1 found. " +
                            "Name {0}", new Object[]{getName(end)});
                }
            }
            line("return super.needsContextCopyWhileCloning(cloneEnvironment);");
            eblock();
        }
    }

    /**
     * Generates mdfGetAttributes, which puts each non-derived, non-internal attribute into the map
     * under its fully qualified name, as a string. It covers the classes from notImpl() plus
     * thisCls, then calls the superclass.
     */
    private void generateMDFGetAttributes()
    {
        override();
        line("public void mdfGetAttributes(Map<String, String> attributes)");
        line("//Generated by GenMMImplObject#generateMDFGetAttributes");
        sblock();

        Set<MofClass> allTypes = notImpl();
        allTypes.add(thisCls);
        for(MofClass mofClass : allTypes)
        {
            for(MDFObject o : (List<MDFObject>) mofClass.getContents())
            {
                if(o instanceof StructuralFeature)
                {
                    StructuralFeature feature = (StructuralFeature) o;
                    if(o instanceof Attribute)
                    {
                        Attribute attribute = (Attribute) o;
                        if(!attribute.isDerived())
                        {
                            if(!_generator.hasTag(attribute, MDFTag.INTERNAL))
                            {
                                line("attributes.put(" + "\"" + _jmi.getFullyQualifiedName(feature) + "\",getStringValue(" +  _jmi.accessor(feature) + "));");
                            }
                        }
                    }
                }
            }
        }

        line("super.mdfGetAttributes(attributes);");
        eblock();
    }

    /**
     * Generate the call to the method registering elements that are interested in receiving information about
     * changes in components.
     * @param thisEnd the association end of this object
     * @param otherEnd the association end of the other object
     * @param valueExpression the expression passed as the changed value
     */
    public void genStructuredSyncCheckRegistration(AssociationEnd thisEnd, AssociationEnd otherEnd, String valueExpression)
    {
        if(_generator.hasTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC))
        {
            // The first value of the STRUCTURED_SYNC tag is the artifact name, so the tag needs at
            // least one value.
            String artifactName = (String) _generator.getTag(thisEnd.getContainer(), MDFTag.STRUCTURED_SYNC).getValues().get(0);
            line("repository.registerStructuredSyncChangedArtifact(" +
                "this," +
                _jmi.getConstantFullyQualified(thisEnd, otherEnd) + "," +
                valueExpression + "," +
                _jmi.getConstantFullyQualified(otherEnd, thisEnd) + "," +
                "\"" + artifactName + "\");");
        }
    }

    /**
     * Generate the call to the method registering elements that are interested in receiving information about
     * changes in components.
     */
    protected void genStructuredSyncCheckRegistration(ModelElement me)
    {
        for(AssociationEnd otherEnd : instanceOtherEnds)
        {
            if(_generator.hasTag(otherEnd.getContainer(), MDFTag.STRUCTURED_SYNC))
            {
                String artifactName = (String) _generator.getTag(otherEnd.getContainer(), MDFTag.STRUCTURED_SYNC).getValues().get(0);
                line("repository.registerStructuredSyncChangedArtifact(" +
                    "this, " +
                    "null, " +
                    "null, " +
                    "null, " +
                    "\"" + artifactName + "\"); //generated for "+me.getName()+"#"+otherEnd.getName());
                // At most one registration is emitted: for the first tagged end in comparator
                // order, with null ends and value.
                break;
            }
        }
    }
    /**
     * Generate serialization code to the impl class.
     * @throws GGenException if an error occurs during generation.
     */
    protected void generateSerialization() throws GGenException
    {
        // Sorted by ModelElementComparator so that write and read iterate the attributes in the
        // same order. The stream has no field tags, so the order is the format.
        Set<Attribute> remainingAttributes = new TreeSet<Attribute>(new ModelElementComparator());

        int booleanCount = 0;
        for(MofClass mofClass : notImpl())
        {
            for(Object m : mofClass.getContents())
            {
                if(m instanceof Attribute)
                {
                    if(!((Attribute) m).isVolatile() &&
                       !_generator.hasTag(((ModelElement) m), MDFTag.INTERNAL))
                    {
                        // Non-lazy booleans are packed into the _flag blocks and only counted.
                        // Every other non-volatile, non-internal attribute is written one by one.
                        if(_jmi.isBoolean(((Attribute) m).getType())&&
                           (!_generator.isLazyFeature((TypedElement) m)))
                        {
                            //boolean in _flags verwalten statt in eigenem super-Flag
                            booleanCount++;
                        }
                        else
                        {
                            remainingAttributes.add((Attribute) m);
                        }
                    }
                }
            }
        }

        // Write and read information
        generateWriteAttributesAndRelations(remainingAttributes, booleanCount);
        // Read is generated from the same set and count as write, so both methods agree on the
        // layout: flag blocks, then the remaining attributes, then the superclass part.
        generateReadAttributesAndRelations(remainingAttributes, booleanCount);
    }

    /**
     * Generates the methods that write all attributes and relations.
     * @throws GGenException in case of unrecoverable generation error.
     */
    private void generateWriteAttributesAndRelations(Set<Attribute> remainingAttributes, int numberOfBooleans) throws GGenException
    {
        //***********************************
        // writeAttributes(writer)
        //***********************************
        override();
        line("public void writeAttributes(" + IMDFModelSerializationWriter.class.getCanonicalName() + " writer) throws " + IOException.class.getCanonicalName());
        sblock();

        // first write boolean flags
        if(numberOfBooleans > 0)
        {
            // the booleans of this class start after the inherited ones;
            // the start index selects the first flag block and bit
            int startIndex = getAllNonVolatileBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - numberOfBooleans;
            // The value is startIndex divided by FLAG_BLOCK_SIZE; integer division already
            // truncates, so floor changes nothing. The booleans of this class come after the
            // inherited ones, so startIndex is the total instance-level count minus this class's
            // count. With FLAG_BLOCK_SIZE 8, 10 booleans in all and 5 here: startIndex 5, block 0,
            // bit 5.
            int blockIndex = (int) Math.floor( startIndex / FLAG_BLOCK_SIZE);
            int newNumberOfBooleans = numberOfBooleans;
            int bitIndex = startIndex % FLAG_BLOCK_SIZE;

            // A negative startIndex would give a negative remainder in Java and a bad block and
            // bit index. Stop generation instead.
            assertTrue("error in calculating index of boolean attribute in flag block", bitIndex>=0);

            do
            {
                // A block is written only if this class's booleans start at bit 0 of it. In the
                // 10/5 example, block 0 also holds the inherited bits 0-4, so it is not written
                // here. The second pass reaches bit 0 of block 1 and emits _flagBlock1.
                if(bitIndex % FLAG_BLOCK_SIZE == 0)
                {
                    if (FLAG_BLOCK_SIZE == 8)// byte
                    {
                        line("writer." + "writeByteAttribute(" + "_flagBlock" + blockIndex + ");");
                    }
                    else // not a byte is unsupported
                    {
                        // Only byte-sized flag blocks have a writer call. Any other block size
                        // stops generation.
                        throw new GGenException("FlagBlock Size changed use other Method than writeByte");
                    }
                }
                // On the first pass only the free bits of the partly used block count. 5 - (8 - 5)
                // = 2 booleans remain, so the loop runs once more; then 2 - 8 is negative and it
                // stops. With 13 in all and 5 here, startIndex 8 gives block 1, bit 0 and one
                // pass.
                newNumberOfBooleans -= (FLAG_BLOCK_SIZE - bitIndex);
                bitIndex = 0;
                blockIndex++;
            } while (newNumberOfBooleans > 0);
        }


        for(Attribute a : remainingAttributes)
        {
            Classifier type = a.getType();
            if(_jmi.isString(type))
            {
                line("writer.writeStringAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isBoolean(type))
            {
                // this should be impossible, handled before
                throw new GGenException("Error in algorithm, boolean attributes should be already written.");
            }
            else if(_jmi.isInteger(type))
            {
                line("writer.writeIntAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isLong(type))
            {
                line("writer.writeLongAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isShort(type))
            {
                line("writer.writeShortAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isFloat(type))
            {
                line("writer.writeFloatAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isDouble(type))
            {
                line("writer.writeDoubleAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isByte(type))
            {
                line("writer.writeByteAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isEnum(type))
            {
                line("writer.writeEnumAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isDate(type))
            {
                // A lazy date is held as a single simple-date value, not five fields, on both the
                // write and the read side.
                if(_generator.isLazyFeature(a))
                {
                    line("writer.writeSimpleDateAttribute(" + vnameValue(a) + ");");
                }
                else
                {
                    // the date is held in five separate fields
                    String paramString = "";
                    // A non-lazy date is held in five fields, vname_0 to vname_4. The read side
                    // assigns dateBytes[0] to [4] in the same order.
                    for (int p = 0; p < 5; p++)
                    {
                        paramString += vname(a) + "_" + p;
                        if (p < 4) paramString += ", ";
                    }
                    line("writer.writeMDFDateAttribute(" + paramString + ");");
                }
            }
            else if(_jmi.isSimpleDate(type))
            {
                line("writer.writeSimpleDateAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isRichText(type))
            {
                line("writer.writeRichTextAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isStruct(type))
            {
                throw new GGenException("Struct as data type is not supported for attributes - attribute in error is "+a.getName());
            }
            else if(_jmi.isBigInteger(type))
            {
                line("writer.writeBigIntegerAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isBigDecimal(type))
            {
                line("writer.writeBigDecimalAttribute(" + vnameValue(a) + ");");
            }
            else if(_jmi.isBoxed(type))
            {
                line("writer.writeBoxedValueAttribute(" + vnameValue(a) + ");");
            }
            else //unknown
            {
                throw new GGenException("Unsupported attribute type of attribute "+a.getName());
            }
        }
        // The superclass attributes follow this class's attributes in the stream. readAttributes
        // calls super at the same point.
        line("super.writeAttributes(writer);");
        eblock();

        //***********************************
        // writeRelations(writer)
        //***********************************
        override();
        line("public void writeRelations(" + IMDFModelSerializationWriter.class.getCanonicalName() + " writer) throws " + IOException.class.getCanonicalName());
        sblock();

        for(AssociationEnd otherEnd : instanceOtherEnds)
        {
            // Composite ends are skipped here and in readRelations alike. Both methods iterate
            // instanceOtherEnds in the same order, so the relation stream lines up.
            if (isComposite(otherEnd))
            {
                // composite ends are not written
            }
            else
            {
                if(_jmi.isMulti(otherEnd))
                {
                    line("writer.writeMultiRelation(" + vnameInternalValue(otherEnd) + ");");
                }
                else
                {
                    line("writer.writeSingleRelation(this," + vnameInternalValue(otherEnd) + ");");
                }
            }
        }

        line("super.writeRelations(writer);");
        eblock();
    }

    /**
     * Generates the methods that read all attributes and relations.
     * @throws GGenException in case of unrecoverable generation error.
     */
    private void generateReadAttributesAndRelations(Set<Attribute> remainingAttributes, int numberOfBooleans) throws GGenException
    {
        //***********************************
        // readAttributes(reader)
        //***********************************
        override();
        line("public void readAttributes(" + IMDFModelSerializationReader.class.getCanonicalName() + " reader) throws " + IOException.class.getCanonicalName());
        sblock();

        // first read boolean flags
        if(numberOfBooleans > 0)
        {
            // the booleans of this class start after the inherited ones;
            // the start index selects the first flag block and bit
            int startIndex = getAllNonVolatileBooleanAttributesCount(thisCls, ScopeKindEnum.INSTANCE_LEVEL) - numberOfBooleans;
            // This must repeat the write-side arithmetic exactly. Otherwise readAttributes fills
            // different _flagBlock fields than writeAttributes wrote.
            int blockIndex = (int) Math.floor( startIndex / FLAG_BLOCK_SIZE);
            int newNumberOfBooleans = numberOfBooleans;
            int bitIndex = startIndex % FLAG_BLOCK_SIZE;

            assertTrue("error in calculating index of boolean attribute in flag block", bitIndex>=0);

            do
            {
                // Reads one byte per block that starts at bit 0, matching the single
                // writeByteAttribute call per block on the write side.
                if(bitIndex % FLAG_BLOCK_SIZE == 0)
                {
                    line("_flagBlock" + blockIndex + " = reader.readByteAttribute();");
                }
                newNumberOfBooleans -= (FLAG_BLOCK_SIZE - bitIndex);
                bitIndex = 0;
                blockIndex++;
            } while (newNumberOfBooleans > 0);

            }

        for(Attribute a : remainingAttributes)
        {
            Classifier type = a.getType();
            if(_jmi.isString(type))
            {
                line(vnameAssignment(a, "reader.readStringAttribute()", false) + ";");
            }
            else if(_jmi.isBoolean(type))
            {
                // this should be impossible, handled before
                throw new GGenException("Error in algorithm, boolean attributes should be already written.");
            }
            else if(_jmi.isInteger(type))
            {
                line(vnameAssignment(a, "reader.readIntAttribute()", false) + ";" );
                }
            else if(_jmi.isLong(type))
            {
                line(vnameAssignment(a, "reader.readLongAttribute()", false) + ";" );
            }
            else if(_jmi.isShort(type))
            {
                line(vnameAssignment(a, "reader.readShortAttribute()", false) + ";" );
                }
            else if(_jmi.isFloat(type))
            {
                line(vnameAssignment(a, "reader.readFloatAttribute()", false) + ";" );
            }
            else if(_jmi.isDouble(type))
            {
                line(vnameAssignment(a, "reader.readDoubleAttribute()", false) + ";" );
            }
            else if(_jmi.isByte(type))
            {
                line(vnameAssignment(a, "reader.readByteAttribute()", false) + ";" );
            }
            else if(_jmi.isEnum(type))
            {
                // readEnumAttribute gets the class of this object, and its result is cast to the
                // generated enum type.
                String line = vnameAssignment(a, "(" + _jmi.type(type) + ") reader.readEnumAttribute(mdfGetClass())", false);
                line(line + ";");
            }
            else if(_jmi.isDate(type))
            {
                if(_generator.isLazyFeature(a))
                {
                    line(vnameAssignment(a, "reader.readSimpleDateAttribute()", false) + ";");
                }
                else
                {
                    // the date is held in five separate fields
                    sblock();
                    line("byte[] dateBytes = reader.readMDFDateAttribute();");
                    for (int p = 0; p < 5; p++)
                    {
                        String paramString =  vname(a) + "_" + p + " = dateBytes[" + p + "];";
                        line(paramString);
                    }
                    eblock();
                }
            }
            else if(_jmi.isSimpleDate(type))
            {
                line(vnameAssignment(a, "reader.readSimpleDateAttribute()", false) + ";");
            }
            else if(_jmi.isRichText(type))
            {
                line(vnameAssignment(a, "reader.readRichTextAttribute(repository)", false) + ";" );
            }
            else if(_jmi.isStruct(type))
            {
                throw new GGenException("Struct as data type is not supported for attributes - attribute in error is "+a.getName());
            }
            else if(_jmi.isBigInteger(type))
            {
                line(vnameAssignment(a, "reader.readBigIntegerAttribute()", false) + ";" );
            }
            else if(_jmi.isBigDecimal(type))
            {
                line(vnameAssignment(a, "reader.readBigDecimalAttribute()", false) + ";" );
            }
            else if(_jmi.isBoxed(type))
            {
                line(vnameAssignment(a, "(" + _jmi.type(a) + ")reader.readBoxedValueAttribute()", false) + ";" );
            }
            else //unknown
            {
                throw new GGenException("Unsupported attribute type of attribute "+a.getName());
            }
        }

        line("super.readAttributes(reader);");
        eblock();

        //***********************************
        // readRelations(reader)
        //***********************************
        override();
        line("public void readRelations(" + IMDFModelSerializationReader.class.getCanonicalName() + " reader) throws " + IOException.class.getCanonicalName());

        sblock();

        for(AssociationEnd otherEnd : instanceOtherEnds)
        {
            if(isComposite(otherEnd))
            {
                // composite ends are not read
            }
            else
            {
                line("//read " + getName(otherEnd));
                AssociationEnd thisEnd = _jmi.oppositeEnd(otherEnd);
                if(_jmi.isMulti(otherEnd))
                {
                    String thisCollectionId = _jmi.genCollectionId(thisEnd);
                    String otherCollectionId = _jmi.genCollectionId(otherEnd);
                    // Passes the collection ids of both ends so the reader can set up each side of
                    // the relation.
                    String initLine = "reader.readMultiRelation(this," + _jmi.getRelationInfoConstant(_jmi.getName(otherEnd)) + "," + otherCollectionId + "," + thisCollectionId + ")";
                    // A lazy multi-relation is not assigned. The read expression is handed to the
                    // repository with the feature constant, to be attached later.
                    if(_generator.isLazyFeature(otherEnd))
                    {
                        line("repository.attachLazyFeature(" + NameUtil.getConstantName(_jmi.getName(otherEnd)) + ", this, " + initLine + ");");
                    }
                    else
                    {
                        line(vname(otherEnd) + " = " + initLine + ";");
                    }
                }
                else // single relation
                {
                    String line = vnameAssignment(otherEnd, "reader.readSingleRelation(this," + _jmi.getRelationInfoConstant(_jmi.getName(otherEnd)) + ")",false);
                    line(line + ";" );
                }
            }
        }
        line("super.readRelations(reader);");
        eblock();
    }
}
