/*
 * Checks how createBannerAds turns its horizontal and vertical position words into the gravity of
 * the banner it adds to the activity, covering exact words, mixed case, unknown words and null.
 */
package ir.talriza.client;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdadUnityPluginTest {

    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each call adds another container to the content view, so the helper reads the last child and
     * expects the banner as that container's first child, laid out with FrameLayout params.
     */
    private int bannerGravity(String horizontal, String vertical) {
        AdadUnityPlugin.getInstance().createBannerAds(game, horizontal, vertical, null);
        ViewGroup content = game.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return ((FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).gravity;
    }

    @Test
    public void bannerGravityFromPositionWords() {
        // "center" is recognised here as a horizontal word, but as a vertical word in the
        // unknown-word case below it falls back to bottom.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bannerGravity("center", "bottom"));
        assertEquals(Gravity.LEFT | Gravity.TOP, bannerGravity("left", "top"));
        // Case is ignored when matching the words.
        assertEquals(Gravity.RIGHT | Gravity.TOP, bannerGravity("RIGHT", "Top"));
        // unknown words and null: centred horizontally, at the bottom
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bannerGravity("middle", "center"));
        // Null words give the same default as unknown ones instead of failing.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bannerGravity(null, null));
    }
}
