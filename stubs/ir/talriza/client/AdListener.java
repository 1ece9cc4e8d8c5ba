// Stand-in for the Adad ad SDK's listener (ir.talriza.client.AdListener): the events every ad reports.
package ir.talriza.client;

import org.json.JSONObject;

public interface AdListener {
    void onAdFailedToLoad();

    void onAdLoaded();

    void onMessageReceive(JSONObject message);

    void onRemoveAdsRequested();
}
