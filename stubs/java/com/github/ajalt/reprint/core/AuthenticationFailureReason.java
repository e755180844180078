// Stand-in for the Reprint fingerprint library's failure reasons: why Reprint.authenticate
// reported a failure.
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    NO_HARDWARE,
    HARDWARE_UNAVAILABLE,
    SENSOR_FAILED,
    AUTHENTICATION_FAILED,
    LOCKED_OUT,
    TIMEOUT,
    UNKNOWN
}
