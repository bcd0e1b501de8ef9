/*
 * Declares the output operations a model serializer calls: one method per primitive, enum, date,
 * rich text, big-number or boxed value, plus methods for object ids, class-level artifact lists,
 * single and multi relations, containers, status flags, parent relations and writer setup. Every
 * method may throw IOException, so any failed write reaches the caller as that exception.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;

/**
 * Interface of the writer used by the model serialization.
 */
public abstract interface IMDFModelSerializationWriter
{
    void writeSerialVersionID(long value) throws IOException;

    void writeInstanceArtifactsOfMDFClass(MDFClass mdfClass) throws IOException;

    void writeRelationsOfArtifactsOfProxyClass(MDFClass mdfClass) throws IOException;

    void writeObjectID(Object element) throws IOException;

    void writeStringAttribute(String attValue) throws IOException;

    void writeByteAttribute(byte attValue) throws IOException;

    void writeIntAttribute(int attValue) throws IOException;

    void writeLongAttribute(long attValue) throws IOException;

    void writeShortAttribute(short attValue) throws IOException;

    void writeFloatAttribute(float attValue) throws IOException;

    void writeDoubleAttribute(double attValue) throws IOException;

    void writeEnumAttribute(RefEnum enumAttValue) throws IOException;

    /**
     * The date arrives as five separate byte fields rather than as one object; SimpleDate values
     * go through the next method instead.
     */
    void writeMDFDateAttribute(byte day, byte month, byte year, byte hour, byte minute) throws IOException;

    void writeSimpleDateAttribute(SimpleDate simpleDateAttValue) throws IOException;

    void writeRichTextAttribute(MDFRichText richTextAttValue) throws IOException;

    void writeBigIntegerAttribute(BigInteger bigIntegerAttValue) throws IOException;

    void writeBigDecimalAttribute(BigDecimal bigDecimalAttValue) throws IOException;

    void writeBoxedValueAttribute(Object boxedValueAttValue) throws IOException;

    /**
     * Single-valued relations also receive the owning MDFObjectImpl, while multi-valued relations
     * pass only the children collection.
     */
    void writeSingleRelation(MDFObjectImpl parent, Object child) throws IOException;

    void writeMultiRelation(Collection<?> children) throws IOException;

    void writeMDFContainer(MContainer<?> container, MDFObject parentElement) throws IOException;

    void writeObjectStatusFlags(MDFObject element, int immutableFlagIndicator) throws IOException;

    void writeParentRelation(Object element, MDFRelationInfo relInfo) throws IOException;

    void writeWriterConfiguration() throws IOException;
}
