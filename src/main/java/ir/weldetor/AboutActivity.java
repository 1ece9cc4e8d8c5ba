package ir.weldetor;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Static about screen, opened from the settings panel.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));
    }
}
