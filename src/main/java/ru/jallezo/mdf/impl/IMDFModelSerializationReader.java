package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;

/**
 * A low-level model de-serialization reader concerned with reading the base elements of an MDF model for de-serialization from a stream.
 */
public interface IMDFModelSerializationReader {

	/**
	 * Reads the serial version id from the stream and returns it.
	 * 
	 * @return Returns the serial version ID read.
	 */
	long readSerialVersionID() throws IOException;

	/**
	 * Read the artifact count from the stream and return it.
	 * 
	 * @return Returns the count of artifacts contained in the model.
	 */
	int readArtifactCount() throws IOException;

	/**
	 * Read instance(s) of the given MDFClass from the stream.
	 * 
	 * @param mdfClass
	 * @param instancesNumber
	 */
	void readInstanceArtifactsOfMDFClass(MDFClassImpl mdfClass, int instancesNumber) throws IOException;

	/**
	 * Reads the relations of the artifacts of the given class from the stream.
	 * @param mdfClass A class to retrieve artifacts.
	 * @param instancesNumber number of the instances
	 */
	void readRelationsOfArtifactsOfProxyClass(MDFClass mdfClass, int instancesNumber) throws IOException;


	/**
	 * Reads an object ID from the stream.
	 * @return An integer ID of the object.
	 */
	int readObjectID() throws IOException;

	/**
	 * Reads a String attribute from the stream.
	 * @return A String read from the stream.
	 */
	String readStringAttribute() throws IOException;

	/**
	 * Reads a Byte attribute from the stream.
	 * @return A Byte read from the stream.
	 */
	byte readByteAttribute() throws IOException;

	/**
	 * Reads a Integer attribute from the stream.
	 * @return A Integer read from the stream.
	 */
	int readIntAttribute() throws IOException;

	/**
	 * Reads a Long attribute from the stream.
	 * @return A Long read from the stream.
	 */
	long readLongAttribute() throws IOException;

	/**
	 * Reads a Short attribute from the stream.
	 * @return A Short read from the stream.
	 */
	short readShortAttribute() throws IOException;

	/**
	 * Reads a Float attribute from the stream.
	 * @return A Float read from the stream.
	 */
	float readFloatAttribute() throws IOException;

	/**
	 * Reads a Double attribute from the stream.
	 * @return A Double read from the stream.
	 */
	double readDoubleAttribute() throws IOException;

	/**
	 * Reads an enumeration attribute from the stream.
	 * @return A RefEnum read from the stream.
	 */
	RefEnum readEnumAttribute(MDFClass mdfClass) throws IOException;

	/**
	 * Reads one date field from a stream and returns the MDF data format as byte array.
	 * @return A byte array containing the format of the date.
	 */
	byte[] readMDFDateAttribute() throws IOException;

	/**
	 * Reads one date field from a stream and returns it as SimpleDate.
	 * @return A SimpleDate read from the stream.
	 */
	SimpleDate readSimpleDateAttribute() throws IOException;

	/**
	 * Reads a RichText attribute from the stream.
	 * @return A RichText read from the stream.
	 */
	MDFRichText readRichTextAttribute(MDFOutermostPackage outermostPackage) throws IOException;

	/**
	 * Reads a big integer attribute from the stream.
	 * @return A number of type BigInteger read from the stream.
	 */
	BigInteger readBigIntegerAttribute() throws IOException;

	/**
	 * Reads a big decimal from the stream.
	 * @return A number of type BigDecimal read from the stream.
	 */
	BigDecimal readBigDecimalAttribute() throws IOException;

	/**
	 * Reads any other kind of data from the serialization stream.
	 * @return Returns the read object to be set in the feature.
	 */
	Object readBoxedValueAttribute() throws IOException;

	/**
	 * Reads one single relation from the de-serialization stream, i.e. an object at the end of an association.
	 * @param context Context.
	 * @param relationInfo Object containing all relation info.
	 * @return Returns the read object to be set in the feature.
	 */
	Object readSingleRelation(MDFObject context, MDFRelationInfo relationInfo) throws IOException;

	/**
	 * Reads a multi relation from the de-serialization stream, i.e. objects at the end of an association.
	 * @param context Context.
	 * @param relationInfo Object containing all relation info.
	 * @param numElements number of elements
	 * @param maxNumElements maximum number of elements
	 * @return a snapshot of the returned list
	 */
	MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl context, MDFRelationInfo relationInfo, int numElements, int maxNumElements) throws IOException;
	
	/**
	 * Reads the container of the object.
	 * @param context Context.
	 */
	void readMDFContainer(MDFObjectImpl context) throws IOException;

	/**
	 * Reads the status flags of the current object from the stream. The argument passes flags
	 * implied by the caller; how they combine with the stored value is up to the implementation.
	 */
	int readObjectStatusFlags(int anImpliedStatusFlags) throws IOException;

	/**
	 * Reads only the parent object of the artifact from the stream.
	 * @param context Context.
	 */
	void readParentRelation(MDFObjectImpl context) throws IOException;

	/**
	 * Reads the configuration information from the serialized MDF source.
	 * @throws MDFIncorrectSerializationException If the configuration does not match the current implementation.
	 */
	void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException;

}
