package vellavex.deltamodel;

import java.util.Collection;
import java.util.Map;

/**
 * Outcome of merging a binary delta into a model: the status and the delta model that recorded
 * the merged changes.
 */
public class DeltaModelMergeResult<T extends IDeltaModel>
{
	/**
	 * The two failure kinds tell the caller whether the model was left changed by the failed
	 * merge.
	 */
	public enum MergeStatus
	{
		MERGE_SUCCESS,
		/** The merge failed after it had already changed the model. */
		MERGE_FAILED_MODEL_CHANGED,
		/** The merge failed before it changed the model. */
		MERGE_FAILED_MODEL_UNCHANGED,
		/** The binary model was empty, nothing was merged. */
		EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED
	}

	/**
	 * Null when built with the no-argument constructor.
	 */
	private final T _deltaModel;
	/**
	 * Null until setMergeStatus is called.
	 */
	private MergeStatus _mergeStatus;
	private Map<String, String> _old2NewXMIIDs;
	private Collection<String> _noReadAccessProxiesToResolve;

	public DeltaModelMergeResult()
	{
		this(null);
	}

	public DeltaModelMergeResult(T deltaModel)
	{
		_deltaModel = deltaModel;
	}

	public T getDeltaModel()
	{
		return _deltaModel;
	}

	public MergeStatus getMergeStatus()
	{
		return _mergeStatus;
	}

	public void setMergeStatus(MergeStatus mergeStatus)
	{
		_mergeStatus = mergeStatus;
	}

	/** The XMI ids of the delta mapped to the ones given to the merged objects. */
	public void setOld2NewXMIIDs(Map<String, String> old2NewXMIIDs)
	{
		_old2NewXMIIDs = old2NewXMIIDs;
	}

	/** The XMI ids of the no-read-access proxies that the merge could not resolve. */
	public void setNoReadAccessProxiesToResolve(Collection<String> noReadAccessProxiesToResolve)
	{
		_noReadAccessProxiesToResolve = noReadAccessProxiesToResolve;
	}
}
