package vellavex.deltamodel;

import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Converts a model or the changes recorded in a delta model of type <code>T</code> into a binary
 * model.
 */
public interface IDeltamodelTransformation<T extends IDeltaModel>
{
	/**
	 * A relation in a binary model whose target is neither in the binary model nor in the model
	 * it is looked up in.
	 */
	class OpenAssociationInfo
	{
		/**
		 * The source is identified by both XMI id and UUID, like an object in the binary model.
		 */
		public String _sourceClassName;
		public String _sourceName;
		public String _sourceXmiid;
		public String _sourceUuid;
		/**
		 * The target fields mirror a binary relation record: XMI id, UUID, revision id and role
		 * name.
		 */
		public String _targetXmiid;
		public String _targetUuid;
		public long _targetRevisionId;
		public String _targetRoleName;
		/** Set if the relation end is tagged isTypeOf or requiresCheckIn. */
		public boolean _typeOfEnd;
	}

	/** Writes the whole model. */
	IStatus convert(IOutermostPackage<MDFObject> converter, IBinaryModelWrapper binaryModel);

	/** Writes the whole model as the given variant (branch). */
	IStatus convert(IOutermostPackage<MDFObject> converter, IBinaryModelWrapper binaryModel, String branchUUID);

	/** Writes the changes recorded in the delta model. */
	IStatus convert(IDeltaModel format, IOutermostPackage<?> converter, IBinaryModelWrapper binaryModel);

	/** The relations of the binary model whose targets are missing in <code>root</code>. */
	Collection<OpenAssociationInfo> analyseExternalRelations(BinaryModelWrapper modelWrapper, IOutermostPackage<?> root);

	/** The XMI ids of the objects that the last revert added. */
	Set<String> getAddedObjectXmiids();
}
