// Stand-in for the Reprint fingerprint library, which can't be had here: hands on to the
// platform's FingerprintManager, which Robolectric's shadow can give hardware, enrol and
// authenticate.
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class Reprint {
    /** Tag of the one module here, the platform's fingerprint sensor. */
    private static final int MODULE_TAG = 1;

    private static Context context;
    private static CancellationSignal cancellationSignal;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    private static FingerprintManager manager() {
        return context == null ? null : (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static boolean isHardwarePresent() {
        FingerprintManager manager = manager();
        return manager != null && manager.isHardwareDetected();
    }

    public static boolean hasFingerprintRegistered() {
        FingerprintManager manager = manager();
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /** Listens for a finger until it is accepted, a fatal error comes or cancelAuthentication is called. */
    public static void authenticate(final AuthenticationListener listener) {
        FingerprintManager manager = manager();
        if (manager == null) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, null, MODULE_TAG, 0);
            return;
        }
        cancelAuthentication();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess(MODULE_TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that is not enrolled: the sensor keeps listening.
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, null, MODULE_TAG, 0);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false, helpString, MODULE_TAG, helpCode);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling is asked for by the app, so it is no failure.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return;
                listener.onFailure(reasonOf(errorCode), true, errString, MODULE_TAG, errorCode);
            }
        }, null);
    }

    private static AuthenticationFailureReason reasonOf(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                return AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                return AuthenticationFailureReason.LOCKED_OUT;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return AuthenticationFailureReason.TIMEOUT;
            default:
                return AuthenticationFailureReason.UNKNOWN;
        }
    }

    public static void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
