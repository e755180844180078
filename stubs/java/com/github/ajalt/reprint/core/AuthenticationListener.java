// Stand-in for the Reprint fingerprint library's listener: told once a finger is accepted or
// when reading it fails (fatal when authentication has stopped).
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal,
                   CharSequence errorMessage, int moduleTag, int errorCode);
}
