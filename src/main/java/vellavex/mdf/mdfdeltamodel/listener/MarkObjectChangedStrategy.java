/*
 * Strategy that flags a changed object with setChanged(true); null or other object types are
 * ignored.
 */
package vellavex.mdf.mdfdeltamodel.listener;

import almeRel.CheckedOutInDatabaseState;

import ru.jallezo.mdf.ext.MDFObject;

public class MarkObjectChangedStrategy implements IChangeStrategy{

	@Override
	public void handleChangedArtifact(MDFObject object) {
		if(object instanceof CheckedOutInDatabaseState) {
			((CheckedOutInDatabaseState) object).setChanged(true);
		}
	}

}
