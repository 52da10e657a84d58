package talvitix.juicyscore;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Holds the listener that the attestation success and failure handlers forward to.
 */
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

    ISafetyNetResponse responseListener;

    @SuppressWarnings("all")
    public void sendRequest(Context ctx, String nonce, String jsToken) {
    }
}
