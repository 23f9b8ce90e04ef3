/*
 * Persists one JSON state string for a web page through a JavaScript bridge, keeping it in a
 * private SharedPreferences file under the key "state". Storage goes through a CommittedSnapshot
 * built with a Storage adapter whose load and commit read, write or remove that key. Both bridge
 * methods are synchronized and run text through valid, so write refuses failing input and read
 * replaces failing stored text with the fixed schema-0 error object.
 */
package cn.briratia.yishenghome;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PrivateState {
    /**
     * Limit of 2,097,152, applied both to the character count and to the UTF-8 byte count.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;
    private final CommittedSnapshot snapshot;

    PrivateState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("yisheng_private_state", Context.MODE_PRIVATE);
        snapshot = new CommittedSnapshot(new CommittedSnapshot.Storage() {
            public String load() {
                try {
                    return preferences.getString("state", null);
                } catch (RuntimeException e) {
                    // Returning the error object instead of throwing makes read report it, since
                    // its schema of 0 fails valid.
                    return INVALID;
                }
            }

            public boolean commit(String state) {
                SharedPreferences.Editor editor = preferences.edit();
                // A null state removes the key rather than storing null.
                if (state == null) editor.remove("state");
                else editor.putString("state", state);
                return editor.commit();
            }
        });
    }

    @JavascriptInterface
    public synchronized String read() {
        try {
            String state = snapshot.read();
            // An empty string tells the page that nothing is stored.
            if (state == null || state.isEmpty()) return "";
            return valid(state) ? state : INVALID;
        } catch (RuntimeException e) {
            return INVALID;
        }
    }

    @JavascriptInterface
    public synchronized boolean write(String state) {
        if (!valid(state)) return false;
        return snapshot.write(state);
    }

    private static final String INVALID = "{\"schema\":0,\"storage_error\":\"本机存档校验失败，原数据已保留\"}";

    // Accepts only a single schema-1 JSON object with the expected member, membership and collection shapes.
    private static boolean valid(String state) {
        // UTF-8 never uses fewer bytes than chars, so the length test rejects huge input before
        // encoding it.
        if (state == null || state.isEmpty() || state.length() > MAX_BYTES || state.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) return false;
        try {
            JSONTokener tokener = new JSONTokener(state);
            Object value = tokener.nextValue();
            // nextClean returns 0 only at end of input, so trailing text such as "{}x" fails.
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) return false;
            JSONObject root = (JSONObject) value;
            Object schema = root.opt("schema");
            // Comparing as a double accepts both 1 and 1.0.
            if (!(schema instanceof Number) || ((Number) schema).doubleValue() != 1) return false;
            JSONObject member = root.optJSONObject("member");
            if (member == null || !"demo-member".equals(member.optString("id")) || !(member.opt("name") instanceof String) || !(member.opt("city") instanceof String)) return false;
            // The membership key must be present, holding either null or an object.
            if (!root.has("membership") || !(root.isNull("membership") || root.opt("membership") instanceof JSONObject)) return false;
            String[] arrays = {"inventory", "warehouse", "addresses", "orders", "shipments", "ledger", "posts"};
            for (String name : arrays) {
                JSONArray array = root.optJSONArray(name);
                if (array == null) return false;
                for (int i = 0; i < array.length(); i++) if (!(array.opt(i) instanceof JSONObject)) return false;
            }
            JSONObject keys = root.optJSONObject("idempotency");
            return keys != null && keys.optJSONArray("orders") != null && keys.optJSONArray("shipments") != null;
        } catch (JSONException | RuntimeException e) {
            return false;
        }
    }
}
