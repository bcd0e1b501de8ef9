/*
 * Checks that the objects loaded in an outermost package agree with each other: every container
 * has a root, each reference has its matching back reference, composite references match the
 * container tree, and no proxy stands for a UUID that is already loaded. checkModelIntegrity
 * throws ModelInconsistentException at the first mismatch; checkModelIntegrityIfEnabled runs it
 * only on request and only logs that failure.
 */
package vellavex.mdf.util;

import vellavex.log.Log;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.ObjectUtils;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class ModelUtil {

	public static void checkModelIntegrityIfEnabled(MDFOutermostPackage mdfop) {
		// Boolean.getBoolean reads a JVM system property, so the check runs only when started with
		// -DcheckModelIntegrity=true, and then only for stores with dynamic loading.
		if (Boolean.getBoolean("checkModelIntegrity")) {
			if (mdfop.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
				try {
					checkModelIntegrity(mdfop);
				}
				catch (ModelInconsistentException e) {
					// Only ModelInconsistentException is caught; other exceptions still reach the
					// caller.
					Log.logException("checkModelIntegrity failed", e);
				}
			}
		}
	}

	/**
	 * SneakyThrows lets checked exceptions from closing the handles propagate without a throws
	 * clause.
	 */
	@SneakyThrows
	public static void checkModelIntegrity(MDFOutermostPackage mdfop) {
		// Both handles disable the scope and authority management while the walk runs;
		// try-with-resources closes them in reverse order even when a check throws. The cast
		// requires the implementation class.
		try (MDFAutoCloseable closeable = mdfop.getMdfScopeHandler().execWithDisabledScope();
				MDFAutoCloseable closeable1 = ((MDFOutermostPackageImpl) mdfop).execWithAuthorityManagementDisabled()) {
			for (MDFObject baseObject : mdfop.getLoadedUUID2MDFObject().values()) {
				checkContainerRoot(baseObject);
				Map<String, Object> references = new HashMap<String, Object>();
				((MDFObjectImpl) baseObject).mdfGetReferencesInternal(references);
				for (Map.Entry<String, Object> entry : references.entrySet()) {
					Object targetObject = entry.getValue();
					if (targetObject instanceof Collection<?>) {
						for (Object element : (Collection<?>) targetObject) {
							if (element instanceof MDFObject) {
								checkRelationConsistent(entry.getKey(), baseObject, (MDFObject) element);
							}
							if (element instanceof MDFObjectProxy) {
								// A proxy is expected only for an object that is not loaded, so
								// finding its UUID in the loaded map is reported as inconsistent.
								checkProxyNotLoaded(mdfop, (MDFObjectProxy) element, baseObject.getXMIID(), entry.getKey());
							}
						}
					}
					else if (targetObject instanceof MDFObject) {
						checkRelationConsistent(entry.getKey(), baseObject, (MDFObject) targetObject);
					}
					else if (targetObject instanceof MDFObjectProxy) {
						checkProxyNotLoaded(mdfop, (MDFObjectProxy) targetObject, baseObject.getXMIID(), entry.getKey());
					}
				}
			}
		}
	}

	private static void checkContainerRoot(MDFObject baseObject) {
		if (baseObject.mdfGetMDFContainer().mdfGetRoot() == null) {
			throw new ModelInconsistentException("Container root " + baseObject.getXMIID() + "not set");
		}

	}

	private static void checkProxyNotLoaded(MDFOutermostPackage mdfop, MDFObjectProxy mdfObjectProxy, String xmiid, String relationName) {
		if (mdfop.getLoadedUUID2MDFObject().get(mdfObjectProxy.getUuid()) != null) {
			throw new ModelInconsistentException("MDFObjectProxy existing for MDFObject UUID: " + mdfObjectProxy.getUuid() + " in relation " + relationName
					+ " from " + xmiid);
		}
	}

	private static void checkRelationConsistent(String relation, MDFObject baseObject, MDFObject element) {
		MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo(baseObject, relation);
		// The target's value for the opposite role must point back: a collection must contain
		// baseObject, a single value must equal it.
		Object value = element.mdfGetValue(relationInfo.getOppositeRoleName());
		if (value instanceof Collection<?>) {
			if (!((Collection<?>) value).contains(baseObject)) {
				throw new ModelInconsistentException("Relation " + relation + " is missing between " + element.getXMIID() + " and "
						+ baseObject.getXMIID());
			}
		}
		else {
			if (!ObjectUtils.equalsSafely(value, baseObject)) {
				throw new ModelInconsistentException("Relation " + relation + " is missing between " + element.getXMIID() + " and "
						+ baseObject.getXMIID());
			}
		}
		// For a composite relation, objects in different containers must be directly nested: with
		// the source side composite, element's container must be a child of baseObject's and name
		// it as parent; the target branch checks the reverse. Objects in the same container skip
		// this.
		if (relationInfo.isToSourceIsComposite()) {
			if (!baseObject.mdfGetMDFContainer().equals(element.mdfGetMDFContainer())) {
				if (!baseObject.mdfGetMDFContainer().mdfGetChildContainer().contains(element.mdfGetMDFContainer())) {
					throw new ModelInconsistentException("Container hierarchy for " + baseObject.getXMIID() + " and " + element.getXMIID()
							+ " is not correct");
				}
				if (!element.mdfGetMDFContainer().mdfGetParentContainer().equals(baseObject.mdfGetMDFContainer())) {
					throw new ModelInconsistentException("Container hierarchy for " + baseObject.getXMIID() + " and " + element.getXMIID()
							+ " is not correct");
				}
			}
		}
		else if (relationInfo.isToTargetIsComposite()) {
			if (!baseObject.mdfGetMDFContainer().equals(element.mdfGetMDFContainer())) {
				if (!element.mdfGetMDFContainer().mdfGetChildContainer().contains(baseObject.mdfGetMDFContainer())) {
					throw new ModelInconsistentException("Container hierarchy for " + element.getXMIID() + " and " + baseObject.getXMIID()
							+ " is not correct");
				}
				if (!baseObject.mdfGetMDFContainer().mdfGetParentContainer().equals(element.mdfGetMDFContainer())) {
					throw new ModelInconsistentException("Container hierarchy for " + baseObject.getXMIID() + " and " + element.getXMIID()
							+ " is not correct");
				}
			}
		}
	}

}
