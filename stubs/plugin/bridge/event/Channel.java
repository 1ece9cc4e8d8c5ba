// Stand-in for the B4A host bridge's event channels (plugin.bridge.event.Channel).
package plugin.bridge.event;

public enum Channel {VIDEO}
