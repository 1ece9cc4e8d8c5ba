// Stand-in for the Adad ad SDK's message parser (ir.talriza.client.GameState.parseParams): a JSON object as a Map.
package ir.talriza.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class GameState {
    static Map parseParams(String message) {
        Map<String, Object> params = new HashMap<>();
        try {
            JSONObject json = new JSONObject(message);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.get(key));
            }
        } catch (JSONException e) {
            Logger.error("Bad initiator message: " + message);
        }
        return params;
    }
}
