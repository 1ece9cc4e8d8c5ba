// Stands in for the Leonids particle system (com.plattysoft.leonids.ParticleSystem), which no registry
// serves: a small replacement with only the members that MainActivity.showLevelUpDialog calls. It shoots
// small images (the stars) from the centre of the emitter view over the activity's content view, each
// with its own scale, direction, speed and spin, fades them out at the end of their time and then
// removes them.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.Random;

public class ParticleSystem {

    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    private final Random random = new Random();
    private float minScale = 1, maxScale = 1, minSpeed, maxSpeed, minRotationSpeed, maxRotationSpeed;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    /** The scale range of the particles. */
    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    /** The speed range, in dp per millisecond. */
    public ParticleSystem setSpeedRange(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        return this;
    }

    /** The spin range, in degrees per second. */
    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    /** Each particle fades out over the last milliseconds of its time. */
    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        fadeOutMillis = milliseconds;
        fadeOutInterpolator = interpolator;
        return this;
    }

    /** Shoots count particles (at most maxParticles) at once from the centre of the emitter. */
    public void oneShot(View emitter, int count) {
        final ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        int[] parentLocation = new int[2], emitterLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        emitter.getLocationInWindow(emitterLocation);
        float x = emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f;
        float y = emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f;
        float density = activity.getResources().getDisplayMetrics().density;
        final int n = Math.min(count, maxParticles);
        final ImageView[] particles = new ImageView[n];
        // Per particle: start x, start y, x and y speed (px per ms), spin (degrees per s).
        final float[][] motion = new float[n][];
        for (int i = 0; i < n; i++) {
            ImageView particle = new ImageView(activity);
            particle.setImageResource(drawableRes);
            float scale = minScale + random.nextFloat() * (maxScale - minScale);
            particle.setScaleX(scale);
            particle.setScaleY(scale);
            parent.addView(particle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            double direction = random.nextDouble() * 2 * Math.PI;
            float speed = (minSpeed + random.nextFloat() * (maxSpeed - minSpeed)) * density;
            motion[i] = new float[]{x - particle.getDrawable().getIntrinsicWidth() / 2f,
                    y - particle.getDrawable().getIntrinsicHeight() / 2f,
                    (float) (speed * Math.cos(direction)), (float) (speed * Math.sin(direction)),
                    minRotationSpeed + random.nextFloat() * (maxRotationSpeed - minRotationSpeed)};
            particles[i] = particle;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                float fade = fadeOutMillis <= 0 ? 0 : Math.max(0, t - (timeToLive - fadeOutMillis)) / fadeOutMillis;
                for (int i = 0; i < n; i++) {
                    particles[i].setTranslationX(motion[i][0] + motion[i][2] * t);
                    particles[i].setTranslationY(motion[i][1] + motion[i][3] * t);
                    particles[i].setRotation(motion[i][4] * t / 1000);
                    particles[i].setAlpha(1 - fadeOutInterpolator.getInterpolation(fade));
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (ImageView particle : particles) {
                    parent.removeView(particle);
                }
            }
        });
        animator.start();
    }
}
