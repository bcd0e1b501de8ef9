/*
 * String keys shared across the plug-in: context ids for the two compared models, their property
 * view ids, a decoration context name and the root id.
 */
package vellavex.mdf.modelcompare;

/*
 * Constant definitions for plug-in
 */
public class ModelCompareConstants {

	public static final String contextIdModelCompare1 = "modelCompare1";

	public static final String contextIdModelCompare2 = "modelCompare2";
	
	public final static String modelCompare1PropertyViewID = "vellavex.modeldiff.prop.views.ModelCompare1PropertyView";

	public final static String modelCompare2PropertyViewID = "vellavex.modeldiff.prop.views.ModelCompare2PropertyView";

	public static final String LABEL_PROVIDER_DECORATION_SECONDARY_CONTEXT = "modelCompareContext";
	
	public static final String THE_ROOT_ID = "root";
	
}
