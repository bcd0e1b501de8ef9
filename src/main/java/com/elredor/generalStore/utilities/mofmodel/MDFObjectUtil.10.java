package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.consistencychecks.IConsistencyCheckService;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.utilities.IAdditionalModelConstrain;

import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;
import javax.jmi.model.Classifier;
import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.DefaultSerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

public class MDFObjectUtil {

	public static String getCorrectClassTypeName(MDFOutermostPackage mdfop, String className, String qualifiedCollectionClassName)  {
		if(mdfop.hasNamespaceSupport() )  {
			if(qualifiedCollectionClassName != null && "omg.org/UML/1.4".equals(qualifiedCollectionClassName) == false) { //$NON-NLS-1$
				return mdfop.getXMIReader().getQualifiedName(qualifiedCollectionClassName, className.substring(className.lastIndexOf('.') + 1));
			}else{
				// detect Upper-Case class names: most of them are from UML
				boolean isClassNameNoQualified = className.contains("."); //$NON-NLS-1$
				
				if(isClassNameNoQualified){
					String materializedClassName = className;
					
					if(Character.isUpperCase(className.charAt(0))){
						String justPVMName = className.substring(className.lastIndexOf('.') + 1);
						String namespacePart = className.substring(0, className.lastIndexOf('.') + 1).toLowerCase();
						
						materializedClassName = namespacePart + justPVMName;
					}
					
					if(materializedClassName.startsWith(mdfop.mdfGetMetaModelJavaPkgPrefix())){
						String justPath = materializedClassName.replaceFirst(mdfop.mdfGetMetaModelJavaPkgPrefix() + ".", ""); //$NON-NLS-1$ //$NON-NLS-2$
						int lastLowerCase = justPath.lastIndexOf('.') ;
						String namespacePart = justPath.substring(0, lastLowerCase + 1); 
						justPath = namespacePart + justPath.substring(lastLowerCase + 2);
						return justPath;
					}
					else{
						return materializedClassName;
					}
				}else{
					return className.substring(className.lastIndexOf('.') + 1);
				}
			}
		}
		
		return className.substring(className.lastIndexOf('.') + 1);
	}
	
	/**
	 * Gets the MDF relation info of the given object named by the given relation name.
	 * @param object Object to get the relation of.
	 * @param relationName Translation of the relation
	 * @return the found MDFRelationInfo or <code>null</code> if none was found 
	 */
	public static MDFRelationInfo getMDFRelationInfo(MDFObject object, String relationName)  {
		return getMDFRelationInfo(object.mdfGetClass(), relationName);
	}
	
	/**
	 * Retrieves the {@link MDFRelationInfo} of the given source object that models the relation to the relation target. 
	 * @param relationSource source of the relation
	 * @param relationTarget target of the relation 
	 * @return the found {@link MDFRelationInfo} or null
	 */
	public static MDFRelationInfo getMDFRelationInfoForRelation(MDFObject relationSource, MDFObject relationTarget){
		MDFRelationInfo resultRelationInfo = null;
		
		for (Iterator<MDFReference> iterator = relationSource.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL)); iterator.hasNext();) {
			MDFReference mdfRelation = iterator.next();
			for(Iterator<MDFObject> iteratorTargets = mdfRelation.iterator(); iteratorTargets.hasNext();){
				if(iteratorTargets.next() == relationTarget){
					return mdfRelation.getRelationInfo();
				}
			}
		}
		
	
		return resultRelationInfo;
	}

	/**
	 * Gets the MDF relation info of the given object's class named by the given relation name.
	 * @param clazz Class to get the relation of.
	 * @param relationName Translation of the relation
	 * @return the found MDFRelationInfo or <code>null</code> if none was found 
	 */	public static MDFRelationInfo getMDFRelationInfo(MDFClass clazz, String relationName)  {
		int lastIndex  = relationName.lastIndexOf('.');
		if(lastIndex > 0) {
			relationName = relationName.substring(lastIndex+1);
		}
		
		return clazz.mdfGetRelationInfo(relationName);
	}
	
	/**
	 * Gets the MDF relation info of the given classifier named by the given relation name.
	 * @param objectClass Classifier to get the relation of.
	 * @param relationName relation name 
	 * @param mdfop package used to look up the MDF class of the classifier
	 * @return the found MDFRelationInfo or <code>null</code> if none was found 
	 */
	public static MDFRelationInfo getMDFRelationInfo(Classifier objectClass, String relationName, MDFOutermostPackage mdfop)  {
		MDFClass clazz = getMDFClass(mdfop, objectClass);
		return getMDFRelationInfo(clazz, relationName);
	}
	
	public static MDFRelationInfo getMDFRelationInfo(Class<? extends MDFObject> objectClass, String relationName, MDFOutermostPackage mdfop)  {
		MDFClass clazz = getMDFClass(mdfop, objectClass);
		return getMDFRelationInfo(clazz, relationName);
	}
	
	/**
	 * Replaces the given mdf artifact with the given proxy. All references from any other part of the model' graph
	 * to the given {@link MDFObject} will be replaced with the given proxy. 
	 * @param artifact
	 * @param replacementProxy
	 */
	public static void replaceArtifactWithProxy(MDFObject artifact, AbstractMDFObjectProxy replacementProxy){
		MDFOutermostPackage mdfop = artifact.mdfGetOutermostPackage();
		
		// make all reuses of complete object invisible, if proxy is no-read proxy
		if(replacementProxy instanceof MDFNoReadAccessProxy){
			for (Iterator<?> iterator = MDFObjectUtil.getReUsesOfObject(artifact, false, false).iterator(); iterator.hasNext();) {
				MDFObject currentReUse = (MDFObject) iterator.next();
				
				((CheckedOutInDatabaseState) currentReUse).setInvisibleReuse(true);
			}
		}
		
		Map<String, Object> allRelationsOfArtifact = new HashMap<String, Object>();
		
		artifact.mdfGetReferences(allRelationsOfArtifact);
		
		for (Iterator<Map.Entry<String, Object>> iterator = allRelationsOfArtifact.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			
			Object relationshipValue = entry.getValue();
			String relationName = entry.getKey();
			
			relationName = MDFObjectUtil.shortenName(relationName);
			
			// skip null values
			if(relationshipValue == null){
				continue;
			}
			
			MDFRelationInfo currentInfo = MDFObjectUtil.getMDFRelationInfo(artifact, relationName);

			if(relationshipValue instanceof MDFObject){
				MDFObject oppositeObject = (MDFObject) relationshipValue;
				
				MDFObjectUtil.replaceMDFObjectByProxy(oppositeObject, currentInfo.getOppositeRoleName(), artifact, replacementProxy);
			}
			else if(relationshipValue instanceof MDFListImpl && !((MDFListImpl) relationshipValue).isEmpty()){
				MDFListImpl relationList = (MDFListImpl) relationshipValue;
				ArrayList<Object> listValues = new ArrayList<Object>(relationList);
				
				for (Iterator<Object> iterator2 = listValues.iterator(); iterator2.hasNext();) {
					Object listValue = iterator2.next();
					
					if(listValue instanceof MDFObject){
						MDFObject oppositeObject = (MDFObject) listValue;
						
						MDFObjectUtil.replaceMDFObjectByProxy(oppositeObject, currentInfo.getOppositeRoleName(), artifact, replacementProxy);
					}
				}
			}
		}
	}		
	
	public static void replaceMDFObjectByProxy(MDFObject oppositeObject, String oppositeRelationName, MDFObject object, AbstractMDFObjectProxy replacementProxy) {
		Object mdfObjectOrList = oppositeObject.mdfGetValue(oppositeRelationName);

		if(mdfObjectOrList instanceof MDFObject){
			oppositeObject.mdfSetValue(oppositeRelationName, replacementProxy);
		}
		else if(mdfObjectOrList instanceof MDFListImpl){
			MDFListImpl relatedList = (MDFListImpl) mdfObjectOrList;
			
			int indexOfObject = relatedList.indexOf(object);
			
			((MDFListImpl) mdfObjectOrList).remove(indexOfObject);
			((MDFListImpl) mdfObjectOrList).add(indexOfObject, replacementProxy);
		}
	}
	
	public static String getStringValue(Object value) {
		if(value == null) {
			return null;
		}
		if(value instanceof Date) {
			return convertToString((Date) value);
		}
		return value.toString();
	}

	/**
	 * Returns true if a relation is a ordered relation. E.g. ordered children in a reuse unit.
	 * @param mdfObject
	 * @param relationName
	 * @return
	 */
	public static boolean isRelationOrdered(MDFObject mdfObject, String relationName){
		return isRelationOrdered(mdfObject.mdfGetClass(), relationName);
	}
	
	/**
	 * Returns true if a relation is a ordered relation. E.g. ordered children in a reuse unit.
	 * @param mdfClass
	 * @param relationName
	 * @return
	 */
	public static boolean isRelationOrdered(MDFClass mdfClass, String relationName){
		MDFRelationInfo mdfRelationInfo = mdfClass.mdfGetRelationInfo(relationName);
		if(mdfRelationInfo.isToSourceIsComposite() && mdfRelationInfo.isRelationOrderedAndIsOrderRelevant()){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Searches for the nearest common parent of both {@link MDFReuseUnit} and returns it.
	 * @param leftUnit
	 * @param rightUnit
	 * @return
	 */
	public static MDFReuseUnit getNearestCommonReuseUnitParent(MDFReuseUnit leftUnit, MDFReuseUnit rightUnit){
	
		MDFReuseUnit commonNearestParent = null;
		
		//Collect all upward parents for left unit, stop at first non reuse unit objects.
		Set<MDFReuseUnit> allParentsOfLeft = new HashSet<MDFReuseUnit>();
		MDFObject currentParent = leftUnit;
		while(currentParent instanceof MDFReuseUnit){
			allParentsOfLeft.add((MDFReuseUnit) currentParent);
			
			currentParent = currentParent.refImmediateComposite();
		}
		
		//Walk upward from the right unit and take the first parent that is also a parent of the left unit
		currentParent = rightUnit;
		while(currentParent instanceof MDFReuseUnit){
			if(allParentsOfLeft.contains(currentParent)){
				commonNearestParent = (MDFReuseUnit) currentParent;
				break;
			}
			
			currentParent = currentParent.refImmediateComposite();
		}
		
		return commonNearestParent;
	}
	
	/**
	 * Checks if the object has hidden children changed.
	 * @param object object to check
	 * @param relationName relation name
	 * @return true if any hidden children of object at relation has changed. Otherwise false
	 */
	public static boolean hasChangedHiddenChildren(MDFObject object, String relationName){
		for (Iterator<MDFReference> iterator = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN); iterator.hasNext();) {
			MDFReference referencesOfGivenKind = iterator.next();
			
			for (Iterator<MDFObject> iterator2 = referencesOfGivenKind.iterator(); iterator2.hasNext();) {
				MDFObject composite = iterator2.next();
				
				//skip check, if composite should not propagate the changes to the parent
				if(composite.mdfGetClass().isPropagateChangeToParent() == false){
					break;
				}
				
				//check if hidden children has changed, or if the composite itself was marked as changed
				if(((CheckedOutInDatabaseState)composite).hasHiddenChildrenChanged() || composite.mdfIsMarkedAsChanged(relationName)){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/** 
	 * Gets the changed hidden children of the given object.
	 * @param object object to check
	 * @param relationName relation name
	 * @param map map of changed objects with role names. result iterated structure is object -> role name (from hidden parent) -> role name (from hidden child) -> Object that was marked as changed.
	 */
	public static void getChangedHiddenChildren(MDFObject object, String relationName, Map<MDFObject , Set<Triple<String, String, MDFObject>>> map){
		for (Iterator<MDFReference> iterator = object.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN); iterator.hasNext();) {
			MDFReference referencesOfGivenKind = iterator.next();
			
			for (Iterator<MDFObject> iterator2 = referencesOfGivenKind.iterator(); iterator2.hasNext();) {
				MDFObject composite = iterator2.next();
				
				//skip check, if composite should not propagate the changes to the parent
				if(composite.mdfGetClass().isPropagateChangeToParent() == false){
					break;
				}
				
				//check if the composite was marked as changed, otherwise look at its hidden children
				if(composite.mdfIsMarkedAsChanged(relationName)){
					// add item to current map. Different role names are needed, because
					// two reuse units frequently has the same relation role name to their children
					if(map.get(object) == null){
						map.put(object, new HashSet<Triple<String,String,MDFObject>>());
					}
					map.get(object).add(new Triple<String, String, MDFObject>(referencesOfGivenKind.getRoleName(), referencesOfGivenKind.getOppositeRoleName(), composite));
				}
				else if(((CheckedOutInDatabaseState)composite).hasHiddenChildrenChanged()){
					// do not add change for the not marked parent, but check for hidden changed children and add them to the changed children map
					MDFObjectUtil.getChangedHiddenChildren(composite, relationName, map);
				}
			}
		}
	}
	
	
	/**
	 * Retrieves the {@link MDFAttributeInfo} for the given {@link MDFClass}, logging a warning if there is none.
	 * @param clazz
	 * @param attributeName
	 * @return the found {@link MDFAttributeInfo} or <code>null</code>
	 */
	public static MDFAttributeInfo getAttributeInfoSafely(MDFClass clazz,
			String attributeName) {
		
		MDFAttributeInfo attributeInfo = null;
		
		try{
			attributeInfo = clazz.mdfGetAttributeInfo(attributeName);			
		}
		catch(IllegalArgumentException rae){
			Log.warning("No attribute info for attribute {0} on class {1}", attributeName, clazz.mdfGetMofName());
		}
		
		return attributeInfo;
	}
	
	/**
	 * Retrieves the {@link MDFAttributeInfo} for the given {@link MDFObject}. 
	 * @param target
	 * @param attributeTranslation
	 * @return the found {@link MDFAttributeInfo} or <code>null</code>
	 */
	public static MDFAttributeInfo getAttributeInfoSafely(MDFObject target, String attributeTranslation){
		return getAttributeInfoSafely(target.mdfGetClass(), attributeTranslation);
	}

	public static Map<String, MDFRichText> getMDFRichTextsFromArtifact(MDFObject artifact, boolean loadByteArray) {
		MDFOutermostPackage mdfop = artifact.mdfGetOutermostPackage();
		Map<String, MDFRichText> accumulator;
		try {
			accumulator = ((XMI11WriterSAX2)(mdfop.getBridge().getXMIWriter())).getMDFRichTextAttributes(artifact,loadByteArray);
		} catch (SAXException e) {
			throw(new RuntimeException(e));
		}
		return accumulator;
	}
		
	public static Map<MDFObject, Set<String>> getExternalRelations(MDFObject artifact) {
		MDFOutermostPackage mdfop = artifact.mdfGetOutermostPackage();
		Map<MDFObject, Set<String>> accumulator = MDFObjectUtil.findOpenAssociationEndsAndExternalRelationsAsSet(mdfop, Collections.singletonList(artifact), mdfop, null);
		
		return accumulator;
	}

	public static boolean isAttributeChangeableWithoutLock(MDFObject object, String attributeName) {
		return isAttributeChangeableWithoutLock(object.mdfGetClass(), attributeName);
	}
	
	public static boolean isAttributeChangeableWithoutLock(MDFClass clazz, String attributeName) {
		MDFAttributeInfo attributeInfo = MDFObjectUtil.getAttributeInfoSafely(clazz, attributeName);
		
		if (attributeInfo != null) {
			if ((attributeInfo.isMarkerAttribute())) {
				return true;
			}
		}
		return false;
	}	

	/**
	 * Shrinks a qualified relation name to its last two parts, if the last part starts lower case
	 * and the part before it starts upper case.
	 * @param relationName qualified relation name
	 * @return the shortened name or <code>null</code>
	 */
	public static String shrinkToShortQualifiedRelationName(String relationName) {
		int lastDot = relationName.lastIndexOf('.');
		if(lastDot > -1 && Character.isLowerCase(relationName.charAt(lastDot + 1))) {
			int start = 0;
			int previousDot = relationName.lastIndexOf('.', lastDot - 1);
			if(previousDot > -1) {
				start = previousDot + 1;
			}
			String shortName = relationName.substring(start);
			if(Character.isUpperCase(shortName.charAt(0))) {
				return shortName;
			}
		}
		return null;
	}

	/**
	 * Writes a model cache of given Metamodel into a zip entry of the provided OutputStream.
	 *
	 */
	public static void writeModelToStream(MDFOutermostPackage mdfop, OutputStream anOutputStream, boolean withManagementManual) throws IOException {
		MDFObjectUtil.writeModelToStream(Collections.singletonList(mdfop), anOutputStream, withManagementManual, true);
	}
	public static void writeModelToStream(List<MDFOutermostPackage> mdfopList, OutputStream anOutputStream, boolean withRightsManagement, boolean convertDate2Long) throws IOException {
	
		try(ZipOutputArchive zipOutputStream = new ZipOutputArchive(new BufferedOutputStream(anOutputStream), "UTF-8", 1, null)){
			zipOutputStream.putNextEntry(new ZipEntry("model.cache"));
			// not closed here, closing it would close the archive before the entry is closed
			ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(zipOutputStream));
			if (convertDate2Long == false) os.writeInt(mdfopList.size()); // number of MDFOutermostPackages
			for (MDFOutermostPackage mdfop : mdfopList) {
				MDFOutermostPackageImpl impl = ((MDFOutermostPackageImpl)mdfop);
				boolean prevRightsManagementEnabled = impl.isRightsManagementInitiallyEnabled();
				impl.setRightsManagementInitiallyEnabled(withRightsManagement);
				try {
					try(MDFOutermostPackageImpl.MDFAutoCloseable o = impl.execWithAuthorityManagementEnabled()){
						try(MDFOutermostPackageImpl.MDFAutoCloseable p = impl.execWithVisibleObjectsFilter()){
							impl.writeModel(os, new MDFOutermostPackageImpl.SerializationEnvironment(null, false));
						}
					}
				}
				finally {
					impl.setRightsManagementInitiallyEnabled(prevRightsManagementEnabled); //restore previous setting
				}
			}
			os.flush();
	
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Reads a model cache from the zip entries of the provided InputStream.
	 *
	 */
	public static IStatus readModelFromStream(MDFOutermostPackage mdfop, InputStream anInputStream) throws MDFIncorrectSerializationException {
		//Disable access checks while reading the model cache
		mdfop.setCheckAccess(false);
		
		try (ZipInputStream zipInputStream = new ZipInputStream(anInputStream)){
			zipInputStream.getNextEntry();
			// not closed here, closing it would close the zip stream before the rich texts are read
			ObjectInputStream os = new ObjectInputStream(zipInputStream);
			MDFOutermostPackageImpl targetModelPkg = (MDFOutermostPackageImpl)mdfop;
			targetModelPkg.readModel(os, new DefaultSerializedModelInfoChecker(), new MDFOutermostPackageImpl.SerializationEnvironment(), null);

			/*
			 * Rich text extraction
			 */

			for (java.util.zip.ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry!=null; zipEntry = zipInputStream.getNextEntry()) {

				if(!mdfop.getRichTextWorkspaceDirectory().exists()) {
					mdfop.getRichTextWorkspaceDirectory().mkdirs();
				}


				// create destination file.
				File richtext = new File(mdfop.getRichTextWorkspaceDirectory(), zipEntry.getName());

				// skip entries that would be written outside of the rich text directory
				if(!richtext.getCanonicalPath().startsWith(mdfop.getRichTextWorkspaceDirectory().getCanonicalPath() + File.separator)) {
					continue;
				}

				try (
						final FileOutputStream fos = new FileOutputStream(richtext);
						final BufferedOutputStream bos = new BufferedOutputStream(fos);
						) {
					int n;
					final byte[] data = new byte[2048];
					while ( (n = zipInputStream.read( data)) > 0 ) {
						bos.write(data, 0, n);
					}
					bos.flush();
				}

			}
		} catch (IOException | ClassNotFoundException e) {
			Log.logException("Error restoring DeltaMof ModelCache", e);
			return new Status(IStatus.ERROR, "vellavex.mdf" , e.getMessage(), e);
		}
		return Status.OK_STATUS;
	}
	
	public static IStatus checkModelConsistency(MDFOutermostPackage mdfop){
		try {

			// check model consistency
			try (OSGiServiceUse<IConsistencyCheckService> consistencyCheckService = new MandatoryOSGiServiceUse<>(MDFObjectUtil.class, IConsistencyCheckService.class, null)) {
				final IStatus checkConsistency = consistencyCheckService.getService().checkConsistency(mdfop);

				return checkConsistency;
			}
		} catch (Exception e) {
			return ResultStatus.createError(e);
		}
	}
	
	/**
	 * Clones the given {@link MDFObject}.
	 * @param cloneEnvironment
	 * @param objectToClone
	 * @return cloned MDF object
	 */
	public static MDFObject clone(ICloneEnvironment cloneEnvironment, MDFObject objectToClone){
		if(cloneEnvironment instanceof MDFObjectImpl.CloneEnvironment){
			return ((MDFObjectImpl)objectToClone).mdfClone((MDFObjectImpl.CloneEnvironment) cloneEnvironment);
		}else{
			throw new IllegalArgumentException(com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.illegalArgumentExceptionCloneEnvironment", cloneEnvironment, MDFObjectImpl.CloneEnvironment.class.getSimpleName())); //$NON-NLS-1$
		}
	}
	
	/**
	 * Creates a default clone environment, that can be used to create reuses or copies of objects.
	 * @param mdfop
	 * @param isReuse true if reuses should be created, otherwise copies will be created
	 * @return
	 */
	public static ICloneEnvironment getDefaultCloneEnvironment(MDFOutermostPackage mdfop, boolean isReuse){
		if(isReuse){
			return MDFObjectImpl.generateDefaultReusageCloneEnvironment(mdfop);
		}
		else{
			return MDFObjectImpl.generateDefaultCopyCloneEnvironment(mdfop);
		}
	}
	
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> artifacts) {
		return getChildrenRecursiveWithPathToParents(artifacts, null);
	}
	
	
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> artifacts, IAdditionalModelConstrain additionalModelConstrain) {
		return getChildrenRecursiveWithPathToParents(artifacts, additionalModelConstrain, true);
	}
	
	/**
	 * Retrieves all MDF objects which are connected to one of the given artifacts. All returned artifacts are children
	 * of each other or parents. Consequently also the given objects are part of the returned
	 * collection.
	 * <br><br>Example:<br>
	 * 	Store {<br>
	 * 		ReuseUnit1 {<br>
	 * 			Art1<br>
	 * 		}<br>
	 * 		ReuseUnit2 {<br>
	 * 			Art2<br>
	 * 			ReuseUnit3 {<br>
	 * 				Art3<br>
	 * 			}<br>
	 * 		}<br>
	 * 		Art4<br>
	 * 	}<br><br>
	 * 	If the given {@link MDFObject} collection is equal to <code>{Art1, Art3}</code> then the returned collection
	 * 	will be equal to <code>{Art1, Art2, Art3, ReuseUnit1, ReuseUnit2, ReuseUnit3, Store}</code>.
	 * 
	 * @param artifacts
	 * @param additionalModelConstrain
	 * @param includeChildren 
	 * @return set of given artifacts, their parents and their children
	 */
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> artifacts, IAdditionalModelConstrain additionalModelConstrain, boolean includeChildren) {
		for (MDFObject artifact : artifacts) {
			artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
		}
		
		Set<MDFObject> result = new HashSet<>();
		
		getChildrenRecursiveWithPathToParents(artifacts, additionalModelConstrain, result, includeChildren);
		
		return result;
	}
	
	/**
	 * Collects all children recursively and their parents. No ordering is defined in the result set
	 * @param artifacts
	 * @param additionalModelConstrain
	 * @param result
	 * @param includeChildren 
	 */
	private static void getChildrenRecursiveWithPathToParents(Collection<MDFObject> artifacts, IAdditionalModelConstrain additionalModelConstrain, Set<MDFObject> result, boolean includeChildren) {
		for (MDFObject currentArtifact : artifacts) {
			
			if(additionalModelConstrain == null || additionalModelConstrain.isConstrainActive(currentArtifact)){
				result.add(currentArtifact);
				
				MDFObject parentsObject = currentArtifact.refImmediateComposite();
				
				while (parentsObject != null) {
					result.add(parentsObject);
					parentsObject = parentsObject.refImmediateComposite();
				}
				
				if(includeChildren){
					MDFObjectUtil.getAllChildrenRecursive(currentArtifact, result);
					continue;
				}
			}
			
			// get children recursive even when the constraints do not match
			Collection<MDFObject> allChildren = currentArtifact.refGetElementContents();
			getChildrenRecursiveWithPathToParents(allChildren, additionalModelConstrain, result, includeChildren);
		}
	}
	
	public static MDFRelationInfo getMdfRelationInfoSafe(MDFObject mdfObject, String relationTranslation){
		MDFRelationInfo mdfRelationInfo = null;
		
		try{
			mdfRelationInfo = mdfObject.mdfGetClass().mdfGetRelationInfo(relationTranslation);			
		}
		catch(IllegalArgumentException rae){
			// no relation info available, null is returned
		}
		
		return mdfRelationInfo;
	}
	
}
