/*
 * Checks two behaviours of Rich: loadInitiator takes the ad type from the "qw4" key of its JSON
 * message and registers the view in ReminderManager.registered under the whole message only when
 * the type is recognised, and the view's touch listener consumes move events only.
 */
package ir.talriza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void initiatorTypeFromMessage() {
        RelativeLayout layout = new RelativeLayout(activity);
        Rich known = new Rich(activity);
        // The registry key is the full message string, the id field included.
        known.loadInitiator(layout, "{\"qw4\":\"qe1\",\"id\":1}");
        assertEquals("qe1", known.getInitiatorAdType());
        // assertSame requires the registered object to be this very instance.
        assertSame(known, ReminderManager.registered.get("{\"qw4\":\"qe1\",\"id\":1}"));

        // an unknown type starts no initiator, but the view is still in the layout
        Rich unknown = new Rich(activity);
        // "zz" is an unrecognised type; this view goes into the same layout as the first.
        unknown.loadInitiator(layout, "{\"qw4\":\"zz\"}");
        assertEquals("zz", unknown.getInitiatorAdType());
        assertNull(ReminderManager.registered.get("{\"qw4\":\"zz\"}"));
        // The view is added to the layout even though no initiator was started.
        assertSame(layout, unknown.getParent());
    }

    @Test
    public void onlyMoveTouchesSwallowed() {
        Rich rich = new Rich(activity);
        View.OnTouchListener touch = shadowOf(rich).getOnTouchListener();
        // Arguments to MotionEvent.obtain are downTime, eventTime, action, x, y and metaState, so
        // only the action differs among the three events.
        assertTrue(touch.onTouch(rich, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
        // False means the listener leaves down and up events unconsumed, for the view's normal
        // handling.
        assertFalse(touch.onTouch(rich, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertFalse(touch.onTouch(rich, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));
    }
}
