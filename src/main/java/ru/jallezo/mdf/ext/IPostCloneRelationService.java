/*
 * Callback that is given only the clone environment once a relation has been cloned.
 */
package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.MDFObjectImpl;

public interface IPostCloneRelationService
{

	void relationHasBeenCloned(final MDFObjectImpl.CloneEnvironment cloneEnv);

}
