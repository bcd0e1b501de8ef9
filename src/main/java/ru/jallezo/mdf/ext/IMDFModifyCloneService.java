/*
 * Callback receiving the original object, its clone and the clone environment after an artifact
 * has been cloned.
 */
package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.MDFObjectImpl;

public interface IMDFModifyCloneService
{

	void artifactHasBeenCloned(final MDFObject mdfObjectOriginal, final MDFObject mdfObjectClone, final MDFObjectImpl.CloneEnvironment cloneEnv);

}
