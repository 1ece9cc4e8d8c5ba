/*
 * Lets the current player pick a profile picture from server images grouped by type, or crop one
 * of their own, and hands the chosen id back to the calling activity as the photoId result extra.
 * onCreate wires the type buttons, then LoadPhotosTask fills the shared photos map (image id to
 * Badge) off the main thread, with purchase records applied on top. showPhotos renders one type at
 * a time and keeps the choice in selectedPhotoId and selectedIndex. Confirming either finishes at
 * once, buys the image through PurchaseTask, or uploads the cropped bitmap through
 * PhotoUploadTask, and both tasks finish the activity on success. onDestroy recycles the bitmaps
 * held in photos.
 */
package ir.weldetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.client.ads.EventLogger;
import com.client.ads.EventType;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import ir.weldetor.objects.Badge;
import ir.weldetor.objects.Player;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditPhotoActivity extends BaseActivity {

    /**
     * Filled by the background load and read by the UI thread afterwards. Besides server images it
     * can hold the purchase record under userPhotoKey and the cropped image under
     * Integer.MAX_VALUE.
     */
    SparseArray photos = new SparseArray();
    TextView purchaseCountView;
    TextView coinsView;
    List<ImageView> photoViews;
    /**
     * Position of the highlighted tile within the current page's myPhotos and photoViews; -1 when
     * no tile on the page is highlighted.
     */
    int selectedIndex;
    /**
     * Count of every purchase record returned, including records that match no loaded image.
     */
    int itemCount;
    /**
     * The id returned to the caller. It is overwritten by each showPhotos call, by tile clicks and
     * by a successful upload.
     */
    int selectedPhotoId;
    /**
     * The User type value doubles as the key of the take-picture tile and of the purchase record
     * that unlocks own photos.
     */
    int userPhotoKey = Badge.BadgeType.User.getValue();
    /**
     * Oval bitmap from the last successful crop; while non-null, the User page shows it as an
     * extra tile.
     */
    Bitmap croppedBitmap;
    /**
     * Set on confirm and read by PurchaseTask for the price it logs and the type it reports.
     */
    Badge selectedImage;

    /**
     * Runs on a background thread. It keeps only verified images and User-type images, then
     * applies purchase records. It returns null when the reply is not OK or anything throws, and
     * entries put into photos before the failure stay there.
     */
    private SparseArray loadPhotos(Integer playerId) throws IOException {

        try {
            // The player id is appended to the path; onCreate passes 0.
            String result = ApiClient.postWithToken("image/getprofileimages/" + playerId, null);
            JSONObject resultObject = new JSONObject(result);
            boolean ok = resultObject.getString("main_result").contentEquals("OK");

            if(ok) {

                JSONArray messageArr = resultObject.getJSONArray("main_message");
                List<Integer> missingIds = new ArrayList<Integer>();

                for (int i = 0; i < messageArr.length(); i++) {

                    JSONObject object = messageArr.getJSONObject(i);
                    int id = object.getInt("id");
                    int imageType = object.getInt("image_type");

                    // Only the string "1" counts as verified.
                    boolean verified = object.getString("is_verified").contentEquals("1");

                    if(verified || imageType == Badge.BadgeType.User.getValue()) {

                        // A null bitmap queues the id for a batch download in the second pass
                        // below.
                        Bitmap image = ProfileImages.loadProfileImage(id,true);

                        Badge badge = new Badge(id, imageType, image, verified);
                        photos.put(id, badge);

                        if (image == null)
                            missingIds.add(id);
                    }
                }

                // All missing ids are downloaded in one call, then each badge is reloaded. A badge
                // can still end up with a null image if the download did not provide it.
                if(missingIds.size() > 0) {

                    TwoPlayerGameInfoFragment.downloadImages(missingIds, true);

                    for (int i = 0; i < missingIds.size(); i++) {

                        int id = missingIds.get(i);
                        Bitmap image = ProfileImages.loadProfileImage(id,true);

                        Badge badge = (Badge) photos.get(id);
                        badge.setImage(image);
                    }
                }

                // Must run after photos is filled, because it marks purchases on badges it finds
                // there by item id.
                loadPurchasedItems();

                return photos;
            }
            else
                return null;

        } catch(Exception ex) {

            return null;
        }
    }

    /**
     * The result is not used: onPostExecute renders from the photos field, so a partial load still
     * shows whatever was stored.
     */
    private class LoadPhotosTask extends AsyncTask<Integer, Void , SparseArray> {

        @Override
        protected SparseArray doInBackground(Integer... params) {

            try {
                return loadPhotos(params[0]);
            }
            catch(IOException ex){
                return null;
            }
        }

        @Override
        protected void onPostExecute(SparseArray result) {

            // Re-renders the Club page, which setupTypeButtons first drew before any data existed.
            showPhotos(Badge.BadgeType.Club.getValue());
            // purchaseCountView is only assigned in setupTypeButtons, which onCreate calls before
            // starting this task.
            purchaseCountView.setText(String.valueOf(itemCount));
            hideProgress();
        }
    }

    /**
     * params are item id, item type, and 1 to upload croppedBitmap after the purchase. The result
     * is positive on success, -1 when coins are short, and -2 on any other failure.
     */
    private class PurchaseTask extends AsyncTask<Integer, Void , Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {

            try {

                // Runs on the background thread.
                int res = purchaseItem(params[0], params[1]);

                if(res > 0) {

                    // The profile is refetched so GameData.currentPlayer carries the balance after
                    // the charge.
                    Player player = ApiClient.getPlayerProfile(GameData.currentPlayer.getId());

                    // The upload runs whether or not the profile refetch succeeded. Its returned
                    // id becomes the photoId sent back to the caller.
                    if(params[2] == 1)
                        selectedPhotoId = NewQuestionActivity.uploadImage(croppedBitmap, true);

                    if(player != null) {

                        GameData.currentPlayer = player;
                        // The sink event is logged only when the refetch returned a player.
                        EventLogger.logEvent(EventType.Sink, "Coins", selectedImage.getPrice2(), "Avatar", "Avatar_" + params[1]);
                    }

                    return res;
                }
                else
                    return res;
            }
            catch(IOException ex){
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            hideProgress();

            // On success the activity finishes. The verify extra is added only for non-free
            // images, the same rule the confirm button uses.
            if(result > 0) {

                FlurryAgent.logEvent("Purchase_ProfileImage_" + String.valueOf(selectedImage.getType()));

                if(selectedImage.isFree())
                    setResult(Activity.RESULT_OK, getIntent().putExtra("photoId", selectedPhotoId));
                else
                    setResult(Activity.RESULT_OK, getIntent().putExtra("photoId", selectedPhotoId).putExtra("verify", true));

                finish();
            }
            else {

                // -1 gets the short-of-coins alert. -2, from a failed purchase or an IOException,
                // gets the general error alert.
                if(result == -1)
                    AppUtils.showAlert(context, "سکه کافی ندارید!");
                else
                    AppUtils.showAlert(context, "اشکالی در خرید پیش آمد!");
            }
        }
    }

    /**
     * Posts a body of the form {"item_info":{"item_id":…,"item_type":…}}. It returns 1 when the
     * reply's main_message object has an int purchase_item_id (the value itself is discarded), -1
     * for the not_enough_coin message, and -2 for a non-OK result or any exception.
     */
    public static Integer purchaseItem(int itemId, int itemType) throws IOException {

        try {
            JSONObject arr = new JSONObject();
            arr.put("item_id", itemId);
            arr.put("item_type", itemType);

            JSONObject obj = new JSONObject();
            obj.put("item_info", arr);

            String result = ApiClient.postWithToken("purchase/additem/", obj.toString());
            JSONObject resultObject = new JSONObject(result);

            String statusResult = resultObject.getString("main_result");

            // Unlike the two load methods, which require the exact text "OK", this check ignores
            // case.
            if (statusResult.toLowerCase().contentEquals("ok")) {
                String statusMessage = resultObject.getString("main_message");

                if (statusMessage.equalsIgnoreCase("not_enough_coin"))
                    return -1;

                JSONObject objectMessage = resultObject.getJSONObject("main_message");
                objectMessage.getInt("purchase_item_id");
                return 1;
            } else
                return -2;
        }
        catch(Exception ex){
            return -2;
        }
    }

    /**
     * Builds myPhotos, holding only badges of the given type plus, for the User page, the
     * take-picture tile and any cropped image, then lays them out in a fresh table. SparseArray
     * keeps keys in ascending order, so tiles appear sorted by id.
     */
    private void showPhotos(int type) {

        // A null photos returns before the table is cleared.
        if(photos == null)
            return;

        if(GameData.currentPlayer == null)
            return;

        TableLayout tblPhotos = (TableLayout) findViewById(R.id.tablePhotos);
        tblPhotos.removeAllViews();

        float scale = this.getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding. At density 2.0, 2 dp gives (int) 4.5 = 4 px and 5 dp
        // gives (int) 10.5 = 10 px.
        int borderPadding = (int) (2 * scale + 0.5f);
        int photoPadding = (int) (5 * scale + 0.5f);

        // Each render resets the selection to the player's current photo, so a tile picked on
        // another page is dropped when the page changes.
        selectedPhotoId = GameData.currentPlayer.getPhotoId();
        selectedIndex = -1;
        photoViews = new ArrayList<>();

        SparseArray myPhotos = new SparseArray();

        if(type == Badge.BadgeType.User.getValue()) {

            Bitmap btnTake = BitmapFactory.decodeResource(context.getResources(), R.drawable.takepicture);
            Badge btnBadge = new Badge(userPhotoKey, type, btnTake,true);
            myPhotos.put(userPhotoKey, btnBadge);
        }

        for(int i = 0; i < photos.size(); i++) {

            int photoId = photos.keyAt(i);
            Badge badge = (Badge) photos.get(photoId);

            if(badge.getType() == type)
                myPhotos.put(photoId, badge);
        }

        // Integer.MAX_VALUE keeps the cropped image as the last tile. It is also put into photos
        // so the confirm button can find it under selectedPhotoId.
        if(type == Badge.BadgeType.User.getValue() && croppedBitmap != null) {

            int photoId = Integer.MAX_VALUE;
            Badge badge = new Badge(photoId, type, croppedBitmap,false);

            myPhotos.put(photoId, badge);
            photos.put(photoId, badge);

            selectedPhotoId = photoId;
        }

        // four photos per row
        for (int i=0; i<myPhotos.size(); i=i+4) {
            TableRow row = new TableRow(this);

            // Zero width with weight 1 splits each row into four equal cells.
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
            params.setMargins(borderPadding, borderPadding, borderPadding, borderPadding);

            for(int j=0; j<4; j=j+1) {

                // final so the click listeners capture this tile's position.
                final int index = i + j;

                ImageView ivPhoto = new ImageView(this);
                ivPhoto.setBackgroundResource(R.drawable.style_bg_photo);
                ivPhoto.setPadding(photoPadding, photoPadding, photoPadding, photoPadding);
                ivPhoto.setAdjustViewBounds(true);

                Badge badge = null;

                if(index < myPhotos.size()) {

                    int photoId = myPhotos.keyAt(index);
                    badge = (Badge) myPhotos.get(photoId);

                    if(badge.getType() != type)
                        continue;

                    Bitmap photo = badge.getImage();

                    ivPhoto.setImageBitmap(photo);
                    ivPhoto.setTag(photoId);

                    // The highlight follows the player's saved photo, not selectedPhotoId.
                    if(photoId == GameData.currentPlayer.getPhotoId()) {
                        ivPhoto.setBackgroundResource(R.drawable.style_bg_photo_selected);
                        selectedIndex = index;
                    }
                }
                else
                    ivPhoto.setVisibility(View.INVISIBLE);

                // Runs after the selected background, so the purchased and not-verified
                // backgrounds win over the highlight.
                if(badge != null && badge.isActive())
                    ivPhoto.setBackgroundResource(R.drawable.style_bg_photo_purchased);
                else if(badge != null && !badge.isFree())
                    ivPhoto.setBackgroundResource(R.drawable.style_bg_photo_notverified);

                OnClickListener listener = null;

                // The take-picture tile opens the cropper instead of selecting itself; the result
                // arrives in onActivityResult.
                if(badge != null && badge.getType() == Badge.BadgeType.User.getValue() && badge.getId() == userPhotoKey) {

                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Square 300x300 oval crop, started with this activity so the result
                            // comes back to it.
                            CropImage.activity()
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAspectRatio(1,1)
                                    .setFixAspectRatio(true)
                                    .setCropShape(CropImageView.CropShape.OVAL)
                                    .setActivityTitle("انتخاب تصویر")
                                    .setCropMenuCropButtonTitle("برش")
                                    .setRequestedSize(300,300, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                                    .start((Activity) context);


                            // Sets the selection to userPhotoKey at once. A completed crop later
                            // replaces it with Integer.MAX_VALUE through showPhotos.
                            selectedPhotoId = (int) v.getTag();
                        }
                    };
                }
                else {

                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            v.setBackgroundResource(R.drawable.style_bg_photo_selected);
                            selectedPhotoId = (int) v.getTag();

                            // Restores the previously highlighted tile with the same background
                            // rules as the initial render.
                            if(selectedIndex >= 0 && selectedIndex != index) {

                                ImageView iv = photoViews.get(selectedIndex);

                                int photoId = myPhotos.keyAt(selectedIndex);
                                Badge badge = (Badge) myPhotos.get(photoId);

                                if (badge != null && badge.isActive())
                                    iv.setBackgroundResource(R.drawable.style_bg_photo_purchased);
                                else if (badge != null && !badge.isFree())
                                    iv.setBackgroundResource(R.drawable.style_bg_photo_notverified);
                                else
                                    iv.setBackgroundResource(R.drawable.style_bg_photo);
                            }

                            selectedIndex = index;
                        }
                    };
                }

                ivPhoto.setOnClickListener(listener);
                photoViews.add(ivPhoto);

                row.addView(ivPhoto, params);
            }

            tblPhotos.addView(row);
        }

    }

    /**
     * The six type buttons share one listener: every button is dimmed to half alpha, then the
     * clicked one is restored and its type rendered.
     */
    private void setupTypeButtons(){

        // Returns before the views are looked up, which leaves purchaseCountView null.
        if(GameData.currentPlayer == null)
            return;

        purchaseCountView = (TextView) findViewById(R.id.txtPurchaseCount);
        coinsView = (TextView) findViewById(R.id.txtCoins);

        coinsView.setText(String.valueOf(GameData.currentPlayer.getCoins()));

        final ImageButton btnClub = (ImageButton) findViewById(R.id.btnClub);
        final ImageButton btnIranian = (ImageButton) findViewById(R.id.btnIranian);
        final ImageButton btnForeign = (ImageButton) findViewById(R.id.btnForeign);
        final ImageButton btnFlag = (ImageButton) findViewById(R.id.btnFlag);
        final ImageButton btnUser = (ImageButton) findViewById(R.id.btnUser);
        final ImageButton btnSpecial = (ImageButton) findViewById(R.id.btnSpecial);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                btnClub.setAlpha(0.5f);
                btnIranian.setAlpha(0.5f);
                btnForeign.setAlpha(0.5f);
                btnFlag.setAlpha(0.5f);
                btnUser.setAlpha(0.5f);
                btnSpecial.setAlpha(0.5f);

                v.setAlpha(1);

                switch (v.getId()) {
                    case R.id.btnClub:
                        showPhotos(Badge.BadgeType.Club.getValue()); break;
                    case R.id.btnIranian:
                        showPhotos(Badge.BadgeType.Iranian.getValue()); break;
                    case R.id.btnForeign:
                        showPhotos(Badge.BadgeType.Foreign.getValue()); break;
                    case R.id.btnFlag:
                        showPhotos(Badge.BadgeType.Flag.getValue()); break;
                    case R.id.btnUser:
                        showPhotos(Badge.BadgeType.User.getValue()); break;
                    case R.id.btnSpecial:
                        showPhotos(Badge.BadgeType.Special.getValue()); break;
                }
            }
        };

        btnClub.setOnClickListener(listener);
        btnIranian.setOnClickListener(listener);
        btnForeign.setOnClickListener(listener);
        btnFlag.setOnClickListener(listener);
        btnUser.setOnClickListener(listener);
        btnSpecial.setOnClickListener(listener);

        // Starts on the Club page, matching what LoadPhotosTask shows once loading ends.
        btnClub.performClick();
    }

    /**
     * Marks badges in photos as active by item_id and records serial and dates. A record whose
     * item_id equals userPhotoKey gets a new Badge stored under that key, and the confirm check
     * treats that entry as having unlocked own photos.
     */
    private boolean loadPurchasedItems() throws IOException {

        try {
            String result = ApiClient.postWithToken("purchase/getitems/", null);
            JSONObject resultObject = new JSONObject(result);
            boolean ok = resultObject.getString("main_result").contentEquals("OK");

            if(ok) {

                JSONArray messageArr = resultObject.getJSONArray("main_message");

                for (int i = 0; i < messageArr.length(); i++) {

                    JSONObject object = messageArr.getJSONObject(i);
                    int id = object.getInt("id");
                    int itemId = object.getInt("item_id");

                    String startDate = object.getString("purchase_date");
                    String endDate = object.getString("finish_date");

                    Badge badge = (Badge) photos.get(itemId);

                    // Any badge already found under that key is replaced by a fresh one.
                    if(itemId == userPhotoKey)
                        badge = new Badge();

                    if(badge != null) {

                        badge.setSerial(id);
                        badge.setStartDate(startDate);
                        badge.setEndDate(endDate);
                        badge.setActive(true);

                        if(itemId == userPhotoKey) {
                            badge.setNumber(itemId);
                            photos.put(itemId, badge);
                        }
                    }
                }

                // Set only on an OK reply, so a failure leaves the previous count.
                itemCount = messageArr.length();
                return true;
            }
            else
                return false;

        }
        catch (Exception ex){
            return false;
        }
    }

    /**
     * Reads the cropped image from its Uri, turns it into an oval bitmap, and re-renders the User
     * page so it appears as the Integer.MAX_VALUE tile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {

                try {
                    final Uri resultUri = result.getUri();

                    InputStream ins = getContentResolver().openInputStream(resultUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(ins);
                    ins.close();
                    croppedBitmap = CropImage.toOvalBitmap(bitmap);

                    showPhotos(Badge.BadgeType.User.getValue());
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    /**
     * Every step below reads GameData.currentPlayer, so without one the activity finishes before
     * any setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editphoto);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(GameData.currentPlayer == null) {

            finish();
            return;
        }

        // Must come before the task starts, because its onPostExecute writes to purchaseCountView.
        setupTypeButtons();

        showProgress();
        // 0 becomes the player id in the image request path.
        new LoadPhotosTask().execute(0);

        ViewGroup vg = (ViewGroup) findViewById(R.id.relativeLayout);
        setupLayout(vg);

        if(GameData.currentPlayer != null)
            selectedPhotoId = GameData.currentPlayer.getPhotoId();

        final ImageButton btnConfirm = (ImageButton)findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Ids of zero or less count as no selection, except userPhotoKey, which passes
                // whatever its value.
                if(selectedPhotoId <= 0 && selectedPhotoId != userPhotoKey){
                    AppUtils.showAlert(context, "تصویری انتخاب نکرده اید!");
                    return;
                }

                final Badge badge = (Badge) photos.get(selectedPhotoId);

                // Nothing is held under the selection when the crop was cancelled or the photos
                // are not loaded yet.
                if(badge == null){
                    AppUtils.showAlert(context, "تصویری انتخاب نکرده اید!");
                    return;
                }

                selectedImage = (Badge) photos.get(selectedPhotoId);

                // Asks to buy when the image is inactive and costs coins, unless it is the user's
                // own crop and an active userPhotoKey record exists. In that case the crop goes
                // straight to the upload branch.
                if(!badge.isActive() && badge.getPrice2() > 0 && (badge.getType() != Badge.BadgeType.User.getValue()
                        || photos.get(userPhotoKey) == null || !((Badge) photos.get(userPhotoKey)).isActive())) {

                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_confirm);

                    TextView txtAlert = (TextView) dialog.findViewById(R.id.txtMessage);
                    txtAlert.setText("آیا از خرید این تصویر به قیمت " + String.valueOf(badge.getPrice2()) + " سکه مطمئن هستید؟");

                    ImageButton btnOK = (ImageButton) dialog.findViewById(R.id.btnConfirm);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Checks the local balance before any request; the server can still
                            // answer not_enough_coin.
                            if(GameData.currentPlayer.getCoins() < badge.getPrice2())
                                AppUtils.showAlert(context, "سکه کافی ندارید!");
                            else {

                                // Own photos are bought as the userPhotoKey item, with flag 1 to
                                // upload the crop in the same task.
                                if(badge.getType() == Badge.BadgeType.User.getValue())
                                    new PurchaseTask().execute(userPhotoKey, badge.getType(), 1);
                                else {

                                    // Dropping the pending crop keeps it off the User page if the
                                    // purchase fails and the user returns there.
                                    croppedBitmap = null;
                                    new PurchaseTask().execute(selectedPhotoId, badge.getType(), 0);
                                }

                                dialog.dismiss();
                                // Hidden again in PurchaseTask.onPostExecute.
                                showProgress();
                            }
                        }
                    });

                    ImageButton btnCancel = (ImageButton) dialog.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    ViewGroup vg = (ViewGroup) dialog.findViewById(R.id.relativeLayout);
                    AppUtils.applyFontsToGroup(vg);

                    dialog.show();
                }
                else if (badge.getType() == Badge.BadgeType.User.getValue() && badge.getId() == Integer.MAX_VALUE
                        && croppedBitmap != null){

                    showProgress();
                    new PhotoUploadTask().execute();
                    return;
                }
                else {
                    // The caller always gets photoId; verify is added only for non-free images.
                    if (badge.isFree())
                        setResult(Activity.RESULT_OK, getIntent().putExtra("photoId", selectedPhotoId));
                    else
                        setResult(Activity.RESULT_OK, getIntent().putExtra("photoId", selectedPhotoId).putExtra("verify", true));

                    finish();
                }
            }
        });

        final ImageButton btnCancel = (ImageButton)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });
    }

    /**
     * Recycles every bitmap still in photos, including the cropped image once it has been shown,
     * then empties the map.
     */
    @Override
    protected void onDestroy(){

        super.onDestroy();

        if(photos != null){

            for(int i=0; i<photos.size(); i++) {

                int id = photos.keyAt(i);
                Badge badge = (Badge) photos.get(id);

                if(badge != null && badge.getImage() != null) {
                    badge.getImage().recycle();
                    badge.setImage(null);
                }
            }

            photos.clear();
        }
    }

    /**
     * Uploads croppedBitmap. A returned id greater than zero counts as success and becomes
     * selectedPhotoId; any exception counts as failure.
     */
    private class PhotoUploadTask extends AsyncTask<String, Boolean, Boolean> {

        protected Boolean upload(String... params) {

            try {
                // Written on the background thread. onPostExecute reads it after doInBackground
                // completes.
                selectedPhotoId = NewQuestionActivity.uploadImage(croppedBitmap, true);

                if(selectedPhotoId > 0)
                    return true;
                else
                    return false;
            }
            catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
        }

        protected void onUploadResult(Boolean result) {

            hideProgress();

            if(result != null && result) {
                // An uploaded own photo always comes back with verify set.
                setResult(Activity.RESULT_OK, getIntent().putExtra("photoId", selectedPhotoId).putExtra("verify", true));
                finish();
            }
            else
                AppUtils.showAlert(context, "مشکلی در آپلود عکس پیش آمد!");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return upload(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUploadResult(result);
        }
    }
}
