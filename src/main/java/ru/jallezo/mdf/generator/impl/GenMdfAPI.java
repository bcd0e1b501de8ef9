/*
 * Writes the Java source for the feature access methods of one generated model class, such as
 * mdfSetValue, mdfGetValue, mdfGetFeatureType and mdfSetValueByID, using the line and block
 * helpers inherited from GenMMInterfaceWriter. The constructor stores the class, its own
 * attributes and association ends, and a mode flag. generate must then be called once. It first
 * fills the with-supertypes feature sets that most writer methods read, then calls the writers in
 * a fixed order, so the emitted methods appear in that order. In reflective mode
 * (_generateRefClass true), emitted methods pass unmatched features to the superclass method;
 * otherwise they throw IllegalArgumentException, and extra unit, attribute-kind and marker methods
 * are written. Writers that read only the own feature sets usually leave other features to a super
 * call.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.model.MDFIllegalDuplicateListAttachmentException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.impl.MDFFileImpl2;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Each instance writes methods for a single MofClass. Writer methods read _allAttributes and
 * _allOtherEnds, which stay null until generate has run, so generate is the entry point.
 */
public class GenMdfAPI extends GenMMInterfaceWriter {

  /**
   * reflectiveInteface becomes _generateRefClass. The two sets are stored as given and, in
   * reflective mode, are also used as the with-supertypes sets, so in that mode the generated code
   * covers only the features the caller passed in.
   */
  public GenMdfAPI(CommonState commonState, MofClass aClass, Set<Attribute> attributes, Set<AssociationEnd> associationEnds, boolean reflectiveInteface)
    throws IOException {
    super(commonState);
    this.attributes = attributes;
    this.otherEnds = associationEnds;
    this.thisCls = aClass;
    this._generateRefClass = reflectiveInteface;
  }

  /**
   * Non-reflective mode rebuilds both full sets from the class and its supertypes. Attribute
   * contents are added directly, and each Reference contributes the AssociationEnd it refers to,
   * so features are keyed by ends just as the passed-in ends are. The TreeSets order emitted
   * switch cases by ModelElementComparator rather than by the HashSet walk, and keep elements that
   * compare equal only once.
   */
  public void generate() throws GGenException {
    // calculate _allAttributes, _allOtherEnds
    if (!_generateRefClass) {
      _allAttributes = new TreeSet(new ModelElementComparator());
      _allOtherEnds = new TreeSet(new ModelElementComparator());
      Set parent = new HashSet();
      parent.add(thisCls);

      // parent is seeded with thisCls, so the loop below reads the class's own contents as well as
      // whatever getAllSupertypes puts into the set.
      GenMM.getAllSupertypes(thisCls, parent);

      for (Iterator j = parent.iterator(); j.hasNext(); ) {
        MofClass anInherit = (MofClass)j.next();
        for (Iterator k = anInherit.getContents().iterator(); k.hasNext(); ) {
          Object element = k.next();
          if (element instanceof Attribute) {
            _allAttributes.add((Attribute)element);
          }
          else if (element instanceof Reference) {
            _allOtherEnds.add(((Reference)element).getReferencedEnd());
          }
        }
      }
    }
    else {
      _allAttributes = attributes;
      _allOtherEnds = otherEnds;
    }

    generateMDFSetValue();
    generateMDFSetValueByID();
    generateMDFGetFeatureElementType();
    generateMDFGetFeatureType();
    // Unit, attribute-kind and marker methods are written only in non-reflective mode. Marker
    // methods also need a concrete class, so an abstract class gets none.
    if (!_generateRefClass) {
      generateMDFGetUnit();
      generateMDFHasUnit();
      generateMDFGetAttributeKind();
      if (!thisCls.isAbstract()) {
        generateMDFSetMarkerAttributeValue();
        generateMDFGetMarkerAttributeValue();
      }
    }
    generateMDFGetValue();
    generateMDFGetReferences();
    generateMDFGetReferencesInternal();
    generateMDFRemoveValue();
    // only generated if there are custom auto value features
    generateMDFIsAutoValue();
    // Only reflective mode gets the namespace URI lookup, which gathers its own feature set.
    if (_generateRefClass) {
      generateMDFGetNSUriOfFeature();
    }
  }

  /**
   * Writes mdfGetAttributeKind only when at least one attribute in the full set has a kind other
   * than VERSION_ATTRIBUTE; otherwise nothing is emitted. Version attributes get no case, so they
   * reach the default that returns VERSION_ATTRIBUTE, as any unknown name does.
   */
  protected void generateMDFGetAttributeKind() throws GGenException {
    List nonVersionAttributes = new ArrayList();
    for (Iterator it = _allAttributes.iterator(); it.hasNext();) {
      Attribute attribute = (Attribute)it.next();
      // The comparison is by identity against the enum constant. A null kind therefore counts as
      // non-version and gets a case that returns null, as handled below.
      if ((Enum)attribute.getAttributeKind() != AttributeKindEnum.VERSION_ATTRIBUTE) {
        nonVersionAttributes.add(attribute);
      }
    }
    Set existingAttributes = new HashSet();
    if (nonVersionAttributes.size() > 0) {
      line("public " + AttributeKind.class.getCanonicalName() + " mdfGetAttributeKind(String attributeName)");
      sblock();
      // Cases for model attributes use generated constant identifiers from
      // NameUtil.getConstantName, while internal object attributes use quoted string literals.
      sswitch("attributeName");
      for (Iterator it = nonVersionAttributes.iterator(); it.hasNext();) {
        Attribute attribute = (Attribute)it.next();
        // existingAttributes records names that already have a case. The internal and
        // file-internal loops emit a case only when add returns true, which prevents duplicate
        // case labels; those would not compile.
        existingAttributes.add(attribute.getName());
        String attributeVar = NameUtil.getConstantName(getName(attribute));
        scase(attributeVar);
        Enum attributeKind = (Enum)attribute.getAttributeKind();
        if (attributeKind == null) {
          ecaseReturn("null");
        }
        else {
          // The returned expression is the enum constant written fully qualified: the kind's
          // canonical class name, a dot, then its name().
          ecaseReturn(attributeKind.getClass().getCanonicalName() + "." + attributeKind.name());
        }
      }
      for (String internalAttribute : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
        if (existingAttributes.add(internalAttribute)) {
          AttributeKind attributeKind = MDFObjectImpl.getInternalAttributeKind(internalAttribute);
          scase("\"" + internalAttribute + "\"");
          ecaseReturn(attributeKind.getClass().getCanonicalName() + "." + ((AttributeKindEnum)attributeKind).name());
        }
      }
      // File classes also answer for the file-internal attributes. If one of them has no kind,
      // generation stops with GGenException instead of writing a case with no value.
      if (thisCls instanceof MofFile) {
        for (Iterator it = MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry)it.next();
          String fileInternalAttribute = (String)entry.getKey();
          if (existingAttributes.add(fileInternalAttribute)) {
            AttributeKind attributeKind = MDFFileImpl2.getFileAttributeKind(fileInternalAttribute);
            if (attributeKind == null) {
              throw new GGenException("AttributeKind for internal file attribute " + fileInternalAttribute + " not found.");
            }
            scase(MDFFile2.class.getCanonicalName() + "." + NameUtil.getConstantName(fileInternalAttribute));
            ecaseReturn(attributeKind.getClass().getCanonicalName() + "." + ((AttributeKindEnum)attributeKind).name());
          }
        }
      }
      sDefaultCase();
      line("return " + AttributeKindEnum.class.getCanonicalName() + ".VERSION_ATTRIBUTE;");
      eDefaultCase();
      eswitch();

      eblock();
    }
  }

  /**
   * Writes mdfRemoveValue with one if per own multi-valued attribute or association end. Each
   * removes existingValue, cast to the feature type, from that feature's collection obtained via
   * its getter. Attributes match by name(attribute) and ends by getRefName. Single-valued,
   * inherited and unknown features go to super.mdfRemoveValue.
   */
  protected void generateMDFRemoveValue() {
    line("public void mdfRemoveValue(String feature, Object existingValue)");
    sblock();
    for (Iterator itAttr = attributes.iterator(); itAttr.hasNext();) {
      Attribute attribute = (Attribute)itAttr.next();
      if (_jmi.isMultiple(attribute)) {
        sif("\"" + name(attribute) + "\".equals(feature)");
        line(_jmi.getter(_jmi.genName(attribute)) + ".remove( " + cast(attribute.getType(), "existingValue") + " );");
        line("return;");
        eif();
      }
    }
    for (Iterator it = otherEnds.iterator(); it.hasNext();) {
      AssociationEnd end = (AssociationEnd)it.next();
      if (_jmi.isMultiple(end)) {
        sif("\"" + getRefName(end) + "\".equals(feature)");
        line(_jmi.getter(_jmi.genName(end)) + ".remove(" + cast(end.getType(), "existingValue") + ");");
        line("return;");
        eif();
      }
    }
    line("super.mdfRemoveValue(feature, existingValue);");
    eblock();
  }

  /**
   * Gives the classes whose instance-level attributes mdfSetValueByID covers in its own switch, as
   * computed by utilNotImpl for thisCls and the class it extends.
   */
  private Set notImpl() {
    MofClass extended = extendedClass(thisCls);
    return utilNotImpl(thisCls, extended);
  }

  protected void generateMDFSetValueByID() {
    // This is an identity test. Only the shared Collections.EMPTY_SET instance marks a proxy
    // class, which gets an empty method body; an empty set of any other instance takes the full
    // path below.
    if (otherEnds == Collections.EMPTY_SET) {
      // proxy class so don't generate the mdfSetValueByID API
      line("public void mdfSetValueByID(int collectionId, Object value)");
      sblock();
      line("// proxy class so don't generate the mdfSetValueByID API");
      eblock();
      return;
    }
    // Sorting with ModelElementComparator makes the order of emitted cases follow the comparator
    // rather than the order in which notImpl returns the classes.
    Set allTypesAlreadyImpl = new TreeSet(new ModelElementComparator());
    allTypesAlreadyImpl.addAll(notImpl());

    line("// add by Mx 20030807 ");

    line("public void mdfSetValueByID(int collectionId, Object value)");
    sblock();
    generateShadowArtifactDelegator(MDFObjectImpl.class.getCanonicalName(), "mdfSetValueByID(collectionId,value)");
    line("switch(collectionId)");
    sblock();
    for (Iterator it = allTypesAlreadyImpl.iterator(); it.hasNext();) {
      MofClass cls = (MofClass)it.next();
      for (Iterator itContents = cls.getContents().iterator(); itContents.hasNext();) {
        Object aKid = itContents.next();
        // Only instance-level attributes get a collection-id case. Classifier-level ones fall to
        // the default, which calls super.
        if (aKid instanceof Attribute && ScopeKindEnum.INSTANCE_LEVEL == (((Attribute)aKid).getScope())) {
          Attribute attribute = (Attribute)aKid;
          _jmi.genName(attribute);
          String collectionId = _jmi.genCollectionId(attribute);

          line("case " + collectionId + ": ");
          sblock();
          // A single-valued feature's setter is emitted only inside a comment, so its case just
          // returns. Only multi-valued features are actually stored by this method.
          if (1 == upper(attribute)) {
            line("// Mx 20030807: " + _jmi.setter(_jmi.genName(attribute), convertObjectToExpression(attribute.getType(), "value")) + ";");
          }
          else if (_jmi.isMultiple(attribute)) {
            // The generated guard allows a collection field to be attached only once. If the field
            // is already non-null, the generated code throws
            // MDFIllegalDuplicateListAttachmentException; otherwise it stores the value cast to
            // the collection type.
            sif(vname(attribute) + " != null");
            line("throw new " + MDFIllegalDuplicateListAttachmentException.class.getCanonicalName()
              + "(\"prevented duplicate attachment of relation-collection for association-end "
              + _jmi.genName(attribute) + "\");");
            eif();
            line(vname(attribute) + " = " + "((" + colType(attribute) + ")value);");
          }
          line("return;");
          eblock();
        }
      }
    }

    // additionally handle all ref stuff
    for (Iterator itAttr = otherEnds.iterator(); itAttr.hasNext();) {
      AssociationEnd end = (AssociationEnd)itAttr.next();
      _jmi.genName(end);
      String collectionId = _jmi.genCollectionId(end);

      line("case " + collectionId + ": ");
      sblock();
      if (1 == upper(end)) {
        line("// Mx 20030807: " + _jmi.setter(_jmi.genName(end), convertObjectToExpression(end.getType(), "value")) + ";");
      }
      else if (_jmi.isMultiple(end)) {
        // A lazy multi-valued end is passed to repository.attachLazyFeature, together with the
        // end's constant name, the reference object built for this, and the cast collection,
        // instead of being stored in a field. It therefore gets no duplicate check here.
        if (_generator.isLazyFeature(end)) {
          sline();
          print("repository.attachLazyFeature(");
          print(NameUtil.getConstantName(end.getName()));
          print(", " + genGetReferenceObjectForTimeSlice("this") + ", ");
          print("((");
          print(colType(end));
          println(")value));");
        }
        else {
          sif(vname(end) + " != null");
          line("throw new " + MDFIllegalDuplicateListAttachmentException.class.getCanonicalName()
            + "(\"prevented duplicate attachment of relation-collection for association-end "
            + _jmi.genName(end) + "\");");
          eif();
          line(vname(end) + " = " + "((" + colType(end) + ")value);");
        }
      }
      line("return;");
      eblock();
    }

    // Any id without a case here, including ids of inherited ends, is passed to the superclass
    // implementation.
    line("default: super.mdfSetValueByID(collectionId, value);");
    eblock();
    eblock();
  }

  /**
   * Writes mdfSetValue as a switch on the feature name over the full feature sets. The switch is
   * opened only when some feature exists or the class is a non-reflective MofFile, which always
   * contributes file-internal cases.
   */
  protected void generateMDFSetValue() {
    //if we have fields there is at least one case so the switch block must be acive
    line("public void mdfSetValue(String feature, Object value)");
    sblock();

    if (!_allAttributes.isEmpty() || !_allOtherEnds.isEmpty() || (!_generateRefClass && thisCls instanceof MofFile)) {
      line("switch(feature)");
      sblock();

      // Model attributes whose names match an object-internal or file-internal attribute are
      // skipped here, because dedicated loops below write those cases and equal labels would not
      // compile.
      Set _internal_attributes = new HashSet(MDFObjectImpl.INTERNAL_ATTRIBUTES);
      // handle all native fields
      for (Iterator itAttr = _allAttributes.iterator(); itAttr.hasNext();) {
        Attribute attribute = (Attribute)itAttr.next();
        String attributeName = getName(attribute);
        if (_internal_attributes.contains(attributeName)) {
          continue;
        }
        if (thisCls instanceof MofFile && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(attributeName)) {
          continue;
        }
        line("case \"" + attributeName + "\": ");
        indent();
        // An upper bound of 1 marks a scalar. Inner data types are cast straight to their
        // generated type; other types go through convertObjectToExpression. For a multi-valued
        // attribute, collectionSetting is called with its getter's collection and the value cast
        // to Collection.
        if (1 == upper(attribute)) {
          if (isInnerDataType(attribute)) {
            String expr = "(" + _jmi.typeInnerDataType((DataType)attribute.getType()) + ")value";
            line(_jmi.mutator(attribute, expr) + ";");
          }
          else {
            line(_jmi.mutator(attribute, convertObjectToExpression(attribute.getType(), "value")) + ";");
          }
        }
        else if (_jmi.isMultiple(attribute)) {
          line("collectionSetting(" + _jmi.getter(_jmi.genName(attribute)) + ", (java.util.Collection)value);");
        }
        line("break;");
        unindent();
      }
      // we have to do the same for the INTERNAL_ATTRIBUTES
      for (String attributeName : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
        // The setter name upper-cases the first letter, so an internal attribute named foo yields
        // setFoo((String)value). An empty name would make charAt(0) throw while generating.
        String attributeNameLike = Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);

        line("case \"" + attributeName + "\": ");
        indent();
        line("set" + attributeNameLike + "((String)value);");
        line("break;");
        unindent();
      }
      // We have to do the same for the INTERNAL_ATTRIBUTES of MDFFile
      if (thisCls instanceof MofFile) {
        for (Iterator it = MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry)it.next();
          String attributeName = (String)entry.getKey();
          String attributeNameLike = Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);

          line("case \"" + attributeName + "\": ");
          indent();
          // The map value is the Java class used in the cast; for example, an entry holding
          // String.class gives (java.lang.String)value.
          Class clazz = (Class)entry.getValue();
          line("set" + attributeNameLike + "((" + clazz.getCanonicalName() + ")value);");
          line("break;");
          unindent();
        }

      }
      // now handle all ref stuff
      for (Iterator itAttr = _allOtherEnds.iterator(); itAttr.hasNext();) {
        AssociationEnd end = (AssociationEnd)itAttr.next();
        line("case \"" + getRefName(end) + "\":");
        indent();
        // A single-valued end accepts either a proxy, cast to the proxy type, or a value converted
        // to the end's type. The generated instanceof check chooses between the two setter calls
        // at runtime.
        if (1 == upper(end)) {
          sif("value instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
          line(
            _jmi.setter(
              _jmi.genName(end),
              "(" + Constants.ABSTRACT_MDFOBJECT_PROXY + ") value"
            )
              + ";");
          pelse();
          line(_jmi.setter(_jmi.genName(end), convertObjectToExpression(end.getType(), "value")) + ";");
          eif();
        }
        else if (_jmi.isMultiple(end)) {
          line("collectionSetting(" + _jmi.getter(_jmi.genName(end)) + ", (java.util.Collection)value);");
        }

        line("break;");
        unindent();
      }
      // Only non-reflective classes get a throwing default. Reflective ones get no default;
      // instead, a super.mdfSetValue call is written after the switch.
      if (!_generateRefClass) {
        line("default:");
        indent();
        line("throw new IllegalArgumentException(feature);");
        unindent();
      }

      eblock();
    }

    if (_generateRefClass) {
      line("super.mdfSetValue(feature, value);");
    }

    eblock();
  }

  /**
   * For each marker tag, writes a private internalMDFSetMarkerFor method named after the marker.
   * It switches on the feature and sets the marker attribute belonging to that feature. Then the
   * public mdfSetMarkerAttributeValue is written to choose among them by marker name. Nothing at
   * all is written when the generator has no marker tags.
   */
  private void generateMDFSetMarkerAttributeValue() {
    if (_generator.getMarkerAttributeTags().isEmpty()) {
      return;
    }
    List markersUsed = new ArrayList();
    // generate internal marker deployers
    for (Iterator itMarker = _generator.getMarkerAttributeTags().iterator(); itMarker.hasNext();) {
      GenMarkerAttributeTag markerAttributeTag = (GenMarkerAttributeTag)itMarker.next();
      // footerNeeded records whether this marker's private method has been opened. The method is
      // opened at the first feature with a marker attribute, so a marker no feature uses gets no
      // method and no entry in markersUsed.
      boolean footerNeeded = false;
      for (Iterator iterator = _allAttributes.iterator(); iterator.hasNext();) {
        Attribute attribute = (Attribute)iterator.next();
        // Internal attributes and the marker attributes themselves never get a marker case.
        if (_generator.hasTag(attribute, MDFTag.INTERNAL)) {
          continue;
        }
        if (_generator.hasTag(attribute, MDFTag.MARKER_ATTRIBUTE)) {
          continue;
        }
        Attribute markerAttribute = getMarkerAttribute(attribute, markerAttributeTag);
        if (null == markerAttribute) {
          continue;
        }
        if (!footerNeeded) {
          footerNeeded = true;
          markersUsed.add(markerAttributeTag);
          line("private void internalMDFSetMarkerFor" + markerAttributeTag.getMarker() + "(String feature, boolean value)");
          sblock();
          sswitch("feature");
        }

        scase(_jmi.getConstantFullyQualified(attribute));
        line(_jmi.mutator(markerAttribute, "value") + ";");
        ecase();
      }
      for (Iterator iterator = _allOtherEnds.iterator(); iterator.hasNext();) {
        AssociationEnd otherEnd = (AssociationEnd)iterator.next();
        // The case constant is built from the opposite end together with this end, while the
        // marker attribute is looked up on the end from the set.
        AssociationEnd end = _jmi.oppositeEnd(otherEnd);
        Attribute markerAttribute = getMarkerAttribute(otherEnd, markerAttributeTag);
        if (null == markerAttribute) {
          continue;
        }
        if (!footerNeeded) {
          footerNeeded = true;
          markersUsed.add(markerAttributeTag);
          line("private void internalMDFSetMarkerFor" + markerAttributeTag.getMarker() + "(String feature, boolean value)");
          sblock();
          sswitch("feature");
        }

        scase(_jmi.getConstantFullyQualified(end, otherEnd));
        line(_jmi.mutator(markerAttribute, "value") + ";");
        ecase();
      }
      if (footerNeeded) {
        sDefaultCase();
        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");
        eDefaultCase();
        eswitch();
        eblock();
      }
    }
    // generate main dispatcher using the previously generated deployers
    override();
    line("public void mdfSetMarkerAttributeValue(String marker, String feature, boolean value)");
    sblock();
    boolean isFirst = true;
    // The dispatcher is an if/else-if chain over markersUsed. When that list is empty, no if is
    // written and the generated method body is empty.
    for (Iterator itMarker = markersUsed.iterator(); itMarker.hasNext();) {
      GenMarkerAttributeTag markerAttributeTag = (GenMarkerAttributeTag)itMarker.next();
      String ifa = "\"" + markerAttributeTag.getMarker() + "\".equals(marker)";
      if (isFirst) {
        isFirst = false;
        sif(ifa);
      }
      else {
        selseIf(ifa);
      }
      line("internalMDFSetMarkerFor" + markerAttributeTag.getMarker() + "(feature, value);");
    }
    if (!isFirst) {
      eif();
    }
    eblock();
  }

  /**
   * Uses the same structure as the marker setter writer, except that each private reader returns
   * the marker attribute's accessor value.
   */
  protected void generateMDFGetMarkerAttributeValue() {
    if (_generator.getMarkerAttributeTags().isEmpty()) {
      return;
    }
    List markersUsed = new ArrayList();
    // generate internal marker readers
    for (Iterator itMarker = _generator.getMarkerAttributeTags().iterator(); itMarker.hasNext();) {
      GenMarkerAttributeTag markerAttributeTag = (GenMarkerAttributeTag)itMarker.next();
      boolean footerNeeded = false;
      for (Iterator iterator = _allAttributes.iterator(); iterator.hasNext();) {
        Attribute attribute = (Attribute)iterator.next();
        if (_generator.hasTag(attribute, MDFTag.INTERNAL)) {
          continue;
        }
        if (_generator.hasTag(attribute, MDFTag.MARKER_ATTRIBUTE)) {
          continue;
        }
        Attribute markerAttribute = getMarkerAttribute(attribute, markerAttributeTag);
        if (null == markerAttribute) {
          continue;
        }
        if (!footerNeeded) {
          footerNeeded = true;
          markersUsed.add(markerAttributeTag);
          line("private boolean internalMDFGetMarkerFor" + markerAttributeTag.getMarker() + "(String feature)");
          sblock();
          sswitch("feature");
        }
        scase(_jmi.getConstantFullyQualified(attribute));
        ecaseReturn(_jmi.accessor(markerAttribute));
      }
      for (Iterator iterator = _allOtherEnds.iterator(); iterator.hasNext();) {
        AssociationEnd otherEnd = (AssociationEnd)iterator.next();
        AssociationEnd end = _jmi.oppositeEnd(otherEnd);
        Attribute markerAttribute = getMarkerAttribute(otherEnd, markerAttributeTag);
        if (null == markerAttribute) {
          continue;
        }
        if (!footerNeeded) {
          footerNeeded = true;
          markersUsed.add(markerAttributeTag);
          line("private boolean internalMDFGetMarkerFor" + markerAttributeTag.getMarker() + "(String feature)");
          sblock();
          sswitch("feature");
        }
        scase(_jmi.getConstantFullyQualified(end, otherEnd));
        ecaseReturn(_jmi.accessor(markerAttribute));
      }
      if (footerNeeded) {
        sDefaultCase();
        line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");
        eDefaultCase();
        eswitch();
        eblock();
      }
    }
    // generate main dispatcher using the previously generated deployers
    override();
    line("public boolean mdfGetMarkerAttributeValue(String marker, String feature)");
    sblock();
    boolean isFirst = true;
    for (Iterator itMarker = markersUsed.iterator(); itMarker.hasNext();) {
      GenMarkerAttributeTag markerAttributeTag = (GenMarkerAttributeTag)itMarker.next();
      String ifa = "\"" + markerAttributeTag.getMarker() + "\".equals(marker)";
      if (isFirst) {
        isFirst = false;
        sif(ifa);
      }
      else {
        selseIf(ifa);
      }
      line("return internalMDFGetMarkerFor" + markerAttributeTag.getMarker() + "(feature);");
    }
    if (!isFirst) {
      eif();
    }
    // Every branch above returns, so this throw is reached only for an unmatched marker, or for
    // every call when markersUsed is empty.
    line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(marker + \" \" + feature);");
    eblock();
  }

  private void generateNoOp() {
  }

  /**
   * Writes only case labels, so the caller must have a switch block open. All five file-internal
   * features report String.class.
   */
  private void generateMDFGetFileInternalFeatureType() {
    line("case \"personalWorkingDirectory\":");
    indent();
    line("return String.class;");
    unindent();
    line("case \"globalWorkingDirectory\":");
    indent();
    line("return String.class;");
    unindent();
    line("case \"nameUniquenessSuffix\":");
    indent();
    line("return String.class;");
    unindent();
    line("case \"UUID\":");
    indent();
    line("return String.class;");
    unindent();
    line("case \"XMIID\":");
    indent();
    line("return String.class;");
    unindent();
  }
  /**
   * Writes the same five labels, each returning the matching mdfGet call; XMIID maps to
   * mdfGenXmiId. A switch must already be open.
   */
  private void generateMDFGetFileInternalValue() {
    line("case \"personalWorkingDirectory\":");
    indent();
    line("return mdfGetPersonalWorkingDirectory();");
    unindent();
    line("case \"globalWorkingDirectory\":");
    indent();
    line("return mdfGetGlobalWorkingDirectory();");
    unindent();
    line("case \"nameUniquenessSuffix\":");
    indent();
    line("return mdfGetNameUniquenessSuffix();");
    unindent();
    line("case \"UUID\":");
    indent();
    line("return mdfGetUUID();");
    unindent();
    line("case \"XMIID\":");
    indent();
    line("return mdfGenXmiId();");
    unindent();
  }
  /**
   * Writes the same five labels with setter calls that cast value to String, each followed by
   * break, for use inside an open switch.
   */
  private void generateMDFSetFileInternalValue() {
    line("case \"personalWorkingDirectory\":");
    indent();
    line("mdfSetPersonalWorkingDirectory(((String) value));");
    line("break;");
    unindent();
    line("case \"globalWorkingDirectory\":");
    indent();
    line("mdfSetGlobalWorkingDirectory(((String) value));");
    line("break;");
    unindent();
    line("case \"nameUniquenessSuffix\":");
    indent();
    line("mdfSetNameUniquenessSuffix(((String) value));");
    line("break;");
    unindent();
    line("case \"UUID\":");
    indent();
    line("mdfSetUUID(((String) value));");
    line("break;");
    unindent();
    line("case \"XMIID\":");
    indent();
    line("mdfSetXmiId(((String) value));");
    line("break;");
    unindent();
  }

  /**
   * Writes mdfIsAutoValueFeature only when an own attribute carries at least one of the three
   * auto-value tags. The override returns true for those names and passes any other name to super;
   * a class without such attributes keeps the inherited method.
   */
  protected void generateMDFIsAutoValue() {
    Set customTaggedFeatures = new TreeSet(new ModelElementComparator());
    for (Iterator it = attributes.iterator(); it.hasNext();) {
      Attribute attribute = (Attribute)it.next();
      if (_generator.hasTag(attribute, MDFTag.AUTO_VALUE_CREATION)
        || _generator.hasTag(attribute, MDFTag.AUTO_VALUE_LAST_MODIFICATION)
        || _generator.hasTag(attribute, MDFTag.AUTO_VALUE_ID)) {
        customTaggedFeatures.add(attribute);
      }
    }
    if (!customTaggedFeatures.isEmpty()) {
      override();
      line("public boolean mdfIsAutoValueFeature(String feature)");
      sblock();
      for (Iterator it = customTaggedFeatures.iterator(); it.hasNext();) {
        Attribute attribute = (Attribute)it.next();
        sif("\"" + name(attribute) + "\".equals(feature)");
        line("return true;");
        eif();
      }
      line("return super.mdfIsAutoValueFeature(feature);");
      eblock();
    }
  }

  /**
   * Writes mdfGetUnit. For each own attribute with a tag whose id is "unit", it calls the
   * generated unitOf method named via NameUtil.uname of the attribute name. The tag search stops
   * at the first match, and all other names go to super.
   */
  protected void generateMDFGetUnit() {

    line("public String mdfGetUnit(String attributeName)");
    sblock();
    for (Iterator j = attributes.iterator(); j.hasNext();) {
      Attribute aAttr = (Attribute)j.next();
      Tag unitTag = null;
      for (Iterator i = aAttr.getTag().iterator(); i.hasNext();) {
        Tag tag = (Tag)i.next();
        if ("unit".equals(tag.getTagId())) {
          unitTag = tag;
          break;
        }
      }
      if (unitTag != null) {
        String name = getName(aAttr);
        sif("\"" + name + "\".equals(attributeName)");
        line("return unitOf" + NameUtil.uname(aAttr.getName()) + "();");
        eif();
      }
    }
    line("return super.mdfGetUnit(attributeName);");
    eblock();
  }

  /**
   * Uses the same unit-tag test as mdfGetUnit, returning true for unit-tagged own attributes and
   * asking super for any other name.
   */
  protected void generateMDFHasUnit() {

    line("public boolean mdfHasUnit(String attributeName)");
    sblock();
    for (Iterator j = attributes.iterator(); j.hasNext();) {
      Attribute aAttr = (Attribute)j.next();
      Tag unitTag = null;
      for (Iterator i = aAttr.getTag().iterator(); i.hasNext();) {
        Tag tag = (Tag)i.next();
        if ("unit".equals(tag.getTagId())) {
          unitTag = tag;
          break;
        }
      }
      if (unitTag != null) {
        String name = getName(aAttr);
        sif("\"" + name + "\".equals(attributeName)");
        line("return true;");
        eif();
      }
    }
    line("return super.mdfHasUnit(attributeName);");
    eblock();
  }

  /**
   * Writes mdfGetValue over the same features and skip rules as mdfSetValue. Every case returns,
   * so no break is written. An unmatched name leaves the switch and reaches the super call in
   * reflective mode, or the IllegalArgumentException otherwise.
   */
  protected void generateMDFGetValue() {
    line("public Object mdfGetValue(String feature)");
    sblock();

    if (!_allAttributes.isEmpty() || !_allOtherEnds.isEmpty() || (!_generateRefClass && thisCls instanceof MofFile)) {
      line("switch(feature)");
      sblock();

      Set _internal_attributes = new HashSet(MDFObjectImpl.INTERNAL_ATTRIBUTES);

      // first handle all natives
      for (Iterator itAttr = _allAttributes.iterator(); itAttr.hasNext();) {
        Attribute attribute = (Attribute)itAttr.next();
        String attributeName = getName(attribute);
        if (_internal_attributes.contains(attributeName)) {
          continue;
        }
        if (thisCls instanceof MofFile && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(attributeName)) {
          continue;
        }

        line("case \"" + attributeName + "\":");
        indent();
        // Scalars go through convertExpressionToAutoBoxedObject so that primitive values can be
        // returned as Object. Any other upper bound returns the accessor's value unchanged.
        if (1 == attribute.getMultiplicity().getUpper()) {
          //boxing for primitive entities
          line("return " +
            convertExpressionToAutoBoxedObject(attribute.getType(), _jmi.accessor(attribute)) + ";");
        }
        else {
          //all other are objects or collections
          line("return " + _jmi.accessor(attribute) + ";");
        }
        unindent();
      }

      // we have to do the same for the INTERNAL_ATTRIBUTES
      for (String attributeName : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
        String attributeNameLike = Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
        line("case \"" + attributeName + "\": ");
        indent();
        line("return get" + attributeNameLike + "();");
        unindent();
      }

      // We have to do the same for the INTERNAL_ATTRIBUTES of MDFFile
      if (thisCls instanceof MofFile) {
        for (Iterator it = MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry)it.next();
          String attributeName = (String)entry.getKey();
          String attributeNameLike = Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
          line("case \"" + attributeName + "\": ");
          indent();
          line("return get" + attributeNameLike + "();");
          unindent();
        }

      }

      // and now handle all ref stuff
      for (Iterator itAttr = _allOtherEnds.iterator(); itAttr.hasNext();) {
        AssociationEnd end = (AssociationEnd)itAttr.next();
        String endName = _jmi.genName(end);
        String refName = getRefName(end);
        line("case \"" + refName + "\":");
        indent();
        line("return " + _jmi.getter(endName) + ";");
        unindent();
      }

      eblock();
    }

    if (_generateRefClass) {
      // common at the end of a method
      line("return super.mdfGetValue( feature );");
    }
    else {
      line("throw new IllegalArgumentException(feature);");
    }

    eblock();
  }

  /**
   * Writes mdfGetReferences, which puts each own association end into the map under its fully
   * qualified reference name, and each own attribute whose type is a MofClass under its fully
   * qualified name, then calls super. Non-reflective classes return at once when mdfIsRemoved() is
   * true.
   */
  public void generateMDFGetReferences() {
    line("/**");
    line(" * collect all the references in the map. <BR>");
    line(" * nameOfReference to {Collection, MDFObject} <BR>");
    line(" * Collection = {String, MDFObject} <BR>");
    line(" * e.g. Foundation.Core.Namespace.ownedElement - List{MDFObject@123, MDFObject@124}");
    line("*/");

    line("public void mdfGetReferences(Map theElements)");
    sblock();
    if (!_generateRefClass) {
      sif("mdfIsRemoved()");
      line("return;");
      eif();
    }

    // put all reference
    for (Iterator itAttr = otherEnds.iterator(); itAttr.hasNext();) {
      AssociationEnd end = (AssociationEnd)itAttr.next();
      String endName = _jmi.genName(end);
      String fullyQualifiedFeatureName = getRefNameFullyQualified(end);
      // Without a fully qualified reference name, the put is written only inside a comment keyed
      // by association type and end name, so that end is not added at runtime.
      if (fullyQualifiedFeatureName == null) {
        String assocName = _jmi.type((Association)end.getContainer()) + "." + getName(end);
        line("// theElements.put(\"" + assocName + "\" , " + _jmi.getter(endName) + ");");
      }
      else {
        _jmi.genName(end);
        String collId = _jmi.genCollectionId(end);
        line("// (collection) ID: " + collId);
        line("theElements.put(\"" + fullyQualifiedFeatureName + "\" , " + _jmi.getter(endName) + ");");
      }
    }

    for (Iterator  it=attributes.iterator();it.hasNext();) {
      Attribute attribute = (Attribute)it.next();
      if (!(attribute.getType() instanceof MofClass)) {
        continue;
      }
      _jmi.genName(attribute);
      String fullyQualifiedFeatureName=_jmi.getFullyQualifiedName(attribute);
      line("theElements.put(\"" + fullyQualifiedFeatureName + "\" , " + _jmi.accessor(attribute) + "); // todo: check if this Attribute is correct here");
    }

    line("super.mdfGetReferences(theElements);");

    eblock();
  }

  /**
   * Works like mdfGetReferences, but a multi-valued end is stored as the result of internalGetList
   * on its getter value cast to MDFListImpl, and a single-valued end through getterInternal
   * instead of the getter.
   */
  public void generateMDFGetReferencesInternal() {
    line("/**");
    line(" * DO NOT USE!!! returns internal map without loading proxys used for dynamic load");
    line(" * collect all the references in the map. <BR>");
    line(" * nameOfReference to {Collection, MDFObject} <BR>");
    line(" * Collection = {String, MDFObject} <BR>");
    line(" * e.g. Foundation.Core.Namespace.ownedElement - List{MDFObject@123, MDFObject@124}");
    line("*/");
    line("public void mdfGetReferencesInternal(java.util.Map<String, Object> theElements)");
    sblock();
    if (!_generateRefClass) {
      sif("mdfIsRemoved()");
      line("return;");
      eif();
    }
    // put all reference
    for (Iterator itAttr = otherEnds.iterator(); itAttr.hasNext();) {
      AssociationEnd end = (AssociationEnd)itAttr.next();
      String endName = _jmi.genName(end);
      String fullyQualifiedFeatureName = getRefNameFullyQualified(end);
      if (fullyQualifiedFeatureName == null) {
        String assocName = _jmi.type((Association)end.getContainer()) + "." + getName(end);
        if (_jmi.isMulti(end)) {
          line("// theElements.put(\"" + assocName + "\" , ((" + MDFListImpl.class.getCanonicalName() + ") " + _jmi.getter(endName) + ").internalGetList());");
        }
        else {
          line("// theElements.put(\"" + assocName + "\" , " + _jmi.getterInternal(endName) + ");");
        }
      }
      else {
        _jmi.genName(end);
        String collId = _jmi.genCollectionId(end);
        line("// (collection) ID: " + collId);
        if (_jmi.isMulti(end)) {
          line("theElements.put(\"" + fullyQualifiedFeatureName + "\" , ((" + MDFListImpl.class.getCanonicalName() + ") " + _jmi.getter(endName) + ").internalGetList());");
        }
        else {
          line("theElements.put(\"" + fullyQualifiedFeatureName + "\" , " + _jmi.getterInternal(endName) + ");");
        }
      }
    }
    for (Iterator  it=attributes.iterator();it.hasNext();) {
      Attribute attribute = (Attribute)it.next();
      if (!(attribute.getType() instanceof MofClass)) {
        continue;
      }
      _jmi.genName(attribute);
      String fullyQualifiedFeatureName=_jmi.getFullyQualifiedName(attribute);
      line("theElements.put(\"" + fullyQualifiedFeatureName + "\" , " + _jmi.accessor(attribute) + "); // todo: check if this Attribute is correct here");
    }
    line("super.mdfGetReferencesInternal(theElements);");

    eblock();
  }

  /**
   * Writes mdfGetFeatureElementType, in which only multi-valued features get a case, returning the
   * element type's class. A single-valued or internal feature name leaves the switch and reaches
   * super in reflective mode, or IllegalArgumentException otherwise.
   */
  public void generateMDFGetFeatureElementType() {
    line("public Class mdfGetFeatureElementType(String k)");
    sblock();

    if (!_allAttributes.isEmpty() || !_allOtherEnds.isEmpty()) {
      line("switch(k)");
      sblock();
      for (Iterator it = _allAttributes.iterator(); it.hasNext();) {
        Attribute attribute = (Attribute)it.next();
        String fullyQualifiedFeatureName = getName(attribute);
        if (_jmi.isMultiple(attribute)) {
          line("case \"" + fullyQualifiedFeatureName + "\":");
          indent();
          line("return " + _jmi.type(attribute.getType()) + ".class;");
          unindent();
        }
      }
      for (Iterator it = _allOtherEnds.iterator(); it.hasNext();) {
        AssociationEnd external = (AssociationEnd)it.next();
        _jmi.genName(external);
        String fullyQualifiedFeatureName = getRefName(external);
        if (_jmi.isMultiple(external)) {
          line("case \"" + fullyQualifiedFeatureName + "\":");
          indent();
          line("return " + _jmi.type(external.getType()) + ".class;");
          unindent();
        }
      }
      eblock();
    }
    if (_generateRefClass) {
      line("return super.mdfGetFeatureElementType(k);");
    }
    else {
      line("throw new IllegalArgumentException(k);");
    }

    eblock();
  }

  /**
   * Writes mdfGetFeatureType over the same features and skip rules as mdfSetValue, returning the
   * Java class of a value held by the feature.
   */
  public void generateMDFGetFeatureType() {
    line("public Class mdfGetFeatureType(String k)");
    sblock();
    if (!_allAttributes.isEmpty() || !_allOtherEnds.isEmpty() || (!_generateRefClass && thisCls instanceof MofFile)) {
      line("switch(k)");
      sblock();

      Set _internal_attributes = new HashSet(MDFObjectImpl.INTERNAL_ATTRIBUTES);

      for (Iterator it = _allAttributes.iterator(); it.hasNext();) {
        Attribute attribute = (Attribute)it.next();
        String fullyQualifiedFeatureName = getName(attribute);

        if (_internal_attributes.contains(fullyQualifiedFeatureName)) {
          continue;
        }
        if (thisCls instanceof MofFile && MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.containsKey(fullyQualifiedFeatureName)) {
          continue;
        }
        line("case \"" + fullyQualifiedFeatureName + "\":");
        indent();

        if (1 == upper(attribute)) {
          sline("return ");
          print(isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType)attribute.getType()) : _jmi.type(attribute.getType()));
          println(".class;");
        }
        else {
          // Ordered is tested first, so an ordered feature gives List even when it is also unique,
          // unique alone gives Set, and neither gives Collection.
          String type = "java.util.Collection"; // default implementation
          if (attribute.getMultiplicity().isOrdered()) {
            type = "java.util.List";
          }
          else if (attribute.getMultiplicity().isUnique()) {
            type = "java.util.Set";
          }

          line("return " + type + ".class;");
        }
        unindent();
      }

      // Object-internal attributes are always typed as String.class; file-internal ones use the
      // class stored in FILE_INTERNAL_ATTRIBUTES.
      for (String fullyQualifiedFeatureName : MDFObjectImpl.INTERNAL_ATTRIBUTES) {
        line("case \"" + fullyQualifiedFeatureName + "\": ");
        indent();
        line("return String.class;");
        unindent();
      }

      // We have to do the same for the INTERNAL_ATTRIBUTES of MDFFile
      if (thisCls instanceof MofFile) {
        for (Iterator it = MDFFileImpl2.FILE_INTERNAL_ATTRIBUTES.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry)it.next();
          String fullyQualifiedFeatureName = (String)entry.getKey();
          line("case \"" + fullyQualifiedFeatureName + "\": ");
          indent();
          line("return " + ((Class)entry.getValue()).getCanonicalName() + ".class;");
          unindent();
        }
      }

      for (Iterator it = _allOtherEnds.iterator(); it.hasNext();) {
        AssociationEnd external = (AssociationEnd)it.next();
        _jmi.genName(external);
        String fullyQualifiedFeatureName = getRefName(external);
        line("case \"" + fullyQualifiedFeatureName + "\":");
        indent();
        if (1 == upper(external)) {
          line("return " + _jmi.type(external.getType()) + ".class;");
        }
        else {
          // multi value
          String type = "java.util.Collection"; // default implementation
          if (isOrdered(external)) {
            type = "java.util.List";
          }
          else if (isUnique(external)) {
            type = "java.util.Set";
          }
          line("return " + type + ".class;");
        }
        unindent();
      }

      eblock();
    }

    if (_generateRefClass) {
      line("return super.mdfGetFeatureType(k);");
    }
    else {
      line("throw new IllegalArgumentException(k);");
    }

    eblock();
  }

  /**
   * Writes mdfGetNSUriOfFeature, mapping each feature name to a namespace URI string literal or
   * null. It recollects features from the class and its supertypes rather than using
   * _allAttributes, which in reflective mode holds only the passed-in set.
   */
  private void generateMDFGetNSUriOfFeature() {
    Set _allFeatures = new TreeSet(new ModelElementComparator());
    // collect attributes and referenced ends including supertypes
    {
      Set parent = new HashSet();
      parent.add(thisCls);

      GenMM.getAllSupertypes(thisCls, parent);

      for (Iterator j = parent.iterator(); j.hasNext();) {
        MofClass anInherit = (MofClass)j.next();
        for (Iterator k = anInherit.getContents().iterator(); k.hasNext();) {
          Object element = k.next();
          if (element instanceof Attribute) {
            _allFeatures.add(element);
          }
          else if (element instanceof Reference) {
            _allFeatures.add(((Reference)element).getReferencedEnd());
          }
        }
      }
    }
    override();
    line("public String mdfGetNSUriOfFeature(String feature)");
    sblock();
    line("switch(feature)");
    sblock();
    for (Iterator itFeature = _allFeatures.iterator(); itFeature.hasNext();) {
      ModelElement modelFeature = (ModelElement)itFeature.next();
      String fullyQualifiedFeatureName = modelFeature instanceof AssociationEnd ? getRefName((AssociationEnd)modelFeature) : getName(modelFeature);
      // Features tagged INTERNAL get no case and so reach the throwing default.
      if (_generator.hasTag(modelFeature, MDFTag.INTERNAL)) {
        continue;
      }
      line("case \"" + fullyQualifiedFeatureName + "\":");
      indent();
      sline("return ");
      String nsUri = null;
      // An attribute takes the namespace URI of the class that contains it, so an inherited
      // attribute reports its supertype's namespace. An end takes the URI of its type.
      if (modelFeature instanceof Attribute) {
        MofClass owner = (MofClass)modelFeature.getContainer();
        nsUri = MDFObjectUtil.getNsURI(owner);
      }
      else {
        AssociationEnd aend = (AssociationEnd)modelFeature;
        nsUri = MDFObjectUtil.getNsURI(aend.getType());
      }
      if (nsUri != null) {
        print("\"" + nsUri + "\"");
      }
      else {
        print("null");
      }
      println(";");
      unindent();
    }
    line("default:");
    indent();
    line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(feature);");
    unindent();
    eblock();
    eblock();
  }

// Attributes
  protected Set<Attribute> attributes = null;
  /**
   * In non-reflective mode, this is a TreeSet that generate builds from the class and its
   * supertypes; in reflective mode, it is the same set object as attributes.
   */
  protected Set<Attribute> _allAttributes = null; // with super
  /**
   * Own association ends as passed in. Identity with Collections.EMPTY_SET marks a proxy class for
   * mdfSetValueByID.
   */
  protected Set<AssociationEnd> otherEnds = null;
  protected Set<AssociationEnd> _allOtherEnds = null; // with super

  /**
   * Whether this class is abstract or a MofFile decides whether marker methods and file-internal
   * cases are written.
   */
  private MofClass thisCls;
  /**
   * Chooses between delegating unmatched features to super and throwing IllegalArgumentException,
   * and decides which optional methods generate writes.
   */
  private boolean _generateRefClass = false;

}
