// Stand-in for the resource-event analytics SDK's flow type (com.client.ads.EventType).
package com.client.ads;

public enum EventType {Sink, Source}
