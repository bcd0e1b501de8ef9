/*
 * Puts a proxy back into one feature of a model object, as a list element or as the single value,
 * to reverse its replacement there.
 */
package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.util.List;

import lombok.SneakyThrows;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFUndoProxyReplaced implements MDFUndoableAction {

    private String _roleName;
    private AbstractMDFObjectProxy proxy;
    private int _pos;
    private MDFFeatured target;
    private MDFOutermostPackageImpl _outermostPackage;

    /**
     * The outermost package is taken from the target once here and is later used to disable
     * dynamic loading while the action runs.
     */
    public MDFUndoProxyReplaced(MDFFeatured target, String roleName, AbstractMDFObjectProxy proxy, int pos) {
        this.proxy = proxy;
        this.target = target;
        _pos = pos;
        _roleName = roleName;
        _outermostPackage = (MDFOutermostPackageImpl) target.mdfGetOutermostPackage();
    }

    @Override
    @SneakyThrows
    public void undo() {
        // Prevent dynamic loading
        try (MDFOutermostPackageImpl.MDFAutoCloseable closeable = _outermostPackage.execWithDynamicLoadDisabled()) {
            Object currentFeatureValue = target.mdfGetValue(_roleName);

            // A list feature gets the proxy inserted at _pos when that is zero or more, e.g. _pos
            // 1 on [a, b] gives [a, proxy, b]; a negative _pos appends it, and a non-list value is
            // overwritten through mdfSetValue.
            if (currentFeatureValue instanceof List) {
                if (_pos >= 0) {
                    ((List<AbstractMDFObjectProxy>) currentFeatureValue).add(_pos, proxy);
                } else {
                    ((List<AbstractMDFObjectProxy>) currentFeatureValue).add(proxy);
                }
            } else {
                target.mdfSetValue(_roleName, proxy);
            }
        }

    }

    @Override
    @SneakyThrows
    public void redo() {
        // Prevent dynamic loading
        try (MDFOutermostPackageImpl.MDFAutoCloseable closeable = _outermostPackage.execWithDynamicLoadDisabled()) {
            return;
        }
    }

    public MDFOutermostPackageImpl getOutermostPackage() {
        return _outermostPackage;
    }

}
