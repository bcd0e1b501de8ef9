/*
 * Looks up MOF metaclasses for the model behind an IModelBridge and answers inheritance questions
 * about them: supertypes, attribute names, reference role names and Reference objects.
 * getAllMetaClasses builds a two-level map once per definition-and-version key: namespace URI,
 * then class name, then MofClass. It fills the map by taking the meta object of each RefBaseObject
 * the bridge lists, and every other lookup starts from that cache. Inherited members are found by
 * walking getSupertypes, with a stack for supertypes and recursion for attributes and roles. The
 * cache lives in one shared instance until clear() is called, and without namespace support all
 * classes sit under a null URI key.
 */
package com.elredor.generalStore.tools.m2m.utility;

import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefBaseObject;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class GMetaModelUtilities {
  
  /**
   * Created lazily by the first call to getGM2MMetaModelUtilities and reused afterwards, so every
   * caller shares one cache.
   */
  private static GMetaModelUtilities singelton = null;
  /**
   * Keyed by "<metamodel definition>_<version>"; each value is the namespace URI to class name to
   * MofClass map built by createHashMapMetaModelClasses.
   */
  private Map<String, Map<String, Map<String,MofClass>>> _metaModelName2AllClasses = null;

  private GMetaModelUtilities() {
    _metaModelName2AllClasses = new HashMap<String, Map<String, Map<String,MofClass>>>();
  }

  /**
   * Get the static singelton.
   */
  public static GMetaModelUtilities getGM2MMetaModelUtilities() {
    if (singelton == null) {
      singelton = new GMetaModelUtilities();
    }

    return singelton;
  }

  /**
   * Clean up caches.
   */
  public void clear() {
    // After this, the next lookup for any bridge rebuilds its map from bridge.getAllUMLClasses().
    _metaModelName2AllClasses.clear();
  }
  
  /**
   * Get the MOF metaobject for the given classifier.
   */
  public MofClass getMofClass(String modelClassNSUri, String modelClassName,IModelBridge<?, ?, ?, ?> bridge) {
    // check parameters
    if (bridge == null || modelClassName == null) {
      // A null namespace URI is not rejected: it is a valid HashMap key and is where classes go
      // when the model has no namespace support.
      return null;
    }
    
    Map<String, Map<String, MofClass>> classAndPackageMap = getAllMetaClasses(bridge);
    
    Map<String, MofClass> classMap = classAndPackageMap.get(modelClassNSUri);
     
    if(classMap != null) {
      return classMap.get(modelClassName);
    }
    
    return null;
  }
  
  /**
   * Get a map with all mof classes, grouped by namespace uri and class name.
   */
  public Map<String, Map<String, MofClass>> getAllMetaClasses( IModelBridge<?, ?, ?, ?> bridge ) {
    Map<String, Map<String,MofClass>> result = null;
   
    String mdmElementName = bridge.getMetaModelDefinition();
    String modelVersion = bridge.getMetamodelIdentifier().getVersion();
    
    // A definition "Store" with version "2" gives the key "Store_2", so bridges with equal
    // definition and version share one cache entry.
    String metamodelName = mdmElementName + "_"+modelVersion;
    
    // check if we already have one
    if ((result = _metaModelName2AllClasses.get(metamodelName)) == null) {
      // first initialisation
      result = createHashMapMetaModelClasses(bridge);
      // Stored before returning, so later calls for the same key skip the scan of all model
      // classes.
      _metaModelName2AllClasses.put(metamodelName, result);
    }
    
    return result;
  }
  
  /**
   * Get all super mof classes for a mof class.
   */
  public Collection<MofClass> getAllSuperMofClasses(String modelClassNsUri,String modelClassName, IModelBridge<?, ?, ?, ?> bridge) {
    // The result includes the start class itself. Being a set, it keeps a class reached through
    // several inheritance paths only once.
    Set<MofClass> result = new HashSet<MofClass>();
    
    // check parameters
    if (bridge == null || modelClassName == null) {
      return result;
    }
    
    // get our mof class
    MofClass currentClass = getMofClass(modelClassNsUri, modelClassName, bridge);
    
    if(currentClass != null) { 
      Stack<MofClass> classStack = new Stack<MofClass>();
      classStack.add(currentClass);
      
      MofClass currentSuperClass = null;
      
      while (!classStack.isEmpty()) {
        currentSuperClass = classStack.pop();
        result.add(currentSuperClass);
        
        // If A extends B and C, and both extend D, then D is pushed twice but stored once in
        // result.
        classStack.addAll(currentSuperClass.getSupertypes());
      } 
    }    
    
    return result;
  }

  /**
   * Get all super attribute-names for mof class and super mof classes.
   */
  public List<String> getAttributeNameListForClassifierName(  
      String modelClassNSUri, String modelClassName, IModelBridge<?, ?, ?, ?> bridge) {
    
    List<String> result = new ArrayList<String>();
    
    fillAttributeNameList(modelClassNSUri,modelClassName,bridge,result);
   
    return result;
  }

  private void fillAttributeNameList(
      String modelClassNSUri, String modelClassName,
      IModelBridge<?, ?, ?, ?> bridge, List<String> result) {
    
    // These two names always lead the list, so an unknown namespace or class still yields [UUID,
    // XMIID].
    result.add("UUID");
    result.add("XMIID");
    
    // first get all mof classes
    Map<String, Map<String, MofClass>> classAndPackageMap = getAllMetaClasses(bridge);
    
    // now get one for our classifier
    Map<String, MofClass> classMap = classAndPackageMap.get(modelClassNSUri);
     
    if(classMap != null) {
      MofClass mofClass = classMap.get(modelClassName);
      if(mofClass != null) {
        // now get all attributes for this mof class
        getMOFSuperAttributes(mofClass,result);
      }
    }
  }

  
  @SuppressWarnings("rawtypes")
  private static void getMOFSuperAttributes(MofClass mofClass,
      List<String> requestedAttributes) {
    
    // Declared attributes come first, then each supertype's in getSupertypes order, depth-first. A
    // name already in the list is skipped, so it keeps its first position and appears once.
    Collection contents = mofClass.getContents();
    
    Iterator contentsIt = contents.iterator();
    
    while (contentsIt.hasNext()) {
      Object next = contentsIt.next();

      if(next instanceof Attribute) {
        Attribute currentAttribute = (Attribute) next;
        if(!requestedAttributes.contains(currentAttribute.getName())) {
          requestedAttributes.add(currentAttribute.getName());
        }
      }      
    }
   
    Collection superClasses = mofClass.getSupertypes();
    Iterator superClassesIt = superClasses.iterator();
    
    while (superClassesIt.hasNext()) {
      MofClass currentSuperClass = (MofClass) superClassesIt.next();
      getMOFSuperAttributes(currentSuperClass, requestedAttributes);
    }    
  }

  /**
   * Get all roles (references) for a mof class and its super mof classes.
   */
  public Set<String> getRoleNamesForClassifierName(String modelClassNSUri,
      String modelClassName, IModelBridge<?, ?, ?, ?> bridge,
      Collection<String> blackList, boolean includeClassNames) {
    Map<String, Map<String, MofClass>> allMetaClasses = getAllMetaClasses(bridge);

    IOutermostPackage genericExtend = bridge.getGenericExtend();

    // Starts as true, so a bridge whose package is not an MDFOutermostPackage is treated as having
    // namespace support in this lookup.
    boolean nsSupported = true;

    if (genericExtend instanceof MDFOutermostPackage) {
      nsSupported = ((MDFOutermostPackage) genericExtend)
          .hasNamespaceSupport();
    }

    // Insertion order puts the class's own roles before inherited ones, and the set drops names
    // that several supertypes contribute.
    Set<String> result = new LinkedHashSet<String>();
    Map<String, MofClass> classMap = allMetaClasses.get(modelClassNSUri);
    
    // without a namespace uri, search all namespaces for the class name
    if(classMap == null && (null == modelClassNSUri) && nsSupported) {
      // Takes the first namespace that holds the class name. When several do, the winner depends
      // on HashMap iteration order.
      for (Iterator iterator = allMetaClasses.entrySet().iterator(); iterator
          .hasNext();) {
        Map.Entry<String, Map<String, MofClass>> next = (Map.Entry<String, Map<String, MofClass>>) iterator
            .next();

        classMap = next.getValue();
        MofClass mofClass2 = classMap.get(modelClassName);
        if(mofClass2 != null) {
          break;
        }
        // Reset so that a scan with no match leaves classMap null, and the method then returns an
        // empty set.
        classMap = null;
      }
    }
    
    if (classMap != null) {
      MofClass mofClass = classMap.get(modelClassName);

      if (mofClass != null) {
        // get references for current class
        getRoleNamesForMofMetaClass(mofClass, result, blackList,
            includeClassNames);

        // now check all super classes
        Iterator<MofClass> iterator = mofClass.getSupertypes().iterator();

        while (iterator.hasNext()) {
          MofClass next = iterator.next();

          String superNsUri = null;

          // Each supertype is looked up under its own namespace, which can differ from the
          // subclass's, or under null when namespaces are unsupported.
          if (nsSupported) {
            superNsUri = MDFObjectUtil.getNsURI(next);
          }

          // The recursive call repeats the whole lookup, including the namespace-free fallback
          // scan, and returns the supertype's inherited roles as well.
          Set<String> roles = getRoleNamesForClassifierName(superNsUri,
              next.getName(), bridge, blackList, includeClassNames);

          result.addAll(roles);
        }
      }
    }

    return result;
  }

  /**
   * Get the reference (role) object from the mof meta model.
   */
  public Reference getReferenceForRoleNameAndClassifier(
      String modelClassNSUri, String modelClassName,
      String newValuesRole, IModelBridge<?, ?, ?, ?> bridge) {

    // Starts as false here, unlike the role-name lookup. Without namespace support the null URI
    // key is used, whatever modelClassNSUri the caller passed.
    boolean nsSupported = false;
    
    IOutermostPackage genericExtend = bridge.getGenericExtend();

    if (genericExtend instanceof MDFOutermostPackage) {
      nsSupported = ((MDFOutermostPackage) genericExtend)
          .hasNamespaceSupport();
    }
    
    Map<String, Map<String, MofClass>> allMetaClasses = getAllMetaClasses(bridge);

    if (allMetaClasses != null) {
      Map<String, MofClass> classMap = allMetaClasses.get(
          nsSupported ? modelClassNSUri : null);
      
      if (classMap != null) {
        MofClass mofClass = classMap.get(modelClassName);

        if (mofClass != null) {
          // get references for current class
          Reference referenceForMofMetaClass = getReferenceForMofMetaClass(
              mofClass, newValuesRole);

          // A reference declared on the class wins. Otherwise supertypes are searched depth-first
          // in getSupertypes order, and the first match is returned.
          if (referenceForMofMetaClass != null) {
            return referenceForMofMetaClass;
          } else {
            // now check all super classes
            Iterator<MofClass> iterator = mofClass.getSupertypes()
                .iterator();

            while (iterator.hasNext()) {
              MofClass next = iterator.next();

              String superNsUrl = null;
              
              if(nsSupported) {
                superNsUrl = MDFObjectUtil.getNsURI(next);
              }
              
              Reference referenceForRoleNameAndClassifier = getReferenceForRoleNameAndClassifier(
                  superNsUrl, next.getName(), newValuesRole, bridge);

              if (referenceForRoleNameAndClassifier != null) {
                return referenceForRoleNameAndClassifier;
              }
            }
          }
        }
      }
    }
    
    return null;
  }
  
  /**
   * Get all role names of a mof class.
   */
  public Set<String> getRoleNamesForClassifierName(String modelClassNSUri,
      String modelClassName, IModelBridge<?, ?, ?, ?> bridge) {
    // Uses an empty blacklist and bare role names without a class prefix.
    return getRoleNamesForClassifierName(modelClassNSUri, modelClassName, bridge,
        new ArrayList<String>(), false);
  }

  @SuppressWarnings("rawtypes")
  private static void getRoleNamesForMofMetaClass(
      MofClass mofClass, 
      Collection<String> result,
      Collection<String> blackList, 
      boolean includeClassName
      ) {
     Collection contents = mofClass.getContents();
    
    Iterator contentsIt = contents.iterator();
    
    while (contentsIt.hasNext()) {
      Object next = contentsIt.next();

      if(next instanceof Reference) {
        Reference currentReference = (Reference) next;
        // A reference whose name is already in result or listed in blackList is skipped. With
        // includeClassName, reference "items" on class "Order" is added as "Order.items".
        if(!result.contains(currentReference.getName())) {
          if(!blackList.contains(currentReference.getName())) {
            if (includeClassName) {
              result.add(mofClass.getName() + "." + currentReference.getName());
            } else {
              result.add(currentReference.getName());
            }
          }
        }
      }      
    }
  }

  @SuppressWarnings("rawtypes")
  private static Reference getReferenceForMofMetaClass(
      MofClass mofClass,
      String role
      ) {
     
    Collection contents = mofClass.getContents();
    
    Iterator contentsIt = contents.iterator();
    
    while (contentsIt.hasNext()) {
      Object next = contentsIt.next();

      if (next instanceof Reference) {
        Reference currentReference = (Reference) next;
        // role must be non-null, since equals is called on it; the first Reference in contents
        // order with that name is returned.
        if (role.equals(currentReference.getName())) {
          return currentReference;
        }
      }      
    }
   
    return null;
  }
  

  /**
   * Create a full cache of all mof classes for a model. This only built once for each model in this class.
   */
  private Map<String,Map<String,MofClass>> createHashMapMetaModelClasses(IModelBridge<?, ?, ?, ?> bridge) {
    Map<String, Map<String, MofClass>> temp = new HashMap<String, Map<String,MofClass>>();
    
    List<Object> listOfAllUMLClasses = bridge.getAllUMLClasses();

    for (Object currentModelClass : listOfAllUMLClasses) {
      // Objects that are not RefBaseObject are ignored, and each meta object is cast to MofClass.
      if (currentModelClass instanceof RefBaseObject) {
        MofClass mofClass = (MofClass) ((RefBaseObject) currentModelClass).refMetaObject();

        if (mofClass != null) {
          String nsUri = getNsUri(mofClass, bridge);

          Map<String, MofClass> map = temp.get(nsUri);

          if (map == null) {
            map = new HashMap<String, MofClass>();
            temp.put(nsUri, map);
          }

          // Two classes with the same name in one namespace collide, and the later one in
          // getAllUMLClasses order replaces the earlier.
          map.put(mofClass.getName(), mofClass);
        }
      }
    }
    
    return temp;
  }

  private String getNsUri(MofClass mofClass,IModelBridge<?, ?, ?, ?> bridge) {
    // Returns null when the package lacks namespace support, which files every class under the
    // null key.
    MDFOutermostPackage genericExtend = (MDFOutermostPackage) bridge
        .getGenericExtend();

    if (genericExtend.hasNamespaceSupport()) {
      return MDFObjectUtil.getNsURI(mofClass);
    }
    
    return null;
  }

}
