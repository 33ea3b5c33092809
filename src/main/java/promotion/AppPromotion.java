/*
 * Holds the store helpers and three dialog fragments. Each dialog is built in onCreateDialog from
 * its fragment arguments and string resources, and every positive button or list choice ends in
 * openStore, which fires a view intent for a package's store page. isInstalled asks PackageManager
 * for the package and treats NameNotFoundException as absent. The three numbered checks index
 * OTHER_APPS, so its order must match both those checks and the names in OtherAppsDialog.
 */
package promotion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.gartenia.android.touchblock.R;

/**
 * The app's own promotion dialogs, shown by MainActivity: the review dialog (menu Review), the
 * rate request and the publisher's other apps; and the checks whether those other apps are
 * installed.
 */
public class AppPromotion {

	/** The publisher's other apps, in the order of the list and of the isXxxInstalled checks. */
	public static final String[] OTHER_APPS = {
			"jp.gartenia.android.notepad",
			"jp.gartenia.android.stopwatch",
			"jp.gartenia.android.compass"
	};

	/**
	 * Reads index 0 of OTHER_APPS, so reordering the array changes which app this reports.
	 */
	public static boolean isFirstAppInstalled(PackageManager pm) {
		return isInstalled(pm, OTHER_APPS[0]);
	}

	public static boolean isSecondAppInstalled(PackageManager pm) {
		return isInstalled(pm, OTHER_APPS[1]);
	}

	public static boolean isThirdAppInstalled(PackageManager pm) {
		return isInstalled(pm, OTHER_APPS[2]);
	}

	/**
	 * Flags 0 requests no extra package details because only existence matters. Any exception
	 * other than NameNotFoundException reaches the caller.
	 */
	public static boolean isInstalled(PackageManager pm, String packageName) {
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Opens the store page of the given package. */
	public static void openStore(Context context, String packageName) {
		try {
			// The market scheme needs an installed app that handles it. With none, startActivity
			// throws, the catch swallows it and nothing opens.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			// NEW_TASK lets the call work from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/** Asks the user to review the app (argument app_name). */
	public static class ReviewDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The arguments must carry app_name; a fragment created without arguments throws here
			// when its dialog is built.
			return new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getString("app_name"))
					.setMessage(getString(R.string.promo_review_message))
					.setPositiveButton(getString(R.string.label_rate), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Rates this app itself, using the activity's own package name rather
							// than an argument.
							openStore(getActivity(), getActivity().getPackageName());
						}
					})
					.setNegativeButton(getString(R.string.label_later), null)
					.create();
		}
	}

	/**
	 * Asks the user to rate the app (arguments app_name and pref_name). Choosing to rate stores
	 * rate_zumi true in the pref_name file, so MainActivity asks no more.
	 */
	public static class RateRequestDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getString("app_name"))
					.setMessage(getString(R.string.promo_rate_request_message))
					.setPositiveButton(getString(R.string.label_rate), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The flag is written before the store opens, so it stays set even if
							// the store cannot be launched. apply writes in the background.
							SharedPreferences.Editor editor = getActivity().getSharedPreferences(getArguments().getString("pref_name"), Context.MODE_MULTI_PROCESS).edit();
							editor.putBoolean("rate_zumi", true);
							editor.apply();
							openStore(getActivity(), getActivity().getPackageName());
						}
					})
					.setNegativeButton(getString(R.string.label_later), null)
					.create();
		}
	}

	/** Lists the publisher's other apps; a tap opens that app's store page. */
	public static class OtherAppsDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Row positions 0 to 2 map to OTHER_APPS by the same index in onClick, so both lists
			// must keep the same length and order.
			String[] names = {getString(R.string.promo_other_app1), getString(R.string.promo_other_app2), getString(R.string.promo_other_app3)};
			return new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.promo_other_apps_title))
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped row index; row 1, for example, opens the store
							// page of OTHER_APPS[1].
							openStore(getActivity(), OTHER_APPS[which]);
						}
					})
					.setNegativeButton(getString(R.string.promo_close), null)
					.create();
		}
	}
}
