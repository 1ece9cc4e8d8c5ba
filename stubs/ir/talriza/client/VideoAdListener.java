// Stand-in for the Adad ad SDK's video listener (ir.talriza.client.VideoAdListener).
package ir.talriza.client;

public interface VideoAdListener extends AdListener {
    void onVideoAdFinishedPlaying();

    void onVideoAdInvalidated();

    void onVideoAdOpened();

    void onVideoSkipped();
}
