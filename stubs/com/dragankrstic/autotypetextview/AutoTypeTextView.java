// Stands in for com.dragankrstic.autotypetextview.AutoTypeTextView, which no registry serves: a small
// replacement written from MainActivity. A TextView that types its text letter by letter with a Handler.
package com.dragankrstic.autotypetextview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoTypeTextView extends TextView {

    private static final long LETTER_DELAY_MILLIS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String textToType = "";
    private int typedLength;
    private final Runnable typeLetter = new Runnable() {
        @Override
        public void run() {
            setText(textToType.substring(0, ++typedLength));
            if (typedLength < textToType.length()) {
                handler.postDelayed(this, LETTER_DELAY_MILLIS);
            }
        }
    };

    public AutoTypeTextView(Context context) {
        super(context);
    }

    public AutoTypeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Clears the view and types text into it; a new call stops the typing of the last one. */
    public void setTextAutoTyping(String text) {
        handler.removeCallbacks(typeLetter);
        textToType = text == null ? "" : text;
        typedLength = 0;
        setText("");
        if (!textToType.isEmpty()) {
            handler.postDelayed(typeLetter, LETTER_DELAY_MILLIS);
        }
    }
}
