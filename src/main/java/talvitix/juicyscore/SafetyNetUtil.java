package talvitix.juicyscore;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;

import java.nio.charset.StandardCharsets;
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
        // Named handler classes, not anonymous ones: their class files would clash.
        SafetyNetUtil$2 onSuccess = new SafetyNetUtil$2();
        onSuccess.safetyNetUtil = this;
        SafetyNetUtil$1 onFailure = new SafetyNetUtil$1();
        onFailure.safetyNetUtil = this;
        byte[] requestNonce = (nonce + jsToken).getBytes(StandardCharsets.UTF_8);
        SafetyNet.getClient(ctx).attest(requestNonce, BuildConfig.SAFETYNET_API_KEY)
                .addOnSuccessListener(onSuccess)
                .addOnFailureListener(onFailure);
    }
}
