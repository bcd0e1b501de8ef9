/*
 * Applies xmi.extensions entries to the bridge's outermost package: branch names per UUID, context
 * UUID replacements, and checkout flags found by UUID or by XMI id. Each entry is a single element
 * whose attributes are scanned by qualified name, and a missing key attribute is reported as
 * CORRUPT_XML. The checkout entries only change elements the bridge can already find, so they take
 * effect only for content read before them. Nothing is deferred, which leaves contentFinished
 * empty.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.status.ResultStatus;

import java.text.MessageFormat;

import almeRel.CheckedOutInDatabaseState;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFXMIReaderExtensionHandler extends AbstractMDFXMIReaderHandler {
	private final IMDFModelBridge<?, ?, ?> bridge;

	public MDFXMIReaderExtensionHandler(final IMDFModelBridge<?, ?, ?> bridge) {
		this.bridge = bridge;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		if ("Branch2UUID".equals(localName) || "Branch2UUID".equals(localName)) { //$NON-NLS-1$ //$NON-NLS-2$
			final int size = attributes.getLength();
			String uuid = null, branch = null;
			for (int i = 0; i < size; i++) {
				if ("uuid".equals(attributes.getQName(i))) { //$NON-NLS-1$
					uuid = attributes.getValue(i);
				} else if ("branch".equals(attributes.getQName(i))) { //$NON-NLS-1$
					branch = attributes.getValue(i);
					// An empty branch is passed on as null.
					if (branch.length() == 0) {
						branch = null;
					}
				}
			}
			// Without a uuid nothing is registered, and the error shows the branch that was read.
			if (uuid == null) {
				addError(ReaderErrorType.CORRUPT_XML,
						ResultStatus.createError(MessageFormat.format("Missing uuid in xmi.extensions: uuid = {0}, branch = {1}", //$NON-NLS-1$
								uuid, branch)));
			} else {
				bridge.getGenericExtend().addBranchUuid2Name(uuid, branch);
				return;
			}
		} else if ("ContextUUIDReplacements".equals(localName) //$NON-NLS-1$
				|| "ContextUUIDReplacements".equals(localName)) { //$NON-NLS-1$
			final int size = attributes.getLength();
			String originalUUID = null, replacementUUID = null;
			for (int i = 0; i < size; i++) {
				if ("originaluuid".equals(attributes.getQName(i))) { //$NON-NLS-1$
					originalUUID = attributes.getValue(i);
				} else if ("replacementuuid".equals(attributes.getQName(i))) { //$NON-NLS-1$
					replacementUUID = attributes.getValue(i);
				}
			}
			// Both UUIDs are required; if either is missing, nothing is registered.
			if (replacementUUID != null && originalUUID != null) {
				bridge.getGenericExtend().addContextUUIDReplacementFor(originalUUID, replacementUUID);
			} else {
				addError(ReaderErrorType.CORRUPT_XML,
						ResultStatus.createError(MessageFormat.format("Missing original-uuid/replacement-uuid in xmi.extensions: uuid = {0}, branch = {1}", //$NON-NLS-1$
								originalUUID, replacementUUID)));
			}
		} else if ("UML:UUID2CheckoutStatus".equals(localName) //$NON-NLS-1$
				|| "UUID2CheckoutStatus".equals(localName)) { //$NON-NLS-1$
			final int size = attributes.getLength();
			String uuid = null;
			String checkoutFlagText = null;
			// Any value other than the exact text "false" leaves the flag true, e.g. "FALSE" or
			// "no" still mark the element checked out.
			boolean checkoutFlag = true; // default to checked out if not specified
			for (int i = 0; i < size; i++) {
				if ("uuid".equals(attributes.getQName(i))) { //$NON-NLS-1$
					uuid = attributes.getValue(i);
				} else if ("checkedOut".equals(attributes.getQName(i))) { //$NON-NLS-1$
					checkoutFlagText = attributes.getValue(i);
					checkoutFlag = !Boolean.FALSE.toString().equals(checkoutFlagText);
				}
			}
			if (uuid == null) {
				addError(ReaderErrorType.CORRUPT_XML,
						ResultStatus.createError(MessageFormat.format("Missing uuid/checkOutFlag in xmi.extensions: uuid = <null>, checkedout = {0}", //$NON-NLS-1$
								checkoutFlagText)));
			} else {
				// An unknown UUID is ignored without an error, whereas an unknown XMI id in the
				// entry below is reported.
				MDFObject obj = bridge.getGenericExtend().getElementByUUID(uuid);
				// The cast requires every element found here to implement
				// CheckedOutInDatabaseState.
				if (obj != null) {
					((CheckedOutInDatabaseState) obj).setCheckoutStatus(checkoutFlag);
				}
			}
		} else if ("XMIID2CheckoutStatus".equals(localName) //$NON-NLS-1$
				|| "XMIID2CheckoutStatus".equals(localName)) { //$NON-NLS-1$
			final int size = attributes.getLength();
			String xmiId = null;
			String checkoutFlagText = null;
			boolean checkoutFlag = true; // default to checked out if not specified
			for (int i = 0; i < size; i++) {
				if ("xmiid".equals(attributes.getQName(i))) { //$NON-NLS-1$
					// The value goes through the same getXMIID step that the content handler
					// applies to xmi.id attributes.
					xmiId = getXMIID(attributes.getValue(i));
				} else if ("checkedOut".equals(attributes.getQName(i))) { //$NON-NLS-1$
					checkoutFlagText = attributes.getValue(i);
					checkoutFlag = !Boolean.FALSE.toString().equals(checkoutFlagText);
				}
			}
			if (xmiId == null) {
				addError(ReaderErrorType.CORRUPT_XML,
						ResultStatus.createError(MessageFormat.format("Missing xmiid/checkOutFlag in xmi.extensions: xmiid = <null>, checkedout = {0}", //$NON-NLS-1$
								checkoutFlagText)));
			} else {
				MDFObject obj = bridge.getGenericExtend().getElementByXmiId(xmiId);
				if (obj != null) {
					((CheckedOutInDatabaseState) obj).setCheckoutStatus(checkoutFlag);
				} else {
					addError(ReaderErrorType.CORRUPT_XML,
							ResultStatus.createError(MessageFormat.format("Could not find artifact for XMIID {0} to set flag, checkedout = {1}", //$NON-NLS-1$
									xmiId, checkoutFlagText)));
				}
			}
		}
	}

	@Override
	public void contentFinished() {
	}

	@Override
	public IMDFModelBridge<?, ?, ?> getBridge() {
		return bridge;
	}
}
