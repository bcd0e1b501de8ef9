package vellavex.mdf.filesupport.validator;

/**
 * A Marker interface for the detail representation of a conflict.
 * Should be sub-classed local.
 * 
 */
public interface IConflictDetail {
	
}
