// Stands in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper), which no
// registry serves: a small replacement written from the callers of CropImage. It asks for an image
// (ACTION_GET_CONTENT), shows it with the crop frame and, on the crop button, saves the centre crop of
// the requested aspect ratio (and size) in the cache dir and returns its Uri with RESULT_OK. Its view is
// built in code.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 200;

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent options = getIntent();
        if (options.hasExtra("activityTitle")) {
            setTitle(options.getCharSequenceExtra("activityTitle"));
        }
        cropImageView = new CropImageView(this);
        if (options.getBooleanExtra("fixAspectRatio", false)) {
            cropImageView.setAspectRatio(options.getIntExtra("aspectX", 1), options.getIntExtra("aspectY", 1));
        }
        cropImageView.setCropShape((CropImageView.CropShape) options.getSerializableExtra("cropShape"));
        cropImageView.setGuidelines((CropImageView.Guidelines) options.getSerializableExtra("guidelines"));

        Button cropButton = new Button(this);
        CharSequence cropTitle = options.getCharSequenceExtra("cropButtonTitle");
        cropButton.setText(cropTitle == null ? "Crop" : cropTitle);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropImageView.getDrawable() == null) {
                    return;
                }
                try {
                    // The frame here stays fixed at the centre, so this is always the centred
                    // crop; the library lets the user move and resize the frame first.
                    Bitmap cropped = cropImageView.getCroppedImage(options.getIntExtra("reqWidth", 0),
                            options.getIntExtra("reqHeight", 0),
                            (CropImageView.RequestSizeOptions) options.getSerializableExtra("reqOptions"));
                    File file = File.createTempFile("cropped", ".jpg", getCacheDir());
                    FileOutputStream out = new FileOutputStream(file);
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    finishWith(RESULT_OK, Uri.fromFile(file), null);
                } catch (IOException e) {
                    finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
                }
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        if (savedInstanceState == null) {
            // Only the system image picker opens here, while the library's own activity offers a
            // chooser that includes the camera.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finishWith(RESULT_CANCELED, null, null);
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            Bitmap picked = BitmapFactory.decodeStream(in);
            in.close();
            if (picked == null) {
                throw new IOException("Not an image: " + data.getData());
            }
            cropImageView.setImageBitmap(picked);
        } catch (IOException e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void finishWith(int resultCode, Uri uri, Exception error) {
        // The answer goes in plain uri and error extras, which CropImage.getActivityResult reads,
        // not in the library's parcelled result extra.
        setResult(resultCode, new Intent().putExtra("uri", uri).putExtra("error", error));
        finish();
    }
}
