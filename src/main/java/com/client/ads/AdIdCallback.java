/*
 * Declares one callback method that takes no arguments and returns nothing.
 */
package com.client.ads;

public interface AdIdCallback {
    void onResult();
}
