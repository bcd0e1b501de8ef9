/*
 * Tracks a proxy registered in the outermost package: undo adds it back to the package maps, and
 * redo deletes it again by its XMI id.
 */
package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.AbstractMDFObjectProxy;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFUndoProxyReplacedInOutermost implements MDFUndoableAction {

	private MDFOutermostPackageImpl _outermostPackage;
	private AbstractMDFObjectProxy proxy;

	public MDFUndoProxyReplacedInOutermost(MDFOutermostPackage outermost, AbstractMDFObjectProxy newProxy) {
		proxy = newProxy;
		// The cast requires the given package to be an MDFOutermostPackageImpl.
		_outermostPackage = (MDFOutermostPackageImpl)outermost;
	}

	@Override
	public void undo() {
        _outermostPackage.addProxyToMaps(proxy);
	}

	@Override
	public void redo() {
		 _outermostPackage.deleteProxy(proxy.getXmiid());
	}

}
