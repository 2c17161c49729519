/*
 * Names the run states of the agent's Windows service, plus UNKNOWN, as plain constants that carry
 * no extra data.
 */
package com.cyvivio.datamodel;

/**
 * State of the agent's Windows service, as Win32_Service.State reports it.
 */
public enum AgentServiceStatus {
    SERVICE_STOPPED, SERVICE_START_PENDING, SERVICE_STOP_PENDING, SERVICE_RUNNING, SERVICE_CONTINUE_PENDING,
    SERVICE_PAUSE_PENDING, SERVICE_PAUSED, UNKNOWN
}
