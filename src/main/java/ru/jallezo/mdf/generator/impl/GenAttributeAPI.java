/*
 * Generates the Java source for the attribute API of one MOF class at one scope level: fields,
 * getters, setters, name and unit accessors, and context-freezing-point overrides, all written
 * through the line, sblock and sif emitters inherited from GenMMInterfaceWriter. generate() walks
 * the attributes of the relevant classes in comparator order. Each attribute goes either to
 * generateAttribute, whose dispatch methods choose a generator by multiplicity, optionality, dual
 * type and volatility, or, for plain stored booleans, to a batch that packs them as bits into byte
 * fields named _flagBlockN. The non-volatile setters share one shape: read-only and write-access
 * guards, saving the old value, a change test, the assignment, then undo, container-sync,
 * change-log, event and marker notifications inside that test. The names of flag blocks declared
 * here collect in flagBlockNames, which callers read after generate().
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.log.Log;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

public class GenAttributeAPI extends GenMMInterfaceWriter {

	/**
	 * Class whose API is being written. Besides seeding the attribute search, its tags decide the
	 * SetAttributeReturnValue expressions, its modification documentation is emitted in setters,
	 * and its name forms the class literal of every _setMethod field.
	 */
	private MofClass thisCls = null;
	/**
	 * Only attributes whose scope equals this value are generated. CLASSIFIER_LEVEL also switches
	 * class collection to the supertypes and adds the "Class" prefix to the _setMethod class
	 * literal; any other value, null included, leaves the class set empty, so generate() emits
	 * nothing.
	 */
	private ScopeKindEnum scopeKind = null;

	/**
	 * Names of the byte flag fields this writer declared, in declaration order; a block whose
	 * first bits were already taken before this class's booleans is neither declared nor recorded
	 * here.
	 */
	private List<String> flagBlockNames = new ArrayList<String>();

	/**
	 * Only stores the arguments; no code is written until generate() is called.
	 */
	public GenAttributeAPI(CommonState state, final MofClass thisCls_, final ScopeKindEnum scopeKind_) throws IOException {
		super(state);
		scopeKind = scopeKind_;
		thisCls = thisCls_;
	}

	public void generate() throws GGenException {
		// Stored booleans are held back here so they can be packed into flag blocks after every
		// other attribute has been written.
		List<Attribute> nonGCPBooleans = new ArrayList<Attribute>();
		// The comparator fixes the order in which classes, and so their members, are emitted, and
		// a class it reports as equal to one already present is not added a second time.
		Set<MofClass> classes = new TreeSet<MofClass>(new ModelElementComparator());

		// collect all classes which contains an attribute of <scopeKind>
		if (ScopeKindEnum.INSTANCE_LEVEL == scopeKind) {
			// For instance scope the classes come from utilNotImpl applied to thisCls and the
			// class it extends.
			classes.addAll(notImpl());
		} else if (ScopeKindEnum.CLASSIFIER_LEVEL == scopeKind) {
			// For classifier scope every supertype is collected first, then thisCls itself is
			// added.
			GenMM.getAllSupertypes(thisCls, classes);
			classes.add(thisCls);
		}
		
		// Enforces that at most one attribute across all collected classes carries
		// CONTEXT_FREEZING_POINT; finding a second one aborts generation with GGenException.
		boolean contextFreezingPointAttrGenerated = false;
		for (MofClass curClass : classes) {
			for (Object content : curClass.getContents()) {
				// INTERNAL-tagged attributes and attributes of the other scope get no API at all,
				// not even a context-freezing-point override.
				if (content instanceof Attribute && scopeKind == ((Attribute) content).getScope()
						&& !_generator.hasTag((ModelElement) content, MDFTag.INTERNAL)) {

					// A boolean takes the flag-block path only if it is stored, that is neither
					// volatile nor lazy; volatile or lazy booleans go through generateAttribute
					// like any other type.
					if (_jmi.isBoolean(((Attribute) content).getType()) && !((Attribute) content).isVolatile() && !_generator.isLazyFeature((Attribute) content)) {
						// exclude all non GCP. booleans
						nonGCPBooleans.add(((Attribute) content));
					} else {
						generateAttribute((Attribute) content);
					}

					// Checked on both paths, so a flag-packed boolean can also be the freezing
					// point; its overrides then call the accessor and mutator written for it.
					if (_generator.hasTag((ModelElement) content, MDFTag.CONTEXT_FREEZING_POINT)) {
						if (contextFreezingPointAttrGenerated) {
							throw new GGenException("There is more than one attribute tagged as context freezing point");
						} else {
							generateContextFreezingPoint((Attribute) content);
							contextFreezingPointAttrGenerated = true;
						}
					}
				}
			}
		}

		// Flag booleans of all collected classes are packed in one run after the other attributes,
		// so their bit positions follow the class order of the set above.
		if (!nonGCPBooleans.isEmpty()) {
			generateBooleanFlagAttributes(nonGCPBooleans);
		}
	}

	private void generateBooleanFlagAttributes(List<Attribute> nonGCPBooleans) throws GGenException {
		int flagBlockNumber = 0;
		int subBlockCount = 0;

		// Start position equals the booleans counted by getAllNonVolatileBooleanAttributesCount
		// for thisCls minus those handled here, so the new bits continue after positions already
		// assigned; a negative difference means the count and the list disagree, and the assertion
		// fails.
		int thisMofClassBooleanNonVolatileAttributeCount = getAllNonVolatileBooleanAttributesCount(thisCls, scopeKind)
				- nonGCPBooleans.size();
		assertTrue("More attributes will be created than are available.", thisMofClassBooleanNonVolatileAttributeCount >= 0);

		// Splits the start position into block number and bit. Example: if FLAG_BLOCK_SIZE is 8
		// and the start position is 11, the first boolean lands in _flagBlock1, bit 3. Both
		// operands are int, so the division already truncates and Math.floor changes nothing.
		flagBlockNumber = (int) Math.floor((thisMofClassBooleanNonVolatileAttributeCount / FLAG_BLOCK_SIZE));
		subBlockCount = thisMofClassBooleanNonVolatileAttributeCount % FLAG_BLOCK_SIZE;

		for (Attribute nonGCPBoolean : nonGCPBooleans) {
			// A byte field is declared only when a block begins at bit 0; when the start position
			// falls inside a block, that block is used without a declaration here and is not added
			// to flagBlockNames.
			if (subBlockCount == 0) {
				line("protected " + byte.class.getCanonicalName() + " " + "_flagBlock" + flagBlockNumber + "  = 0;"); //define a new flag block
				flagBlockNames.add("_flagBlock" + flagBlockNumber);
			}
			// Registers the (block, bit) pair for this boolean and thisCls with the generator, so
			// the position can be looked up outside this writer.
			_generator.putBooleanAttributeBlockInfo(thisCls, nonGCPBoolean, new Pair(flagBlockNumber, subBlockCount));

			generateUnitAccessor(nonGCPBoolean);
			String initialValue = nonGCPBoolean.getInitialValue();
			// The attribute name is written as a comment ahead of the optional initializer block.
			cline(nonGCPBoolean.getName());

			//generate the init code for the flag field
			if (initialValue != null && initialValue.equals("true")) { // set the flag at construction if requested (true)
				// Only an initial value of exactly "true" sets the bit; null or any other text
				// leaves it at the field's 0. Example: block 1, bit 3 yields _flagBlock1 |= (byte)
				// (1 << 3);
				sblock();
				line("_flagBlock" + flagBlockNumber 
						+ " |= (" + byte.class.getCanonicalName() + ") (1 << "+subBlockCount + ");");
				eblock();
			}

			//generation of the attribute accessor methods
			generateBooleanAccessorDispatch(nonGCPBoolean,flagBlockNumber,subBlockCount);

			// Setters are written only for booleans with upper bound 1; others get just the
			// accessor.
			if (upper(nonGCPBoolean) == 1) {
				generateBooleanMutatorDispatch(nonGCPBoolean,flagBlockNumber,subBlockCount);
			}

			// Advances to the next bit and rolls over after FLAG_BLOCK_SIZE bits; with a size of
			// 8, bit 7 of block 1 is followed by bit 0 of block 2, whose field is then declared on
			// the next iteration.
			subBlockCount++;
			if (subBlockCount % FLAG_BLOCK_SIZE == 0) {
				subBlockCount = 0;
				flagBlockNumber++;
			}

			// Flag booleans also get name accessors and the _setMethod field, which the generated
			// setter's undo logging refers to.
			generateNameAccessors(nonGCPBoolean);
			generateSetMethodField(nonGCPBoolean);

		}
	}

	/**
	 * Writes a setter only for single attributes of a dual type: the volatile branch emits setters
	 * that throw, the stored branch a bit-setting setter; any other attribute gets no setter here.
	 */
	private void generateBooleanMutatorDispatch(Attribute nonGCPBoolean, int flagBlockNumber, int subBlockCount) {
		if (_jmi.isSingle(nonGCPBoolean) && _jmi.isDualType(nonGCPBoolean.getType())) {
			if (((MOFAttributeImpl)nonGCPBoolean).isVolatile()) {
				generateScalarDualVolatileMutator(nonGCPBoolean);
				generateObjDualVolatileMutator(nonGCPBoolean);
			} else {
				generateBooleanMutator(nonGCPBoolean,flagBlockNumber,subBlockCount);
			}
		}
	}
	
	private void generateBooleanMutator(Attribute nonGCPBoolean, int flagBlockNumber, int subBlockCount) {
		// mutator-Methode für ein Boolean mit Flag-Attribut erzeugen
		final DataType datatype = (DataType) _jmi.dereference(nonGCPBoolean.getType());
		final String paramVal = _jmi.scalarType(datatype) + " newValue";
		line("public void " + _jmi.mutator(nonGCPBoolean, paramVal));
		sblock();

		// The read-only and write-access guards return from the generated setter before the flag
		// is read or changed.
		generateReadOnlyCheck(nonGCPBoolean);
		generateShadowArtifactAttributeMutator(nonGCPBoolean, "newValue");

		if (_jmi.isAuthorityCheck()) {
			sif("!hasWriteAccess(" + NameUtil.getConstantName(_jmi.getName(nonGCPBoolean)) + ")");
			line("return;");
			eif();
		}

		// Expression reading the bit with the mask written as (1<<bit); it feeds __saved and, for
		// struct types, the commented-out freeze line.
		final String saved = _jmi.getBooleanValueFromByte("_flagBlock"+flagBlockNumber, "(1<<"+subBlockCount+")");
		line( boolean.class.getCanonicalName() + " __saved = " + saved);
		// Opens a modifier section that emodifierAttribute closes at the end of the method, so the
		// two calls must stay paired around the change block.
		smodifierAttribute(_jmi.getAttributeInfoConstant(nonGCPBoolean), "__saved", "newValue");
		// Every side effect below runs only when the stored bit differs from newValue, so setting
		// the same value again does nothing at runtime.
		sif("__saved != newValue");
		{
			// Writes the whole block back with the bit set or cleared according to newValue, using
			// the expression _jmi.setFlags builds.
			line("_flagBlock"+flagBlockNumber + " = " + _jmi.setFlags("_flagBlock"+flagBlockNumber, "(1<<"+subBlockCount+")", "newValue") );
			// Attributes tagged AUTO_VALUE_ID additionally report the new value through
			// mdfAutoValueIdChanged.
			Tag tag = _generator.getTags(nonGCPBoolean).get(MDFTag.AUTO_VALUE_ID);
			if (tag != null) {
				line("mdfAutoValueIdChanged(" + NameUtil.getConstantName(_jmi.getName(nonGCPBoolean)) + ", newValue);");
			}
			if (_jmi.isStruct(nonGCPBoolean.getType())) {
				sif(saved + " != newValue");
				{
					cline(saved + ".mdfFreeze();");
				}
				eif();
			}

			sif("needUndo()");
			{
				// Undo logging passes the static _setMethod field that generateSetMethodField
				// declares for this attribute, together with old and new value.
				line("logPropertySet(" + vname(nonGCPBoolean) + "_setMethod, __saved, newValue);");
			}
			eif();

			Enum attrKind = (Enum) nonGCPBoolean.getAttributeKind();
			// An attribute without a kind is reported as VERSION_ATTRIBUTE; the enum's canonical
			// class name plus constant name become a literal in the sync, change-log and event
			// calls below.
			attrKind = (attrKind != null) ? attrKind : AttributeKindEnum.VERSION_ATTRIBUTE;
			// Container-sync code is emitted only when the generator is configured for it; at
			// runtime the needContainerSync() guard is checked in addition.
			if (_jmi.isGenerateContainerSupport()) {
				sif(" needContainerSync() ");
				{
					line("syncAttributeChange(this, " + NameUtil.getConstantName(_jmi.getName(nonGCPBoolean)) + ", "
							+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, newValue);");
				}
				eif();
			}

			sif("mdfNeedChangeLog()");
			{
				line("mdfChangeLogAttributeChange(this, " + NameUtil.getConstantName(_jmi.getName(nonGCPBoolean)) + ", "
						+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, newValue);");
					
			}
			eif();

			generateModificationDocumentation(thisCls);

			sif("needEvent()");
			{
				line("firePropertySet(" + NameUtil.getConstantName(_jmi.getName(nonGCPBoolean)) + ", "
						+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, newValue);");
			}
			eif();

			// Marker updates and propagation to the parent come last, still inside the change
			// test, so they fire only on a real change.
			generateSetMarkerAttributes(nonGCPBoolean);
			generatePropagateChangeMarkerChangeToParent(nonGCPBoolean, "newValue");
		}
		eif();
		emodifierAttribute();
		eblock();
	}

	private void generateBooleanAccessorDispatch(Attribute nonGCPBoolean
												, int flagBlockNumber
												, int subBlockCount) throws GGenException {

		// Mirrors generateBooleanMutatorDispatch for reading: only single attributes of a dual
		// feature type get an accessor, volatile ones reading from the volatile map.
		if (_jmi.isSingle(nonGCPBoolean) && _jmi.isDualFeatureType(nonGCPBoolean)) {
			if (((MOFAttributeImpl)nonGCPBoolean).isVolatile()) {
				generateVolatileAccessor(nonGCPBoolean);
			} else {
				generateBooleanAccessor(nonGCPBoolean, flagBlockNumber, subBlockCount);
			}
		}

	}


	private void generateBooleanAccessor(Attribute nonGCPBoolean
										,int flagBlockNumber,int subBlockCount) throws GGenException {

		cline("generated by " + getClass().getSimpleName() + "#generateSingleBooleanAccessor");

		StringBuffer accessorLine = new StringBuffer();
		accessorLine.append("public final ");

		DataType datatype = (DataType) _jmi.dereference(nonGCPBoolean.getType());
		accessorLine.append(_jmi.scalarType(datatype));

		accessorLine.append(" ");
		accessorLine.append(_jmi.accessor(nonGCPBoolean));
		line(accessorLine);
		sblock();

		generateShadowArtifactAccessor(nonGCPBoolean); 

		line("checkExists();");

		// A SetAttributeReturnValue expression that applies to thisCls replaces the stored bit
		// entirely; only the default-marker check still runs before it.
		String expression = getSetReturnValueExpression(nonGCPBoolean);
		if (expression != null) {
			generateDefaultValueCheck(nonGCPBoolean);
			line("return " + expression + ";");
		} else {
			if (_jmi.isAuthorityCheck()) {
				// if there is no authorization for read, return the default value
				sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(nonGCPBoolean)) + ")");
				generateDefaultValueCheck(nonGCPBoolean);
				line("return " + _jmi.internalBooleanFlagFieldAccessorName(nonGCPBoolean) + ";");
				eif(); // if hasReadAccess

				// return default value if no authorization of read
				final String initializationString = nonGCPBoolean.getInitialValue();

				StringBuffer result = new StringBuffer();
				processInitValue(nonGCPBoolean, initializationString, result);
				// Without read access the accessor returns the initial value: the text after the
				// first '=' that processInitValue appended, which already ends the statement. If
				// the buffer has no '=', indexOf gives -1 and substring(0) returns the whole
				// buffer.
				line("return " + result.substring(result.indexOf("=") + 1, result.length()));
			} else {
				generateDefaultValueCheck(nonGCPBoolean);
				line("return " + _jmi.internalBooleanFlagFieldAccessorName(nonGCPBoolean) + ";");
			}
		}
		generateRelaseTimeSliceLock();
		eblock();

		cline("generated by " + getClass().getSimpleName() + "#generateSingleBooleanAccessor");
		// Protected reader of the bit, called by the public accessor and, by the same name, by
		// default-value checks of attributes that use this boolean as their marker.
		line("protected boolean " + _jmi.internalBooleanFlagFieldAccessorName(nonGCPBoolean));
		sblock();
		line("return " + _jmi.getBooleanValueFromByte("_flagBlock"+flagBlockNumber, "(1<<"+subBlockCount+")") );
		eblock();
	}
	
	/**
	 * Emits four overrides tying the runtime freezing-point API to one attribute: it can always be
	 * a freezing point, its state is read and written through the attribute's generated accessor
	 * and mutator, and the name check matches only this attribute, leaving every other name to the
	 * superclass.
	 */
	private void generateContextFreezingPoint(Attribute ctxTagAttribute) {

		override();
		line("public boolean mdfCanBeContextFreezingPoint()");
		sblock();
		line("return true;"); // Because this Attribute was marked as Context-Tag, we know that this is a context freezing point.
		eblock();

		override();
		line("public boolean mdfIsContextFreezingPoint()");
		sblock();
		line("return " + _jmi.accessor(ctxTagAttribute) + ";"); 
		eblock();

		override();
		line("public void mdfSetContextFreezingPoint(boolean contextFreezingPoint)");
		sblock();
		line(_jmi.mutator(ctxTagAttribute, "contextFreezingPoint") + ";"); 
		eblock();

		override();
		line("public boolean mdfIsContextFreezingPointAttribute(String attributeName)");
		sblock();
		sif("\"" + _jmi.getName(ctxTagAttribute) + "\".equals(attributeName)");
		line("return true;");
		eif();
		line("return super.mdfIsContextFreezingPointAttribute(attributeName);");
		eblock();

	}

	private Set<MofClass> notImpl() {
		// Passes thisCls and extendedClass(thisCls) to utilNotImpl; the result is the class set
		// for instance scope.
		return utilNotImpl(thisCls, extendedClass(thisCls));
	}

	/**
	 * Getter dispatch, which declares fields and collection getters, runs before accessor dispatch
	 * as that method requires; setters follow only for upper bound 1, and name accessors close the
	 * sequence.
	 */
	@Override
	public void generateAttribute(Attribute attribute) throws GGenException {
		
		// generate accessor for internal tagged attribute for calculated/relating units
		generateUnitAccessor(attribute);

		generateGetterDispatch(attribute);

		generateAccessorDispatch(attribute);

		if (upper(attribute) == 1) {
			generateMutatorDispatch(attribute);
		}
		
		generateNameAccessors(attribute);
	}

	/**
	 * Generate name accessors for name attributes
	 * @param attribute
	 * @throws GGenException
	 */
	private void generateNameAccessors(Attribute attribute) throws GGenException {
		// check multiplicity of a name attribute
			if (_jmi.isMultiple(attribute) && _generator.hasTag(attribute, MDFTag.IS_NAME_ATTRIBUTE)) {
				// A multi-valued name attribute is only logged; returning here skips both
				// name-accessor variants.
				Log.errorMessage("array-types cannot be used as of name-attribute {0}#{1}", new Object[] { attribute.getContainer().getName() , attribute.getName() });
				return;
		}
		
		// check for Name-Attribute
		if (_generator.hasTag(attribute, MDFTag.IS_NAME_ATTRIBUTE)) {
			// The attribute kind picks which pair of overrides is written: configuration
			// attributes supply the context name, version attributes the element name. Each pair
			// returns the escaped attribute name as a literal and the attribute's current value
			// through its getter.
			if (attribute.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE) {
			//Configuration Attribut

				//Methode definieren
				override();
				line("public String mdfGetFeatureOfContextNameAttribute()");
				sblock();
				line("return \"" + escapeUnicode(attribute.getName()) + "\";");
				eblock();
				
				override();
				line("public String mdfGetContextName()");
				sblock();
				line("return " + _jmi.getter(_jmi.getName(attribute)) + ";");
				eblock();
				
			} else if (attribute.getAttributeKind() == AttributeKindEnum.VERSION_ATTRIBUTE){
			// Version Attribut
	
				//Version-Attribut
				cline("generated by " + getClass().getSimpleName() + "#generateNameAccessor");
				line("public String refGetElementName()");
				sblock();
				line("return " + _jmi.getter(_jmi.getName(attribute)) + ";");
				eblock();
	
				//Feature-Name des Attributs definieren (zu Name-Attribut)
				cline("generated by " + getClass().getSimpleName() + "#generateNameAccessor");
				line("public String mdfGetFeatureOfNameAttribute()");
				sblock();
				line("return \"" + escapeUnicode(attribute.getName()) + "\";");
				eblock();
				
			} else {
				// Any other kind, including an attribute with no kind at all, produces only a log
				// entry and no methods.
				Log.errorMessage("Could not generate name accessor for attribute {0} because attributeKind is not supported!", new Object[] { attribute.getName() });
			}
		}
		
	}

	/**
	 * Generate an accessor method for the unit to be used for the attribute itself.
	 * This is only needed for derived units or units related to other attributes.
	 * 
	 * @param attribute
	 */
	private void generateUnitAccessor(Attribute attribute) {
		Tag unitTag = null;
		Tag referenceTag = null;
		
		// check if generation is needed
		List<Tag> tags = attribute.getTag();
		// Scans for "unit" and "unitRelation" tags and stops once both are seen; until then a
		// later tag with the same id replaces an earlier one.
		for (Tag tag : tags) {
			if ("unit".equals(tag.getTagId())) {
				unitTag = tag;
				if (referenceTag != null) {
					break;
				}
			} else if ("unitRelation".equals(tag.getTagId())) {
				referenceTag = tag;
				if (unitTag != null) {
					break;
				}
			}
		}

		// No unit tag means no unitOf method is written; a unitRelation tag on its own is ignored.
		if (unitTag != null) {
			cline("generated by " + getClass().getSimpleName() + "#generateUnitAccessor");
			line("public final String unitOf" + NameUtil.uname(attribute.getName()) + "()" );
			sblock();
			// Only the first value of the unit tag is used; it is the literal fallback for every
			// branch below.
			String unitValue = (String) unitTag.getValues().get(0);
			if (referenceTag != null) {
				// The relation value names a reference on the attribute's class or one of its
				// supertypes, and its getter is called in the generated code.
				String valueFromTag = (String) referenceTag.getValues().get(0);
				String getterName = _jmi.getter(valueFromTag);
				Namespace container = attribute.getContainer();
				if (container instanceof Classifier) {
					// When the reference exists, the generated method returns the referenced
					// object's name, falling back to the unit literal if the reference is unset or
					// its name is null.
					if (findReference((Classifier) container, valueFromTag) != null) {
						// extract the value from the reference
						line("String unitValueFromReference = null;");
						sif(getterName + " != null");
						line("unitValueFromReference = " + getterName + ".getName();");
						eif();
						line("return unitValueFromReference != null ? unitValueFromReference : \"" + escapeUnicode(unitValue) + "\";");
					} else {
						// When no such reference is found, generation continues with a logged
						// error and a method that returns only the literal.
						Log.errorMessage("reference to unit is not found. Class {0}, attribute {1}, tag value {2}", new Object[] {
								attribute.getContainer().getName(), attribute.getName(), valueFromTag } );
						cline("reference to unit can''t be found, return value from unit tag");
						line("return \"" + escapeUnicode(unitValue) + "\";");
					}
				}
			} else {
				// return value from the unit tag
				cline("relation to unit not defined, just return value from unit tag");
				line("return \"" + escapeUnicode(unitValue) + "\";");
			}
			eblock();
		}
	}

	/**
	 * Find a reference with the given name inside the context of the given classifier.
	 * 
	 * @param context classifier in which context the reference is searched.
	 * @param referenceName name of the reference.
	 * @return the reference found or null.
	 */
	private Reference findReference(Classifier context, String referenceName) {
		// Breadth-first search: each class's supertypes are queued before its own contents are
		// scanned, so the context class is searched first, then its direct supertypes, and so on;
		// the first reference with a matching name wins. A supertype reachable by several paths is
		// searched again each time, which does not change the result.
		List<Classifier> searchList = new LinkedList<Classifier>();
		searchList.add(context);

		// iterate, in case the reference is defined in super classes
		while (!searchList.isEmpty()) {
			// Casts each entry to MofClass, so the context and every supertype must be MofClass
			// instances.
			MofClass currentClass = (MofClass) searchList.remove(0);
			searchList.addAll(currentClass.getSupertypes());
			for (Object content : currentClass.getContents()) {
				if (content instanceof Reference && referenceName.equals(((Reference)content).getName())) {
					return (Reference) content;
				}
			}
		}
		return null;
	}

	/**
	 * Generate escaped unicode strings for non alphanumeric characters.
	 * 
	 * @param input string to escape.
	 * @return escaped string.
	 */
	private String escapeUnicode(String input) {
		// Letters and digits, including non-ASCII ones, are kept; any other char becomes a
		// backslash, a u and four hex digits. Example: a space has hex "20", "0000".substring(2)
		// adds "00", giving 0020 after the u. A char never needs more than four hex digits, so the
		// substring index stays between 0 and 4.
		StringBuffer result = new StringBuffer(input.length() + 10);
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				result.append(c);
			} else {
				String hexString = Integer.toHexString(c);
				result.append("\\u");
				result.append("0000".substring(hexString.length())); // pad with 0s
				result.append(hexString);
			}
		}
		return result.toString();
	}

	private void generateMutatorDispatch(Attribute attribute) throws GGenException {

		// Optional is tested before single, so an attribute matching both gets the optional
		// setter. Volatile dual types get two throwing setters (scalar and object parameter),
		// volatile non-dual types one; stored ones get a real setter. An attribute that is neither
		// optional nor single gets none.
		if (_jmi.isOptional(attribute)) {
			generateOptionalMutator(attribute);
		} else if (_jmi.isSingle(attribute)) {
			if (_jmi.isDualType(attribute.getType())) {

				if (((MOFAttributeImpl)attribute).isVolatile()) {
					generateScalarDualVolatileMutator(attribute);
					generateObjDualVolatileMutator(attribute);
				} else {
					generateScalarDualMutator(attribute);
				}
			} else {
				if (((MOFAttributeImpl)attribute).isVolatile()) {
					generateObjDualVolatileMutator(attribute);
				} else {
					generateObjUnDualMutator(attribute);
				}
			}
		}
	}

	/**
	 * must be called after generateGetterDispatch
	 * 
	 * @param attribute
	 * @throws GGenException
	 */
	private void generateAccessorDispatch(Attribute attribute) throws GGenException {

		// Multi-valued attributes get a collection accessor; upper bound 1 branches on optional,
		// then single, then dual feature type and volatility. An attribute with upper bound 1 that
		// is neither optional nor single gets no accessor.
		if (_jmi.isMultiple(attribute)) {
			generateMultipleAccessor(attribute);
		}
		else if (upper(attribute) == 1) {

			if (_jmi.isOptional(attribute)) {
				generateOptionalAccessor(attribute);
			} else if (_jmi.isSingle(attribute)) {
				if (_jmi.isDualFeatureType(attribute)) {

					if (((MOFAttributeImpl)attribute).isVolatile()) {
						generateVolatileAccessor(attribute);
					} else {
						generateSingleAccessor(attribute);
					}
				} else {
					if (((MOFAttributeImpl)attribute).isVolatile()) {
						generateVolatileNotDualAccessor(attribute);
					} else {
						generateSingleNotDualAccessor(attribute);
					}
				}
			}
		}
	}

	private void generateVolatileNotDualAccessor(Attribute attribute) throws GGenException {
		// The generated accessor has no field: it looks up the repository's volatile map for the
		// attribute constant, takes the entry for this object, and falls back to the initial value
		// as an object when the map is missing or its entry is null. No checkExists, access check
		// or time-slice release is emitted.
		cline("generated by " + getClass().getSimpleName() + "#generateSingleNotDualVolatileAttrAccessor");

		StringBuffer accessorLine = new StringBuffer();
		accessorLine.append("public final ");
		accessorLine.append(_jmi.type(attribute.getType()));
		accessorLine.append(" ");
		accessorLine.append(_jmi.accessor(attribute));
		line(accessorLine);
		sblock();

		//initial value; type maybe a struct
		line(_jmi.type(attribute.getType()) + " res = null;");
		line(MDFVolatileMap.class.getCanonicalName() + " volatileMap = (" + MDFVolatileMap.class.getCanonicalName()
				+ ")repository.checkVolatileAttributeMap(" + NameUtil.getConstantName(attribute.getName()) + ");");
		sif("volatileMap != null");
		line("res = (" + _jmi.type(attribute.getType()) + ") volatileMap.get(this);");
		eif();
		sif("res == null");
		line("res = " + getInitValueAsObject(attribute) + ";");
		eif();
		line("return res;");
		eblock();
	}

	private void generateGetterDispatch(Attribute attribute) throws GGenException {
		// Declares storage: a collection field and getter for multi-valued attributes; for upper
		// bound 1 a value field (five byte fields for dates) unless lazy or volatile, and the
		// _setMethod field unless volatile. A lazy stored attribute thus gets a _setMethod field
		// but no value field here.
		if (_jmi.isMultiple(attribute)) {
			generateAssociationEndField(attribute);
			generateGetter(attribute);
		}
		else if (upper(attribute) == 1) {
			if (!_generator.isLazyFeature(attribute) && !((MOFAttributeImpl)attribute).isVolatile()) {
				if (_jmi.isDate(attribute.getType())) {
					generateDateFieldDeclarations(attribute);
				} else {
					generateFieldDeclaration(attribute);
				}
			}
			if (!((MOFAttributeImpl)attribute).isVolatile()) {
				generateSetMethodField(attribute);
			}
		}
		else {
			// An upper bound that is neither multiple nor 1 is treated as a model error; the
			// message carries the bound and the XMI id.
			throw new RuntimeException("unrecognized upper bound: " + upper(attribute) + " xmi.id: " + attribute.getXMIID());
		}
	}

	private void generateAssociationEndField(Attribute attribute) {
		_jmi.genCollectionId(attribute);
		_jmi.genName(attribute);		
		cline("generateAssociationEnd check when here ??? Re 20030807 (2)");
		// The collection field starts null; while it stays null, the getter from generateGetter
		// builds a wrapper on each call.
		sline("protected " + colType(attribute) + " " + vname(attribute) + " = null; // will be generated in get" + _jmi.getter(_jmi.genName(attribute)) + " (4)");
	}


	protected void generateGetter(Attribute attribute) {
		cline("colType getter changed by Re 20030807");
		cline("generated in: GenAttributeAPI#generateGetter(Attribute)");
		line("public " + colType(attribute) + " " + _jmi.getter(_jmi.genName(attribute)));
		sblock();
		// While the field is null, every call returns a new wrapper over this object and the
		// collection id without storing it; with authority checks the restricted wrapper also
		// receives the attribute constant. Once the field is set, it is returned as is.
		sif(vname(attribute) + "== null");
		if (_jmi.isAuthorityCheck()) {
			sline("return new " + MDFRestrictedFeatureListWrapper.class.getCanonicalName() + "( this, ");
			println(_jmi.genCollectionId(attribute) + ", " 
					+ NameUtil.getConstantName(_jmi.getName(attribute)) + ", " 
					+ isUnique(attribute) + ");");
		}
		else {
			sline("return new " + MDFFeatureListWrapper.class.getCanonicalName() + "( this, ");
			println(_jmi.genCollectionId(attribute) + ", " 
					+ isUnique(attribute) + ");");
		}
		pelse();
		line("return " + vname(attribute) + ";");
		eif();
		eblock();
	}

	private void generateMultipleAccessor(Attribute attribute) throws GGenException {
		cline("generated by " + getClass().getSimpleName() + "#generateMultipleAttrAccessor");
		String javaCollectionInterface = _jmi.javaCollectionInterface(_jmi.type(attribute.getType()), attribute);
		line("public final " + javaCollectionInterface + " " + _jmi.accessor(attribute));
		sblock();
		generateShadowArtifactAccessor(attribute);
		line("checkExists();");

		// Unlike the single-valued accessors, the default-value check runs before the
		// SetAttributeReturnValue expression is tried, and no read-access check is emitted.
		generateDefaultValueCheck(attribute);
		
		String expression = getSetReturnValueExpression(attribute);
		if (expression != null) {
			line("return " + expression + ";");
		} else {
			line("return " + _jmi.getter(_jmi.genName(attribute)) + ";");
		}
		generateRelaseTimeSliceLock();
		eblock();
	}

	private void generateOptionalAccessor(Attribute attribute) throws GGenException {
		cline("generated by " + getClass().getSimpleName() + "#generateOptionalAttrAccessor");
		sline("public final ");

		DataType datatype = null;
		// Return type: structs and enums keep their object type, other data types use their scalar
		// type, and non-data types use _jmi.type.
		if (attribute.getType() instanceof DataType) {
			datatype = (DataType) _jmi.dereference(attribute.getType());
			if (_jmi.isStruct(datatype) || _jmi.isEnum(datatype)) {
				print(_jmi.type(datatype));
			} else {
				print(_jmi.scalarType(datatype));
			}
		} else {
			print(_jmi.type(attribute.getType()));
		}
		println(" " + _jmi.accessor(attribute));
		sblock();

		generateShadowArtifactAccessor(attribute);

		line("checkExists();");

		String expression = getSetReturnValueExpression(attribute);
		if (expression != null) {
			generateDefaultValueCheck(attribute);
			line("return " + expression + ";");
		} else {
			if (_jmi.isAuthorityCheck()) {
				//if there is no authorization for read, return the default value
				sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ")");
				generateDefaultValueCheck(attribute);
				line("return " + vnameValue(attribute) + ";");
				eif(); //if hasReadAccess;

				//return default value if no authorization of read
				String initializationString = attribute.getInitialValue();

				StringBuffer result = new StringBuffer();
				processInitValue(attribute, initializationString, result);
				// Same fallback as the boolean accessor: the initializer text after the first '='
				// becomes the return expression when read access is denied.
				line("return " + result.substring(result.indexOf("=") + 1, result.length()));
			} else {
				generateDefaultValueCheck(attribute);
				line("return " + vnameValue(attribute) + ";");
			}
		}
		generateRelaseTimeSliceLock();
		eblock();
	}


	private void generateVolatileAccessor(Attribute attribute) throws GGenException {
		cline("generated by " + getClass().getSimpleName() + "#generateSingleVolatileAttrAccessor");

		StringBuffer accessorLine = new StringBuffer();
		accessorLine.append("public final ");


		DataType datatype = (DataType) _jmi.dereference(attribute.getType());
		accessorLine.append(_jmi.scalarType(datatype));

		accessorLine.append(" ");
		accessorLine.append(_jmi.accessor(attribute));
		line(accessorLine);
		sblock();

		// Used for volatile dual-type attributes: declared with the scalar type but filled from
		// the volatile map in object form; a SetAttributeReturnValue expression for thisCls skips
		// the map lookup.
		String expression = getSetReturnValueExpression(attribute);
		if (expression != null) {
			generateDefaultValueCheck(attribute);
			line("return " + expression + ";");
		} else {
			
			//initial value; type maybe a struct
			generateDefaultValueCheck(attribute);
			line(_jmi.type(attribute.getType()) + " res = null;");
			line(MDFVolatileMap.class.getCanonicalName() + " volatileMap = (" + MDFVolatileMap.class.getCanonicalName()
					+ ")repository.checkVolatileAttributeMap(" + NameUtil.getConstantName(attribute.getName()) + ");");
			sif("volatileMap != null");
			line("res = (" + _jmi.type(attribute.getType()) + ") volatileMap.get(this);");
			eif();
			sif("res == null");
			line("res = " + getInitValueAsObject(attribute) + ";");
			eif();
			line("return res;");
		}
		eblock();
	}
	
	private void generateSingleAccessor(Attribute attribute) throws GGenException {

		cline("generated by " + getClass().getSimpleName() + "#generateSingleAttrAccessor");

		StringBuffer accessorLine = new StringBuffer();
		accessorLine.append("public final ");

		DataType datatype = (DataType) _jmi.dereference(attribute.getType());
		accessorLine.append(_jmi.scalarType(datatype));

		accessorLine.append(" ");
		accessorLine.append(_jmi.accessor(attribute));
		line(accessorLine);
		sblock();

		// The fallback is the initializer text after the first '=' in what processInitValue
		// appends; it is emitted only in the branch where read access is denied.
		final String initializationString = attribute.getInitialValue();
		final StringBuffer result = new StringBuffer();
		processInitValue(attribute, initializationString, result);
		final String init = result.substring(result.indexOf("=") + 1, result.length());

		generateShadowArtifactAccessor(attribute);
		
		line("checkExists();");
		String expression = getSetReturnValueExpression(attribute);
		if (expression != null) {
			generateDefaultValueCheck(attribute);
			line("return " + expression + ";");
		} else {
			if (_jmi.isAuthorityCheck()) {
				// if there is no authorization for read, return the default value
				sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ")");
				generateDefaultValueCheck(attribute);
				line("return " + vnameValue(attribute) + ";");
				eif(); // if hasReadAccess

				// return default value if no authorization of read
				line("return " + init);
			} else {
				generateDefaultValueCheck(attribute);
				line("return " + vnameValue(attribute) + ";");
			}
		}
		generateRelaseTimeSliceLock();
		eblock();
	}

	private void generateDefaultValueCheck(Attribute attribute) throws GGenException {
		// Emits nothing unless the attribute has a DefaultMarker tag whose marker attribute
		// resolves. Otherwise the guard asks the repository for a default of the attribute's type
		// when marker attributes are supported and the marker is set, returns it converted, and
		// falls through to the caller's own return when the repository gives null.
		GenMarkerAttributeTag tag = getMarkerTagByMarker(attribute, "DefaultMarker");
		//check if attribute is defined with default marker tag
		if (tag != null) {
			Attribute marker = getMarkerAttribute(attribute, tag);
			if (marker != null) {
				final String initializationString = attribute.getInitialValue();
				final StringBuffer result = new StringBuffer();
				processInitValue(attribute, initializationString, result);
	
				//switching for default markers
				sif("repository.supportsMarkerAttributes() && " + _jmi.internalBooleanFlagFieldAccessorName(marker));
					line(Object.class.getCanonicalName() + " expression = " + "repository.getDefaultValue(this, " 
						 + NameUtil.getConstantName(_jmi.getName(attribute)) + ", " + _jmi.type(attribute.getType()) + ".class);");
					sif("expression != null");
						line("return " + convertObjectToExpression(attribute.getType(), "expression") + ";");
					eif();
				eif();
			}
		}
	}
	
	private void generateSingleNotDualAccessor(Attribute attribute) throws GGenException {

		cline(" generated by " + getClass().getSimpleName() + "#generateSingleNotDualAttrAccessor");

		Classifier type = attribute.getType();

		StringBuffer accessorLine = new StringBuffer();

		// The accessor is final unless the generator property generate.getter.final is exactly
		// "false"; a missing property keeps it final.
		if ("false".equals(getGenerator().getProperty("generate.getter.final"))) {
			accessorLine.append("public ");
		} else {
			accessorLine.append("public final ");
		}

		final String initializationString = attribute.getInitialValue();
		final StringBuffer result = new StringBuffer();
		processInitValue(attribute, initializationString, result);
		final String init = result.substring(result.indexOf("=") + 1, result.length());

		// Inner data types return the inner type and cast the stored value, while other types
		// convert the stored object to the declared type, passing whether the attribute is lazy.
		if (isInnerDataType(attribute)) {
			line("//inner data type");
			String retType = _jmi.typeInnerDataType((DataType) type);
			accessorLine.append(retType);
			accessorLine.append(" ");
			accessorLine.append(_jmi.accessor(attribute));
			line(accessorLine);
			sblock();

			generateShadowArtifactAccessor(attribute);
			
			line("checkExists();");
			//if read access return the attributevalue
			String expression = getSetReturnValueExpression(attribute);
			if (expression != null) {
				generateDefaultValueCheck(attribute);
				line("return " + expression + ";");
			} else {
				// When read access is denied for an inner data type, the initial value is returned
				// after the if.
				if (_jmi.isAuthorityCheck()) {
					sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ")");
					generateDefaultValueCheck(attribute);
					line("return (" + retType + ")" + vnameValue(attribute) + ";");
					eif(); // if hasReadAccess

					//return default value if no authorization of read
					line("return (" + retType + ")" + init);
				}
				else {
					generateDefaultValueCheck(attribute);
					line("return (" + retType + ")" + vnameValue(attribute) + ";");
				}
			}
			generateRelaseTimeSliceLock();
			eblock();
		}
		else {
			accessorLine.append(_jmi.type(type));
			accessorLine.append(" ");
			accessorLine.append(_jmi.accessor(attribute));
			line(accessorLine);
			sblock();

			generateShadowArtifactAccessor(attribute);
			
			line("checkExists();");
			String expression = getSetReturnValueExpression(attribute);
			if (expression != null) {
				generateDefaultValueCheck(attribute);
				line("return " + expression + ";");
			} else {
				if (_jmi.isAuthorityCheck()) {
					//if there is no authorization for read, return the default value
					sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ")");
					generateDefaultValueCheck(attribute);
					line("return " + expandedConvertObjectToExpression(type, vnameValue(attribute), _generator.isLazyFeature(attribute)) + ";");
					eif(); //if hasReadAccess;

					//return default value if no authorization of read
					line("return " + init + ";");
				} else {
					generateDefaultValueCheck(attribute);
					line("return " + expandedConvertObjectToExpression(type, vnameValue(attribute), _generator.isLazyFeature(attribute)) + ";");
				}
			}
			generateRelaseTimeSliceLock();
			eblock();
		}
	}

	private void generateOptionalMutator(Attribute attribute) throws GGenException {
		cline("generated by " + getClass().getSimpleName() + "#generateOptionalAttrMutator");
		Classifier type = attribute.getType();
		String valType = isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type);
		String paramVal = valType + " value";
		line("public final void " + _jmi.mutator(attribute, paramVal));
		sblock();

		// The shadow-artifact hook receives the raw parameter, before date or string normalisation
		// and before the read-only and write-access guards.
		generateShadowArtifactAttributeMutator(attribute, "value");

		// newValue is the normalised value used from here on: dates pass through
		// stripMillisFromDate, strings through handleEmptyString, and other types are taken
		// unchanged.
		if (_jmi.isDate(attribute.getType())) {
			line((isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type)) + " newValue = stripMillisFromDate(value);");
		} else if (_jmi.isString(attribute.getType())) {
			line((isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type)) + " newValue = handleEmptyString(value);");
		} else {
			line((isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type)) + " newValue = value;");
		}

		generateReadOnlyCheck(attribute);

		if (_jmi.isAuthorityCheck()) {
			sif("!hasWriteAccess(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ")");
			line("return;");
			eif();
		}

		// __saved captures the old value before the change test so that the notifications after
		// the assignment can still report it.
		line(scalarOrDualType(attribute) + " __saved = " + vnameValue(attribute) + ";");
		smodifierAttribute(_jmi.getAttributeInfoConstant(attribute), "__saved", "value");
		// The change test compares the stored value with newValue converted to its stored form;
		// buildChangeCondition picks the comparison from the type.
		sif(buildChangeCondition(vnameValue(attribute), convertObjectToExpression(attribute, "newValue"), attribute.getType(), _generator.isLazyFeature(attribute)));
		
		// The rich-text import may reassign newValue, so it must be emitted before the assignment
		// that stores it.
		importRichTextValue(attribute);

		line(vnameAssignment(attribute, convertObjectToExpression(attribute, "newValue"), false) + ";");

		// Stored rich text is bound to this object's outermost package and persisted, and the
		// replaced value is marked for cleanup.
		if (_jmi.isRichText(attribute.getType())) {
			sif(vnameValue(attribute) + " != null");
			line(vnameValue(attribute) + ".setOutermostPackage(this.mdfGetOutermostPackage());");
			line(vnameValue(attribute) + ".storeMDFRichText();");
			eif();
			sif("__saved != null");
			line("__saved.markRichTextAsCandidateForCleanup();");
			eif();
		}

		generateLinkedValueNotification(attribute);
		if (_jmi.isStruct(attribute.getType())) {
			sif(vname(attribute) + " != newValue");
			{
				cline(vname(attribute) + ".mdfFreeze();");
			}
			eif();
		}

		// Releases the old value and links the new one, both cast to castedType, passing whether
		// the attribute is composite.
		genUnrefThis(null, "((" + castedType(attribute) + ")__saved)", isComposite(attribute), name(attribute), true);
		genRefThis(null, "((" + castedType(attribute) + ")newValue)", isComposite(attribute), name(attribute), true, null, null, null, null, "newValue");

		sif("needUndo()");
		{
			line("logPropertySet(" + vname(attribute) + "_setMethod, __saved, " + convertObjectToExpression(attribute, "newValue") + ");");
		}
		eif();
		
		Enum attrKind = (Enum) attribute.getAttributeKind();
		attrKind = (attrKind != null) ? attrKind : AttributeKindEnum.VERSION_ATTRIBUTE;
		if (_jmi.isGenerateContainerSupport()) {
			sif(" needContainerSync() ");
			{
				line("syncAttributeChange(this, " + NameUtil.getConstantName(_jmi.getName(attribute)) + ", "
						+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, " + convertObjectToExpression(attribute, "newValue") + ");");
			}
			eif();
		}

		sif("mdfNeedChangeLog()");
		{
			line("mdfChangeLogAttributeChange(this, " + NameUtil.getConstantName(_jmi.getName(attribute)) + ", "
					+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, " + convertObjectToExpression(attribute, "newValue") + ");");
		}
		eif();

		generateModificationDocumentation(thisCls);

		sif("needEvent()");
		{
			line("firePropertySet(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ", "
					+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, " + convertObjectToExpression(attribute, "newValue") + ");");
		}
		eif();

		generateSetMarkerAttributes(attribute);
		generatePropagateChangeMarkerChangeToParent(attribute, "newValue");

		eif();
		emodifierAttribute();
		eblock();
	}

	private void generateScalarDualMutator(Attribute attribute) throws GGenException {
		cline("generated by " + getClass().getSimpleName() + "#generateScalarDualAttrMutator");

		DataType datatype = (DataType) _jmi.dereference(attribute.getType());
		String paramVal = _jmi.scalarType(datatype) + " newValue";
		line("public void " + _jmi.mutator(attribute, paramVal));
		sblock();
		generateShadowArtifactAttributeMutator(attribute, "newValue");
		generateReadOnlyCheck(attribute);

		if (_jmi.isAuthorityCheck()) {
			sif("!hasWriteAccess(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ")");
			line("return;");
			eif();
		}
		// Unlike the object setters, the modifier section is given the field expression as old
		// value and __saved is declared inside the change test; the scalar parameter is compared
		// and assigned as given, with no conversion or normalisation.
		smodifierAttribute(_jmi.getAttributeInfoConstant(attribute), vnameValue(attribute), "newValue");
		sif(buildChangeCondition(vnameValue(attribute), "newValue", attribute.getType(), _generator.isLazyFeature(attribute)));
		line(scalarOrDualType(attribute) + " __saved = " + vnameValue(attribute) + ";");
		line(vnameAssignment(attribute, "newValue", false) + ";");

		Tag tag = _generator.getTags(attribute).get(MDFTag.AUTO_VALUE_ID);
		if (tag != null) {
			line("mdfAutoValueIdChanged(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ", newValue);");
		}

		// Placed after __saved and the assignment because the emitted call passes both old and new
		// value.
		generateLinkedValueNotification(attribute);
		if (_jmi.isStruct(attribute.getType())) {
			sif(vname(attribute) + " != newValue");
			{
				cline(vname(attribute) + ".mdfFreeze();");
			}
			eif();
		}

		sif("needUndo()");
		{
			line("logPropertySet(" + vname(attribute) + "_setMethod, __saved, newValue);");
		}
		eif();

		Enum attrKind = (Enum) attribute.getAttributeKind();
		attrKind = (attrKind != null) ? attrKind : AttributeKindEnum.VERSION_ATTRIBUTE;

		if (_jmi.isGenerateContainerSupport()) {
			sif(" needContainerSync() ");
			{
				line("syncAttributeChange(this, " + NameUtil.getConstantName(_jmi.getName(attribute)) + ", "
						+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, newValue);");
			} eif();
		}

		sif("mdfNeedChangeLog()");
		{
			line("mdfChangeLogAttributeChange(this, " + NameUtil.getConstantName(_jmi.getName(attribute)) + ", "
					+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, newValue);");
		} eif();

		generateModificationDocumentation(thisCls);
		sif("needEvent()");
		{
			line("firePropertySet(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ", "
					+ attrKind.getClass().getCanonicalName() + "." + attrKind.name() + ", __saved, newValue);");
		}
		eif();

		generateSetMarkerAttributes(attribute);
		generatePropagateChangeMarkerChangeToParent(attribute, "newValue");
		eif();
		emodifierAttribute();
		eblock();
	}

	/**
	 * Generates code in a mutator method, which notifies the appropriate
	 * linkage holder, if this attribute is a registered linked-with attribute target.
	 * 
	 * @param attribute The XMI Attribute for which the check will be
	 *            generated.
	 */
	private void generateLinkedValueNotification(Attribute attribute) throws GGenException {
		// Targets are looked up by the attribute's class name; the emitted call uses __saved and
		// newValue, so callers must emit it where both variables are in scope.
		String classname = _jmi.getName(attribute.getContainer());
		Set<String> set = _generator.getLinkedWithAttributeTargets().get(classname);
		if (set != null && set.contains(_jmi.getName(attribute))) {
			String attributeName = _jmi.getName(attribute);
			line("mdfLinkedValueChanged(\"" + classname + "\",\"" + attributeName + "\",__saved,newValue);");
		}
	}

	/**
	 * The generated setter keeps the normal scalar signature but always throws RuntimeException
	 * when called.
	 */
	private void generateScalarDualVolatileMutator(Attribute attribute) {
		cline("generated by " + getClass().getSimpleName() + "#generateScalarDualVolatileAttrMutator");

		DataType datatype = (DataType) _jmi.dereference(attribute.getType());
		String paramVal = _jmi.scalarType(datatype) + " newValue";
		line("public void " + _jmi.mutator(attribute, paramVal));
		sblock();
			line("throw new RuntimeException(\"setter is not available for volatile Attributes!\");");
		eblock();
	}

	/**
	 * Same as the scalar variant, with the object-typed parameter and a final method.
	 */
	private void generateObjDualVolatileMutator(Attribute attribute) {
		cline("generated by " + getClass().getSimpleName() + "#generateObjTypeDualVolatileAttrMutator");

		String paramVal = _jmi.type(attribute.getType()) + " newValue";
		line("public final void " + _jmi.mutator(attribute, paramVal));
		sblock();
			line("throw new RuntimeException(\"setter is not available for volatile Attributes!\");");
		eblock();

	}
	private void generateObjUnDualMutator(Attribute attribute) throws GGenException {
		cline("generated by " + getClass().getSimpleName() + "#generateObjTypeUnDualAttrMutator");

		Classifier type = attribute.getType();
		String valType = isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type);
		String paramVal = valType + " value";
		line("public final void " + _jmi.mutator(attribute, paramVal));
		sblock();

		generateShadowArtifactAttributeMutator(attribute, "value");

		if (_jmi.isDate(attribute.getType())) {
			line((isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type)) + " newValue = stripMillisFromDate(value);");
		} else if (_jmi.isString(attribute.getType())){
			line((isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type)) + " newValue = handleEmptyString(value);");
		} else {
			line((isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) type) : _jmi.type(type)) + " newValue = value;");
		}

		generateReadOnlyCheck(attribute);

		if (_jmi.isAuthorityCheck()) {
			sif("!hasWriteAccess(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ")");
			line("return;");
			eif();
		}

		// For stored dates, which have five byte fields instead of a Date field, the old value is
		// rebuilt from those bytes.
		String saved;
		if (_jmi.isDate(attribute.getType()) && !_generator.isLazyFeature(attribute)) {
			saved = scalarOrDualType(attribute) + " __saved = getDateFromByte(" + vname(attribute) + "_0, " + vname(attribute) + "_1, " + vname(attribute) + "_2, " + vname(attribute)
					+ "_3, " + vname(attribute) + "_4);";
		} else {
			saved = scalarOrDualType(attribute) + " __saved = " + vnameValue(attribute) + ";";
		}

		line(saved);
		smodifierAttribute(_jmi.getAttributeInfoConstant(attribute), "__saved", "value");
		if (_jmi.isDate(attribute.getType()) && !_generator.isLazyFeature(attribute)) {
			// With "newValue" passed as the old side and the field name as the new side, a field x
			// yields !compareDateWithByteDate(newValue, x_0, x_1, x_2, x_3, x_4), comparing the
			// parameter with the stored bytes.
			sif(buildChangeCondition("newValue", vname(attribute), attribute.getType(), false));
			// getByteFromDate must return at least five bytes; indexes 0 to 4 match the fields
			// declared by generateDateFieldDeclarations.
			line("byte[] bytearr = getByteFromDate(newValue);");
			line(vname(attribute) + "_0 = bytearr[0];");
			line(vname(attribute) + "_1 = bytearr[1];");
			line(vname(attribute) + "_2 = bytearr[2];");
			line(vname(attribute) + "_3 = bytearr[3];");
			line(vname(attribute) + "_4 = bytearr[4];");
		} else {
			// For other types, rich text is imported first, then newValue converted to object form
			// is compared with the field and stored into it.
			importRichTextValue(attribute);
			sif(buildChangeCondition(vnameValue(attribute), convertExpressionToObject(attribute.getType(), "newValue"), attribute.getType(), _generator.isLazyFeature(attribute)));
			line(vnameAssignment(attribute, convertExpressionToObject(attribute.getType(), "newValue"), false) + ";");
		}

		if (_jmi.isRichText(attribute.getType())) {
			sif(vnameValue(attribute) + " != null");
			line(vnameValue(attribute) + ".setOutermostPackage(this.mdfGetOutermostPackage());");
			line(vnameValue(attribute) + ".storeMDFRichText();");
			eif();
			sif("__saved != null");
			line("__saved.markRichTextAsCandidateForCleanup();");
			eif();
		}

		if (_jmi.isStruct(attribute.getType())) {
			sif(vname(attribute) + " != " + convertObjectToExpression(attribute, "newValue"));
			{
				cline(vname(attribute) + ".mdfFreeze();");
			}
			eif();
		}

		// Unlike generateOptionalMutator, the linked-value notification is emitted after the unref
		// and ref calls here.
		genUnrefThis(null, "((" + castedType(attribute) + ")__saved)", isComposite(attribute), name(attribute), true);
		genRefThis(null, "((" + castedType(attribute) + ")newValue)", isComposite(attribute), name(attribute), true, null, null, null, null, "newValue");
		
		generateLinkedValueNotification(attribute);

		sif("needUndo()");
		{
			line("logPropertySet(" + vname(attribute) + "_setMethod, __saved, " + convertObjectToExpression(attribute, "newValue") + ");");
		}
		eif();

		Enum attrKind = (Enum) attribute.getAttributeKind();
		attrKind = (attrKind != null) ? attrKind : AttributeKindEnum.VERSION_ATTRIBUTE;
		if (_jmi.isGenerateContainerSupport()) {
			sif(" needContainerSync() ");
			{
				line("syncAttributeChange(this, " + NameUtil.getConstantName(_jmi.getName(attribute)) + ", " + attrKind.getClass().getCanonicalName() + "."
						+ attrKind.name() + ", __saved, " + convertObjectToExpression(attribute, "newValue") + ");");
			}
			eif();
		}

		sif("mdfNeedChangeLog()");
		{
			line("mdfChangeLogAttributeChange(this, " + NameUtil.getConstantName(_jmi.getName(attribute)) + ", " + attrKind.getClass().getCanonicalName() + "."
					+ attrKind.name() + ", __saved, " + convertObjectToExpression(attribute, "newValue") + ");");
		}
		eif();

		generateModificationDocumentation(thisCls);

		sif("needEvent()");
		{
			line("firePropertySet(" + NameUtil.getConstantName(_jmi.getName(attribute)) + ", " + attrKind.getClass().getCanonicalName() + "." + attrKind.name()
					+ ", __saved, " + convertObjectToExpression(attribute, "newValue") + ");");
		}
		eif();

		generateSetMarkerAttributes(attribute);
		generatePropagateChangeMarkerChangeToParent(attribute, "newValue");
		eif();
		emodifierAttribute();
		eblock();
	}

	/**
	 * Returns a expression which can be used in a if-statement to check
	 * a test oldValue != newValue or oldValue.equals(newValue) depening on
	 * the field type and dereference date fields to the byte fields
	 * 
	 * @param oldValue
	 * @param newValue
	 * @param lazy
	 * @return the change condition expression
	 */
	private String buildChangeCondition(String oldValue, String newValue, Classifier type, boolean lazy) {
		// Three cases. Stored dates compare against the five byte fields named after newValue,
		// e.g. old "newValue" and new "_d" give !compareDateWithByteDate(newValue, _d_0, _d_1,
		// _d_2, _d_3, _d_4). Strings, rich text, lazy dates and simple dates use
		// !equalsSafely(old,new); everything else uses plain inequality, "old!= new".
		Classifier dereferencedType = _jmi.dereference(type);
		if (_jmi.isDate(dereferencedType) && !lazy) {
			return "!compareDateWithByteDate(" + oldValue + 
			", " + newValue + "_0" + 
			", " + newValue + "_1" + 
			", " + newValue + "_2" + 
			", " + newValue + "_3" + 
			", " + newValue + "_4" +
			")";
		} else if (_jmi.isString(dereferencedType) || _jmi.isRichText(dereferencedType) 
				|| _jmi.isDate(dereferencedType) || _jmi.isSimpleDate(dereferencedType)) {
			return "!equalsSafely(" + oldValue + "," + newValue + ")";
		}
		return oldValue + "!= " + newValue;
	}

	/**
	 * Generate code for attributes of type richt-text to import the value if it is coming
	 * from a different outermost package.
	 * 
	 * @param attribute
	 */
	private void importRichTextValue(Attribute attribute) {
		// Emits code only for rich text: a value whose outermost package is set and differs from
		// this object's is replaced by the result of importMDFRichText; a value with no package or
		// the same package is used unchanged.
		if (_jmi.isRichText(attribute.getType())) {
			sif("newValue != null && newValue.getOutermostPackage() != null && !this.mdfGetOutermostPackage().equals(newValue.getOutermostPackage())");
			line("newValue = importMDFRichText(newValue);");
			eif();
		}
	}

	/**
	 * Inner data types use _jmi.type(attribute), others attributeTypeCreationType;
	 * processInitValue appends the initializer, whose text after '=' the accessors reuse as their
	 * fallback return value.
	 */
	private void generateFieldDeclaration(Attribute attribute) throws GGenException {
		StringBuffer code = new StringBuffer();
		code.append("protected ");
		code.append(isInnerDataType(attribute) ? _jmi.type(attribute) : attributeTypeCreationType(attribute));

		code.append(" ");
		code.append(vname(attribute));

		final String initializationString = attribute.getInitialValue();
		processInitValue(attribute, initializationString, code);

		line(code);
	}

	/**
	 * generates the elemental byte attributes of a date attribute
	 * 
	 * @param attribute
	 */
	@SuppressWarnings("deprecation")
	private void generateDateFieldDeclarations(Attribute attribute) {
		// A date is stored as five byte fields name_0 to name_4, each initialised from the bytes
		// of the parsed initial value; the date mutator and the byte-date comparison use the same
		// five indexes.
		String initValue = attribute.getInitialValue();
		Date initValueAsDate = MDFObjectUtil.convertToDate(initValue);
		byte[] defaultvaluearr = MDFObjectUtil.getByteFromDate(initValueAsDate);

		// The readable initial value is written as a comment only for a non-null date with a
		// non-zero time.
		if (initValueAsDate != null && initValueAsDate.getTime() != 0) {
			cline("initial value: " + MDFObjectUtil.convertToString(initValueAsDate));
		}

		for (int i = 0; i < 5; i++) {
			StringBuffer code = new StringBuffer();
			code.append("protected ");
			code.append(isInnerDataType(attribute) ? _jmi.type(attribute) : attributeTypeCreationType(attribute));

			code.append(" ");
			code.append(vname(attribute) + "_" + i);
			code.append("=");
			code.append(defaultvaluearr[i]);
			code.append(";");

			line(code);
		}

	}

	private void generateSetMethodField(Attribute attribute) {
		StringBuffer code = new StringBuffer();
		// Emits, for example, private static final Method x_setMethod =
		// mdfGetMethod1(pkg.Cls.class, "mutatorName", T.class); the class-literal prefix ends with
		// the opening quote that the "\", " append closes. Inner data types use their inner type
		// as parameter class, others scalarOrDualType.
		code.append("private static final " + "Method " + vname(attribute));
		code.append("_setMethod = mdfGetMethod1(");
		code.append(getClassLiteralPrefix());
		code.append(_jmi.nameOfMutator(attribute));
		code.append("\", ");
		code.append(isInnerDataType(attribute) ? _jmi.type(attribute) : scalarOrDualType(attribute));
		code.append(".class);");

		line(code);
	}


	private String getClassLiteralPrefix() {
		// Builds the package-qualified class literal followed by a comma and the opening double
		// quote of the next argument; at CLASSIFIER_LEVEL the class name is built with the "Class"
		// prefix, so the Method is looked up on that class.
		String classLiteralPrefix = "";
		if (scopeKind == ScopeKindEnum.CLASSIFIER_LEVEL) {
			classLiteralPrefix = "Class"; 
		}
		return _jmi.javaClassPackage(thisCls.getContainer()) + "." + _jmi.nameOfClass(getName(thisCls), classLiteralPrefix) + ".class, \""; 
	}

	/**
	 * Determine the code to be used for the return value by evaluating the SetAttributeReturnValue tag set on the attribute itself.
	 * 
	 * @param attribute used to get the return value tag from
	 * @return the return value expression or null if not defined.
	 */
	private String getSetReturnValueExpression(Attribute attribute) {
		// Each tag value has the form tagId:expression; values that do not split into exactly two
		// parts are skipped, so an expression containing a colon is never used. The first value
		// whose tagId maps to an MDFTag carried by thisCls wins, e.g. "someTag:0" returns "0".
		// Because it checks thisCls, an inherited attribute can get a different expression in each
		// generated subclass.
		final Tag setAttributeReturnValueTag = _generator.getTag(attribute, MDFTag.SET_ATTRIBUTE_RETURN_VALUE);
		if (setAttributeReturnValueTag != null) {
			List<String> tagValues = setAttributeReturnValueTag.getValues();
			if (tagValues != null) {
				for (String tagValue : tagValues) {
					String[] parts = tagValue.split(":");
					if (parts.length == 2) {
						String tagName = parts[0];
						String expression = parts[1];
						MDFTag markerTagEnum = MDFTag.valueOfTagId(tagName);
						if (markerTagEnum != null && _generator.hasTag(thisCls, markerTagEnum, true)) {
							return expression;
						}
					}
				}
			}
		}
		return null;
	}
	
	private void generateReadOnlyCheck(Attribute attribute) {
		// For IS_READ_ONLY attributes the generated setter refuses the change unless the
		// repository currently allows read-only changes, firing a refusal event and returning
		// before anything is stored.
		if (_generator.hasTag(attribute, MDFTag.IS_READ_ONLY)) {
			sif("!repository.isAllowedReadOnlyChange()");
				line("fireRefusedDueToReadOnlyAttributeChange(this," + NameUtil.getConstantName(getName(attribute)) + ");");
				line("return;");
			eif();
		}
	}

	public List<String> getCreatedFlagBlocks() {
		// Returns the live list, not a copy; it is filled only during generate(), so read it
		// afterwards.
		return flagBlockNames;
	}
}
