/*
 * An AdBase view that reads an encoded initiator message, attaches itself full size and centred in
 * a given RelativeLayout, and starts InitiatorFactory when the type matches one expected value.
 * loadInitiator should run before onLoad, because onLoad registers the stored message with
 * ReminderManager. The static openAdActivity launches AdadActivity from ReminderManager's current
 * activity, or calls AdadActivity.showFallback when no activity can handle the intent. postDismiss
 * defers dismiss through the handler.
 */
package ir.talriza.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Map;

/**
 * View that hosts an initiator ad inside a parent layout.
 */
public class Rich extends AdBase {
    private String initiatorAdType;
    private Activity parentActivity;
    private RelativeLayout parentLayout;
    private String initiatorData;

    public Rich(Context context) {
        super(context);
        init(context);
    }

    public Rich(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Rich(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // This cast throws ClassCastException if the context is not an Activity, so every
        // constructor needs an Activity context.
        parentActivity = (Activity) context;
        setOnTouchListener(new View.OnTouchListener() {
            // Down, up and all other actions return false, so they still go through the view's
            // normal handling.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume move events only.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    static void openAdActivity(String dynatraceData) {
        Activity context = ReminderManager.getCurrentActivity();
        Intent i = new Intent(context, AdadActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("df34", "sq5");
        i.putExtra("qw3", dynatraceData);
        // If no activity matches the intent, the fallback is shown instead and the exception goes
        // no further.
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException ignored) {
            AdadActivity.showFallback();
        }
    }

    private void attachToParentLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        setVisibility(View.VISIBLE);
        parentLayout.addView(this);
    }

    void loadInitiator(RelativeLayout parentLayout, String initiatorMsg) {
        initiatorData = initiatorMsg;
        Map initiatorJSON = GameState.parseParams(initiatorMsg);
        // If the parsed map has no entry for this key, toString throws a NullPointerException
        // before the view is attached.
        initiatorAdType = initiatorJSON.get("qw4").toString();
        this.parentLayout = parentLayout;

        // The view is attached before the type is checked, so an unknown type leaves it in the
        // layout with only a log entry.
        attachToParentLayout();
        if (initiatorAdType.equals("qe1")) {
            InitiatorFactory.start(this, initiatorJSON);
        } else {
            Logger.error("Unknown initiator type: " + initiatorAdType);
        }

    }

    @Override
    synchronized void onLoad() {
        super.onLoad();
        ReminderManager.register(initiatorData,this);
    }

    @Override
    String getRole() {
        return "rich";
    }

    String getInitiatorAdType() {
        return initiatorAdType;
    }


    Activity getParentActivity() {
        return parentActivity;
    }

    RelativeLayout getParentLayout() {
        return parentLayout;
    }

    void postDismiss() {
        // Posting runs dismiss later on the handler's thread instead of inside the caller.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
