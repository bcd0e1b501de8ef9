package vellavex.mdf.bridge;

/**
 * Detailed result of a single model transformation step of a bridge.
 */
public interface IModelTransformationDetailResult
{
	/**
	 * Outcome of the step.
	 */
	enum DETAILEDTRANSFORMATIONRESULTKIND
	{
		OK,
		/**
		 * MDFModelBridge answers ERROR when an xmi id of a relation end finds no element.
		 */
		ERROR
	}
}
