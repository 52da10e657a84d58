/*
 * Requests a SafetyNet attestation and hands the outcome to the listener given at construction.
 * The nonce and token are concatenated and encoded as UTF-8 to form the attestation nonce, and the
 * API key comes from the build constants. The result arrives later, as the JWS string on success
 * or as the exception on failure.
 */
package talvitix.juicyscore;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class SafetyNetUtil {

    public static class GooglePlayServicesUnavailable extends Throwable {
    }

    public interface ISafetyNetResponse {
        public void onSuccess(String jwsResult);

        public void onError(Exception e);
    }

    public SafetyNetUtil(ISafetyNetResponse listener) {
        new SecureRandom();
        responseListener = listener;
    }

    /**
     * Must be non-null by the time a request completes, since both listeners call it without a
     * check.
     */
    ISafetyNetResponse responseListener;

    /**
     * Returns at once and the listener is called later. A null nonce or token is concatenated as
     * the text "null".
     */
    @SuppressWarnings("all")
    public void sendRequest(Context ctx, String nonce, String jsToken) {
        byte[] requestNonce = (nonce + jsToken).getBytes(StandardCharsets.UTF_8);
        SafetyNet.getClient(ctx).attest(requestNonce, BuildConfig.SAFETYNET_API_KEY)
                .addOnSuccessListener(new AttestationSuccessListener())
                .addOnFailureListener(new AttestationFailureListener());
    }

    /**
     * Passes the attestation JWS string to the listener unchanged.
     */
    class AttestationSuccessListener implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {
            responseListener.onSuccess(response.getJwsResult());
        }
    }

    /**
     * Forwards a failure unchanged.
     */
    class AttestationFailureListener implements OnFailureListener {
        @Override
        public void onFailure(Exception e) {
            responseListener.onError(e);
        }
    }
}
