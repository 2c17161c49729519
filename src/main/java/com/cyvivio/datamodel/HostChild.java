package com.cyvivio.datamodel;

// Marker interface
public interface HostChild {
}
