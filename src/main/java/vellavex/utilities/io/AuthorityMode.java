package vellavex.utilities.io;

/**
 * How the rights of the user are checked while a model is read.
 */
public enum AuthorityMode {

	/** no checks: everything is read */
	DISABLED,

	/** checks; elements the user may not read are left out and reading goes on */
	ENABLED_CONTINUE_ON_RESTRICTION
}
