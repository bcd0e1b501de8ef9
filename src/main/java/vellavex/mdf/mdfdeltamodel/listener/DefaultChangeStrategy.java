/*
 * Strategy that ignores every reported change; the listener's default.
 */
package vellavex.mdf.mdfdeltamodel.listener;

import ru.jallezo.mdf.ext.MDFObject;

public class DefaultChangeStrategy implements IChangeStrategy{

	@Override
	public void handleChangedArtifact(MDFObject object) {
		//do nothing
	}

}
