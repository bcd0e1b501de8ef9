package vellavex.mdf.scope;

/**
 * States of the scope definition mode.
 */

public enum ScopeAuthorityEnum {
		/**
		 * ACTIVE and INACTIVE are the only two states.
		 */
		SCOPE_DEFINITION_MODE_ACTIVE, SCOPE_DEFINITION_MODE_INACTIVE
}
