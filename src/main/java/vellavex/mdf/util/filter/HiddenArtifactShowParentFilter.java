package vellavex.mdf.util.filter;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * This filter filters the underlying {@link MDFObject}s if it is an "invisible" artefact.
 * It replaces all artefacts which are not "visible" by their next parent which is "visible".
 * 
 * 
 */
public final class HiddenArtifactShowParentFilter implements IGenericFilterExtension<MDFObject> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MDFObject filter(MDFObject original) {
        // Assumes the outermost package is an MDFOutermostPackageImpl; otherwise the cast fails.
        MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl)original.mdfGetOutermostPackage();
        if (!pkg.isInvisibleArtefact(original)) {
            return original;
        } else {
            // Climbs the containment recursively until a visible ancestor is found. A null
            // composite yields null.
            MDFObject parent = original.refImmediateComposite();
            return parent == null ? null : filter(parent);
        }
    }
}
