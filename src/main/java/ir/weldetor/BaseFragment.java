/*
 * Fragment base that, when its view is created, points context at the host activity, routes volume
 * keys to music, sets right-to-left layout on the activity window and records screen size. It also
 * tracks a single progress dialog. Subclasses call super.onCreateView for these side effects and
 * inflate their own view.
 */
package ir.weldetor;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends android.support.v4.app.Fragment {
	Context context;
	int screenWidth;
	int screenHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		// context stays null until onCreateView runs, so a progress dialog requested earlier gets
		// a null context.
		context = getActivity();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Set RTL text layout direction here to use throughout the application.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getActivity().getWindow().getDecorView()
					.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
		return null;
	}

	public void setupLayout(ViewGroup group) {
		AppUtils.applyFontsToGroup(group);
	}

	public void showProgress() {
		showProgressDialog(null);
	}

	private Dialog progressDialog;
	
	/**
	 * Any tracked dialog is dismissed first, so a second call replaces it.
	 */
	public void showProgressDialog(String text) {
		if (progressDialog != null) {
			hideProgress();
		}
		progressDialog = AppUtils.showProgressDialog(context, text);
	}

	public void hideProgress() {
		if (progressDialog == null)
			return;
		try {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		} catch (Exception e) {
		}
	}

}
