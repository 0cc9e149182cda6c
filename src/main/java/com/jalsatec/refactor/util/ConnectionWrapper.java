package com.jalsatec.refactor.util;

/**
 * Holder for a device connection; only named as a field type, nothing uses it yet.
 */
public class ConnectionWrapper {
}
