/*
 * Static helpers for the app's screens. They format and parse dates with one shared pattern,
 * estimate server time from the last sync, and classify screen size into GameData.screenSizeClass.
 * They also apply the Persian font, text reshaping and size scaling across view trees, decode
 * base64 images, show styled alert and progress dialogs, and check connectivity. Screen
 * classification is lazy: the first isLargeScreen or isNormalScreen call runs detectScreenSize,
 * and applyFonts and doubleButtonWidth rely on its result. The time helpers read
 * GameData.lastSyncDate and GameData.startTime, so both must be set by a sync first.
 */
package ir.weldetor;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ir.weldetor.text.PersianText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AppUtils {
    static String formatLastSyncDate() {
        return getDateFormat().format(GameData.lastSyncDate);
    }

    static String formatServerTime() {
        return getDateFormat().format(getServerTime());
    }

    /**
     * Server time is the last synced server time plus the local time elapsed since
     * GameData.startTime. If sync said 12:00:00 and 5 minutes passed locally, this returns
     * 12:05:00.
     */
    static Date getServerTime() {
        // Device milliseconds elapsed since GameData.startTime; changing the device clock in
        // between shifts the estimate by the same amount.
        long diff = new Date().getTime() - GameData.startTime.getTime();

        Calendar cal = Calendar.getInstance();
        // The Calendar step only turns lastSyncDate into epoch milliseconds; no field arithmetic
        // is done on it.
        cal.setTime(GameData.lastSyncDate);

        Date serverTime = new Date(cal.getTimeInMillis() + diff);
        return serverTime;
    }

    static String formatLocalNow() {
        return getDateFormat().format(new Date());
    }

    /**
     * Every formatter and parser here goes through this one instance, so display strings and
     * parsed server values share the same pattern, locale and time zone.
     */
    static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public static Date parseDate(String value) {
        Date date;
        try {
            // Parsing must match the pattern down to the seconds; a value with only the date part
            // fails, and the method returns null instead of throwing.
            date = AppUtils.getDateFormat().parse(value);
        } catch (ParseException e) {
            date = null;
        }

        return date;
    }

    /**
     * Built with the device's default locale and time zone, so formatted and parsed values are
     * read as local wall-clock time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Screens below the large size class leave screenSizeClass at -1, so detection runs again on
     * every call and both checks return false.
     */
    public static boolean isLargeScreen() {
        if (GameData.screenSizeClass == -1)
            detectScreenSize();

        return GameData.screenSizeClass == 2;
    }

    /**
     * Only large configurations are classified, so "normal" here means a large-size screen under
     * the 6.9-inch cutoff, not Android's normal size bucket.
     */
    public static boolean isNormalScreen() {
        if (GameData.screenSizeClass == -1)
            detectScreenSize();

        return GameData.screenSizeClass == 1;
    }

    /**
     * Walks the tree depth-first. A TextInputLayout gets the font on itself and its EditText only;
     * its children are not visited, so no reshaping or size scaling reaches them.
     */
    public static void applyFontsToGroup(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextInputLayout) {
                EditText txtInput = ((TextInputLayout) child).getEditText();

                txtInput.setTypeface(App.persianFont);
                ((TextInputLayout) child).setTypeface(App.persianFont);

            } else if (child instanceof ViewGroup)
                applyFontsToGroup((ViewGroup) child);
            else
                applyFonts(child);
        }
    }

    public static void applyFonts(View view) {
        // EditText and Button are TextView subclasses, so they also take this branch and get the
        // reshaping and scaling below.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(App.persianFont);
            textView.setText(PersianText.reshape(String.valueOf(textView.getText())));
            if (textView.getHint() != null)
                textView.setHint(PersianText.reshape(String.valueOf(textView.getHint())));

            // Only a string made entirely of ASCII Latin letters switches to Roboto: "Score" does,
            // while "Score 5", Persian text or empty text keep the Persian font.
            if (String.valueOf(textView.getText()).matches("[A-Za-z]+"))
                textView.setTypeface(App.robotoFont);


            // Scaling multiplies the current pixel size, so repeated calls compound: a 20 px view
            // becomes 28 px on a normal-class screen, and 39.2 px if run again. Unclassified
            // screens return before any resizing.
            float ratio = 1.4f;
            float textSize = textView.getTextSize();

            if (isLargeScreen()) {

                ratio = 1.8f;

            } else if (!isNormalScreen()) return;

            // The spinner ignores its layout size and starts from 10 dp, ending at 14 dp on
            // normal-class and 18 dp on large-class screens; the chat title keeps its layout size.
            if (view.getId() == R.id.txtSpinner)
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, App.getContext().getResources().getDisplayMetrics());
            else if (view.getId() == R.id.txtChatTitle) return;


            float size = textSize * ratio;

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);


        } else if (view instanceof EditText) {
            EditText txtInput = (EditText) view;
            txtInput.setTypeface(App.persianFont);
            txtInput.setText(PersianText.reshape(txtInput.getText().toString()));

        } else if (view instanceof Button) {
            Button btnInput = (Button) view;
            btnInput.setTypeface(App.persianFont);
            btnInput.setText(PersianText.reshape((String) btnInput.getText()));
        }
    }

    public static Bitmap decodeBase64Bitmap(String value) {
        // Drops everything up to the first comma, so a "data:image/png;base64," prefix is removed;
        // without a comma, indexOf gives -1 and the whole string is decoded. BitmapFactory returns
        // null when the bytes are not an image it can decode.
        value = value.substring(value.indexOf(",") + 1);
        byte[] decodedString = Base64.decode(value, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }


    // Only large screens are classified: 2 for a diagonal of 6.9 inches or more, otherwise 1
    private static void detectScreenSize() {
        // The mask keeps only the size bits; the size constants rise from small to xlarge, so the
        // test below admits large and xlarge layouts.
        int screenLayout = App.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;


        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {

            DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
            float x = 0;
            float y = 0;

            // Pixels divided by dots per inch give physical inches per axis. Example: 1080 by 1920
            // px at 320 dpi gives 3.375 and 6 inches, a diagonal of about 6.88, so class 1.
            x = metrics.widthPixels / metrics.xdpi;
            y = metrics.heightPixels / metrics.ydpi;

            double diagonalInches = Math.sqrt((x * x) + (y * y));

            if (diagonalInches >= 6.9)
                GameData.screenSizeClass = 2;
            else GameData.screenSizeClass = 1;
        }
    }

    public static void showAlert(Context context, String message) {
        showStyledAlert(context, message, false);
    }

    public static void showBlueAlert(Context context, String message) {
        showStyledAlert(context, message, true);
    }

    /**
     * Builds a new Dialog on each call and returns nothing, so callers cannot dismiss it
     * themselves.
     */
    private static void showStyledAlert(Context context, String message, boolean blue) {
        Dialog dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView. The transparent window
        // background lets the layout's own image act as the visible frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_alert);

        if (blue) {
            dialog.findViewById(R.id.imgBackground).setBackgroundResource(R.drawable.bg_alert_blue);
        }

        ViewGroup viewGroup = dialog.findViewById(R.id.relativeLayout);
        // Runs before the message is set, so the font pass sees the layout's placeholder text, and
        // the message set next is only reshaped.
        AppUtils.applyFontsToGroup(viewGroup);

        ((TextView) dialog.findViewById(R.id.txtMessage)).setText(PersianText.reshape(message));

        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns a non-cancelable dialog, so back presses and outside touches don't close it; the
     * caller must dismiss it. Five balls animate one after another in a loop.
     */
    public static Dialog showProgressDialog(Context context, String message) {

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_progress);
        dialog.setCancelable(false);


        final ImageView imgBall1 = dialog.findViewById(R.id.imgBall1);
        final ImageView imgBall2 = dialog.findViewById(R.id.imgBall2);
        final ImageView imgBall3 = dialog.findViewById(R.id.imgBall3);
        final ImageView imgBall4 = dialog.findViewById(R.id.imgBall4);
        final ImageView imgBall5 = dialog.findViewById(R.id.imgBall5);

        imgBall1.clearAnimation();
        imgBall2.clearAnimation();
        imgBall3.clearAnimation();
        imgBall4.clearAnimation();
        imgBall5.clearAnimation();

        Animation animBall1 = AnimationUtils.loadAnimation(context, R.anim.ball1);
        imgBall1.startAnimation(animBall1);

        // Each ball needs its own Animation instance, because a listener belongs to the Animation
        // object and one shared instance could carry only one listener.
        final Animation animBall2 = AnimationUtils.loadAnimation(context, R.anim.ball1);
        final Animation animBall3 = AnimationUtils.loadAnimation(context, R.anim.ball1);
        final Animation animBall4 = AnimationUtils.loadAnimation(context, R.anim.ball1);
        final Animation animBall5 = AnimationUtils.loadAnimation(context, R.anim.ball1);


        animBall1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each end starts the next ball, 1 through 5, and ball 5's end restarts ball 1,
                // closing the cycle.
                imgBall2.startAnimation(animBall2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animBall2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgBall3.startAnimation(animBall3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animBall3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgBall4.startAnimation(animBall4);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animBall4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgBall5.startAnimation(animBall5);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animBall5.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgBall1.startAnimation(animBall1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Doubles a fixed pixel width, e.g. 60 to 120, and only on large-class screens; a null button
     * is ignored.
     */
    public static void doubleButtonWidth(ImageButton btn) {
        if (btn == null) return;

        if (!AppUtils.isLargeScreen()) return;

        ViewGroup.LayoutParams params = btn.getLayoutParams();
        int size = params.width;

        // Changes the button's existing LayoutParams object in place; it is not passed back
        // through setLayoutParams.
        params.width = size * 2;
    }

    public static boolean isOnline(Context context) {
        // With a null context the application context is used, and no alert can be shown.
        ConnectivityManager cm =
                (ConnectivityManager) (context != null ? context.getSystemService(Context.CONNECTIVITY_SERVICE) : App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));

        boolean result = false;
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null)
                result = netInfo.isConnected();

            // result is true here only when netInfo was non-null, so the short-circuit keeps this
            // call from touching null.
            if (result && !netInfo.isAvailable())
                result = false;
        }

        // The offline alert appears only when the caller passed a context; the return value is the
        // same either way.
        if (!result && context != null)
            showAlert(context, "اینترنت وصل نیست!");

        return result;
    }
}
