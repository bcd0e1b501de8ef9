package vellavex.mdf.reuseUnit;

import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.IArtifactCloneCallback;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;

import almeRel.ObjectCloneUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.DefaultMDFModelAccess;

/**
 * Model access of a temporary outermost package in which a reuse unit is rebuilt: object proxies
 * of the temporary package are loaded from the main package, each proxied object copied into the
 * temporary package with its UUID and XMI id.
 */
public class ReuseUnitModelAccess extends DefaultMDFModelAccess<Object, Object>
{
	private final MDFOutermostPackage mainPackage;

	private final MDFOutermostPackage temporaryPackage;

	public ReuseUnitModelAccess(MDFOutermostPackage mainPackage, MDFOutermostPackage temporaryPackage)
	{
		this.mainPackage = mainPackage;
		this.temporaryPackage = temporaryPackage;
	}

	@Override
	public void loadMDFObjectProxies(IAdaptable contextObject, MDFObjectProxy[] proxies)
	{
		// The context object is dropped, and so are the loaded objects the other overload returns.
		loadMDFObjectProxies((MDFObject) null, null, proxies);
	}

	/**
	 * @return the loaded objects; proxies of objects the main package does not hold are skipped
	 */
	@Override
	public MDFObject[] loadMDFObjectProxies(MDFObject contextObject, String nodeName, MDFObjectProxy[] proxies)
	{
		List<MDFObject> loaded = new ArrayList<MDFObject>();
		for (MDFObjectProxy proxy : proxies)
		{
			// Proxies are resolved by XMI id in the main package, not in the temporary package
			// they are loaded into.
			final MDFObject original = mainPackage.getElementByXmiId(proxy.getXmiid());
			if (original == null)
			{
				continue;
			}
			// only the proxied object itself is copied, as a reuse so that it keeps its ids
			IResultStatus<Pair<MDFObject, ICloneEnvironment>> result = ObjectCloneUtil.cloneObjectUnmonitored(original,
					temporaryPackage, new IArtifactCloneCallback()
					{
						@Override
						public ArtifactCloneKindEnum cloneArtifact(MDFObject artifact)
						{
							// Every other artifact the clone asks about gets NONE and is not
							// copied.
							return artifact == original ? ArtifactCloneKindEnum.REUSE : ArtifactCloneKindEnum.NONE;
						}
					});
			// A failed or empty clone is skipped like a missing original, so the returned array
			// can be shorter than proxies.
			if (result.isOK() && result.getResult() != null)
			{
				loaded.add(result.getResult().getValue1());
			}
		}
		return loaded.toArray(new MDFObject[loaded.size()]);
	}
}
