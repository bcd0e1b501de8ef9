/*
 * Handles the XMI header. When no bridge was supplied, it creates one for the metamodel named by
 * XMI.metamodel. It also passes the text of XMI.notice to HeaderUtilities.checkNotice, with
 * noticePending linking startElement to the next characters call.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.HeaderUtilities;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;

import org.osgi.framework.BundleContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFXMIReaderHeaderHandler extends AbstractMDFXMIReaderHandler {
	private IMDFModelBridge<?, ?, ?> bridge;
	private boolean noticePending = false;

	public MDFXMIReaderHeaderHandler(IMDFModelBridge<?, ?, ?> bridge) {
		this.bridge = bridge;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {

		// A supplied bridge is kept and the metamodel element is ignored; if createBridge returns
		// null, getBridge keeps returning null.
		if (this.bridge == null && "XMI.metamodel".equals(localName)) { //$NON-NLS-1$
			final String mmVersion = attributes.getValue("xmi.version"); //$NON-NLS-1$
			final String mmName = attributes.getValue("xmi.name"); //$NON-NLS-1$
			final MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(mmName, mmVersion);
			BundleContext ctx = MDFActivator.getDefault().getBundle().getBundleContext();
			this.bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(ctx, metamodelIdentifier,
					true);
			if (this.bridge != null) {
				// Delete the preexisting Empty Outermost Package
				MDFObject outermostPackage = this.bridge.getGenericExtend().getRoots().iterator().next();
				outermostPackage.mdfDeleteInContext();
			}
		} else if ("XMI.notice".equals(localName)) { //$NON-NLS-1$
			noticePending = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only the first characters chunk after XMI.notice is checked, because the flag is cleared
		// at once.
		if (noticePending) {
			noticePending = false;
			HeaderUtilities.checkNotice(new String(ch, start, length));
		}
	}

	@Override
	public IMDFModelBridge<?, ?, ?> getBridge() {
		return this.bridge;
	}

	@Override
	public void contentFinished() {
	}

}
