/*
 * Common contract for stored entities: each exposes a single long id.
 */
package com.cyvivio.datamodel;

/**
 * An entity stored by the DatabaseManager.
 */
public interface DisEntity {
    long getId();
}
