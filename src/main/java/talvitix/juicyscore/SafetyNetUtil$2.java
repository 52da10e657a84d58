package talvitix.juicyscore;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Passes the attestation JWS string to the listener unchanged. safetyNetUtil must be set first.
 */
class SafetyNetUtil$2 implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
	SafetyNetUtil safetyNetUtil;

	@Override
	public void onSuccess(SafetyNetApi.AttestationResponse response) {

        String jwsResult = response.getJwsResult();
        safetyNetUtil.responseListener.onSuccess(jwsResult);
    }
}
