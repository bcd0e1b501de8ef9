package ru.jallezo.mdf.generator.impl;

import vellavex.utilities.Pair;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;

public class GenMMImplObject extends GenMMInterfaceWriter
{
   public MofClass thisCls;
   /**
    * Both sets are ordered by ModelElementComparator, so an element the comparator treats as equal
    * is stored once, and iteration order fixes the order of the generated statements.
    */
   protected Set< AssociationEnd > instanceOtherEnds  = new TreeSet< AssociationEnd >(new ModelElementComparator());
   protected Set< Attribute >      instanceAttributes = new TreeSet< Attribute >(new ModelElementComparator());     

   /**
    * Accepts only those classes whose root containers include the given container.
    */
   class RootContainerFilter implements GenMMInterfaceWriter.ITypesFilter
   {
      private MofContainer container;

      /**
       * Keeps the container that a class's root containers must include for the class to pass the
       * filter.
       */
      RootContainerFilter( MofContainer aContainer )
      {
         this.container = aContainer;
      }

      @Override
      public boolean shouldAddType( MofClass aCls )
      {
         // Every class passed in needs an entry in getRootClassesToContainers(); without one get
         // returns null and contains throws NullPointerException.
         return ((Collection)GenMMImplObject.this._generator.getRootClassesToContainers().get( aCls )).contains( container );
      }
   }
   
   /**
    * Emits a guarded reset for one attribute: if the current value differs from the model's
    * initial value, the mutator is called with that value. Types not matched by any branch stop
    * generation with GGenException.
    */
   private void writeAttributeDefault(Attribute aAttr) throws GGenException
   {
      if( _jmi.isBoolean( aAttr.getType() ))
      {
         // Lazy booleans get no reset code at all; only flag-packed booleans are handled.
         if( !_generator.isLazyFeature(aAttr) )
         {
            // Boolean.valueOf gives true only for "true" in any case; null or any other text means
            // false.
            boolean lDefault = Boolean.valueOf( aAttr.getInitialValue() );
            Pair lBlockInfo = _generator.getBooleanAttributeBlockInfo( thisCls, aAttr );
            
            // The bit sits in a flag block chosen by the pair, e.g. value1 = 2 and value2 = 5 test
            // _flagBlock2 against (1<<5). For a true default the test is negated, so the mutator
            // runs only when the stored bit differs.
            sif( (lDefault ? "!(": "(") + _jmi.getBooleanValueFromByte( "_flagBlock" + lBlockInfo.getValue1(), "(1<<" + lBlockInfo.getValue2() + ")", false) + ")" );
            line(_jmi.mutator(aAttr, Boolean.toString(lDefault)) + ";");
            eif();
         }
      }
      else if( _jmi.isByte(aAttr.getType()))
      {
         // Null or blank initial text means 0. Other text must parse as a byte, or
         // NumberFormatException ends generation; the same rule holds for the numeric branches
         // below.
         byte lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (byte)0: Byte.valueOf( aAttr.getInitialValue() );;

         sif(lDefault + " != " + vnameValue(aAttr) );
         // The cast is needed because an int literal is not narrowed to byte when passed as a
         // method argument; the short branch casts for the same reason.
         line(_jmi.mutator(aAttr, "(byte)" + Byte.toString(lDefault)) + ";");
         eif();
      }
      else if( _jmi.isInteger(aAttr.getType()))
      {
          int lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (int)0: Integer.valueOf( aAttr.getInitialValue() );;

          sif(lDefault + " != " + vnameValue(aAttr) );
          line(_jmi.mutator( aAttr, Integer.toString( lDefault)) + ";");
          eif();
      }      
      else if( _jmi.isLong(aAttr.getType()))
      {
         long lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (long)0: Long.valueOf( aAttr.getInitialValue() );;

         sif(lDefault + " != " + vnameValue(aAttr) );
         line(_jmi.mutator(aAttr, Long.toString(lDefault)) + ";");
         eif();
      }
      else if( _jmi.isShort(aAttr.getType()))
      {
         short lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (short)0: Short.valueOf( aAttr.getInitialValue() );;

         sif(lDefault + " != " + vnameValue(aAttr) );
         line(_jmi.mutator(aAttr, "(short)" + Short.toString(lDefault)) + ";");
         eif();
      }
      else if( _jmi.isFloat(aAttr.getType()))
      {
         float lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (float)0: Float.valueOf( aAttr.getInitialValue() );;

         sif(lDefault + " != " + vnameValue(aAttr) );
         // Float.toString(1.5f) gives "1.5", which would be a double literal; the appended "f"
         // makes it "1.5f".
         line(_jmi.mutator(aAttr, Float.toString(lDefault) + "f") + ";");
         eif();
      }
      else if( _jmi.isDouble(aAttr.getType()))
      {
         double lDefault = (null == aAttr.getInitialValue() || 0 == aAttr.getInitialValue().trim().length())? (double)0: Double.valueOf( aAttr.getInitialValue() );;

         sif( lDefault + " != " + vnameValue(aAttr) );
         line(_jmi.mutator(aAttr, Double.toString(lDefault)) + ";");
         eif();
      }
      else if( _jmi.isDate(aAttr.getType()))
      {
         if( _generator.isLazyFeature(aAttr) )
         {
            Date lDate = MDFObjectUtil.convertToDate( aAttr.getInitialValue() );

            // A missing date and the epoch-zero date are both treated as no default, and the field
            // is reset to null.
            if( null == lDate || 0 == lDate.getTime() )
            {
               sif(vnameValue(aAttr) + " != null");
               line(_jmi.mutator(aAttr, "null") + ";" );
            }
            else
            {
               // The "l" suffix is needed because millisecond values such as 1000000000000 exceed
               // the int range.
               sif(vnameValue(aAttr) + " == null || "  + vnameValue(aAttr) + ".getTime() != " + lDate.getTime() + "l");
               line(_jmi.mutator(aAttr, "new " + Date.class.getCanonicalName() + "(" + lDate.getTime() + "l)") + ";" );
            }
            eif();
         }
         else
         {
            Date lDate = MDFObjectUtil.convertToDate( aAttr.getInitialValue() );
            
            if(null == lDate || 0 == lDate.getTime() )
            {
               // Non-lazy dates are held in five byte fields _0 to _4, and all five equal to zero
               // stands for null.
               sif(vname(aAttr) + "_0 != 0 || " + vname(aAttr) + "_1 != 0 || " +
                   vname(aAttr) + "_2 != 0 || " + vname(aAttr) + "_3 != 0 || " + vname(aAttr) + "_4 != 0");
               line(_jmi.mutator(aAttr, "null") + ";" );
            }
            else
            {
               // The first five bytes of the encoded date are compared field by field; the mutator
               // is emitted only if any of them differs.
               byte[] x = MDFObjectUtil.getByteFromDate(lDate);
               
               sif(vname(aAttr) + "_0 != " + x[0] + " || " + vname(aAttr) + "_1 != " + x[1] + " || " +
                   vname(aAttr) + "_2 != " + x[2] + " || " + vname(aAttr) + "_3 != " + x[3] + " || " +
                   vname(aAttr) + "_4 != " + x[4]);
               line(_jmi.mutator(aAttr, "new " + Date.class.getCanonicalName() + "(" + lDate.getTime() + "l)") + ";" );
            }
            eif();
         }
      }
      else if( _jmi.isSimpleDate(aAttr.getType()))
      {
        Date lDate = MDFObjectUtil.convertToDate(aAttr.getInitialValue());

        if (null == lDate || lDate.getTime() == 0)
        {
          sif(vnameValue(aAttr) + " != null");
          line(_jmi.mutator(aAttr, "null") + ";");
        }
        else
        {
          sif(vnameValue(aAttr) + " == null || " + vnameValue(aAttr) + ".getTime() != " + lDate.getTime() + "l");
          line(_jmi.mutator(aAttr, "new " + SimpleDate.class.getCanonicalName() + "(" + lDate.getTime() + "l)") + ";");
        }
        eif();
      }
      else if( _jmi.isStruct(aAttr.getType()))
      {
         sif( vname( aAttr ) + " != null" );
         line(_jmi.mutator( aAttr, "null" ) + ";" );
         eif();
      }
      else if( _jmi.isString(aAttr.getType()))
      {
         // Only a null initial value means a null default; an empty string becomes the literal "".
         if( null == aAttr.getInitialValue() )
         {
            sif(vnameValue(aAttr) + " != null");
            line(_jmi.mutator(aAttr, "null" )+ ";" );
         }
         else
         {
            sif("! \""+ aAttr.getInitialValue() + "\".equals(" + vnameValue(aAttr) + ")");
            line(_jmi.mutator(aAttr, "\"" + aAttr.getInitialValue() + "\"") + ";");
         }
         eif();
      }
      else if( _jmi.isBigDecimal(aAttr.getType()))
      {
    	  sif(vnameValue(aAttr) + " != null");
          line(_jmi.mutator(aAttr, "null" ) + ";" );
          eif();
      }
      else if( _jmi.isBigInteger(aAttr.getType()))
      {
    	  sif(vnameValue(aAttr) + " != null");
          line(_jmi.mutator(aAttr, "null" ) + ";" );
          eif();
      }
      else if( _jmi.isRichText(aAttr.getType()))
      {
        sif(vnameValue(aAttr) + " != null");
        line(_jmi.mutator(aAttr, "null" ) + ";" );
        eif();
      }
      else if( _jmi.isBoxed(aAttr.getType()))
      {
        sif(vnameValue(aAttr) + " != null");
        line(_jmi.mutator(aAttr, "null" ) + ";" );
        eif();
      }
      else if( _jmi.isEnum(aAttr.getType()))
      {
         // A missing or blank initial value resets an enum attribute to null.
         if(aAttr.getInitialValue() != null && !aAttr.getInitialValue().trim().isEmpty())
         {
            String initialValue = aAttr.getInitialValue().trim();
           
            EnumerationType t = (EnumerationType)aAttr.getType();
            String enumConstantRef = null;
            
            // Labels match case-insensitively, and the first matching label wins.
            for(String l : (List<String>)t.getLabels())
            {
              if(l.equalsIgnoreCase(initialValue))
              {
                // With enum interface support the constant lives in the interface name plus
                // "Enum", otherwise in the interface itself.
                enumConstantRef = _jmi.javaInterfacePackage(t.getContainer()) + "." + _jmi.nameOfInterface(t) + (_jmi.hasEnumInterfaceSupport()?"Enum.":".") + NameUtil.getId3(_jmi.unprefixEnumLabel(t, l));
                break;
              }
            }
            // An initial value that names no label stops generation instead of emitting an
            // unresolved reference.
            if (enumConstantRef == null)
              throw new GGenException("unable to match initial-value \"" + initialValue + "\" as entry in enum " + t.getName());
            sif(vnameValue(aAttr) + " != " + enumConstantRef );
            line(_jmi.mutator(aAttr, enumConstantRef) + ";");
         }
         else
         {
             sif(vnameValue(aAttr) + " != null");
             line(_jmi.mutator(aAttr, "null" ) + ";" );
         }

         eif();
      }
      else
         throw new GGenException("the default value could not not be assigned cause the type is not implemented here! attributeName=" + aAttr.getName() + " type=" + aAttr.getType().getName());
   }

   /**
    * Nulls class-typed attributes and non-composite ends, and hands lazy multi-valued ends to the
    * repository. The lazy test comes first, so a lazy multi-valued end is detached through the
    * repository even if it is composite.
    */
   private void writeDetachModelReferences()throws GGenException
   {
     line( "public void detachModelReferences()" );
     sblock();
     for( Attribute lAttr: instanceAttributes )
     {
        if( lAttr.getType() instanceof MofClass )
         {
            line( vnameAssignment(lAttr, "null", false) + ";");
         }
     }

     for(AssociationEnd lEnd: instanceOtherEnds )
     {
        if( _generator.isLazyFeature(lEnd) && _jmi.isMultiple(lEnd) )
        {
           line("repository.detachLazyFeature(" + NameUtil.getConstantName( _jmi.getName(lEnd) ) + ", this);");
        }
        else 
        {
           if( !isComposite(lEnd) )
              line( vnameAssignment(lEnd, "null", false) + ";");
        }
     }    
     // The superclass part is detached after this class's own references.
     line( "super.detachModelReferences();" );
     eblock();
   }
   
   private void writeGetElementContents()
   {
      
      // The contents are the class-typed attributes plus every end whose opposite end is
      // composite, so this object is the composite owner of them.
      line("public Set mdfGetElementContents()");
      sblock();
      line("Set ret = super.mdfGetElementContents();");
      
      for(Attribute lAttr: instanceAttributes )
      {
         if( lAttr.getType() instanceof MofClass )
         {
            if( 1 == upper( lAttr ) )
            {
               line( "ret.add(" + _jmi.getter(getName(lAttr)) + ");" );
            }
            else
            {
               line( "ret.addAll(" + _jmi.getter(getName(lAttr)) + ");" );
            }
         }
      }
      
      for( AssociationEnd lEnd: instanceOtherEnds )
      {
         AssociationEnd lOpEnd = _jmi.oppositeEnd( lEnd );
         
         if( AggregationKindEnum.COMPOSITE == lOpEnd.getAggregation() )
         {
            String lEndName = _jmi.genName(lEnd);

            // Upper bound 1 means a single value; any other bound, including unbounded, is treated
            // as a collection.
            if( 1 == lEnd.getMultiplicity().getUpper() )
            {
               line( "ret.add(" + _jmi.getter(lEndName) + ");" );
            }
            else
            {
               line( "ret.addAll(" + _jmi.getter(lEndName) + ");" );
            }
         }
      }
      // Single-valued getters may yield null, and null must not appear in the returned set.
      line("ret.remove( null );");
      line("return ret;");
      eblock();
   }

   
   private void writeGetLoadedElementContents()
   {
      line("public Set<"+MDFObject.class.getCanonicalName()+"> mdfGetLoadedElementContents()");
      sblock();
      line("Set<"+MDFObject.class.getCanonicalName()+"> ret = super.mdfGetLoadedElementContents();");
      
      for(Attribute lAttr: instanceAttributes )
      {
         if( lAttr.getType() instanceof MofClass )
         {
            if( 1 == upper( lAttr ) )
            {
               writeLoadedArtifact( lAttr );
            }
            else
            {
               writeLoadedArtifactList(lAttr);
            }
         }
      }
      
      for( AssociationEnd lEnd: instanceOtherEnds )
      {
         AssociationEnd lOpEnd = _jmi.oppositeEnd( lEnd );
         
         if( AggregationKindEnum.COMPOSITE == lOpEnd.getAggregation() )
         {
            if( 1 == lEnd.getMultiplicity().getUpper() )
            {
               writeLoadedArtifact( lEnd );
            }
            else
            {
               writeLoadedArtifactList(lEnd);
            }
         }
      }
      line("ret.remove( null );");
      line("return ret;");
      
      eblock();
   }
   
   /**
    * Uses the internal getters and internalGetList so that children are gathered without loading
    * the real artifacts.
    */
   private void writeGetInternalElementContents()
   {
      line("/**");
      line("/* DO NOT USE!!! stictly internal method");
      line("/* these method is used to get children without dynamically loading the real artefacts");
      line("/* the returned list may contain @link MDFObjectProxy objects");
      line("*/");
      line("public Set mdfGetInternalElementContents()");
      sblock();
      line("Set ret = super.mdfGetInternalElementContents();");
      
      for(Attribute lAttr: instanceAttributes )
      {
         if( lAttr.getType() instanceof MofClass )
         {
            if( 1 == upper( lAttr ) )
            {
               line( "ret.add(" + _jmi.getterInternal(getName(lAttr)) + ");" );
            }
            else
            {
               line( "ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter(getName(lAttr)) + ").internalGetList());" );
            }
         }
      }
      
      for( AssociationEnd lEnd: instanceOtherEnds )
      {
         AssociationEnd lOpEnd = _jmi.oppositeEnd( lEnd );
         
         if( AggregationKindEnum.COMPOSITE == lOpEnd.getAggregation() )
         {
            if( 1 == lEnd.getMultiplicity().getUpper() )
            {
               line( "ret.add(" + _jmi.getterInternal( _jmi.genName(lEnd) ) + ");" );
            }
            else
            {
               line( "ret.addAll(((ru.jallezo.mdf.impl.MDFListImpl)" + _jmi.getter( _jmi.genName(lEnd) ) + ").internalGetList());" );
            }
         }
      }
      line("ret.remove( null );");
      line("return ret;");
      eblock();      
   }
   
   private void writeContainsInvisibleElements()
   {
      line("/**");
      line("/* This method is used to check if at least one of the direct children of this artifact is not visible for the user");
      line("*/");
      line("public boolean mdfContainsInvisbleElementContents()");
      sblock();
      sif("super.mdfContainsInvisbleElementContents()"); 
      line("return true;"); 
      eif();
      
      for(Attribute lAttr: instanceAttributes )
      {
         if( lAttr.getType() instanceof MofClass )
         {
            if( 1 == upper( lAttr ) )
            {
               line( "ret.add(" + _jmi.getterInternal(getName(lAttr)) + ");" );
            }
            else
            {
               line( "if(((" + MDFListImpl.class.getCanonicalName()+")" + _jmi.getter(getName(lAttr))+").containsInvisibleElements()) return true;" );
            }
         }
      }
      
      for( AssociationEnd lEnd: instanceOtherEnds )
      {
         AssociationEnd lOpEnd = _jmi.oppositeEnd( lEnd );
         
         if( AggregationKindEnum.COMPOSITE == lOpEnd.getAggregation() )
         {
            if( 1 == lEnd.getMultiplicity().getUpper() )
            {
               String lName = _jmi.getterInternal( _jmi.genName(lEnd) );
               
               // A single child counts as invisible if it is a not-visible proxy, or a loaded
               // object without read access.
               line("if("+lName+" instanceof "+ MDF_NOT_VISIBLE_OBJECT_PROXY+" || ("+lName+" instanceof " + MDF_OBJECT + " && !(("+MDF_OBJECT+")"+lName+").hasReadAccess())) return true;");
            }
            else
            {
               line( "if(((" + MDFListImpl.class.getCanonicalName()+")" + _jmi.getter( _jmi.genName(lEnd) ) + ").containsInvisibleElements()) return true;" );
            }
         }
      }
      line("return false;");
      eblock();           
   }
   
   private void writeLoadedArtifactList(ModelElement aModElem)
   {
      line( "mdfInternalAddLoadedArtifactList("+vnameInternalValue((AssociationEnd)aModElem)+", ret);");
   }
   
   private void writeLoadedArtifact(ModelElement aModElem)
   {
      line( "mdfInternalAddLoadedArtifact("+vnameInternalValue((AssociationEnd)aModElem) + ", ret);");
   }
   

   /**
    * True when one end is single-valued and the other end is a set.
    */
   public boolean isRefSetAssociation( AssociationEnd aFirstEnd, AssociationEnd aSecondEnd )
   {
      boolean lFirstIsSet = 1 == upper(aFirstEnd)  && _jmi.isSet(aSecondEnd);
      boolean lSecondIsSet = 1 == upper(aSecondEnd)  && _jmi.isSet(aFirstEnd);

      if( lFirstIsSet || lSecondIsSet )
      {
         return true;
      }
      
      return false;
   }    
   
   /**
    * True only when both ends are multiple and exactly one of them is ordered.
    */
   public boolean isListSetAssociation( AssociationEnd aFirstEnd, AssociationEnd aSecondEnd )
   {
      boolean lBothEndsAreLists = _jmi.isMultiple(aFirstEnd) && _jmi.isMultiple(aSecondEnd);
      boolean lFirstIsList = !isOrdered(aSecondEnd) &&  isOrdered(aFirstEnd) && lBothEndsAreLists;
      boolean lSecondIsList = !isOrdered(aFirstEnd) &&  isOrdered(aSecondEnd)  && lBothEndsAreLists;
      
      if( lFirstIsList || lSecondIsList )
      {
         return true;
      }
      
      return false;
   } 
   
   /**
    * Must run before any writer reads the sets. Afterwards the sets are unmodifiable, so any later
    * add, including a second call, throws UnsupportedOperationException.
    */
   private void collectInstanceMembers()
   {
      for( MofClass lCls: notImpl() )
      {
         collectInstanceAttributes( lCls );
         collectOtherEnds( lCls );
      }
      
      instanceAttributes = Collections.unmodifiableSet( instanceAttributes );
      instanceOtherEnds = Collections.unmodifiableSet( instanceOtherEnds );      
   }    
   
   private void collectInstanceAttributes( MofClass aCls )
   {
      for( Object lObj: aCls.getContents() )
      {
         if( lObj instanceof Attribute )
         {
            Attribute lCurrentAttr = (Attribute)lObj;
            
            // Derived attributes, classifier-level attributes and attributes tagged INTERNAL get
            // no instance member.
            if( !lCurrentAttr.isDerived() && (ScopeKindEnum.INSTANCE_LEVEL == lCurrentAttr.getScope()) && !_generator.hasTag( lCurrentAttr, MDFTag.INTERNAL ))
            {
               instanceAttributes.add( lCurrentAttr );
            }
         }
      }
   }
   
   private void collectOtherEnds( MofClass aCls )
   {
      // For each association end returned for the class, its opposite end is recorded, because
      // that is the end this class's instances hold.
      for( TypedElement lElement: (Collection< TypedElement >)_jmi.elementsByType(aCls) )
      {
         if( lElement instanceof AssociationEnd )
         {
            AssociationEnd lCurrEnd = (AssociationEnd)lElement;
            AssociationEnd lOtherEnd = _jmi.oppositeEnd( lCurrEnd );
            
            instanceOtherEnds.add( lOtherEnd );
         }
      }
   }
   
   /**
    * True when one end is a list and the other end is single-valued, checked in both directions.
    */
   public boolean isRefListAssociation( AssociationEnd aListEnd, AssociationEnd aRefEnd )
   {
      boolean lFirstIsList = _jmi.isList( aListEnd ) && 1 == upper( aRefEnd );
      boolean lSecondIsList = _jmi.isList( aRefEnd ) && 1 == upper( aListEnd );

      if( lFirstIsList || lSecondIsList )
      {
         return true;
      }
      
      return false;
   }   
}
