package ru.jallezo.mdf.impl;

/**
 * Flags for modes the repository can run in.
 */
public enum RunStates {
    /**
     * used for disable the authority management
     */
    AUTHORITY_MANAGMENT_DISABLED,

    /**
     * transactional
     */
    TRANSACTIONAL,

    /**
     * repository is locked
     */
    LOCKED_REPOSITORY,

    /**
     * sync containers are deactivated
     */
    DISABLED_SYNC_CONTAINERS,

    /**
     * dynamic loading is currently disabled
     */
    DISABLED_DYNAMIC_LOAD,

    /**
     * LRS recalculation is currently disabled
     */
    DISABLED_LRS_RECALCULATION,

    /**
     * change documentation disabled
     */
    DISABLED_CHANGE_DOCUMENTATION
}
