/*
 * Builds model objects from XMI element events and fills in their ids, UUIDs, status flags,
 * references and plain attributes. Each startElement may first suspend authority checks. It then
 * runs inside the package's model-loading states, and inside the revision-branch wrapper when
 * asked, before internalStartElement creates the object and applyAttributes fills it. Ordered
 * references are only recorded while reading, as matchers in pendingRelationMatchers, and
 * PostReadOrderRelationsCallable resolves them when contentFinished runs, so contentFinished must
 * follow the last element. Every step shares restrictedXmiIds: ids in it are skipped and never
 * reported as unknown.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.io.AuthorityMode;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;

import almeRel.CheckedOutInDatabaseState;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.IllegalAuthorityCreateException;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class MDFXMIReaderContentHandler extends AbstractMDFXMIReaderHandler {

	/**
	 * Resolves the ordered references saved during reading, once all elements exist. Each list is
	 * cleared and rebuilt in the order its ids appear in the attribute, e.g. a value naming ids b
	 * then a yields the list [b, a].
	 */
	final class PostReadOrderRelationsCallable implements ICallable<Void, RuntimeException> {

		@Override
		public Void call() {
			for (Entry<Pair<String, String>, Matcher> entry : pendingRelationMatchers.entrySet()) {
				String objectXmiId = entry.getKey().getValue1();
				String relationName = entry.getKey().getValue2();
				Matcher matcher = entry.getValue();

				// An owner that was refused or removed under restriction has no object to fill.
				if (restrictedXmiIds.contains(objectXmiId)) {
					continue;
				}

				List<MDFObject> relation = (List<MDFObject>) bridge.getGenericExtend().getElementByXmiId(objectXmiId)
						.mdfGetValue(relationName);
				relation.clear();
				while (matcher.find()) {
					String targetXmiId = matcher.group(1);
					MDFObject element = bridge.getGenericExtend().getElementByXmiId(targetXmiId);
					if (element != null) {
						relation.add(element);
					} else {
						// A target refused under restriction is dropped without an error; any
						// other missing id is reported as UNKNOWN_ID.
						if (!restrictedXmiIds.contains(targetXmiId)) {
							addError(ReaderErrorType.UNKNOWN_ID,
									ResultStatus.createError(MessageFormat.format(
											"Could not find artifact with XMIID {0}, relation {1} from artifact with XMIID {2} not set", //$NON-NLS-1$
											matcher.group(1), relationName, objectXmiId)));
						}
					}
				}

			}
			return null;
		}

	}

	private IMDFModelBridge<?, ?, ?> bridge;
	/**
	 * Ordered reference values waiting for contentFinished, keyed by owner XMI id and feature
	 * name; a later value for the same pair replaces the earlier one.
	 */
	private Map<Pair<String, String>, Matcher> pendingRelationMatchers = new HashMap<Pair<String, String>, Matcher>();
	/**
	 * XMI ids already reported as duplicates, so duplicates nested below them are not reported
	 * again.
	 */
	private Set<String> reportedDuplicateIds = new HashSet<String>();
	private boolean fixingRevisionBranch;
	/**
	 * DISABLED suspends authority checks while reading; ENABLED_CONTINUE_ON_RESTRICTION turns
	 * refused creations into skipped ids instead of exceptions.
	 */
	private AuthorityMode authorityMode;
	private boolean invisibleElementsPresent;
	private boolean ignoreNewestRevision;
	/**
	 * XMI ids of elements refused or removed because of authority restrictions, including the
	 * children of removed elements.
	 */
	private Set<String> restrictedXmiIds = new HashSet<String>();

	public MDFXMIReaderContentHandler(IMDFModelBridge<?, ?, ?> bridge, boolean fixingRevisionBranch,
			boolean ignoreNewestRevision, AuthorityMode authorityMode) {
		this.bridge = bridge;
		this.fixingRevisionBranch = fixingRevisionBranch;
		this.authorityMode = authorityMode;
		this.invisibleElementsPresent = false;
		this.ignoreNewestRevision = ignoreNewestRevision;
	}

	/**
	 * @param fixingRevisionBranch
	 *            whether elements are created within
	 *            runWithFixingRevisionBranch4NonVersionObjects
	 */
	public MDFXMIReaderContentHandler(IMDFModelBridge<?, ?, ?> bridge, boolean fixingRevisionBranch, AuthorityMode mode) {
		this(bridge, fixingRevisionBranch, false, mode);
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		if (localName.contains(".")) { //$NON-NLS-1$
			// element names containing a dot are not model classes
			return;
		}

		// The handle from execWithAuthorityManagementDisabled is closed when the block ends,
		// including when creation throws.
		if (AuthorityMode.DISABLED.equals(this.authorityMode)) {
			MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) bridge.getGenericExtend();

			try (MDFAutoCloseable acAuth = outermostPackage.execWithAuthorityManagementDisabled()) {
				runStartElement(uri, localName, attributes);
			}

			return;
		}

		runStartElement(uri, localName, attributes);
	}

	private void runStartElement(final String namespaceUri, final String localName, final Attributes attributes) {
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) bridge.getGenericExtend();

		// With fixingRevisionBranch set, the revision-branch wrapper runs inside the loading
		// states, not around them.
		outermostPackage.runWithNecessaryStatesForModelLoading(new ICallable<Void, RuntimeException>() {
			@Override
			public Void call() {
				if (fixingRevisionBranch) {
					outermostPackage.runWithFixingRevisionBranch4NonVersionObjects(new ICallable<Void, RuntimeException>() {
						@Override
						public Void call() {
							internalStartElement(namespaceUri, localName, attributes);
							return null;
						}
					});
				} else {
					internalStartElement(namespaceUri, localName, attributes);
				}

				return null;
			}
		});
	}

	protected void internalStartElement(final String namespaceUri, final String localName, final Attributes attributes) {
		try {
			String nsUri = namespaceUri;
			// elements in the "omg.org/UML/1.4" namespace are looked up without a namespace
			if (namespaceUri != null && "omg.org/UML/1.4".equals(namespaceUri)) {
				nsUri = null;
			}
			MDFObject object = null;
			String xmiId = null;
			try {
				object = bridge.createMDFObjectByName(localName, nsUri);
			} catch (IllegalAuthorityCreateException e) {
				// The refused element's xmi.id is recorded, so later references to it and the null
				// object below produce no errors; in any other mode the exception propagates out
				// of startElement.
				if (authorityMode.equals(AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION)) {
					// if mode is ENABLED_CONTINUE_ON_RESTRICTION then remember the restricted xmiids and skip them
					for (int i = 0; i < attributes.getLength(); i++) {
						String qName = attributes.getQName(i);
						if (qName.equals("xmi.id")) { //$NON-NLS-1$
							xmiId = getXMIID(attributes.getValue(i));
							restrictedXmiIds.add(xmiId);
						}
					}
				} else {
					// otherwise rethrow the exception
					throw e;
				}
			}
			if (object != null) {
				applyAttributes(object, attributes);
			} else {
				// A refused element whose id was recorded is skipped silently; otherwise the
				// missing class is reported.
				if (!restrictedXmiIds.contains(xmiId)) {
					addError(ReaderErrorType.UNKNOWN_CLASS,
							ResultStatus.createError(MessageFormat.format("Could not find class for localName: ''{0}'' with nsURI: ''{1}''", //$NON-NLS-1$
									localName, namespaceUri)));
				}
			}
		} catch (GModelBridgeException e) {
			addError(ReaderErrorType.UNKNOWN_CLASS,
					ResultStatus.createError(MessageFormat.format("Could not find class for localName: ''{0}'' with nsURI: ''{1}''", //$NON-NLS-1$
							localName, namespaceUri)));
		}
	}

	/**
	 * Copies the attributes into a map and takes out the reserved xmi.id, xmi.uuid, gmd.checkout
	 * and gmd.latest entries. Every remaining name is treated as a feature of the object. It
	 * returns early on a confirmed duplicate or on a reference to a restricted element, leaving
	 * the later attributes unset.
	 */
	private void applyAttributes(MDFObject object, Attributes attributes) {
		final int size = attributes.getLength();
		final Map<String, String> attributeMap = new HashMap<String, String>();
		for (int i = 0; i < size; i++) {
			String value = attributes.getValue(i);
			// Empty values become null, so an empty attribute counts as absent: an empty single
			// reference is skipped and an empty list reference matches no ids.
			if (value != null && value.isEmpty()) {
				value = null;
			}
			attributeMap.put(attributes.getQName(i), value);
		}
		String xmiId = attributeMap.remove("xmi.id"); //$NON-NLS-1$
		xmiId = getXMIID(xmiId);
		String uuid = attributeMap.remove("xmi.uuid"); //$NON-NLS-1$
		String checkedOutValue = attributeMap.remove("gmd.checkout"); //$NON-NLS-1$
		String latestRevisionValue = attributeMap.remove("gmd.latest"); //$NON-NLS-1$

		// A duplicate id drops the new object only when the element already holding that id has
		// the same UUID; with a different or missing UUID, the remaining attributes are still
		// applied to the new object.
		try {
			// set XMI ID
			object.mdfSetXmiId(xmiId);
		} catch (MDFDuplicateXMIIDException e) {

			// Duplicate XMI ID - check UUID
			MDFObject outerMdfObject = object.mdfGetOutermostPackage().getElementByXmiId(xmiId);
			if (outerMdfObject != null && outerMdfObject.getUUID().equals(uuid)) {
				// both objects are the same
				// deregister losing object
				object.mdfDeleteInContext();
				MDFObject relevantParentElement = outerMdfObject.refImmediateComposite();
				// Walks up the existing element's containers; e.g. if its parent P was reported, a
				// duplicate child C of P is deleted without a second error.
				while (relevantParentElement != null) {
					// if a parent was already reported as duplicate, do not report again
					if (reportedDuplicateIds.contains(relevantParentElement.getXMIID())) {
						return;
					}
					relevantParentElement = relevantParentElement.refImmediateComposite();
				}
				reportedDuplicateIds.add(xmiId);
				// log error
				addError(
						ReaderErrorType.DUPLICATE_ID,
						ResultStatus.createError(MessageFormat.format(
								"Duplicate artifact found - XMIID {0} UUID {1}", outerMdfObject.getXMIID(), outerMdfObject.getUUID()))); //$NON-NLS-1$
				return;
			}
		}
		// A model root without a UUID switches UUIDs off for the whole package, yet the root
		// itself still gets a generated UUID below.
		if (object.mdfIsModelRoot() && uuid == null) {
			MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) bridge.getGenericExtend();
			op.disableUUIDs();
		}
		if (uuid != null) {
			object.mdfSetUUID(uuid);
		} else {
			object.mdfSetUUID(UUIDFactory.createUUID());
		}
		if (checkedOutValue != null) {
			// checkout info in file, apply
			boolean checkedOut = Boolean.TRUE.toString().equals(checkedOutValue);
			CheckedOutInDatabaseState c = (CheckedOutInDatabaseState) object;
			c.setCheckoutStatus(checkedOut);
		}
		if (latestRevisionValue != null && !this.ignoreNewestRevision) {
			boolean latestRevision = Boolean.TRUE.toString().equals(latestRevisionValue);
			CheckedOutInDatabaseState c = (CheckedOutInDatabaseState) object;
			c.setNewestRevisionStatus(latestRevision);
		}
		Iterator<Entry<String, String>> entryIt = attributeMap.entrySet().iterator();
		while (entryIt.hasNext()) {
			Entry<String, String> entry = entryIt.next();
			String key = entry.getKey();
			String value = entry.getValue();
			Class<?> featureType;
			try {
				// Names unknown to the object's class are reported as warnings and skipped.
				featureType = object.mdfGetFeatureType(key);
			} catch (IllegalArgumentException e) {
				addError(ReaderErrorType.ILLEGAL_ARGUMENT,
						ResultStatus.createWarning(
								MessageFormat.format(
										"Illegal argument - Could not read feature {0} for object with UUID {1}", key, object.getUUID()))); //$NON-NLS-1$
				continue;
			}
			Object feature = null;
			// Collection features other than multi-valued attributes are references given as a list
			// of ids; the id is taken from capture group 1 of _gsidPattern. A multi-valued attribute
			// is written below as its comma-separated values.
			if (Collection.class.isAssignableFrom(featureType)
					&& !(object.mdfGetClass().mdfGetFeatureInfo(key) instanceof MDFAttributeInfo)) {
				MDFRelationInfo relInfo = object.mdfGetClass().mdfGetRelationInfo(key);
				if (relInfo.isToTargetIsComposite()) {
					// composite relations are not set from attributes
					continue;
				}
				Matcher matcher = _gsidPattern.matcher(value == null ? "" : value); //$NON-NLS-1$
				// Ordered lists wait for contentFinished, so targets written later in the file
				// exist and the order can be rebuilt. Unordered lists are filled now, so a target
				// not yet created is neither added nor reported.
				if (relInfo.isToTargetIsOrdered()) {
					pendingRelationMatchers.put(new Pair<String, String>(object.getXMIID(), key), matcher);
				} else {
					feature = object.mdfGetValue(key);

					while (matcher.find()) {
						String gsid = matcher.group(1);
						MDFObject element = bridge.getGenericExtend().getElementByXmiId(gsid);
						if (element != null) {
							boolean ok = true;
							// A self-reference is added only once; other targets are added even if
							// already present.
							if (element == object) {
								MDFListImpl<?> list = (MDFListImpl<?>) feature;
								if (list.contains(element)) {
									ok = false;
								}
							}
							if (ok) {
								((MDFListImpl<MDFObject>) feature).add(element);
							}
						} else {
							// A reference to a restricted element removes this object and its
							// children, and the return leaves the rest of its attributes
							// unapplied.
							if (AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION.equals(authorityMode) && restrictedXmiIds.contains(gsid)) {
								// In ENABLED_CONTINUE_ON_RESTRICTION we need to delete the object and
								// all its children
								removeRestrictedElement(xmiId);
								return;
							}
						}
					}
				}
			} else if (MDFObject.class.isAssignableFrom(featureType)) {
				if (value == null) {
					// an empty reference sets nothing
					continue;
				}
				// Single references are resolved now as well; an unknown target that is not
				// restricted leaves the feature unset without an error.
				final String noGsidValue = getXMIID(value);
				MDFObject elem = bridge.getGenericExtend().getElementByXmiId(noGsidValue);
				if (elem != null) {
					object.mdfSetValue(key, elem);
				} else {
					if (AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION.equals(authorityMode) && restrictedXmiIds.contains(noGsidValue)) {
						// In ENABLED_CONTINUE_ON_RESTRICTION we need to delete the object and
						// all its children
						removeRestrictedElement(xmiId);
						return;
					}
				}
			} else {
				bridge.writeAttributeOnObject(key, value, object, featureType, _isConvertFromISO8601ToDate);

			}
		}
		return;
	}

	/**
	 * Deletes the element with the given XMI ID and marks it and all its children as restricted.
	 */
	private void removeRestrictedElement(String xmiId) {
		// Children are collected before the delete so their ids still get recorded. The given id
		// is recorded even when no element is found, so later references to it are skipped too.
		MDFObject targetObject = (MDFObject) bridge.getModelElementByXMIID(xmiId);
		if (targetObject != null) {
			// mark all children of targetObject as restricted
			List<MDFObject> children = new ArrayList<MDFObject>();
			MDFObjectUtil.getAllChildrenRecursive(targetObject, children);

			for (MDFObject child : children) {
				restrictedXmiIds.add(child.getXMIID());
			}
			targetObject.mdfDeleteInContext();
		}

		restrictedXmiIds.add(xmiId);
	}

	@Override
	public IMDFModelBridge<?, ?, ?> getBridge() {
		return bridge;
	}

	/**
	 * Resolves the pending ordered lists with the same authority and loading-state handling as
	 * startElement, but without the revision-branch wrapper.
	 */
	@Override
	public void contentFinished() {
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) bridge.getGenericExtend();

		PostReadOrderRelationsCallable callable = new PostReadOrderRelationsCallable();

		if (AuthorityMode.DISABLED.equals(this.authorityMode)) {
			try (MDFAutoCloseable acAuth = outermostPackage.execWithAuthorityManagementDisabled()) {
				outermostPackage.runWithNecessaryStatesForModelLoading(callable);
			}

			return;
		}

		outermostPackage.runWithNecessaryStatesForModelLoading(callable);
	}

	public boolean isInvisibleElementsPresent() {
		return this.invisibleElementsPresent;
	}
}
