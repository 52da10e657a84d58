package talvitix.juicyscore;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Forwards a failure unchanged. safetyNetUtil must be set before the callback runs.
 */
class SafetyNetUtil$1 implements OnFailureListener {
	SafetyNetUtil safetyNetUtil;

	@Override
	public void onFailure(Exception e) {

        safetyNetUtil.responseListener.onError(e);
    }
}
