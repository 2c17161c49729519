/*
 * Models the host lifecycle as a state machine. Each constant overrides changeState to map a
 * ChangeCommand to the next state, and any command it does not list leaves the state unchanged.
 * The main path runs CREATED, INSTALLING, INSTALLED, STARTING, ACTIVE. From ACTIVE the host can
 * move to stopping, configuring or a software compatibility check, and from INSTALLED it can move
 * to deletion.
 */
package com.cyvivio.datamodel;

public enum HostStatus {
    CREATED("CREATED") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            // INSTALL_AGENT is the only way out of CREATED.
            if (command == ChangeCommand.INSTALL_AGENT) {
                return INSTALLING;
            } else {
                return this;
            }
        }
    },
    INSTALLING("INSTALLING") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.AGENT_INSTALLATION_OK) {
                return INSTALLED;
            } else if (command == ChangeCommand.AGENT_INSTALLATION_FAILED) {
                // A failed install goes to NOT_CONNECTED, where only INSTALL_AGENT retries.
                return NOT_CONNECTED;
            } else {
                return this;
            }
        }
    },
    /**
     * CONNECTING returns itself for every command, and no transition in this enum leads to it.
     */
    CONNECTING("CONNECTING") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            return this;
        }
    },
    INSTALLED("INSTALLED") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_AGENT) {
                return STARTING;
            } else if (command == ChangeCommand.DELETE_AGENT) {
                return DELETING;
            } else {
                return this;
            }
        }
    },
    STARTING("STARTING") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.AGENT_START_OK) {
                return ACTIVE;
            } else if (command == ChangeCommand.AGENT_START_FAILED) {
                // A start failure falls back to INSTALLED so that START_AGENT can be sent again.
                return INSTALLED;
            } else if (command == ChangeCommand.START_HOST_SW_COMPATIBILITY_VERIFICATION) {
                return CHECKING_SW_COMPATIBILITY;
            } else {
                return this;
            }
        }
    },
    ACTIVE("ACTIVE") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.STOP_AGENT) {
                return STOPPING;
            } else if (command == ChangeCommand.START_HOST_SW_COMPATIBILITY_VERIFICATION) {
                return CHECKING_SW_COMPATIBILITY;
            } else if (command == ChangeCommand.INSTALL_AGENT) {
                return INSTALLING;
            } else if (command == ChangeCommand.GENERATE_DSN) {
                return CONFIGURING;
            } else {
                return this;
            }
        }
    },
    CONFIGURING("CONFIGURING") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.STOP_AGENT) {
                return STOPPING;
            } else if (command == ChangeCommand.START_HOST_SW_COMPATIBILITY_VERIFICATION) {
                return CHECKING_SW_COMPATIBILITY;
            } else if (command == ChangeCommand.INSTALL_AGENT) {
                return INSTALLING;
            } else if (command == ChangeCommand.GENERATE_DSN_OK || command == ChangeCommand.GENERATE_DSN_FAILED) {
                return ACTIVE;
            } else {
                return this;
            }
        }
    },
    CHECKING_SW_COMPATIBILITY("CHECKING_SW_COMPATIBILITY") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.HOST_SW_VERIFICATION_OK) {
                return ACTIVE;
            } else if (command == ChangeCommand.HOST_SW_VERIFICATION_FAILED) {
                // A failed check parks the host in NOT_COMPATIBLE, which only a later
                // HOST_SW_VERIFICATION_OK leaves.
                return NOT_COMPATIBLE;
            } else {
                return this;
            }
        }
    },
    NOT_COMPATIBLE("NOT_COMPATIBLE") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.HOST_SW_VERIFICATION_OK) {
                return ACTIVE;
            } else {
                return this;
            }
        }
    },
    STOPPING("STOPPING") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.AGENT_STOP_OK) {
                return INSTALLED;
            } else if (command == ChangeCommand.AGENT_STOP_FAILED) {
                // A stop failure returns ACTIVE, even when the stop was sent from CONFIGURING.
                return ACTIVE;
            } else {
                return this;
            }
        }
    },
    DELETING("DELETING") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.AGENT_DELETE_OK) {
                return DELETED;
            } else if (command == ChangeCommand.AGENT_DELETE_FAILED) {
                // A failed delete goes back to INSTALLED, from which DELETE_AGENT can be sent
                // again.
                return INSTALLED;
            } else {
                return this;
            }
        }
    },
    /**
     * DELETED is terminal: every command returns it unchanged.
     */
    DELETED("DELETED") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            return this;
        }
    },
    NOT_CONNECTED("NOT_CONNECTED") {
        @Override
        HostStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.INSTALL_AGENT) {
                return INSTALLING;
            } else {
                return this;
            }
        }
    };

    public enum ChangeCommand {
        INSTALL_AGENT,
        AGENT_INSTALLATION_OK,
        AGENT_INSTALLATION_FAILED,
        START_AGENT,
        AGENT_START_OK,
        AGENT_START_FAILED,
        START_HOST_SW_COMPATIBILITY_VERIFICATION,
        HOST_SW_VERIFICATION_OK,
        HOST_SW_VERIFICATION_FAILED,
        STOP_AGENT,
        AGENT_STOP_OK,
        AGENT_STOP_FAILED,
        DELETE_AGENT,
        AGENT_DELETE_OK,
        AGENT_DELETE_FAILED,
        GENERATE_DSN,
        GENERATE_DSN_OK,
        GENERATE_DSN_FAILED
    }

    /**
     * The string argument is discarded; name() and toString() give the constant name, which
     * matches the string in every case.
     */
    HostStatus(String s) {
    }

    /**
     * This method is package-private, so only code in this package can run transitions. Commands
     * are compared with ==, so a null command matches nothing and returns the current state.
     */
    abstract HostStatus changeState(ChangeCommand command);

}
