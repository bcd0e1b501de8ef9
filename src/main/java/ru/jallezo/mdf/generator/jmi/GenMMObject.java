/*
 * Writes the Java source of one interface for a single MOF class, and does all of it inside the
 * constructor. The steps run in a fixed order: prolog and package line, the class comment, the
 * `extends` declaration, then an opened block holding a CLASS_NAME constant, attribute and
 * reference members, operations, clone signatures and linked accessors, and finally the closed
 * block. Exceptions nested in the class go to their own files through GenTemplateException rather
 * than into this interface. The accessor and mutator hooks are overridden here so that only method
 * signatures, never bodies, are emitted.
 */
package ru.jallezo.mdf.generator.jmi;

import vellavex.core.mm.container.MContainer;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofException;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;

/**
 * One instance produces exactly one interface file, and the writer is closed once the constructor
 * returns.
 */
public final class GenMMObject extends GenMMInterfaceWriter {
  /**
   * Kept in a field because every helper and overridden hook needs it, while the constructor's
   * parameter is only in scope during construction.
   */
  private JMIUtil jmi;

  public GenMMObject(final GenMM generator, final MofClass cls, final JMIUtil jmi) throws java.io.IOException, GGenException {
    // The output file name is the interface name plus ".java", so a class whose interface name is
    // "Order" is written to "Order.java" in the package derived from the class's container.
    super(generator, jmi.javaInterfacePackage(cls.getContainer()), jmi.nameOfInterface(cls) + ".java", jmi);
    try {
      // Assigned before any generation step because the helpers read this field rather than the
      // constructor parameter.
      this.jmi = jmi;

      String name       = jmi.nameOfInterface(cls);

      prolog();
      line("package " + jmi.javaInterfacePackage(cls.getContainer()) + ";");
      println();

      writeComment(cls);
      generateInterfaceDeclaration(cls);
      // Opens the interface body; it must follow the declaration line, and every member line up to
      // eblock lands inside it.
      sblock();

      // Holds the MOF model name of the class, not the Java interface name; a class named "Order"
      // yields `CLASS_NAME = "Order"`.
      line("public final static String CLASS_NAME = \"" + cls.getName() + "\";");

      generateMembers(cls);
      generateOperations(cls);
      generateCloneMethods(cls);
      generateLinkedAccessors(cls);

      eblock();
    }
    finally {
      // Runs even when generation throws IOException or GGenException, so the output is closed on
      // failure as well.
      close();
    }
  }

  /**
   * Only Attribute contents tagged LINKED_WITH produce a method; every other element of the class
   * is ignored. Each match becomes an `mdfGetLinked` signature suffixed with NameUtil.getId1 of
   * the attribute name, returning MDFObject.
   */
  private void generateLinkedAccessors(MofClass cls) {
    for (Iterator i = cls.getContents().iterator(); i.hasNext();) {
      Object o = i.next();
      if(o instanceof Attribute && _generator.hasTag((ModelElement)o, MDFTag.LINKED_WITH)){
        String fieldName = ((Attribute)o).getName();
        String getLinkedName = "mdfGetLinked" + NameUtil.getId1(fieldName);
        line("public ru.jallezo.mdf.ext.MDFObject "+String.valueOf(getLinkedName)+"();");
      }
    }
  }

  /**
   * All four signatures return the interface's own type. The three mdfClone overloads differ only
   * in how the destination revision is given: not at all, as a revision string plus branch, or as
   * an IRevisionIncrementor plus branch.
   */
  private void generateCloneMethods(MofClass cls) {
    String clsname = jmi.nameOfInterface(cls);
    line(
      "public " + String.valueOf(clsname) + " mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations, boolean preserveElementUUIDs, "+ MContainer.class.getCanonicalName() +"<?> containerToLinkWith, "+ MDFOutermostPackage.class.getCanonicalName() +" destinationOutermostPackage);"
    );
    line(
      "public " + String.valueOf(clsname) + " mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations, boolean preserveElementUUIDs, String destinationRevision, String destinationBranch, "+ MContainer.class.getCanonicalName() +"<?> containerToLinkWith, "+ MDFOutermostPackage.class.getCanonicalName() +" destinationOutermostPackage);"
    );
    line(
      "public " + String.valueOf(clsname) + " mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations, boolean preserveElementUUIDs, "+ MDFObject.IRevisionIncrementor.class.getCanonicalName() +" revisionIncrementor, String destinationBranch, "+ MContainer.class.getCanonicalName() +"<?> containerToLinkWith, "+ MDFOutermostPackage.class.getCanonicalName() +" destinationOutermostPackage);"
      );
    
    line(
      "public " + String.valueOf(clsname) + " mdfCloneForReusage("+MContainer.class.getCanonicalName()+"<?> parentContainer, "+MDFObject.class.getCanonicalName()+" newParent);"
    );
  }
  
  /**
   * Only operations that are both public and instance-level are passed on; private, protected or
   * classifier-level operations produce nothing.
   */
  private void generateOperations(MofClass cls) throws IOException {
    Collection result = new ArrayList();
    for(Iterator i = cls.getContents().iterator(); i.hasNext();){
      Object e = i.next();
      if(e instanceof Operation){
        Operation oper = (Operation) e;
        if(oper.getVisibility()==VisibilityKindEnum.PUBLIC_VIS && oper.getScope()==ScopeKindEnum.INSTANCE_LEVEL){
          result.add(oper);
        }
      }
    }
    // Passes this writer's character buffer, iteration counter and indent level, so the operation
    // template starts from the same writer state.
    CommonState state = new CommonState(getGenerator(), jmi, _charArray, _iterNum, _indentLevel);
    new GenTemplateOperation(state, result).generate();
  }

  private void generateInterfaceDeclaration(MofClass cls) {
    // When the class itself is a MofFile, its interface must end up extending the file base
    // interface.
    boolean generatingMofFile = cls instanceof MofFile;

    String clsname  = jmi.nameOfInterface(cls);

    // Starts the declaration line and leaves it open after "extends ", so the following prints
    // continue on the same line.
    sline("public interface " + String.valueOf(clsname) + " extends ");

    Iterator i = cls.getSupertypes().iterator();

    // no supertypes specified ==> use default

    if (!i.hasNext()) {
      // With no supertypes, one default base interface is taken from the generator properties, and
      // the early return means no tag-derived interfaces are appended in this case.
      if (generatingMofFile)
        print(getGenerator().getProperties().get("gen.name.interface.file"));
      else
        print(getGenerator().getProperties().get("gen.name.interface.object"));

      println();
      return;
    }


    // go on like this: (for each)+* [,(for each)]? -- supertype

    boolean fileTypeSpecifiedAsSupertype = false;
    // Controls the comma separator: no comma goes before the first supertype and ", " goes before
    // each later one.
    boolean first = true;

    while(i.hasNext()) {
      MofClass supertype = (MofClass)i.next();

      // Records whether the file base is already reachable through an explicit MofFile supertype,
      // so it is not added a second time.
      if (supertype instanceof MofFile)
        fileTypeSpecifiedAsSupertype = true;

      if (first) {
        first = false;
      } else
        print(", ");

      print(jmi.type(supertype));
    }


    // if .mof file was not specified as a supertype directly so
    // generate here as the supertype of class/assoc

    if (generatingMofFile && fileTypeSpecifiedAsSupertype == false) {
      if (first == false)
        print(", ");

      print(getGenerator().getProperties().get("gen.name.interface.file"));
    }

    // Every tag print starts with ", ", which is valid here because at least one supertype has
    // already been printed on this path. Tags not listed in the switch add nothing.
    for (Iterator it = MDFObjectUtil.getMDFTags(cls).iterator(); it.hasNext();) {
      MDFTag tag = (MDFTag) it.next();
      switch (tag) {
        case RU_CORE_INTEGRATION:
          print(", "+MDFReuseUnitCoreIntegration.class.getCanonicalName());
        break;
        case RU_BOUNDARY_INTEGRATION:
          print(", "+MDFReuseUnitBoundaryIntegration.class.getCanonicalName());
        break;
        case RU_AGGREGATION_CONTAINER:
          print(", "+MDFReuseUnit.class.getCanonicalName());
          break;
        case RU_CORE_INTEGRATION_OWNER:
          print(", "+MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName());
          break;
        case RU_BOUNDARY_INTEGRATION_OWNER:
          print(", "+MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName());
        break;
        default:
        break;
      }
    }
    // Ends the declaration line; sblock in the constructor then opens the body.
    println();
  }

  /**
   * The member order is fixed: MARKER_ATTRIBUTE attributes are emitted as they are met, then the
   * deferred ordinary attributes, then all references.
   */
  private void generateMembers(MofClass cls) throws java.io.IOException, GGenException {
    java.util.List attributes = new ArrayList();
    java.util.List references = new ArrayList();

    for(Iterator i = cls.getContents().iterator(); i.hasNext();) {
      // The cast assumes every content of the class is a ModelElement; any other object would
      // throw ClassCastException.
      ModelElement e = (ModelElement)i.next();

      if (e instanceof MofException) {
        // An exception contained directly in a package uses that package's Java package; otherwise
        // the container's own container is used.
        String packageName = (e.getContainer() instanceof MofPackage)?jmi.javaInterfacePackage(e.getContainer()):jmi.javaInterfacePackage(e.getContainer().getContainer());
        String exceptionName = jmi.nameOfInterface(e) + "Exception.java";

        GenTemplateException generator = new GenTemplateException(getGenerator(), jmi, (MofException)e, packageName, exceptionName);
        generator.generate();
      } else if (e instanceof Reference) {
        references.add(e);
      } else if (e instanceof Attribute) {
        Attribute attr = (Attribute)e;

        // process only non-internal attributes

        if (_generator.hasTag(attr, MDFTag.INTERNAL))
          continue;

        if (_generator.hasTag(attr, MDFTag.MARKER_ATTRIBUTE)) {
          line("// attribute : " + getName(attr) + " generated in " + getClass().getCanonicalName() + "#generateMethods");
          generateAttribute(attr);
        } else {
          attributes.add(attr);
        }
      }
    }

    for(Iterator i = attributes.iterator(); i.hasNext();) {
      Attribute attr = (Attribute)i.next();

      line("// attribute : " + getName(attr) + " generated in " + getClass().getCanonicalName() + "#generateMethods");
      generateAttribute(attr);
    }

    for(Iterator i = references.iterator(); i.hasNext();) {
      Reference ref = (Reference)i.next();

      line("// reference : " + getName(ref) + " generated in " + getClass().getCanonicalName() + "#generateMethods");
      generateReference(ref);
    }
  }


  /**
   * Multi-valued attributes and classifier-level attributes get no setter, so they stay read-only
   * in the interface.
   */
  @Override
  protected void generateAttrMutator(Attribute ma, MultiplicityType mt, String baseType) {
    // only attributes with an upper bound of one and instance level scope
    // get a mutator

    if (mt.getUpper() != 1 || ScopeKindEnum.INSTANCE_LEVEL != ma.getScope())
      return;

    // If the attribute is neither optional nor single, no mutator line is written.
    if (jmi.isOptional(ma)) {
      // generate optional mutator
      // --> void setATTR(<type> newValue) <-- //

      String content =
          String.valueOf(baseType) + " " + String.valueOf("newValue");

      writeComment(ma);
      line("public void " + String.valueOf(jmi.mutator(ma, content)) + ";");
    } else if (jmi.isSingle(ma)) {
      // Dual-typed attributes take the scalar type of the dereferenced DataType as the parameter
      // instead of baseType.
      if (jmi.isDualType(ma.getType())) {
        // generate dual mutator
        // --> void setATTR(<scalar type> newValue) <-- //

        String type =
            String.valueOf(jmi.scalarType((DataType)jmi.dereference(ma.getType())));
        String content =
            String.valueOf(type) + " " + String.valueOf("newValue");

        writeComment(ma);
        line("public void " + String.valueOf(jmi.mutator(ma, content)) + ";");
      } else {
        // generate single mutator
        // --> void setATTR(<type> newValue) <-- //

        String content =
            String.valueOf(baseType) + " " + String.valueOf("newValue");

        writeComment(ma);
        line("public void " + String.valueOf(jmi.mutator(ma, content)) + ";");
      }
    }
  }

  /**
   * Unlike the mutator, a multi-valued attribute does get an accessor, returning the collection
   * interface built from baseType and its multiplicity.
   */
  @Override
  protected void generateAttrAccessor(Attribute ma, MultiplicityType mt, String baseType) {
    // return immediately if we are dealing with a classifer level attribute

    if (ScopeKindEnum.CLASSIFIER_LEVEL == ma.getScope())
      return;

    // check for multiples first

    if (jmi.isMultiple(ma)) {
      // generate collection accessor
      // --> Collection getATTRs() <-- //

      String returnType = jmi.javaCollectionInterface(baseType, mt);

      writeComment(ma);
      line("public " + String.valueOf(returnType) + " " + String.valueOf(jmi.accessor(ma)) + ";");
    } else if (mt.getUpper() == 1) {

      // OK, at this point, we are dealing with an attribute that has a
      // upper boundry of one and another with ScopeKindEnum.INSTANCE_LEVEL

      if (jmi.isOptional(ma)) {
        // generate optional accessor
        // --> <type> getATTR() <-- //

        writeComment(ma);
        line("public " + String.valueOf(baseType) + " " + String.valueOf(jmi.accessor(ma)) + ";");
      } else if (jmi.isSingle(ma)) {
        // Mirrors the mutator: the dual type returns its scalar form, while the other single types
        // return baseType.
        if (jmi.isDualType(ma.getType())) {
          // generate dual accessor
          // --> <scalar type> getATTR() <-- //

          String type = jmi.scalarType((DataType)jmi.dereference(ma.getType()));

          writeComment(ma);
          line("public " + String.valueOf(type) + " " + String.valueOf(jmi.accessor(ma)) + ";");
        } else {
          // generate single accessor
          // --> <type> getATTR() <-- //

          writeComment(ma);
          line("public " + String.valueOf(baseType) + " " + String.valueOf(jmi.accessor(ma)) + ";");
        }
      }
    }
  }
}
