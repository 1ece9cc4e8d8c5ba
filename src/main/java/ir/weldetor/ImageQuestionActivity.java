/*
 * Lets the user crop a square image and turn it into an image question, either by blurring it and
 * marking one spot with a circle, or by placing four lettered balls on it. The cropper's result
 * arrives in onActivityResult, which sets sourceBitmap; every slider, touch and redraw step reads
 * that field and does nothing until it is set. Each overlay is drawn on a fresh copy of the base
 * image and shown in imageView. Saving copies what the view shows into the static bitmaps, so the
 * caller reads them after RESULT_OK and a later launch of this screen reloads them.
 */
package ir.weldetor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import ir.weldetor.objects.QuestionType;
import jp.wasabeef.blurry.Blurry;

public class ImageQuestionActivity extends BaseActivity {

    /**
     * Static, so these outlive the activity: the caller reads them after RESULT_OK, and initViews
     * shows them again when the screen is opened once more.
     */
    public static Bitmap originalBitmap;
    /**
     * The 500x500 copy of the view's drawing cache taken on save; a non-null value on creation
     * means an earlier save exists and is shown again.
     */
    public static Bitmap resultBitmap;
    /**
     * The ball image with shuffled labels, built by drawBallOverlay and scaled to the output size
     * on save.
     */
    public static Bitmap answerBitmap;
    public static String[] choiceLabels = new String[4];
    /**
     * Bitmap-pixel centres of balls A to D by index; a null slot means that ball has not been
     * placed yet.
     */
    static Point[] choicePoints;
    Bitmap sourceBitmap;
    /**
     * What the blur slider last showed, the circle's base while the blur is not 0.
     */
    Bitmap blurredBitmap;
    ImageView imageView;
    ImageButton saveButton;

    SeekBar blurSeekBar;
    SeekBar circleSeekBar;
    SeekBar ballSeekBar;
    /**
     * Bitmap-pixel centre of the circle; null means no circle has been placed, so
     * drawCircleOverlay draws only the base image.
     */
    Point touchPoint;
    int minCircleRadius = 50;
    int minBallRadius = 30;
    /**
     * The last accepted ball radius, which the ball slider falls back to when a new radius would
     * make balls overlap.
     */
    int ballRadius = minBallRadius;

    /**
     * Size of every saved bitmap, also requested from the cropper so a fresh crop comes back at
     * this size.
     */
    int outputWidth = 500;
    int outputHeight = 500;

    boolean editMode;
    QuestionType questionType;
    /**
     * Which ball (0 to 3, A to D) the next touch places; it starts at 0 until a radio button is
     * checked.
     */
    int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imagequestion);
        setupLayout((ViewGroup)findViewById(R.id.relativeLayout));

        editMode = getIntent().getBooleanExtra("Edit", false);
        questionType = (QuestionType)getIntent().getSerializableExtra("Type");

        initViews();

        saveButton = (ImageButton) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving needs an image picked and something shown in the view, otherwise an alert
                // is shown and nothing is saved.
                if(sourceBitmap==null || imageView.getDrawable()==null){
                    AppUtils.showAlert(context, "\u0647\u0646\u0648\u0632 \u062a\u0635\u0648\u06cc\u0631 \u0631\u0627 \u062f\u0631\u0633\u062a \u0646\u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f!");
                    return;
                }
                // A ball question can only be saved once all four slots hold a point.
                if(questionType== QuestionType.GuessTheBall){
                    for (Point item: choicePoints) {
                        if(item==null){
                            AppUtils.showAlert(context, "\u062a\u0645\u0627\u0645 \u062a\u0648\u067e\u0647\u0627 \u0631\u0627 \u0642\u0631\u0627\u0631 \u0646\u062f\u0627\u062f\u0647 \u0627\u06cc\u062f!");
                            return;
                        }
                    }
                }

                // The unblurred, unmarked image is kept so that reopening this screen can draw
                // overlays on it again.
                originalBitmap = sourceBitmap;
                // The drawing cache holds the view as rendered, blur and overlays included;
                // scaling it to 500x500 with filtering off gives the saved question image.
                resultBitmap = Bitmap.createScaledBitmap(imageView.getDrawingCache(true), outputWidth, outputHeight, false);
                if(answerBitmap!=null)
                    answerBitmap = Bitmap.createScaledBitmap(answerBitmap, outputWidth, outputHeight, false);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        ImageButton btnCancel = (ImageButton) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageButton btnSelectImage = (ImageButton) findViewById(R.id.btnSelectImage);
        btnSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop is locked to a 1:1 ratio and resized exactly to outputWidth by
                // outputHeight; the result comes back in onActivityResult.
                CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1).setActivityTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u062a\u0635\u0648\u06cc\u0631").setCropMenuCropButtonTitle("\u0628\u0631\u0634")
                        .setRequestedSize(outputWidth, outputHeight, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                        .start((Activity)context);
            }
        });
    }

    private void initViews(){
        // The header height follows the screen width, e.g. a width of 1080 gives 1080 / 7.94 = 136
        // pixels.
        int headerHeight = (int) (screenWidth / 7.94);
        ((RelativeLayout)findViewById(R.id.relativeHeader)).getLayoutParams().height = headerHeight;

        imageView = (ImageView) findViewById(R.id.imgQuestionImage);
        // A result from an earlier save is shown again with its original as the overlay base.
        if(resultBitmap!=null) {
            sourceBitmap = originalBitmap;
            imageView.setImageBitmap(resultBitmap);
        }
        // Saved ball positions are kept only together with a saved result; otherwise the four
        // slots start empty.
        if (resultBitmap == null || choicePoints == null) {
            choicePoints = new Point[4];
        }
        // Needed so the save button can read the rendered view through getDrawingCache.
        imageView.setDrawingCacheEnabled(true);

        blurSeekBar = (SeekBar) findViewById(R.id.seekBlur);
        blurSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // SeekBar.getThumb exists only from API 16, so older devices get just a tinted track.
        if (Build.VERSION.SDK_INT >= 16)
            blurSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        circleSeekBar = (SeekBar) findViewById(R.id.seekCircle);
        circleSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= 16)
            circleSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The circle slider starts at its minimum radius of 50.
        circleSeekBar.setProgress(minCircleRadius);

        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (sourceBitmap == null)
                    return;
                int progress = blurSeekBar.getProgress();
                // A blur of 0 shows the source image itself; any other value is passed to Blurry
                // as the blur radius, with the image sampled down by 2.
                if (progress == 0)
                    imageView.setImageBitmap(sourceBitmap);
                else
                    Blurry
                            .with(ImageQuestionActivity.this).radius(progress).sampling(2).from(sourceBitmap)
                            .into((ImageView)findViewById(R.id.imgQuestionImage));
                // A placed circle is drawn again over the new blur.
                blurredBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                // The circle is redrawn only when one has been placed, so moving the blur slider
                // alone never adds a mark.
                if (touchPoint != null)
                    drawCircleOverlay();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        circleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (sourceBitmap == null)
                    return;
                // Raising a value below 50 back to 50 fires this listener again, so the reset
                // button's setProgress(0) ends at a radius of 50.
                if(circleSeekBar.getProgress()<minCircleRadius)
                    circleSeekBar.setProgress(minCircleRadius);
                // Redraws on every change, even with no circle placed, which shows the base image
                // alone.
                drawCircleOverlay();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        if(questionType== QuestionType.GuessThePlayer){
            findViewById(R.id.linearGuessPlayer).setVisibility(View.VISIBLE);
            findViewById(R.id.linearGuessBall).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.linearGuessPlayer).setVisibility(View.GONE);
            findViewById(R.id.linearGuessBall).setVisibility(View.VISIBLE);
        }
        ballSeekBar = (SeekBar) findViewById(R.id.seekBall);
        ballSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= 16)
            ballSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ballSeekBar.setProgress(minBallRadius);
        ballSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (sourceBitmap == null)
                    return;
                if(choicePoints!=null){
                    // refuse a radius at which two placed balls would overlap
                    boolean collision = false;
                    // Two balls count as overlapping when their centres are closer than 3.5 times
                    // the radius, e.g. a radius of 40 needs 140 pixels between them.
                    int thresh = (int) (ballSeekBar.getProgress()*3.5);
                    // Checks each pair of placed balls once; the inner loop starts after the outer
                    // index, so no pair is compared twice and no ball with itself.
                    for (int index = 0; index < choicePoints.length; index++) {
                        int newIndex = index + 1;
                        for (int nIndex = newIndex; nIndex < choicePoints.length; nIndex++) {
                            Point current = choicePoints[index];
                            Point newPoint = choicePoints[nIndex];
                            if(current!=null && newPoint!=null){
                                double distance = Math.pow(Math.pow(current.x - newPoint.x, 2) + Math.pow(current.y - newPoint.y, 2), 0.5);
                                if (distance < thresh) {
                                    collision = true;
                                    break;
                                }
                            }
                        }
                        if(collision)
                            break;
                    }
                    // On overlap the slider is put back to the last accepted radius and nothing is
                    // redrawn.
                    if(collision){
                        ballSeekBar.setProgress(ballRadius);
                        return;
                    }
                }
                ballRadius = ballSeekBar.getProgress();
                // Values below 30 are raised to 30, both on the slider and in ballRadius.
                if(ballRadius < minBallRadius) {
                    ballSeekBar.setProgress(minBallRadius);
                    ballRadius = minBallRadius;
                }
                drawBallOverlay();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.btnResetImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting clears only the marks of the current question type, then shows the
                // plain source image again.
                if(questionType== QuestionType.GuessThePlayer) {
                    touchPoint = null;
                    blurSeekBar.setProgress(0);
                    // The circle listener raises this 0 back to the minimum radius of 50.
                    circleSeekBar.setProgress(0);
                }
                else if(questionType== QuestionType.GuessTheBall){
                    choicePoints = new Point[4];
                    // The ball listener raises this 0 back to the minimum radius of 30.
                    ballSeekBar.setProgress(0);
                }
                imageView.setImageBitmap(sourceBitmap);
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(sourceBitmap==null)
                    return false;

                // map the touch position to bitmap coordinates
                Matrix inverse = new Matrix();
                // The inverse of the image matrix undoes the view's scaling and offset, so the
                // touch becomes a pixel position in the shown bitmap, which is where the overlays
                // are drawn.
                imageView.getImageMatrix().invert(inverse);
                float[] touchCoords = new float[] { event.getX(), event.getY() };
                inverse.mapPoints(touchCoords);
                float xTouch = touchCoords[0];
                float yTouch = touchCoords[1];
                if(questionType== QuestionType.GuessThePlayer) {
                    // Each touch moves the single circle to the new spot.
                    touchPoint = new Point((int) xTouch, (int) yTouch);
                    drawCircleOverlay();
                }
                else if(questionType== QuestionType.GuessTheBall){
                    boolean collision = false;
                    // Uses the same 3.5-times-radius distance as the ball slider, but against the
                    // touched point.
                    int thresh = (int) (ballSeekBar.getProgress()*3.5);
                    for (int index = 0; index < choicePoints.length; index++) {
                        // The ball being moved is skipped, so it can be placed anywhere near its
                        // own old spot.
                        if(index==selectedIndex)
                            continue;
                        Point current = choicePoints[index];
                        if(current!=null){
                            double distance = Math.pow(Math.pow(current.x - xTouch, 2) + Math.pow(current.y - yTouch, 2), 0.5);
                            if (distance < thresh) {
                                collision = true;
                                break;
                            }
                        }
                    }
                    // Returning false for a down event that lands too close leaves the gesture
                    // unconsumed, so its later move events do not reach this listener.
                    if(collision)
                        return false;
                    // The touch places or moves only the ball chosen by the radio buttons.
                    choicePoints[selectedIndex] = new Point((int) xTouch, (int) yTouch);
                    drawBallOverlay();
                }
                return true;
            }
        });

        ((RadioGroup)findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the four radio buttons to ball slots 0 to 3; any other id leaves the
                // selection unchanged.
                switch (i){
                    case R.id.radioA:
                        selectedIndex = 0;
                        break;
                    case R.id.radioB:
                        selectedIndex = 1;
                        break;
                    case R.id.radioC:
                        selectedIndex = 2;
                        break;
                    case R.id.radioD:
                        selectedIndex = 3;
                        break;
                }
            }
        });
    }

    /**
     * Shows the base image with the circle on top, the base being the source while the blur is 0
     * and the last blurred image otherwise.
     */
    private void drawCircleOverlay(){
        int radius = circleSeekBar.getProgress();
        Bitmap bitmap = blurSeekBar.getProgress() == 0 ? sourceBitmap : blurredBitmap;

        Paint handleColor = new Paint();
        handleColor.setColor(Color.BLACK);
        handleColor.setAntiAlias(true);
        handleColor.setStrokeWidth(2);
        Paint circleBorder = new Paint();
        circleBorder.setColor(Color.WHITE);
        circleBorder.setAntiAlias(true);
        circleBorder.setStrokeWidth(2);
        circleBorder.setStyle(Paint.Style.STROKE);
        Paint textColor = new Paint();
        textColor.setColor(Color.WHITE);
        textColor.setTextSize(100);
        textColor.setAntiAlias(true);
        textColor.setTextAlign(Paint.Align.CENTER);

        // Drawing on a fresh copy each time means the previous circle never stays in the image.
        Bitmap bitmapAlpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvasAlpha = new Canvas(bitmapAlpha);
        canvasAlpha.drawBitmap(bitmap, 0, 0, null);
        if(touchPoint!=null) {
            // A filled black disc hides the spot, then a white outline is drawn over its edge.
            canvasAlpha.drawCircle(touchPoint.x, touchPoint.y, radius, handleColor);
            canvasAlpha.drawCircle(touchPoint.x, touchPoint.y, radius, circleBorder);
            // Text drawn centre-aligned with its baseline 35 pixels below the centre, so the
            // 100-pixel mark sits roughly in the middle of the disc.
            canvasAlpha.drawText("?", touchPoint.x, touchPoint.y + 35, textColor);
        }

        Drawable newImage = new BitmapDrawable(getResources(), bitmapAlpha);
        imageView.setImageDrawable(newImage);
    }

    /**
     * Draws the placed balls twice: once labelled A to D by slot for the view, and once with the
     * labels shuffled into answerBitmap.
     */
    private void drawBallOverlay(){
        int radius = ballSeekBar.getProgress();
        Bitmap bitmap = sourceBitmap;

        Paint handleColor = new Paint();
        handleColor.setColor(Color.WHITE);
        handleColor.setAntiAlias(true);
        handleColor.setStrokeWidth(2);
        Paint circleBorder = new Paint();
        circleBorder.setColor(Color.BLACK);
        circleBorder.setAntiAlias(true);
        circleBorder.setStrokeWidth(2);
        circleBorder.setStyle(Paint.Style.STROKE);
        Paint textColor = new Paint();
        textColor.setColor(Color.BLACK);
        textColor.setTextSize(40);
        textColor.setAntiAlias(true);
        textColor.setTextAlign(Paint.Align.CENTER);

        Bitmap bitmapAlpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvasAlpha = new Canvas(bitmapAlpha);
        canvasAlpha.drawBitmap(bitmap, 0, 0, null);

        if(choiceLabels==null)
            choiceLabels = new String[4];
        // Labels are reset before drawing, so the view always shows slot 0 as A through slot 3 as
        // D, whatever the last shuffle left behind.
        choiceLabels[0] = "A";
        choiceLabels[1] = "B";
        choiceLabels[2] = "C";
        choiceLabels[3] = "D";
        for (int index = 0; index < choicePoints.length; index++) {
            Point current = choicePoints[index];
            if(current!=null){
                canvasAlpha.drawCircle(current.x, current.y, radius, handleColor);
                canvasAlpha.drawCircle(current.x, current.y, radius, circleBorder);
                // Baseline 12 pixels below the centre, so the 40-pixel letter sits roughly in the
                // middle of the ball.
                canvasAlpha.drawText(choiceLabels[index], current.x, current.y + 12, textColor);
            }
        }

        Drawable newImage = new BitmapDrawable(getResources(), bitmapAlpha);
        imageView.setImageDrawable(newImage);

        // shuffle the labels for the answer image
        Random rand = new Random();
        ArrayList<String> labelTempList = new ArrayList<>();
        labelTempList.add(choiceLabels[0]);
        labelTempList.add(choiceLabels[1]);
        labelTempList.add(choiceLabels[2]);
        labelTempList.add(choiceLabels[3]);
        ArrayList<String> labelList = new ArrayList<>();
        // Draws each label once, without putting it back: e.g. from [A,B,C,D] index 2 gives C,
        // then from [A,B,D] index 0 gives A, and so on until the list is empty.
        for (int i = 1; i <= 4; i++){
            int index = rand.nextInt(labelTempList.size());
            labelList.add(labelTempList.get(index));
            labelTempList.remove(index);
        }

        // The shuffled order is written back to the static labels, so after a draw they match the
        // labels in answerBitmap.
        choiceLabels[0] = labelList.get(0);
        choiceLabels[1] = labelList.get(1);
        choiceLabels[2] = labelList.get(2);
        choiceLabels[3] = labelList.get(3);

        Bitmap newBitmapAlpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas newCanvasAlpha = new Canvas(newBitmapAlpha);
        newCanvasAlpha.drawBitmap(bitmap, 0, 0, null);
        for (int index = 0; index < choicePoints.length; index++) {
            Point current = choicePoints[index];
            if(current!=null){
                newCanvasAlpha.drawCircle(current.x, current.y, radius, handleColor);
                newCanvasAlpha.drawCircle(current.x, current.y, radius, circleBorder);
                newCanvasAlpha.drawText(choiceLabels[index], current.x, current.y + 12, textColor);
            }
        }

        // Each redraw shuffles again and replaces the answer image.
        answerBitmap = newBitmapAlpha;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cropper's request code is handled; a failed crop is otherwise ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    final InputStream inputStream = getContentResolver().openInputStream(resultUri);
                    // A new image starts over: the blur is 0, both radii are at their minimums and
                    // all ball slots are empty.
                    sourceBitmap = BitmapFactory.decodeStream(inputStream);
                    blurSeekBar.setProgress(0);
                    circleSeekBar.setProgress(minCircleRadius);
                    ballSeekBar.setProgress(minBallRadius);
                    // The balls placed on the previous image are placed anew on this one.
                    choicePoints = new Point[4];
                    imageView.setImageBitmap(sourceBitmap);
                    inputStream.close();
                } catch (IOException e) {
                    // On a read failure the previous image and settings stay as they were.
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }
}
