/*
 * Sells coin packs and an optional special offer through in-app billing, then confirms each
 * purchase with the game server. onCreate sizes the layout, picks the offer, sets up billingHelper
 * with the string from getPublicKey and wires the buy buttons to startPurchase. A purchase goes
 * from purchaseListener to consumeListener, which sets coinCount and useOffer, stores a pending
 * record and runs PurchaseTask to post it through sendCoinPurchase. The pending record is cleared
 * only when the server returns a player, so a failed confirmation is retried by the next onCreate.
 */
package ir.weldetor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ir.weldetor.objects.Message2;
import ir.weldetor.objects.Player;
import ir.weldetor.objects.StoreItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.client.ads.EventLogger;
import com.client.ads.EventType;

public class StoreActivity extends BaseActivity {
	/**
	 * Coins of the purchase in flight; set by consumeListener or the replayed record and read
	 * again by onCoinsPurchased for the success message.
	 */
	int coinCount = 0;
	c.d billingHelper;
	boolean billingReady;
	boolean finishOnClose;
	/**
	 * True when the purchase in flight is the special offer, which makes PurchaseTask call
	 * purchaseItem and onCoinsPurchased mark the offer used.
	 */
	boolean useOffer;
	com.securepreferences.SecurePreferences prefs;
	StoreItem offer;

	c.d.c purchaseListener = new c.d.c() {

		@Override
		public void a(c.e result,
				c.f purchase) {
			// When result.d() is true the purchase stops with an alert; otherwise it is handed to
			// billingHelper.a with consumeListener.
			if (result.d())
			{
				AppUtils.showAlert(context, "خطا در خرید!");
				hideProgress();
			}
			else
			{
				billingHelper.a(purchase, consumeListener);
			}
		}
	};
	c.d.a consumeListener = new c.d.a() {
		@Override
		public void a(c.f purchase,
				c.e result) {
			// A successful result maps the SKU to a coin amount, for example "weldetor_coin_3"
			// gives 5000 with useOffer false.
			if (result.c()) {
				// each consumed purchase is evaluated on its own
				coinCount = 0;
				useOffer = false;
				switch (purchase.a())
				{
				case "weldetor_coin_1":
					coinCount = 1000;
					break;
				case "weldetor_coin_2":
					coinCount = 2250;
					break;
				case "weldetor_coin_3":
					coinCount = 5000;
					break;
				case "weldetor_coin_4":
					coinCount = 13500;
					break;
				case "weldetor_coin_5":
					coinCount=30000;
					break;
				case "weldetor_coin_6":
					coinCount = 70000;
					break;
				}
				// an unknown SKU is the special offer
				if (coinCount == 0 && offer != null)
				{
					coinCount = offer.getCoin();
					useOffer = true;
				}
				// The record is committed before the network call so a crash or failed request
				// leaves it for onCreate to resend.
				saveLastPurchase(new Message2(coinCount, purchase.b(), purchase.a()));
				new PurchaseTask().execute(coinCount+"", purchase.b(), purchase.a());
				com.flurry.android.FlurryAgent.logEvent("Buy_Coin_" + coinCount);
				EventLogger.logEvent(EventType.Source, "Coins",coinCount,"IAP", purchase.a());

			}
			else {
				AppUtils.showAlert(context,
						"خطا در هنگام مصرف سکه ها: " + result);

			}
		}

	};
	public static String getMarketName()
	{
		return "bazaar";
	}
	/**
	 * XORs every char with key; running it twice with the same key gives back the input, for
	 * example 65 ^ 10 = 75 and 75 ^ 10 = 65.
	 */
	static String xorChars(String str, int key) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= key;
		}

		return String.valueOf(chars);
	}
	/**
	 * Joins the decoded parts in the order p1, p3, p2, not in argument order.
	 */
	static String buildKey(String p1, String p2, String p3, int key) {
		StringBuilder sb = new StringBuilder();
		sb.append(xorChars(p1, key)).append(xorChars(p3, key))
				.append(xorChars(p2, key));
		return sb.toString();
	}
	private String getPublicKey() {
		// v is fixed at 4, so only the case 1/4 parts are used; the other cases are never reached.
		final int v = 4;
		String p1 = null;
		String p2 = null;
		String p3 = null;
		switch (v) {
		case 1:
		case 4:
			p1 = "GCBDGK:MIY{MYCh9N[OHK[_KK>M=KNIH~}AHx}I`x3hhbdkbL\u007f%kP9][|3cEx~GY`[X=fDR=Medb3n`g!AEm";
			p2 = "Ge}C@^\\^{G=PFRaE=s\\`ey%hcS}bNxc\\YZXpXAnS|YmR<DAenOOs<sYH:kb=9Hs`g?Ao^~pHlg%x>x%f\\GOC~Gk\\2PL:IK}OKK[77";
			p3 = "d}]~r{oO\\EaEiO{sSI`\\]g%:c}A{=2ax^sm?e@=l=Fls<!{e3xh=3k[lY{sGKEnDRz{LP>Y\u007fp<K~izE;AaP3nfdpKbP93;y";
			break;
		case 2:
			p1 = "GCMlGK:MIY{MYCh9N[OHK[_KK>MDKNIHc[AHm[IlEmkx2]@\\2GX\u007fle92Y@MiybS<>?Igp";
			p2 = "f[{`lmh[[d%K^R]FOIOch3oR{X\\;z[3zDYO__naKefBlHr^iX3B]n8cbd}CNK[KH";
			p3 = "|]:d;8%Og]=2LDHK;~%{RNr8MSd}sDERfh\\E!cgX%LPo88s!DH}\\P?s|R8SBek`b=}K;_:Y^X>;cS{_^SaR";
			break;
		case 3:
			p1 = "GCMlGK:MIY{MYCh9N[OHK[_KK>MDKNIHc[AHm[Ngbig3b;I^Xx_;>9o%oP8IH2P!}PhR;";
			p2 = "8dZAM]EOzkIX?LCGeZ}A==_;2{flm}!_FxOXG}eXK]y[cbHkL{PzeNFGKA28mHXN}CNK[KH";
			p3 = "RC;>M@DzA]p\\:>^XA?CSHo8;:k[Ib\\z}cIKnfl`~_D\\lkG`m;HzxMxZ;Z^yD{RZh~N:sHz=}!KIa";
			break;
		}


		// The joined string is the second argument of the c.d constructor in onCreate.
		return buildKey(p1, p2, p3, 10);
	}
	/**
	 * Does nothing when no player was loaded; commit writes synchronously, so the record exists
	 * before PurchaseTask starts.
	 */
	private void saveLastPurchase(Message2 message){
		if(prefs == null)
			return;
		String temp = new com.google.gson.Gson().toJson(message);
		prefs.edit().putString("LastPurchase", temp).commit();

	}
	/**
	 * Returns null when there is no prefs or no stored record; the JSON is read back into a
	 * Message2.
	 */
	private Message2 loadLastPurchase(){
		Message2 result = null;
		if(prefs == null)
			return null;
		if(prefs.contains("LastPurchase"))
		{
			String temp = prefs.getString("LastPurchase", null);
			result = new com.google.gson.Gson().fromJson(temp, Message2.class);
		}
		return result;
	}
	private void clearLastPurchase(){
		// apply writes asynchronously, which is enough once the server has confirmed the purchase.
		prefs.edit().remove("LastPurchase").apply();
	}
	public void startPurchase(String sku)
	{
		SoundManager.playSound(SoundManager.Sound.Buy);
		// billingReady is set by the setup callback in onCreate, so clicks before that callback
		// arrive take the else branch.
		if(billingReady) {
			showProgress();
			try {
				billingHelper.a((Activity) context, sku, 100111, purchaseListener, "");
			}
			catch (IllegalStateException exc)
			{
				AppUtils.showAlert(context, "مشکلی در خرید پیش آمد، لطفاً مجدداً تلاش کنید!");
				// After an IllegalStateException the helper's b method is called and the progress
				// dialog hidden so the user can retry.
				billingHelper.b();
				hideProgress();
			}

		}
		else
		{
			//billing service is not available
			String message;
			// market build variant
			switch (4) {
				case 2:
					message = "دستگاه شما سرویس پرداخت از طریق مایکت را پشتیبانی نمی کند!";
					break;
				case 3:
					message = "دستگاه شما سرویس پرداخت از طریق ایران اپس را پشتیبانی نمی کند!";
					break;
				case 1:
				case 4:
					message = "دستگاه شما سرویس پرداخت از طریق بازار را پشتیبانی نمی کند!";
					break;
				default:
					return;
			}
			AppUtils.showAlert(context, message);
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(billingHelper == null)
			return;
		// Every result goes to billingHelper.a first; super only sees it when that call returns
		// false.
		if (!billingHelper.a(requestCode,
				resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		// setupOffer runs before setupLayout and the buttons, so offer is already chosen when the
		// offer button and the replay below read it.
		setupOffer();
		setupLayout((ViewGroup) findViewById(R.id.relativeLayout));
		finishOnClose = getIntent().getBooleanExtra("finish",
				false);
		String key = getPublicKey();
		//create and initialize billing helper
		billingHelper = new c.d(this, key);
		billingHelper.a(new c.d.d() {
			@Override
			public void a(c.e result) {
				// billingReady is set to true first and set back to false below when result.c() is
				// false.
				billingReady = true;
				if (!result.c()) {
					// response 3: billing unavailable
					if(result.a() == 3){
						String message = null;
						// market build variant
						switch (4) {
							case 2:
								message = "دستگاه شما سرویس پرداخت از طریق مایکت را پشتیبانی نمی کند!";
								break;
							case 3:
								message = "دستگاه شما سرویس پرداخت از طریق ایران اپس را پشتیبانی نمی کند!";
								break;
							case 1:
							case 4:
								message = "دستگاه شما سرویس پرداخت از طریق بازار را پشتیبانی نمی کند!";
								break;
							default:
								break;
						}
						if (message != null)
							AppUtils.showAlert(context, message);
					}
					else
					{
						AppUtils.showAlert(context,
								"اشکال در راه اندازی پرداخت درون برنامه ای: "
										+ result);
					}
					billingReady = false;
				}
			}
		});

		ImageButton btnBuy1 = (ImageButton) findViewById(R.id.btnBuy1);
		ImageButton btnBuy2 = (ImageButton) findViewById(R.id.btnBuy2);
		ImageButton btnBuy3 = (ImageButton) findViewById(R.id.btnBuy3);
		ImageButton btnBuy4 = (ImageButton) findViewById(R.id.btnBuy4);
		ImageButton btnBuy5 = (ImageButton) findViewById(R.id.btnBuy5);
		ImageButton btnBuy6 = (ImageButton) findViewById(R.id.btnBuy6);

		btnBuy1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (AppUtils.isOnline(context))
					startPurchase("weldetor_coin_1");

			}
		});
		btnBuy2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (AppUtils.isOnline(context))
					startPurchase("weldetor_coin_2");

			}
		});
		btnBuy3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (AppUtils.isOnline(context))
					startPurchase("weldetor_coin_3");

			}
		});
		btnBuy4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (AppUtils.isOnline(context))
					startPurchase("weldetor_coin_4");

			}
		});
		btnBuy5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (AppUtils.isOnline(context))
					startPurchase("weldetor_coin_5");

			}
		});
		btnBuy6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (AppUtils.isOnline(context))
					startPurchase("weldetor_coin_6");

			}
		});
		// Does nothing when no offer was found in setupOffer.
		findViewById(R.id.btnOffer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.isOnline(context) && offer != null) {
					startPurchase(offer.getSku());
				}
			}
		});
		((ImageButton) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if(GameData.currentPlayer !=null) {
			// The prefs name includes the player's key, so each player has their own pending
			// record; without a current player prefs stays null and saving and loading do nothing.
			prefs = new com.securepreferences.SecurePreferences(context, "SECURE_PREFS_PASSWORD", "lastpurchase" + GameData.currentPlayer.getKey());

		}
		// resend a purchase that was consumed but not yet confirmed by the server
		Message2 lastPurchase = loadLastPurchase();
		if(lastPurchase!= null)
		{
			showProgress();
			// The record is read back with getId as the coin count, getTitle as the purchase token
			// and getBody as the SKU.
			this.coinCount = lastPurchase.getId();
			// The offer is applied on replay only when it is still unused and its SKU matches the
			// stored one.
			useOffer = offer != null && !offer.isUsed() && offer.getSku().equals(lastPurchase.getBody());
			new PurchaseTask().execute(String.valueOf(coinCount), lastPurchase.getTitle(), lastPurchase.getBody());
		}

	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (billingHelper != null) billingHelper.a();

		billingHelper = null;
		// context is nulled after the helper's a method is called, so later async callbacks reach
		// a null context.
		context = null;
	}

	private class PurchaseTask extends AsyncTask<String, String, Player> {

		@Override
		protected Player doInBackground(String... params) {
			try {
				// params are coin count, purchase token and SKU, in the order both callers pass
				// them.
				Player player = sendCoinPurchase(params[0], params[1], params[2]);
				if(player!=null && useOffer && offer!=null)
				{
					// The offer item is bought only after the server returned a player; the
					// returned value is discarded.
					EditPhotoActivity.purchaseItem(offer.getId(), 7).intValue();

				}
				return player;

			} catch (IOException e) {
				return null;
			}
		}


		@Override
		protected void onPostExecute(Player result) {
			onCoinsPurchased(result);
		}

		protected void onCoinsPurchased(Player player) {
			hideProgress();
			// A null player keeps the pending record, so the same purchase is sent again on the
			// next onCreate.
			if(player != null){
				clearLastPurchase();
				GameData.currentPlayer = player;
				if(useOffer && offer!=null) {
					AppUtils.showBlueAlert(context, offer.getText() + " خریداری شد.");
					// Hiding the offer row and marking it used stop a second offer purchase from
					// this screen.
					findViewById(R.id.linearOffer).setVisibility(View.GONE);
					offer.setUsed(true);
				}
				else {
					AppUtils.showBlueAlert(context, coinCount + " سکه خریداری شد.");
				}
				SoundManager.playSound(SoundManager.Sound.Coin);
				setResult(RESULT_OK);

			}
			else {
				AppUtils.showAlert(context, "اشکالی در خرید سکه پیش آمد!");
			}

		}
	}
	/**
	 * Posts {"purchase_info":{coin_count, purchase_token, sku, market_name}} to "coin/buy/" and
	 * parses the player from main_message.
	 */
	public static Player sendCoinPurchase(String coinCount,
									String purchase, String sku) throws IOException {
		Player player = null;
		try {
			JSONObject purchaseInfo = new JSONObject();
			purchaseInfo.put("coin_count", coinCount);
			purchaseInfo.put("purchase_token", purchase);
			purchaseInfo.put("sku", sku);
			purchaseInfo.put("market_name", getMarketName());
			JSONObject content = new JSONObject();
			content.put("purchase_info", purchaseInfo);
			String res = ApiClient.postWithToken("coin/buy/",
					content.toString());
			JSONObject json = new JSONObject(res);
			// Lowercasing makes "OK" and "ok" both count as success; any other value returns null.
			if (json.getString("main_result").toLowerCase().contentEquals("ok"))
				player = Player.fromJson(json
						.getJSONObject("main_message"));
			return player;
		} catch (Exception e) {
			return null;
		}

	}

	private void setupOffer() {
		setFinishOnTouchOutside(true);
		// Sizes the dialog to 80% and the close button to 8% of screenWidth, for example 800 and
		// 80 when screenWidth is 1000.
		findViewById(R.id.relativeLayout).getLayoutParams().width = (int) (screenWidth * 0.8d);
		/*set the width of the close button according to the screen size*/
		((ImageButton) findViewById(R.id.btnClose)).getLayoutParams().width = (int) (screenWidth * 0.08d);

		List<Integer> imageIds = new ArrayList<>();
		// The offer comes from GameData.currentTeam, falling back to GameData.opponentTeam; with
		// neither, or when it is used, the offer row is left as it is.
		offer = GameData.currentTeam;
		if (offer == null) {
			offer = GameData.opponentTeam;
		}
		if (offer == null)
			return;
		if (offer.isUsed())
			return;
		findViewById(R.id.linearOffer).setVisibility(View.VISIBLE);
		Bitmap bitmapOffer = ProfileImages.loadProfileImage(offer.getBannerImageId(), false);
		// A cached banner is shown at once; otherwise its id is queued for OfferImageLoader, which
		// shows progress until the download ends.
		if (bitmapOffer != null) {
			((ImageButton) findViewById(R.id.btnOffer)).setImageBitmap(bitmapOffer);
		} else
			imageIds.add(offer.getBannerImageId());
		if (imageIds.size() > 0) {
			showProgress();
			new OfferImageLoader().execute(imageIds);
		}
		((TextView) findViewById(R.id.txtOfferText)).setText(offer.getText());
		((TextView) findViewById(R.id.txtOfferExpireTime)).setText(offer.getTimeLeftText());
	}

	private class OfferImageLoader extends AsyncTask<List<Integer>, Integer, Boolean> {
		private Boolean loadImage(List<Integer>... imageIds) {
			try {
				// Downloads the listed ids; an IOException becomes null, which onPostExecute
				// treats as false.
				return TwoPlayerGameInfoFragment.downloadImages(imageIds[0], false);
			} catch (IOException e) {
				return null;
			}
		}

		protected void onImageLoaded(boolean result) {
			if (result) {
				// After a download the banner is loaded again from ProfileImages, and the button
				// keeps its image if that still yields null.
				Bitmap bitmapOffer = ProfileImages.loadProfileImage(offer.getBannerImageId(), false);
				if (bitmapOffer != null) {
					((ImageButton) findViewById(R.id.btnOffer)).setImageBitmap(bitmapOffer);
				}
			} else
				AppUtils.showAlert(context, "مشکلی در دانلود تصویر پیش آمد!");
			hideProgress();
		}

		@Override
		protected Boolean doInBackground(List<Integer>... image) {
			return loadImage(image);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// a failed download yields null
			onImageLoaded(result != null && result);
		}
	}
}
