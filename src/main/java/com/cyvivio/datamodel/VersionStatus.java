/*
 * Models a version's lifecycle as a state machine in which each status constant decides its own
 * successor. A caller passes a ChangeCommand to changeState on the current status and keeps the
 * returned status; the method has no side effects, so the caller is responsible for storing the
 * current value. Request commands move a resting status into an in-progress one, and the matching
 * _OK or _FAILED outcome commands then settle it. A command a status does not list returns that
 * same status. This includes null, because every test compares with ==. getByName turns a stored
 * status string back into a constant.
 */
package com.cyvivio.datamodel;

/**
 * A typical path traced through the overrides: CREATED plus INSTALL gives INSTALLING,
 * INSTALLATION_OK gives INSTALLED, ACTIVATE gives ACTIVATING, ACTIVATION_OK gives ACTIVE, START
 * gives STARTING and START_OK gives RUNNING. STOP followed by STOP_OK then returns to ACTIVE.
 */
public enum VersionStatus {
    CREATED("CREATED") {

        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // SCAN and INSTALL are not told apart here; both begin INSTALLING.
            if ((ChangeCommand.INSTALL == changeCommand) || (ChangeCommand.SCAN == changeCommand)) {
                return INSTALLING;
            } else if (ChangeCommand.MF_INSTALL == changeCommand) {
                return MF_INSTALLING;
            } else if (ChangeCommand.MF_UNINSTALL == changeCommand) {
                return MF_UNINSTALLING;
            } else if (ChangeCommand.DELETE == changeCommand) {
                return DELETING;
            } else if (ChangeCommand.PARTIAL_DELETE == changeCommand) {
                return PARTIAL_DELETING;
            }
            return this;  // else no change
        }
    },
    INSTALLING("INSTALLING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // Only outcome and abort commands move INSTALLING, so a second INSTALL is ignored.
            // ABORT_INSTALLATION goes to ABORTING rather than straight to ABORTED, which waits for
            // the abort's own outcome.
            if (ChangeCommand.INSTALLATION_OK == changeCommand) {
                return INSTALLED;
            } else if (ChangeCommand.ABORT_INSTALLATION == changeCommand) {
                return ABORTING;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if (ChangeCommand.INSTALLATION_FAILED == changeCommand) {
                return FAILED;
            }

            return this;  // else no change
        }
    },
    MF_INSTALLING("MF_INSTALLING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // The outcome variant picks the destination: _FOR_INSTALLED_OK lands in INSTALLED and
            // _FOR_ACTIVE_OK lands in ACTIVE. The status does not record whether it was entered
            // from INSTALLED or ACTIVE, so the caller must send the variant that matches the prior
            // status. For example, MF_INSTALL from ACTIVE followed by
            // MF_INSTALLATION_FOR_INSTALLED_OK ends in INSTALLED.
            if (ChangeCommand.MF_INSTALLATION_FOR_INSTALLED_OK == changeCommand) {
                return INSTALLED;
            } else if (ChangeCommand.MF_INSTALLATION_FOR_ACTIVE_OK == changeCommand) {
                return ACTIVE;
            } else if (ChangeCommand.ABORT_MF_INSTALLATION == changeCommand) {
                return ABORTING;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if (ChangeCommand.MF_INSTALLATION_FAILED == changeCommand) {
                return FAILED;
            }
            return this;  // else no change
        }
    },
    MF_UNINSTALLING("MF_UNINSTALLING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // Settled by the same MF_INSTALLATION outcome and abort commands as MF_INSTALLING,
            // with identical results. No uninstall-specific outcome commands exist, so an
            // uninstall is finished with these.
            if (ChangeCommand.MF_INSTALLATION_FOR_INSTALLED_OK == changeCommand) {
                return INSTALLED;
            } else if (ChangeCommand.MF_INSTALLATION_FOR_ACTIVE_OK == changeCommand) {
                return ACTIVE;
            } else if (ChangeCommand.ABORT_MF_INSTALLATION == changeCommand) {
                return ABORTING;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if (ChangeCommand.MF_INSTALLATION_FAILED == changeCommand) {
                return FAILED;
            }
            return this;  // else no change
        }
    },
    ABORTING("ABORTING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // Either abort success lands in ABORTED, whichever abort request led here. Failures of
            // either abort, and a watcher rollback, give FAILED.
            if ((ChangeCommand.ABORT_INSTALLATION_OK == changeCommand)
                    || (ChangeCommand.ABORT_MF_INSTALLATION_OK == changeCommand)) {
                return ABORTED;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if ((ChangeCommand.ABORT_INSTALLATION_FAILED == changeCommand)
                    || (ChangeCommand.ABORT_MF_INSTALLATION_FAILED == changeCommand)) {
                return FAILED;
            }
            return this;  // else no change
        }
    },
    ABORTED("ABORTED") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // Only a delete request leaves ABORTED; INSTALL, RETRY and every other command are
            // ignored.
            if (ChangeCommand.DELETE == changeCommand) {
                return DELETING;
            } else if (ChangeCommand.PARTIAL_DELETE == changeCommand) {
                return PARTIAL_DELETING;
            } else {
                return this;  // else no change
            }
        }
    },
    INSTALLED("INSTALLED") {

        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // INSTALLED reacts only to requests, never to outcome commands. UPDATE_DS_CREDENTIALS
            // is not listed, so it leaves INSTALLED unchanged; only ACTIVE and FAILED accept it.
            if (ChangeCommand.ACTIVATE == changeCommand) {
                return ACTIVATING;
            } else if (ChangeCommand.DELETE == changeCommand) {
                return DELETING;
            } else if (ChangeCommand.PARTIAL_DELETE == changeCommand) {
                return PARTIAL_DELETING;
            } else if ((ChangeCommand.COPY_CONFIG == changeCommand)
                    || (ChangeCommand.GEN_CONFIG_INI == changeCommand)) {
                return CONFIGURING;
            } else if (ChangeCommand.RETRY == changeCommand) {
                return RETRYING;
            } else if (ChangeCommand.MF_INSTALL == changeCommand) {
                return MF_INSTALLING;
            } else if (ChangeCommand.MF_UNINSTALL == changeCommand) {
                return MF_UNINSTALLING;
            }

            return this;  // else no change
        }
    },
    ACTIVATING("ACTIVATING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // A failed activation goes to FAILED and not back to INSTALLED.
            if (ChangeCommand.ACTIVATION_OK == changeCommand) {
                return ACTIVE;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if (ChangeCommand.ACTIVATION_FAILED == changeCommand) {
                return FAILED;
            }

            return this;  // else no change
        }
    },
    ACTIVE("ACTIVE") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // START is accepted only here, so a version must be ACTIVE before it can reach
            // RUNNING. ACTIVE accepts the widest set of requests.
            if (ChangeCommand.START == changeCommand) {
                return STARTING;
            } else if (ChangeCommand.DEACTIVATE == changeCommand) {
                return DEACTIVATING;
            } else if ((ChangeCommand.COPY_CONFIG == changeCommand)
                    || (ChangeCommand.GEN_CONFIG_INI == changeCommand)
                    || (ChangeCommand.UPDATE_DS_CREDENTIALS == changeCommand)) {
                return CONFIGURING;
            } else if (ChangeCommand.DELETE == changeCommand) {
                return DELETING;
            } else if (ChangeCommand.PARTIAL_DELETE == changeCommand) {
                return PARTIAL_DELETING;
            } else if (ChangeCommand.RETRY == changeCommand) {
                return RETRYING;
            } else if (ChangeCommand.CYVIVIO_DB_UPGRADE == changeCommand) {
                return CYVIVIO_DB_UPGRADING;
            } else if (ChangeCommand.MF_INSTALL == changeCommand) {
                return MF_INSTALLING;
            } else if (ChangeCommand.MF_UNINSTALL == changeCommand) {
                return MF_UNINSTALLING;
            }


            return this;  // else no change
        }
    },
    CYVIVIO_DB_UPGRADING("CYVIVIO_DB_UPGRADING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // Unlike the other in-progress statuses, a failure or a watcher rollback leads to the
            // dedicated CYVIVIO_DB_UPGRADE_FAILED instead of FAILED, from which the upgrade can be
            // requested again. Delete requests are also accepted in the middle of an upgrade.
            if (ChangeCommand.CYVIVIO_DB_UPGRADE_OK == changeCommand) {
                return ACTIVE;
            } else if ((ChangeCommand.CYVIVIO_DB_UPGRADE_FAILED == changeCommand)
                    || (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand)) {
                return CYVIVIO_DB_UPGRADE_FAILED;
            } else if (ChangeCommand.DELETE == changeCommand) {
                return DELETING;
            } else if (ChangeCommand.PARTIAL_DELETE == changeCommand) {
                return PARTIAL_DELETING;
            }
            return this;  // else no change
        }
    },
    CYVIVIO_DB_UPGRADE_FAILED("CYVIVIO_DB_UPGRADE_FAILED") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // Only CYVIVIO_DB_UPGRADE or CYVIVIO_DB_UPGRADE_OK leave this state. DELETE,
            // PARTIAL_DELETE and RETRY leave it unchanged.
            if (ChangeCommand.CYVIVIO_DB_UPGRADE == changeCommand) {
                return CYVIVIO_DB_UPGRADING;
            } else if (ChangeCommand.CYVIVIO_DB_UPGRADE_OK == changeCommand) {
                return ACTIVE;
            }
            return this;  // else no change
        }
    },
    DEACTIVATING("DEACTIVATING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // A successful deactivation returns to INSTALLED, reversing ACTIVATING.
            if (ChangeCommand.DEACTIVATION_OK == changeCommand) {
                return INSTALLED;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if (ChangeCommand.DEACTIVATION_FAILED == changeCommand) {
                return FAILED;
            }
            return this;  // else no change

        }
    },
    STARTING("STARTING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // A failed start goes to FAILED, not back to ACTIVE.
            if (ChangeCommand.START_OK == changeCommand) {
                return RUNNING;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if (ChangeCommand.START_FAILED == changeCommand) {
                return FAILED;
            }
            return this;  // else no change
        }
    },
    RUNNING("RUNNING") {

        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // RUNNING accepts only STOP and RETRY. DELETE, DEACTIVATE and configuration requests
            // are ignored, so a running version must be stopped back to ACTIVE before those apply.
            if (ChangeCommand.STOP == changeCommand) {
                return STOPPING;
            } else if (ChangeCommand.RETRY == changeCommand) {
                return RETRYING;
            }
            return this;  // else no change
        }
    },
    STOPPING("STOPPING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // STOP_OK returns to ACTIVE, the status START was issued from.
            if (ChangeCommand.STOP_OK == changeCommand) {
                return ACTIVE;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if (ChangeCommand.STOP_FAILED == changeCommand) {
                return FAILED;
            }
            return this;  // else no change

        }
    },
    CONFIGURING("CONFIGURING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // CONFIGURING is entered from INSTALLED, ACTIVE and FAILED, and the destination comes
            // from the outcome variant, not from where it was entered. UPDATE_DS_CREDENTIALS_OK
            // always gives ACTIVE, even when CONFIGURING was entered from FAILED.
            if ((ChangeCommand.COPY_CONFIG_FOR_INSTALLED_OK == changeCommand)
                    || (ChangeCommand.GENERATE_CONFIG_INI_FOR_INSTALLED_OK == changeCommand)) {
                return INSTALLED;
            } else if ((ChangeCommand.COPY_CONFIG_FOR_ACTIVE_OK == changeCommand)
                    || (ChangeCommand.GENERATE_CONFIG_INI_FOR_ACTIVE_OK == changeCommand)
                    || (ChangeCommand.UPDATE_DS_CREDENTIALS_OK == changeCommand)) {
                return ACTIVE;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if ((ChangeCommand.COPY_CONFIG_FAILED == changeCommand)
                    || (ChangeCommand.GENERATE_CONFIG_INI_FAILED == changeCommand)
                    || (ChangeCommand.UPDATE_DS_CREDENTIALS_FAILED == changeCommand)) {
                return FAILED;
            }

            return this;  // else no change
        }
    },
    DELETING("DELETING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // DELETE_OK reaches DELETED; DELETE_FAILED or a watcher rollback gives FAILED.
            if (ChangeCommand.DELETE_OK == changeCommand) {
                return DELETED;
            } else if (ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand) {
                return FAILED;
            } else if (ChangeCommand.DELETE_FAILED == changeCommand) {
                return FAILED;
            }
            return this;  // else no change
        }
    },
    DELETED("DELETED") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // DELETED is not final: another DELETE or PARTIAL_DELETE starts over.
            if (ChangeCommand.DELETE == changeCommand) {
                return DELETING;
            } else if (ChangeCommand.PARTIAL_DELETE == changeCommand) {
                return PARTIAL_DELETING;
            }
            return this;  // else no change

        }
    },
    FAILED("FAILED") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // Besides delete, retry and credential requests, FAILED accepts late outcome commands.
            // An outcome that arrives after the status has already fallen to FAILED moves it to
            // where that outcome leads from its in-progress status. For example, FAILED plus
            // STOP_OK gives ACTIVE, and START_OK gives RUNNING. CYVIVIO_DB_UPGRADE_OK is not among
            // them and leaves FAILED unchanged.
            if (ChangeCommand.DELETE == changeCommand) {
                return DELETING;
            } else if (ChangeCommand.PARTIAL_DELETE == changeCommand) {
                return PARTIAL_DELETING;
            } else if (ChangeCommand.DELETE_OK == changeCommand) {
                // DELETE_OK settles a deletion directly, skipping DELETING.
                return DELETED;
            } else if (ChangeCommand.RETRY == changeCommand) {
                return RETRYING;
            } else if ((ChangeCommand.INSTALLATION_OK == changeCommand)
                    || (ChangeCommand.COPY_CONFIG_FOR_INSTALLED_OK == changeCommand)
                    || (ChangeCommand.DEACTIVATION_OK == changeCommand)
                    || (ChangeCommand.GENERATE_CONFIG_INI_FOR_INSTALLED_OK
                    == changeCommand)
                    || (ChangeCommand.MF_INSTALLATION_FOR_INSTALLED_OK == changeCommand)) {
                return INSTALLED;
            } else if ((ChangeCommand.ACTIVATION_OK == changeCommand)
                    || (ChangeCommand.COPY_CONFIG_FOR_ACTIVE_OK == changeCommand)
                    || (ChangeCommand.GENERATE_CONFIG_INI_FOR_ACTIVE_OK == changeCommand)
                    || (ChangeCommand.STOP_OK == changeCommand)
                    || (ChangeCommand.UPDATE_DS_CREDENTIALS_OK == changeCommand)
                    || (ChangeCommand.MF_INSTALLATION_FOR_ACTIVE_OK == changeCommand)) {
                return ACTIVE;
            } else if (ChangeCommand.START_OK == changeCommand) {
                return RUNNING;
            }
            else if (ChangeCommand.UPDATE_DS_CREDENTIALS == changeCommand) {
                return CONFIGURING;
            }


            return this;  // else no change
        }
    },
    RETRYING("RETRYING") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // RETRYING holds no record of which operation is being retried. It accepts outcome
            // commands of most operations and maps each to the status that operation normally ends
            // in; for example, DEACTIVATION_OK gives INSTALLED and STOP_OK gives ACTIVE. Outcomes
            // not listed, such as the COPY_CONFIG results or a watcher rollback, leave it
            // RETRYING.
            if ((ChangeCommand.DELETE == changeCommand)
                    || (ChangeCommand.DELETE_OK == changeCommand)) {
                return DELETING;
            } else if (ChangeCommand.PARTIAL_DELETE == changeCommand) {
                return PARTIAL_DELETING;
            } else if ((ChangeCommand.INSTALLATION_OK == changeCommand)
                    || (ChangeCommand.DEACTIVATION_OK == changeCommand)
                    || (ChangeCommand.GENERATE_CONFIG_INI_FOR_INSTALLED_OK == changeCommand)) {
                return INSTALLED;
            } else if ((ChangeCommand.START_OK == changeCommand)) {
                return RUNNING;
            } else if ((ChangeCommand.UPDATE_DS_CREDENTIALS_OK == changeCommand)
                    || (ChangeCommand.STOP_OK == changeCommand)
                    || (ChangeCommand.GENERATE_CONFIG_INI_FOR_ACTIVE_OK == changeCommand)
                    || (ChangeCommand.ACTIVATION_OK == changeCommand)) {
                return ACTIVE;
            } else if ((ChangeCommand.INSTALLATION_FAILED == changeCommand)
                    || (ChangeCommand.ACTIVATION_FAILED == changeCommand)
                    || (ChangeCommand.DEACTIVATION_FAILED == changeCommand)
                    || (ChangeCommand.START_FAILED == changeCommand)
                    || (ChangeCommand.STOP_FAILED == changeCommand)
                    || (ChangeCommand.GENERATE_CONFIG_INI_FAILED == changeCommand)
                    || (ChangeCommand.DELETE_FAILED == changeCommand)
                    || (ChangeCommand.UPDATE_DS_CREDENTIALS_FAILED == changeCommand)) {
                return FAILED;
            }
            return this;  // else no change
        }
    },
    PARTIAL_DELETING("PARTIAL_DELETING") {
        @Override VersionStatus changeState(final ChangeCommand changeCommand) {
            // PARTIAL_DELETING never reaches DELETED. Success, failure and a watcher rollback all
            // give FAILED, from which DELETE or PARTIAL_DELETE can be issued again.
            if (ChangeCommand.DELETE_OK == changeCommand
                    || ChangeCommand.VERSION_STATUS_ROLLBACK_BY_WATCHER == changeCommand
                    || ChangeCommand.DELETE_FAILED == changeCommand) {
                return FAILED;
            }
            return this;  // else no change
        }
    },
    UNKNOWN("UNKNOWN") {
        @Override
        VersionStatus changeState(final ChangeCommand changeCommand) {
            // UNKNOWN absorbs every command, so a string getByName could not match stays UNKNOWN
            // whatever is sent afterwards.
            return this;
        }
    };


    /**
     * Commands mostly come in groups of a request followed by its _OK and _FAILED outcomes.
     * Statuses compare them with ==, so the declaration order has no effect on transitions.
     * Outcomes split into _FOR_INSTALLED_OK and _FOR_ACTIVE_OK let one shared in-progress status
     * settle in either place.
     */
    public static enum ChangeCommand {
        SCAN,
        INSTALL,
        INSTALLATION_OK,
        INSTALLATION_FAILED,

        ABORT_INSTALLATION,
        ABORT_INSTALLATION_OK,
        ABORT_INSTALLATION_FAILED,

        MF_INSTALL,
        MF_UNINSTALL,
        MF_INSTALLATION_FOR_INSTALLED_OK,
        MF_INSTALLATION_FOR_ACTIVE_OK,
        MF_INSTALLATION_FAILED,

        ABORT_MF_INSTALLATION,
        ABORT_MF_INSTALLATION_OK,
        ABORT_MF_INSTALLATION_FAILED,


        ACTIVATE,
        ACTIVATION_OK,
        ACTIVATION_FAILED,

        UPDATE_DS_CREDENTIALS,
        UPDATE_DS_CREDENTIALS_OK,
        UPDATE_DS_CREDENTIALS_FAILED,

        COPY_CONFIG,
        COPY_CONFIG_FOR_INSTALLED_OK,
        COPY_CONFIG_FOR_ACTIVE_OK,
        COPY_CONFIG_FAILED,

        DEACTIVATE,
        DEACTIVATION_OK,
        DEACTIVATION_FAILED,

        START,
        START_OK,
        START_FAILED,

        STOP,
        STOP_OK,
        STOP_FAILED,

        /**
         * DELETE and PARTIAL_DELETE are accepted by the same statuses: CREATED, ABORTED,
         * INSTALLED, ACTIVE, CYVIVIO_DB_UPGRADING, DELETED, FAILED and RETRYING.
         */
        DELETE,
        DELETE_OK,
        DELETE_FAILED,

        /**
         * Acts as a forced failure in most in-progress statuses and gives FAILED, except in
         * CYVIVIO_DB_UPGRADING, where it gives CYVIVIO_DB_UPGRADE_FAILED. Resting statuses and
         * RETRYING ignore it.
         */
        VERSION_STATUS_ROLLBACK_BY_WATCHER,

        GEN_CONFIG_INI,
        GENERATE_CONFIG_INI_FOR_INSTALLED_OK,
        GENERATE_CONFIG_INI_FOR_ACTIVE_OK,
        GENERATE_CONFIG_INI_FAILED,

        CYVIVIO_DB_UPGRADE,
        CYVIVIO_DB_UPGRADE_OK,
        CYVIVIO_DB_UPGRADE_FAILED,

        /**
         * Accepted only from INSTALLED, ACTIVE, RUNNING and FAILED, each of which moves to
         * RETRYING.
         */
        RETRY,
        PARTIAL_DELETE
    }

    /**
     * Version status constructor
     *
     */
    private VersionStatus(final String name) {
    }

    /**
     *
     * @return new version status - according to the command and the old state
     */
    abstract VersionStatus changeState(final ChangeCommand changeCommand);

    /**
     * Matches the exact constant identifier, case-sensitively. "ACTIVE" gives ACTIVE, while
     * "active" or "RUN" gives UNKNOWN. UNKNOWN then ignores every command.
     */
    public static VersionStatus getByName(final String status) {

        try {
            // Enum.valueOf throws NullPointerException for null, and only IllegalArgumentException
            // is caught here. A null status therefore reaches the caller as an exception rather
            // than as UNKNOWN.
            return VersionStatus.valueOf(status);
        }
        catch (IllegalArgumentException ex) {
            return VersionStatus.UNKNOWN;
        }
    }
}
