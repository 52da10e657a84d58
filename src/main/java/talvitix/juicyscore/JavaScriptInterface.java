/*
 * Bridges a WebView script to native code. The @JavascriptInterface methods receive the session
 * id, the version and JSON result messages, store them in fields that the getters read back, and
 * notify the optional callback listener. An init message records an error and signals completion,
 * logger messages are forwarded as log lines, and other results become the saved data id.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration", "unused"})
class JavaScriptInterface {
    interface JavaScriptCallack {
        void onJavaScriptCallback();

        void onSidSet(String sid);

        void log(String msg);
    }

    private String savedDataId;
    // Written only by showToast.
    public String id;
    private final JavaScriptCallack listener;
    private String error;
    private String sid;
    private String version;

    JavaScriptInterface(Context context, JavaScriptCallack listener) {
        this.listener = listener;
    }

    public String getSavedDataId() {
        return savedDataId;
    }

    public String getError() {
        return error;
    }

    public String getSid() {
        return sid;
    }

    public String getVersion() {
        return version;
    }

    @JavascriptInterface
    public void onData(String sid) {
        this.sid = sid;
        if (listener != null) {
            listener.onSidSet(sid);
        }
    }

    // For example, {"id":"juicy_init","error":"x"} sets error and returns without touching
    // savedDataId. {"id":"juicy_logger","result":"r"} logs r and then also stores r as
    // savedDataId. Any other message stores its result, or null when it has none. Malformed JSON
    // is ignored and leaves every field unchanged.
    @JavascriptInterface
    public void callback(String data) {
        try {
            JSONObject ob = new JSONObject(data);
            String id = ob.has("id") ? ob.getString("id") : null;
            if ("juicy_init".equals(id)) {
                error = ob.has("error") ? ob.getString("error") : null;
                if (listener != null) {
                    listener.onJavaScriptCallback();
                }
                return;
            } else if ("juicy_logger".equals(id)) {
                String result = ob.has("result") ? ob.getString("result") : "";
                if (listener != null) {
                    listener.log(result);
                }
            }
            savedDataId = ob.has("result") ? ob.getString("result") : null;
        } catch (JSONException ignored) {
        }
    }

    @JavascriptInterface
    public void onVersion(String ver) {
        this.version = ver;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        this.id = toast;
    }

}
