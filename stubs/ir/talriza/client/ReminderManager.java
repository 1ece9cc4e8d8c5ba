// Stand-in for the Adad ad SDK's registry (ir.talriza.client.ReminderManager): the current activity and the shown
// Rich views by their initiator message.
package ir.talriza.client;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

class ReminderManager {
    static Activity currentActivity;
    static final Map<String, Rich> registered = new HashMap<>();

    static Activity getCurrentActivity() {
        return currentActivity;
    }

    static void register(String initiatorMessage, Rich rich) {
        registered.put(initiatorMessage, rich);
    }
}
