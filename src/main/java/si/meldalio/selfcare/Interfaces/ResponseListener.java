package si.meldalio.selfcare.Interfaces;

/** Gets the answer of NfcClaimTask: the HTTP status (-1 when no answer came) and the body. */
public interface ResponseListener {
    void onClaimResponse(int responseCode, String response);
}
