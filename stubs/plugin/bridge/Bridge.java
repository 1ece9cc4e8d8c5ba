// Stand-in for the B4A host's bridge (plugin.bridge.Bridge): records each event a plug-in sends.
package plugin.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import plugin.bridge.event.Channel;

public class Bridge {
    /** Marks a class the host loads as a plug-in under this name. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Plugin {
        String name();
    }

    /** "CHANNEL event" for every event sent, in order. */
    public final List<String> sent = new ArrayList<>();

    public void send(Channel channel, String event) {
        sent.add(channel + " " + event);
    }
}
