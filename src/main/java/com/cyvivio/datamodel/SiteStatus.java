/*
 * Models a site's life cycle as a state machine in which each constant overrides changeState to
 * map a command to the next state. Any command a state does not handle returns the same state, so
 * an out-of-order command is silently ignored rather than rejected. The main path runs CREATED,
 * VALIDATING, VALIDATED, GENERATING, READY_FOR_MAPPING, MAPPED, DEPLOYING and READY; from READY,
 * version work, scans and repairs each leave and come back to READY. Callers must keep the
 * returned value, since the enum holds no mutable state.
 */
package com.cyvivio.datamodel;

public enum SiteStatus {
    /**
     * Only START_VALIDATION moves a new site forward.
     */
    CREATED("CREATED") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_VALIDATION) {
                return VALIDATING;
            } else {
                return this;
            }
        }
    },
    /**
     * Waits for the validation result: VALIDATION_OK leads to VALIDATED, VALIDATION_FAILED to
     * VALIDATION_FAILED.
     */
    VALIDATING("VALIDATING") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.VALIDATION_OK) {
                return VALIDATED;
            }else if (command == ChangeCommand.VALIDATION_FAILED) {
                return VALIDATION_FAILED;
            } else {
                return this;
            }
        }
    },
    /**
     * A failed validation can only be restarted.
     */
    VALIDATION_FAILED("VALIDATION_FAILED") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_VALIDATION) {
                return VALIDATING;
            } else {
                return this;
            }
        }
    },
    /**
     * Starting generation is the one way out of a validated site.
     */
    VALIDATED("VALIDATED") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_SITE_GENERATION) {
                return GENERATING;
            }  else {
                return this;
            }
        }
    },
    /**
     * Like VALIDATING, it leaves only on a success or failure result, and success leads to
     * mapping.
     */
    GENERATING("GENERATING") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.GENERATION_OK) {
                return READY_FOR_MAPPING;
            } else if (command == ChangeCommand.GENERATION_FAILED) {
                return GENERATION_FAILED;
            } else {
                return this;
            }
        }
    },
    /**
     * Skips generation and mapping: the only move is START_DEPLOY to DEPLOYING.
     */
    FROM_SCRATCH_VALIDATED("FROM_SCRATCH_VALIDATED") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_DEPLOY) {
                return DEPLOYING;
            } else {
                return this;
            }
        }
    },
 
    /**
     * MAPPING_OK to MAPPED is the only exit.
     */
    READY_FOR_MAPPING("READY_FOR_MAPPING"){
    	@Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.MAPPING_OK) {
                return MAPPED;
            } else {
                return this;
            }
        }
    },
    /**
     * Either deploys or goes back to mapping with RESUME_MAPPING.
     */
    MAPPED("MAPPED"){
    	@Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_DEPLOY) {
                return DEPLOYING;
            } else if (command == ChangeCommand.RESUME_MAPPING) {
            	return READY_FOR_MAPPING;
            } else {
                return this;
            }
        }
    },
    /**
     * Allows a retry of generation or a restart from validation.
     */
    GENERATION_FAILED("GENERATION_FAILED") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_SITE_GENERATION) {
                return GENERATING;
            } else if (command == ChangeCommand.START_VALIDATION) {
                return VALIDATING;
            } else {
                return this;
            }
        }
    },
    /**
     * DEPLOY_OK makes the site READY; after DEPLOY_FAILED the deploy can be retried with
     * START_DEPLOY.
     */
    DEPLOYING("DEPLOYING") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.DEPLOY_OK) {
                return READY;
            } else if (command == ChangeCommand.DEPLOY_FAILED) {
                return DEPLOY_FAILED;
            } else {
                return this;
            }
        }
    },
    DEPLOY_FAILED("DEPLOY_FAILED") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_DEPLOY) {
                return DEPLOYING;
            } else {
                return this;
            }
        }
    },
    /**
     * Hub state: two commands lead to IN_WORK, two to INCONSISTENT and one to SCANNING. For
     * example, READY with START_REPAIR_VERSION gives IN_WORK, and REPAIR_VERSION_IS_COMPLETED then
     * brings it back to READY.
     */
    READY("READY") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_VERSION_OPERATION || command == ChangeCommand.START_REPAIR_VERSION) {
                return IN_WORK;
            } else if (command == ChangeCommand.APPROVE_SITE_CONFIGURATION || command == ChangeCommand.INVALIDATE_HOST) {
                return INCONSISTENT;
            } else if (command == ChangeCommand.START_SCAN_VERSIONS) {
                return SCANNING;
            } else {
                return this;
            }
        }
    },
    /**
     * Either completion command returns to READY; a second start command leaves the site in
     * IN_WORK.
     */
    IN_WORK("IN_WORK") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.VERSION_OPERATION_IS_COMPLETED || command == ChangeCommand.REPAIR_VERSION_IS_COMPLETED) {
                return READY;
            } else {
                return this;
            }
        }
    },
    /**
     * Also accepts VERSION_OPERATION_IS_COMPLETED as the end of a scan.
     */
    SCANNING("SCANNING") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.SCAN_VERSIONS_IS_COMPLETED || command == ChangeCommand.VERSION_OPERATION_IS_COMPLETED) {
                return READY;
            } else {
                return this;
            }
        }
    },
    /**
     * Only a site repair can leave this state.
     */
    INCONSISTENT("INCONSISTENT") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.START_REPAIR_SITE) {
                return REPAIRING;
            } else {
                return this;
            }
        }
    },
    /**
     * Only REPAIR_SITE_IS_COMPLETED returns to READY; every other command keeps the site here.
     */
    REPAIRING("REPAIRING") {
        @Override
        SiteStatus changeState(ChangeCommand command) {
            if (command == ChangeCommand.REPAIR_SITE_IS_COMPLETED) {
                return READY;
            } else {
                return this;
            }
        }
    };

    /**
     * The string argument is not stored; name() already yields the same text for every constant.
     */
    SiteStatus(String status) {
    }

    /**
     * Package-private, so only code in this package can drive transitions.
     */
    abstract SiteStatus changeState(ChangeCommand command);

    /**
     * Commands passed to changeState; each state reacts only to the ones its own override checks.
     */
    public static enum ChangeCommand {
        START_VALIDATION,
        VALIDATION_OK,
        VALIDATION_FAILED,
        START_SITE_GENERATION,
        GENERATION_OK,
        GENERATION_FAILED,
        MAPPING_OK,
        RESUME_MAPPING,
        START_DEPLOY,
        DEPLOY_OK,
        DEPLOY_FAILED,
        START_VERSION_OPERATION,
        VERSION_OPERATION_IS_COMPLETED,
        START_SCAN_VERSIONS,
        SCAN_VERSIONS_IS_COMPLETED,
        START_REPAIR_VERSION,
        REPAIR_VERSION_IS_COMPLETED,
        APPROVE_SITE_CONFIGURATION,
        INVALIDATE_HOST,
        START_REPAIR_SITE,
        REPAIR_SITE_IS_COMPLETED, REPAIR_SITE_FAILED
    }
}
