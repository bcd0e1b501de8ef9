package vellavex.mdf.mdfdeltamodel.listener;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Implementing classes specify the behaviour, when changes to artifacts are captured.
 * 
 */
public interface IChangeStrategy {

	/**
	 * Implementing classes handle the behaviour, when a change to an artifact (null if artifact has been deleted) has been noticed.
	 * 
	 * @param object object or null, if object has been deleted
	 */
	public void handleChangedArtifact(MDFObject object);

}
