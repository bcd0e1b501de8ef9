/*
 * Reports a user configuration problem, keeping the OS user name and login and formatting them
 * into the message only when it is read. Constructors that take a pattern first append any missing
 * {0} or {1} placeholder, so getMessage can fill both values through MessageFormat.
 */
package com.elredor.generalStore.model;

import java.text.MessageFormat;

/**
 * Thrown if something is wrong with the user config.
 * The message is a pattern that is formatted with the OS user name
 * ({0}) and the login ({1}).
 *
 */
public class MDFUnknownUserIdException extends MDFRuntimeException {

	private String _osUserName;
	private String _login;

    public MDFUnknownUserIdException(String osUserName, String login, Throwable cause) {
        super("OS-Name = {0}, LogIn = {1}", cause);
        this._osUserName = osUserName;
        this._login = login;
    }

    public MDFUnknownUserIdException(String osUserName, String login, String messagePattern, Throwable cause) {
        super( appendMissingPlaceholders(messagePattern), cause);
        this._osUserName = osUserName;
        this._login = login;
    }

    public MDFUnknownUserIdException(String osUserName, String login, String messagePattern) {
        super(appendMissingPlaceholders(messagePattern));
        this._osUserName = osUserName;
        this._login = login;
    }

    public String getLogin() {
        return _login;
    }

    /**
     * A null pattern starts from an empty string. For example, "bad user {0}" gains only " (LogIn
     * = {1})", and null becomes " (OS-Name = {0}) (LogIn = {1})".
     */
    private static String appendMissingPlaceholders(String messagePattern) {
        final boolean missing0 = messagePattern == null || !messagePattern.contains("{0}");
        final boolean missing1 = messagePattern == null || !messagePattern.contains("{1}");
        String augmentedFormat = messagePattern == null ? "" : messagePattern;
        if (missing0) {
            augmentedFormat = augmentedFormat + " (OS-Name = {0})";
        }
        if (missing1) {
            augmentedFormat = augmentedFormat + " (LogIn = {1})";
        }
        return augmentedFormat;
    }

    public String getUserName() {
        return _osUserName;
    }

    @Override
    public String getMessage() {
        // MessageFormat treats single quotes in the pattern as quoting, so a quote there can keep
        // a placeholder from being substituted.
        return MessageFormat.format(super.getMessage(), _osUserName, _login);
    }

}
