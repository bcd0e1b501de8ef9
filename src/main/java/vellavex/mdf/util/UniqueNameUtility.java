package vellavex.mdf.util;

import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Utility class for MDF objects with unique names.
 */
public class UniqueNameUtility {

	/** path segment separator */
	public static final String PATH_SEPERATOR = "/";

	/** suffix appended to file names on path construction */
	public static final String FILE_IN_FILE_NAME_SUFFIX = "_folder";

	/** default name when no name is available */
	public static final String NAME_UNDEFINED = "_";

	/** Separates a context name from the element name in combined names. */
	public static final String ALIAS_NAME_AND_NAME_SEPERATOR_CHAR = " ";
	
	public static final String NAME_CACHE = "TempNameCache";


	/**
	 * Compares the artefact names of two objects.
	 * 
	 * @param aObjectA
	 *           Object A
	 * @param aObjectB
	 *           Object B
	 * 
	 * @return True when artefact names are equal, otherwise false.
	 */
	public static boolean areArtefactNamesEquals(RefObject aObjectA, RefObject aObjectB) {
		// Comparison is case-insensitive, consistent with the lower-cased grouping used when
		// assigning suffixes.
		return getArtifactName(aObjectA).equalsIgnoreCase(getArtifactName(aObjectB));
	}

	/**
	 * Compares the artefact names of two objects, where the alias name and the uniqueness suffix of
	 * Object A are replaced by the given values.
	 * 
	 * @param aObjectA
	 *           Object A
	 * @param aReplaceContextName
	 *           The new context name
	 * @param aSuffix
	 *           The uniqueness suffix
	 * @param aObjectB
	 *           Object B
	 * 
	 * @return True when artefact names are equal, otherwise false.
	 */
	public static boolean areArtefactNamesEqualsWithNewAliasName(RefObject aObjectA,
																				String aReplaceContextName,
																				String aSuffix, RefObject aObjectB) {
		return getArtifactNameWithNewAlias(aObjectA, aReplaceContextName, aSuffix)
					.equalsIgnoreCase(getArtifactName(aObjectB));
	}

	/**
	 * Compares the artifact names of two objects, where the name of Object A is replaced by the given
	 * value.
	 * 
	 * @param aObjectA
	 *           Object A
	 * @param aReplaceName
	 *           The new name
	 * @param aSuffix
	 *           The uniqueness suffix
	 * @param aObjectB
	 *           Object B
	 * 
	 * @return True when artifact names are equal, otherwise false.
	 */
	public static boolean areArtefactNamesEqualsWithNewName(RefObject aObjectA, String aReplaceName,
																			String aSuffix, RefObject aObjectB) {
		return getArtifactNameWithNewName(aObjectA, aReplaceName, aSuffix).equalsIgnoreCase(
					getArtifactName(aObjectB));
	}

	/**
	 * Compares the artifact name of the target with the artifact name of the object to be imported,
	 * where context name, name and uniqueness suffix of the object to be imported are replaced by the
	 * given values.
	 * 
	 * @param aTarget
	 *           target object
	 * @param aObjectToBeImported
	 *           the object to be imported
	 * @param aName
	 *           the new name
	 * @param aContextName
	 *           the new context name
	 * @param aSuffix
	 *           the new uniqueness suffix
	 * @return True when artifact names are equal, otherwise false.
	 */
	public static boolean areArtefactNamesEqualWithAllNew(RefObject aTarget,
			RefObject aObjectToBeImported, String aName, String aContextName, String aSuffix) {
		
		Triple<String, String, String> names = copyOfNames(aObjectToBeImported);

		names.setValue1(aContextName);
		names.setValue2(aName);
		names.setValue3(aSuffix);

		String importObjectArtifactNameWithReplacements =
				buildArtifactName(names.getValue1(),
							names.getValue2(),
							names.getValue3(),
							aObjectToBeImported instanceof MDFFile);
		
		return importObjectArtifactNameWithReplacements.equalsIgnoreCase(getArtifactName(aTarget));
	}

	/**
	 * Returns the name, which identifies a MDF Object in its composite.
	 */
	public static String getArtifactName(RefObject aObject) {
		Triple<String, String, String> names = getNames(aObject);
		return buildArtifactName(names.getValue1(),
					names.getValue2(),
					names.getValue3(),
					aObject instanceof MDFFile);
	}

	/**
	 * Returns the name, which identifies a MDF Object in its composite. Ignore uniqueness suffix.
	 */
	public static String getArtifactNameIgnoreUniquenessSuffix(RefObject aObject) {
		Triple<String, String, String> names = getNames(aObject);
		return buildArtifactName(names.getValue1(),
					names.getValue2(),
					null,
					aObject instanceof MDFFile);
	}
	
	/**
	 * Returns the name with new alias.
	 * 
	 * @param aObject
	 * @param aAlias
	 * @param aSuffix
	 * @return
	 */
	private static String getArtifactNameWithNewAlias(RefObject aObject, String aAlias, String aSuffix) {
		
		Triple<String, String, String> names = copyOfNames(aObject);
		names.setValue1(aAlias);
		// A null suffix keeps the object's current uniqueness suffix, while an empty one removes
		// it from the built name.
		if (aSuffix != null) {
			names.setValue3(aSuffix);
		}
		return buildArtifactName(names.getValue1(),
					names.getValue2(),
					names.getValue3(),
					aObject instanceof MDFFile);
	}
	
	/**
	 * This method replaces unsupported chars and unsupported combinations of chars by '_'.
	 * 
	 * @param aName
	 *           the argument name
	 * @param isFile
	 *           true when name without context name, during the transformation the name could not end
	 *           with '.', otherwise the suffix '.' is ignored
	 * @return the transformed name
	 */
	public static String transformName(String aName, boolean isFile) {
		String result = aName.trim();
		result = FileUtil.correctPathSegment(result);

		// Only non-file names have a trailing '.' replaced. Example: "x." becomes "x_", and a lone
		// "." becomes "_". The check runs on the untrimmed argument, so "x. " is left unchanged
		// here.
		if ( !isFile && aName.endsWith(".") ) {
			if (result.length() == 1) {
				result = NAME_UNDEFINED;
			} else {
				result = result.substring(0, result.length() - 1) + NAME_UNDEFINED;
			}
		}

		// Empty input, or input reduced to nothing, falls back to NAME_UNDEFINED.
		if ((result == null) || result.isEmpty()) {
			result = NAME_UNDEFINED;
		}
		return result;
	}
	
	
	
	/**
	 * @param aContextName
	 * @param aName
	 * @param aSuffix
	 * @param isFile 
	 * @return
	 */
	public static String buildArtifactName(String aContextName, String aName, String aSuffix, boolean isFile) {
		String result = "";

		if ((aContextName != null) && !aContextName.isEmpty()) {
			result = aContextName;
		}

		if ((aName != null) && !aName.isEmpty()) {
			if (!result.isEmpty()) {
				result += ALIAS_NAME_AND_NAME_SEPERATOR_CHAR;
			}
			result += aName;
		}

		// For files the suffix goes before the first '.', so the extension stays last. Example:
		// context "ctx", name "a.txt", suffix "1" and isFile give "ctx a1.txt" before
		// transformation. For non-files the suffix is appended.
		if ((aSuffix != null) && !aSuffix.isEmpty()) {
			// put suffix before first '.'
			int iPostfix = result.indexOf(".");
			if (isFile && (iPostfix != -1)) {
				String resultBegin = result.substring(0, iPostfix);
				String resultEnd = result.substring(iPostfix);
				result = resultBegin + aSuffix + resultEnd;
			} else {
				result = result + aSuffix;
			}
		}

		// With no context, name or suffix the result is "", which transformName turns into
		// NAME_UNDEFINED, so the method never returns an empty string.
		String transformName = transformName(result, isFile);
		if (transformName.isEmpty()) {
			transformName = NAME_UNDEFINED;
		}
		
		return transformName;
	}
	
	
	/**
	 * Returns a triple, which contains context name, name and uniqueness suffix.
	 * 
	 * @param aObject
	 *           the object
	 * 
	 * @return the names, never null
	 */
	@SuppressWarnings("unchecked")
	public static Triple<String, String, String> getNames(RefObject aObject) {
		HashMap<RefObject, Triple<String, String, String>> cache =
				(HashMap<RefObject, Triple<String, String, String>>) TempCacheRegistry.getInstance()
				.getCache(NAME_CACHE);
		
		// When the name cache is registered, the same Triple instance is returned for every later
		// call with this object.
		Triple<String, String, String> names = null;
		if (cache != null) {
			names = cache.get(aObject);
			if (names != null) {
				return names;
			}
		}
		
		String name = getRawName(aObject);
		// A context name is read only if the object's class defines a context-name feature.
		// Otherwise it stays null and is left out of the artifact name.
		String contextName = null;
		if (aObject instanceof MDFObject) {
			// context name is part of name
			MDFObject mdfObject = (MDFObject) aObject;
			if (mdfObject.mdfGetFeatureOfContextNameAttribute() != null) {
				contextName = mdfObject.mdfGetContextName();
			}
		}
		//name and suffix
		String suffix = null;
		if (aObject instanceof MDFObject) {
			suffix = ((MDFObject) aObject).mdfGetNameUniquenessSuffix();
		}

		names = new Triple<String, String, String>(contextName, name, suffix);
		
		if (cache != null) {
			cache.put(aObject, names);
		}
		return names;
	}
	
	/**
	 * Returns a separate copy of the names triple of the given object.
	 */
	private static Triple<String, String, String> copyOfNames(RefObject aObject) {
		Triple<String, String, String> names = getNames(aObject);
		return new Triple<String, String, String>(names.getValue1(), names.getValue2(),
					names.getValue3());
	}

	/**
	 * Reads the raw name without alias name.
	 * 
	 * @param aObject
	 *           the object
	 * 
	 * @return the name, never null
	 */
	private static String getRawName(RefObject aObject) {
		if (aObject instanceof MDFObject) {
			MDFObject mdfObject = (MDFObject) aObject;
			if (mdfObject.mdfGetFeatureOfNameAttribute() != null) {
				String name = mdfObject.mdfGetName();
				if ((name != null) && !name.isEmpty()) {
					return name;
				}
			}
			// fall back to the original file name
			if (aObject instanceof MDFFile2) {
				String origFileName = ((MDFFile2) aObject).getOrigFileName();
				if ((origFileName != null) && !origFileName.isEmpty()) {
					return origFileName;
				}
			}
		}
		return "";
	}

	/**
	 * Checks if uniqueness suffix can be reset, i.e. if name or alias has changed
	 * 
	 * @param aChgObj
	 *           changed object
	 * @param aNewValue
	 *           new value of name or alias
	 * @param aFeatureName
	 *           name of changed feature
	 * @return true, if uniqueness suffix can be reset
	 */
	public static boolean canResetUniquenessNameSuffix(MDFObject aChgObj, String aNewValue, String aFeatureName) {
		if (aChgObj == null || aFeatureName == null || aFeatureName.trim().isEmpty()) {
			return false;
		}
		
		// Only changes to the name or context-name feature can make a reset possible. Any other
		// feature, or an object without a composite, returns false.
		boolean isAliasOfName = aFeatureName.equals(aChgObj.mdfGetFeatureOfContextNameAttribute());
		
		if (aFeatureName.equals(aChgObj.mdfGetFeatureOfNameAttribute()) || isAliasOfName) {
			MDFObject composite = aChgObj.refImmediateComposite();
			
			if (composite != null) {
				// An empty suffix is passed, so the comparison ignores the changed object's
				// current suffix. The suffix can be reset only if no sibling would then share the
				// artifact name.
				MDFObject otherObj = checkUniquenessNames(composite, aChgObj, aNewValue, isAliasOfName, "");
				return otherObj == null;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if an object element with same artifact name exists in the composite
	 * 
	 * @param aComposite
	 * @param aChgObj
	 * @param aNewValue
	 * @param isAliasOfName
	 * @param aSuffix
	 * @return first object found with an identical artifact name, otherwise null
	 */
	public static MDFObject checkUniquenessNames(MDFObject aComposite, MDFObject aChgObj,
			String aNewValue, boolean isAliasOfName, String aSuffix) {
		for (MDFObject object : aComposite.mdfGetElementContents()) {
			// The changed object itself is skipped, so it is never reported as its own duplicate.
			if (!aChgObj.equals(object)) {
				if (isAliasOfName) {
					if (areArtefactNamesEqualsWithNewAliasName(aChgObj, aNewValue, aSuffix, object)) {
						return object;
					}
				} else {
					if (areArtefactNamesEqualsWithNewName(aChgObj, aNewValue, aSuffix, object)) {
						return object;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Sets recursively the uniqueness suffix in a MDF file, starting at the first root of the
	 * outermost package.
	 * 
	 * @param aObject Object whose outermost package is processed
	 */
	public static void setNameUniquenessSuffixRecursive(MDFObject aObject) {
		
		// The cast assumes the outermost package is always an MDFOutermostPackageImpl. Suffixes
		// are assigned while authority management is disabled, and only the first root of the
		// package is processed. Any checked exception from the callable is rethrown unchecked,
		// with its message and cause kept.
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) aObject.mdfGetOutermostPackage();

		try {
			outermostPackage.runAuthorityManagementDisabled(new ICallable<Void, Exception>() {

				@Override
				public Void call() throws Exception {
					MDFObject mdfObject =
							outermostPackage.getRoots().iterator().next();
							
					assignUniquenessSuffixes(mdfObject);
					return null;
				}
				
			});
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}


	}
	
	
	/**
	 * Returns the name with new name.
	 * 
	 * @param aObject
	 * @param aName
	 * @param aSuffix
	 * @return
	 */
	private static String getArtifactNameWithNewName(RefObject aObject, String aName, String aSuffix) {
		
		Triple<String, String, String> names = copyOfNames(aObject);
		names.setValue2(aName);
		// As with the alias variant, a null suffix keeps the object's current suffix.
		if (aSuffix != null) {
			names.setValue3(aSuffix);
		}
		return buildArtifactName(names.getValue1(),
					names.getValue2(),
					names.getValue3(),
					aObject instanceof MDFFile);
	}

	/**
	 * Assigns uniqueness suffixes to all composed elements of an object whose artifact names collide,
	 * and processes the composed elements recursively.
	 * 
	 * @param aParent Parent object
	 */
	private static void assignUniquenessSuffixes(MDFObject aParent) {
		//group elements with identical names
		Map<String, List<MDFObject>> groups = new HashMap<>();
		for (MDFObject object : aParent.refGetElementContents()) {
			if (object.mdfGetClass().mdfProhibitsFiles()) {
				// skip elements whose class prohibits files
				continue;
			}
			
			String name = getArtifactName(object).toLowerCase();
			List<MDFObject> sameNamedObjects = groups.get(name);
			if (sameNamedObjects == null) {
				sameNamedObjects = new ArrayList<>();
				groups.put(name, sameNamedObjects);
			}
			sameNamedObjects.add(object);
		}
		
		//set uniqueness suffix per group
		Set<String> usedNames = new HashSet<>();
		for (Map.Entry<String, List<MDFObject>> group : groups.entrySet()) {
			int suffixCounter = 0;
			for (MDFObject object : group.getValue()) {
				String name = getArtifactName(object).toLowerCase();
				// The loop retries until the name is free, because a suffixed name can itself
				// already be taken.
				while (usedNames.contains(name)) {
					//set uniqueness suffix
					String suffix = Integer.toString(suffixCounter++);
					object.mdfSetNameUniquenessSuffix(suffix);
					getNames(object).setValue3(suffix);
					name = getArtifactName(object).toLowerCase();
				}
				usedNames.add(name);
			}
		}

		// recursively process all elements
		for (MDFObject element : aParent.refGetElementContents()) {
			assignUniquenessSuffixes(element);
		}
	}	
	
	/**
	 * Computes the path of the given MDFObject.
	 * 
	 * @param aObject
	 *           MDF Object
	 * 
	 * @return Path of given object.
	 */
	public static String getPath(MDFObject aObject) {
		return getPath(aObject, null, PATH_SEPERATOR);
	}

	/**
	 * Computes the path of the given MDFObject.
	 * 
	 * @param aObject
	 *           MDF Object
	 * @param aPathSeparator
	 *           path separator
	 * @return Path of given object.
	 */
	public static String getPath(MDFObject aObject, String aPathSeparator) {
		return getPath(aObject, null, aPathSeparator);
	}
	
	/**
	 * Computes path of given MDF Object from its parent path and its artifact name. Elements with
	 * refImmediateComposite() == aObjectStop won't be part of returned path.
	 * 
	 * @param aObject
	 *           MDF Object
	 * @param aObjectStop
	 *           Only walk path up to this object
	 * @param aPathSeparator
	 *           path separator
	 * @return Path of given object. Does not include decompositions of aObjectStop.
	 */
	public static String getPath(MDFObject aObject, MDFObject aObjectStop, String aPathSeparator) {
		String parentPath = getParentPath(aObject, aObjectStop, aPathSeparator);
		// A parent path equal to the separator comes from a parent that is aObjectStop. It is
		// dropped so the result is "/c" rather than "//c". Top-level objects also get "/name".
		return (parentPath.equals(PATH_SEPERATOR) ? "" : parentPath) + aPathSeparator
					+ getArtifactName(aObject);
	}

	/**
	 * Computes the path of the parent of the given MDFObject.
	 * 
	 * @param aObject
	 *           MDF Object
	 * @param aPathSeparator
	 *           path separator
	 * @return Path of parent of the given object. For top level objects, returns empty string.
	 */
	public static String getParentPath(MDFObject aObject, String aPathSeparator) {
		return getParentPath(aObject, null, aPathSeparator);
	}

	/**
	 * Computes the path of the parent of the given MDFObject.
	 * 
	 * @param aObject
	 *           MDF Object
	 * @param aObjectStop
	 *           Only walk path up to this object
	 * @return Path of parent of the given object. For top level objects, returns empty string.
	 */
	public static String getParentPath(MDFObject aObject, MDFObject aObjectStop) {
		return getParentPath(aObject, aObjectStop, PATH_SEPERATOR);
	}

	
	/**
	 * Computes the path of the parent of the given MDFObject.
	 * 
	 * @param aObject
	 *           MDF Object
	 * @param aObjectStop
	 *           Only walk path up to this object
	 * @param aPathSeparator
	 *           path separator
	 * @return Path of parent of the given object. For top level objects, returns empty string.
	 */
	public static String getParentPath(MDFObject aObject, MDFObject aObjectStop,
			String aPathSeparator) {
		StringBuffer tmpPath = new StringBuffer();

		RefObject refObject = aObject;

		// Worked example: c inside b inside top-level a gives "a/b/" in the loop, which becomes
		// "/a/b". If a parent is an MDFFile, the "_folder" suffix is added, e.g. "/a_folder". A
		// top-level object returns "".
		if ((refObject.refImmediateComposite() != null) && !refObject.equals(aObjectStop)) {

			// The walk stops below aObjectStop, so the stop object and its ancestors are left out
			// of the path.
			while ((refObject.refImmediateComposite() != null)
						&& (!refObject.refImmediateComposite().equals(aObjectStop))) {

				refObject = refObject.refImmediateComposite();
				String artifactName = getArtifactName(refObject);
				// files get a special suffix in paths
				if (refObject instanceof MDFFile) {
					artifactName += FILE_IN_FILE_NAME_SUFFIX;
				}
				tmpPath.insert(0, artifactName + aPathSeparator);
			}

			String finalPath = tmpPath.toString();
			if (finalPath.endsWith(aPathSeparator)) {
				finalPath =
							aPathSeparator + finalPath.substring(0, finalPath.length() - 1);
			} else {
				finalPath = aPathSeparator + finalPath;
			}
			return finalPath;
		}

		return "";
	}

}
