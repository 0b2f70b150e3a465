/*
 * Runs the fair list screen: a toolbar whose title can carry the selected school's name, and a
 * bottom bar with support, change-fairs and updates buttons tinted through ColorOverrides.
 * onCreate wires the button listeners, fills the bottom-bar text, sets up the toolbar and colors,
 * then may show an app-update dialog guarded by a flag held in DraraVan. The updates button asks
 * ServerContentProvider for data, as a partial sync on tap or a full sync on long press, and the
 * support button builds a prefilled email. onPause records whether the device is offline in
 * restartNeededFlag, and onResume reads that flag to restart the app from the splash screen.
 */
package com.draravan.cfpapp.activities.fairlist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.AppListActivity;
import com.draravan.cfpapp.activities.AppUpdateDialogFragment;
import com.draravan.cfpapp.activities.SplashScreenActivity;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.ServerContentProvider;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FairListActivity extends ActionBarActivity {
	/**
	 * Used as the log tag for every Log call in this activity.
	 */
	private final String TAG = "FAIR_LIST_ACTIVITY";
	/**
	 * Written only in onPause and read in onResume; it starts false, so the first resume after
	 * creation never restarts the app.
	 */
	private boolean restartNeededFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "OnCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fair_list);

		// This preference file is used here only for the upgrade check at the end of onCreate.
		SharedPreferences sp = getSharedPreferences(DraraVan.getSP(),
				MODE_PRIVATE);
		// Listeners are attached before colorizeDrawables runs; in non-employer builds that method
		// later hides the change-fairs layout, so its listener stays attached but cannot be
		// tapped.
		setupButtonHandlers();
		setupBottomBarTextViews();

		// Configure the action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.fairListToolBar);
		NavigationBarHelper.setupToolBar(this, toolbar, getToolBarTitle(), false);
		// Show colors
		colorizeDrawables();

		// The dialog needs both the stored upgrade flag and an unset DraraVan flag; setting that
		// flag right after show keeps later onCreate calls, such as after a rotation, from showing
		// it again while the flag stays set.
		if (sp.getBoolean("appNeedsUpgrade", false)
				&& DraraVan.getAppNeedsUpdateDisplayed() == false) {

			AppUpdateDialogFragment appUpdateDialog = new AppUpdateDialogFragment();
			appUpdateDialog.show(getSupportFragmentManager(),
					"APPUPDATE_FAIRLIST");
			DraraVan.setAppNeedsUpdateDisplayed(true);
		}
	}

	private void setupBottomBarTextViews() {
		// The same action-bar text color is applied to both bottom-bar text views and, in
		// colorizeDrawables, to the logo.
		int actionBarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);

		// getPackageInfo can throw NameNotFoundException, but the broad catch also swallows any
		// failure in the view lookups, so the text may be left unset with only a log line.
		try {
			String packageName = this.getPackageName();
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					packageName, 0);
			// Get app version
			String appVersion = pInfo.versionName;

			TextView poweredByTextView = (TextView) findViewById(R.id.poweredByTextView);
			poweredByTextView.setTextColor(actionBarTextColor);

			TextView mainVersionTextView = (TextView) findViewById(R.id.mainVersionTextView);
			// For example, a versionName of "2.1" shows as " (2.1)".
			mainVersionTextView.setText(" (" + appVersion + ")");
			mainVersionTextView.setTextColor(actionBarTextColor);

		} catch (Exception e) {
			Log.e(TAG,
					"-setupBottomBarTextViews() - No package name found");
		}

	}

	////////////////////////////////////////////////////////////////////////
	// Button Handlers
	////////////////////////////////////////////////////////////////////////

	// Attach listeners to buttons
	private void setupButtonHandlers() {
		// Support
		View supportButton = findViewById(R.id.fairListButtonSupport);
		supportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				didSelectSupportButton();
			}
		});

		// Change Fairs (EP Only)
		View orgListButton = findViewById(R.id.fairListButtonChangeFairs);
		orgListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				didSelectOrgListButton();
			}
		});

		// Sync
		View updatesButton = findViewById(R.id.fairListButtonUpdates);
		// A short tap passes true for a partial sync.
		updatesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				didSelectGetUpdatesButton(true);
			}
		});
		// A long press asks for a full sync; returning true consumes the press, so the short-click
		// listener does not fire as well.
		updatesButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				didSelectGetUpdatesButton(false);
				return true;
			}
		});
	}

	private String getToolBarTitle() {
		// Starts from the activity's label.
		String title = getTitle().toString();

		SharedPreferences sp = getSharedPreferences(DraraVan.getSP(),
				MODE_PRIVATE);

		// Include selected employer event schools
		if (BuildConfig.EMPLOYER_APP) {
			// Falls back to "N/A" when no school is stored. For example, a label "Fairs" with the
			// stored name "State University" yields "Fairs (State University)". onResume calls
			// this again, so a newly stored name shows on the next resume.
			String schoolName = sp.getString("selectedAppFullName", "N/A");
			title = title + " (" + schoolName + ")";
		}

		return title;
	}

	private void didSelectOrgListButton() {
		Log.d(TAG, "didSelectOrgListButton()");
		// This activity is not finished, so Back returns to it.
		Intent orgListIntent = new Intent(this,
				AppListActivity.class);
		startActivity(orgListIntent);

	}

	private void didSelectSupportButton() {
		Log.d(TAG, "didSelectSupportButton()");

		// Get the app version
		String appVersion; 

		// If the version cannot be read, the email still goes out with "Unknown" as its version.
		try {
			String packageName = this.getPackageName();
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					packageName, 0);
			// Get app version
			appVersion = pInfo.versionName;

		} catch (Exception e) {
			Log.d(TAG,
					"didSelectSupportButton() - No package name found");
			appVersion = "Unknown";
		}

		// DO NOT DELETE
		String emailBody = "-------- DO NOT DELETE --------\n" + "App: "
				+ getString(R.string.app_label) + " (" + appVersion + ")\n"
				+ "School: " + getSchoolName() + "\n" + "Platform: Android ("
				+ Build.VERSION.RELEASE + ")\n"
				+ "-------- DO NOT DELETE --------\n"
				+ "<Please tell us how we can help you below.>\n\n";

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "support@helpdesk.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getEmailSubject());
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		try {
			// With no app able to handle the intent, ActivityNotFoundException is caught and a
			// toast is shown instead.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			// No Email Client
			Toast.makeText(this, "There are no email clients installed.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Employer builds read the same preference key and "N/A" fallback as getToolBarTitle; other
	 * builds use the fixed school_name string resource.
	 */
	private String getSchoolName() {
		String schoolName;

		if (BuildConfig.EMPLOYER_APP) {
			SharedPreferences sp = getSharedPreferences(DraraVan.getSP(),
					MODE_PRIVATE);
			schoolName = sp.getString("selectedAppFullName", "N/A");
		} else {
			schoolName = getString(R.string.school_name);
		}

		return schoolName;
	}

	private String getEmailSubject() {
		String subjectLine;

		// Only the subject line depends on the build flag; the recipient and body layout are the
		// same for both builds.
		if (BuildConfig.EMPLOYER_APP) {
			subjectLine = "Support for Android RC+ App";
		} else {
			subjectLine = "Support for Android CF+ App";
		}
		return subjectLine;
	}

	private void didSelectGetUpdatesButton(boolean isPartialSync) {
		Log.d(TAG, "didSelectGetUpdatesButton()");

		// Show the Toast message
		Toast toast = Toast.makeText(this,
				getString(R.string.checking_for_updates),
				Toast.LENGTH_SHORT);
		// This toast always shows first, so when the request is refused, a second toast is queued
		// behind it.
		toast.show();

		// A false return is taken to mean a fetch is already running, and the follow-up message is
		// chosen by the kind of sync that was asked for.
		boolean taskRun = ServerContentProvider.getData(
				isPartialSync, null);
		if (!taskRun) {
			// Show already fetching message
			String toastText;

			if (isPartialSync) {
				toastText = getString(R.string.updates_in_progress);
			} else {
				toastText = getString(R.string.full_update_in_progress);
			}

			Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Lifecycle
	////////////////////////////////////////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on each resume so the toolbar shows the currently stored school name.
		getSupportActionBar().setTitle(getToolBarTitle());
		logLocalyticsEvents();

		// If there was no internet connection during onPause, restart from
		// the splash screen to prefetch data.
		if (restartNeededFlag) {
			// finish() does not end this method, so the analytics hit below is still sent even
			// when a restart is triggered.
			Intent splashScreenActivityIntent = new Intent(FairListActivity.this,
					SplashScreenActivity.class);
			startActivity(splashScreenActivityIntent);
			FairListActivity.this.finish();
		}
		

		// Google Analytics
		Tracker tracker = ((DraraVan) getApplication())
				.getDefaultTracker();
		// Each resume sends one screen-view hit under this name.
		tracker.setScreenName("Fair List");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	// If there is no network connection when pausing, a restart is needed on resume
	@Override
	protected void onPause() {
		super.onPause();

		// The flag is overwritten on every pause, so it reflects only the most recent pause.
		if (!isOnline()) {
			restartNeededFlag = true;
		} else {
			restartNeededFlag = false;
		}
	}

	private void showEmptyListDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setMessage("Data may still be downloading. Please try again in 30 seconds");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

			}
		});

		builder.show();
	}

	private void showNoConnectionDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setMessage(context.getString(R.string.no_connection));
		builder.setTitle("No Internet Connection");

		builder.setNegativeButton("Continue",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton("Check Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Go to Wireless Settings
						context.startActivity(new Intent(
								Settings.ACTION_WIRELESS_SETTINGS));

					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * getActiveNetworkInfo returns null when there is no active network, which counts as offline;
	 * a network that is still connecting counts as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// respond to home button
		case android.R.id.home: {
			// Goes to the parent activity declared for this activity in the manifest, within the
			// current task.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	////////////////////////////////////////////////////////////////////////
	// Colors
	////////////////////////////////////////////////////////////////////////

	private void colorizeDrawables() {
		// Each color is looked up through ColorOverrides, so every tint here follows any overrides
		// the provider holds.
		ColorOverrides colorOverrides = ColorOverrides.getInstance();

		// Drawable dots
		int dashboardIconColor = colorOverrides.getColor(R.color.dashboard_icon_color);
		int actionBarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
		

		int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);


		// Icons for bottom buttons
		Drawable bottomDotDrawable = getResources().getDrawable(
				R.drawable.dashboard_bottom_button_dot);
		// MULTIPLY scales the drawable's pixels by the color, so white areas take on the icon
		// color exactly. The same Drawable object is then set on two or three image views, and
		// this single filter applies to all of them.
		bottomDotDrawable.setColorFilter(dashboardIconColor,
				PorterDuff.Mode.MULTIPLY);

		// Support button
		ImageView supportButtonIconImageView = (ImageView) findViewById(R.id.fairListSupportButtonImageView);
		supportButtonIconImageView.setImageDrawable(bottomDotDrawable);

		// Updates Button
		ImageView updatesButtonIconImageView = (ImageView) findViewById(R.id.fairListUpdateButtonImageView);
		updatesButtonIconImageView.setImageDrawable(bottomDotDrawable);

		// Fairs Button (EP)
		if (BuildConfig.EMPLOYER_APP) {
			ImageView fairsButtonIconImageView = (ImageView) findViewById(R.id.fairListOrgsButtonImageView);
			fairsButtonIconImageView.setImageDrawable(bottomDotDrawable);
		} else {
			LinearLayout fairListButtonChangeFairsLinearLayout = (LinearLayout) findViewById(R.id.fairListButtonChangeFairs);
			fairListButtonChangeFairsLinearLayout.setVisibility(View.GONE);
		}

		// Supported by background
		Drawable supportedByBackgroundDrawable = getResources().getDrawable(
				R.drawable.custom_title_background);
		// The bottom-bar background is tinted with the action-bar background color so the bar
		// matches the toolbar.
		supportedByBackgroundDrawable.setColorFilter(
				actionBarBackgroundColor, PorterDuff.Mode.MULTIPLY);

		// Apply to LinearLayout
		LinearLayout supportedByLinearLayout = (LinearLayout) findViewById(R.id.fairListBottomBar);
		supportedByLinearLayout
				.setBackgroundDrawable(supportedByBackgroundDrawable);

		// Company logo
		Drawable companyLogoDrawable = getResources().getDrawable(
				R.drawable.white_logo);
		// Tinting the logo with the action-bar text color makes it match the powered-by and
		// version text beside it.
		companyLogoDrawable.setColorFilter(actionBarTextColor,
				PorterDuff.Mode.MULTIPLY);

		ImageView companyLogoImageView = (ImageView) findViewById(R.id.companyLogoImageView);
		companyLogoImageView.setImageDrawable(companyLogoDrawable);

	}

	// Localytics
	private void logLocalyticsEvents() {
		// Called from onResume, so a screen view is logged on every resume.
		CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.FAIR_LIST, true);
	}

}
