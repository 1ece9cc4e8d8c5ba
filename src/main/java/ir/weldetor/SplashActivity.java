/*
 * Splash screen that loads sound effects, decodes the full background image and runs a timed set
 * of animations before handing off to MainActivity. All views are sized from the inherited screen
 * dimensions. Every delayed action runs through one Handler: the lights sound at 200 ms, the
 * cheers sound at 1000 ms, and the switch to MainActivity at 4000 ms, which matches the 4-second
 * progress bar. onDestroy cancels any pending Handler callbacks and recycles the background
 * bitmap.
 */
package ir.weldetor;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class SplashActivity extends BaseActivity {

    Bitmap splashBitmap;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Load sound effects
        SoundManager.loadSounds();

        // Load full screen background
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of 1 decodes the image at full resolution with no downscaling. The
        // bitmap is kept in a field so that onDestroy can recycle it.
        options.inSampleSize = 1;
        splashBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_splash, options);
        ImageView imgSplash = (ImageView) findViewById(R.id.imgSplash);
        imgSplash.setImageBitmap(splashBitmap);
        // The background starts half visible and reaches full opacity at 2800 ms (300 offset plus
        // 2500 duration); fillAfter keeps that final opacity after the animation ends.
        AlphaAnimation fadeInAnim = new AlphaAnimation(0.5f, 1.0f);
        fadeInAnim.setDuration(2500);
        fadeInAnim.setStartOffset(300);
        fadeInAnim.setFillAfter(true);
        imgSplash.startAnimation(fadeInAnim);

        // Load lights
        ImageView imgLight;
        // setup dimension
        double lightSize = 0.75;
        int lightWidth = (int) (screenWidth * lightSize);
        // Lights are 75% of the screen width, with a height of 80% of that width; on a
        // 1080-pixel-wide screen that is 810 × 648.
        int lightHeight = (int) (lightWidth * 0.8);
        // right lights
        imgLight = (ImageView) findViewById(R.id.imgLightsRightOff);
        imgLight.getLayoutParams().width = lightWidth;
        imgLight.getLayoutParams().height = lightHeight;
        imgLight.setImageResource(R.drawable.lights_right_off);
        imgLight = (ImageView) findViewById(R.id.imgLightsRightOn);
        imgLight.getLayoutParams().width = lightWidth;
        imgLight.getLayoutParams().height = lightHeight;
        imgLight.setImageResource(R.drawable.lights_right_on);
        // Only the On views animate. The right lights fade to 75% opacity between 200 and 2000 ms,
        // the left lights fade to 65% between 500 and 3000 ms, and the Off views keep their normal
        // opacity throughout.
        fadeInAnim = new AlphaAnimation(0.0f, 0.75f);
        fadeInAnim.setDuration(1800);
        fadeInAnim.setStartOffset(200);
        fadeInAnim.setFillAfter(true);
        imgLight.startAnimation(fadeInAnim);
        // left lights (mirrored right images)
        imgLight = (ImageView) findViewById(R.id.imgLightsLeftOff);
        imgLight.getLayoutParams().width = lightWidth;
        imgLight.getLayoutParams().height = lightHeight;
        imgLight.setImageResource(R.drawable.lights_right_off);
        // setScaleX(-1) flips the right-side image horizontally so it can serve as the left
        // lights.
        imgLight.setScaleX(-1);
        imgLight = (ImageView) findViewById(R.id.imgLightsLeftOn);
        imgLight.getLayoutParams().width = lightWidth;
        imgLight.getLayoutParams().height = lightHeight;
        imgLight.setImageResource(R.drawable.lights_right_on);
        imgLight.setScaleX(-1);
        fadeInAnim = new AlphaAnimation(0.0f, 0.65f);
        fadeInAnim.setDuration(2500);
        fadeInAnim.setStartOffset(500);
        fadeInAnim.setFillAfter(true);
        imgLight.startAnimation(fadeInAnim);

        // Fans
        double fansHeight = 0.6;
        ImageView imgFans = (ImageView) findViewById(R.id.imgFans);
        imgFans.getLayoutParams().width = screenWidth;
        // The fans span the full width, with a height of 60% of it; a 1080-pixel-wide screen gives
        // 648.
        imgFans.getLayoutParams().height = (int) (screenWidth * fansHeight);
        imgFans.setImageResource(R.drawable.fans);
        // Y runs from 1 to 0 of the view's own height, so the fans start one full height below
        // their place and bounce up into position between 1000 and 3000 ms.
        TranslateAnimation animBounce = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
        animBounce.setDuration(2000);
        animBounce.setStartOffset(1000);
        animBounce.setFillAfter(true);
        animBounce.setInterpolator(new BounceInterpolator());
        imgFans.startAnimation(animBounce);

        // Logo
        ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
        // The logo is a square 70% of the screen width, 756 pixels on a 1080-pixel-wide screen.
        imgLogo.getLayoutParams().width = (int) (screenWidth * 0.7);
        imgLogo.getLayoutParams().height = (int) (screenWidth * 0.7);
        imgLogo.setImageResource(R.drawable.logo);
        // custom margin based on screen
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgLogo.getLayoutParams();
        // The top margin is one fifth of the screen height, 384 on a 1920-pixel-tall screen.
        // Calling setLayoutParams again makes the view lay out with the new margin.
        params.topMargin = screenHeight / 5;
        imgLogo.setLayoutParams(params);
        // fade it in with animation
        AlphaAnimation fadeInAnimLogo = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimLogo.setDuration(1500);
        fadeInAnimLogo.setStartOffset(2000);
        fadeInAnimLogo.setFillAfter(true);
        imgLogo.startAnimation(fadeInAnimLogo);

        // Loading progressbar
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressLoading);
        // The progress property animates from 0 to 100 linearly over 4000 ms, the same delay as
        // the hand-off, so the bar fills just as MainActivity opens.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnimator.setDuration(4000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();

        ViewGroup mainView = (ViewGroup) findViewById(R.id.relativeLayout);
        setupLayout(mainView);

        // Lights sound effect
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SoundManager.playSound(SoundManager.Sound.Lights);
            }
        }, 200);
        // Cheers sound effect
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SoundManager.playSound(SoundManager.Sound.Cheers);
            }
        }, 1000);

        // Open main activity
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // finish() removes the splash after MainActivity starts, so Back from MainActivity
                // does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 4000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so leaving the splash early keeps the
        // sounds and the 4000 ms hand-off from running later.
        handler.removeCallbacksAndMessages(null);
        if (splashBitmap != null) {
            // recycle frees the bitmap's pixel memory at once, and the field is cleared so the
            // bitmap is not used again.
            splashBitmap.recycle();
            splashBitmap = null;
        }
    }
}
