/*
 * Checks and manages a device licence against a remote licence server through plain HTTP GET
 * calls, keeping all of its state in static fields shared by the dialogs and the network helpers.
 * isValid is the entry point: it resolves the device identifier from preferences, then from a
 * shared file, then from the platform ANDROID_ID, and then checks a locally stored three-part
 * token in isDateOk. When that token is missing or out of date, the activation dialog built by
 * create opens. Its button runs YourAsyncTask, which probes the server in the background and then,
 * on the UI thread, activates, reactivates or gives back the licence, or offers manual code entry
 * handled by decodeValue. Dates move as yyMMdd or yyyyMMdd strings; they are compared as numbers
 * or converted through the day-number helpers at the end.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Date;

public class Licence {
	/**
	 * Modes passed to create and kept in Get: ACTIVATE makes Close finish the activity, REACTIVATE
	 * gives back and then activates again, and DEACTIVATE shows the give-back layout.
	 */
	private static final int ACTIVATE = 1;
	private static final int REACTIVATE = 2;
	private static final int DEACTIVATE = 0;

	/**
	 * Preference store holding UserCode, TabDesc, AndroidId, LicenceToken, prefColor and
	 * NewAvailableVersion.
	 */
	private static final String PREF_FILENAME = "geotab";

	/**
	 * Connect is written by YourAsyncTask.doInBackground and read in onPostExecute to choose
	 * between the online and offline paths.
	 */
	static boolean Admin, Connect;

	/**
	 * Set by isValid from Info.getContext(); create inflates its layout through it, so isValid
	 * must run before any dialog is built.
	 */
	private static Activity mActivity;

	private static String mCompany = "", mDivision = "", mTitle = "", mMessage = "", mAndroidId = "", mCurrentDate = "";
	private static String mCurrentUser = "", mDateTrial = "", mDefaultRenewDate = "", mMaxCalendarDate = "";
	private static String mMinCalendarDate = "", mUserCode = "", mNegative = "", mPositive = "";

	/**
	 * mStop and mRestart choose what the OK button of showMessage does; mAlreadyOpened keeps
	 * showInfo from stacking a second info dialog.
	 */
	private static boolean mStop, mRestart, mAlreadyOpened;

	/**
	 * Start, contract-end and renew dates decoded from the stored token as yyMMdd numbers, and the
	 * days left until renewal.
	 */
	private static long mStartDate, mContractDate, mRenewDate, mDaysLeft;
	/**
	 * Mode of the most recent create call; the async task and email read it after the dialog is
	 * shown.
	 */
	static int Get = 1;
	/**
	 * Contract start, end and temporary-licence dates from the server as yyMMdd numbers, or -1
	 * when the server left them blank.
	 */
	private static int iDateStart, iDateEnd, iDateTmp;

	private static Connection licenseConn;
	/**
	 * Permanent and temporary licence counts from getNbrLicenseCompany; mNbrTmp is forced to 0
	 * when the temporary period is absent or over.
	 */
	private static int mNbrLic, mNbrTmp;
	private static float mAvailableVersion;
	private static String mAutoGiveBackDate = "", sDateStart = "";
	private static String sDateEnd = "", sDateTmp = "";

	static String messageTitle = "";
	static ProgressBar pb;
	static EditText et, etUserCode, etPassword, etCurrentUser, etTabDesc, etDateEnd;
	static ImageButton ibtnDatePicker;;
	static LinearLayout layoutAutoReturn, layoutDescription, layoutCurrentUser, layoutPwd;

	// Per-index offsets used to encode and decode licence dates (index 0 to 59)
	public static long[] valCode = { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
			0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
			0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
			0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
			0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L };

	/**
	 * The activation dialog most recently built by create; the async task, getLicense and email
	 * dismiss or cancel it.
	 */
	private static AlertDialog aDialog;

	/**
	 * Sent in place of the typed password when the password field holds a fixed literal.
	 */
	static String Pwd = "";

	/**
	 * Returns the version stored by the last getGeotabAvailableVersion call, or 0 before any call
	 * and after a server error.
	 */
	public static Float getCurrentVersion() {
		return mAvailableVersion;
	}

	/**
	 * Builds and shows the licence dialog in the given mode and wires up its fields. The positive
	 * button gets its real click handler only after the dialog is shown, so a click runs the task
	 * without the dialog closing itself. The call returns false in every case.
	 */
	public static boolean create(Context context, final int get) {
		final LayoutInflater factory = LayoutInflater.from(mActivity);
		final View textEntryView = factory.inflate(R.layout.licence, (ViewGroup) mActivity.findViewById(R.id.licence_root));

		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

		alert.setView(textEntryView);
		alert.setCancelable(false);
		alert.setPositiveButton(mActivity.getResources().getString(R.string.LICENCE_ACTIVATE), new DialogInterface.OnClickListener() {
			// Empty handler so the builder creates the positive button; the working handler is
			// attached below.
			public void onClick(DialogInterface internalDialog, int whichButton) {}
		});
		alert.setNeutralButton(mActivity.getResources().getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface internalDialog, int whichButton) {
				// Only the activation mode ends the activity; in the other modes Close just
				// dismisses the dialog.
				if (get == ACTIVATE){
					mActivity.finish();
				}
			}
		});
		aDialog = Util.builderShow(alert);
		// Starts disabled. The button is handed to Util.showCalendar along with the date field,
		// and in give-back mode it is enabled below.
		aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		
		aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Reads the inputs before the background task starts, because onPostExecute and
				// getLicense use these fields, and the code is upper-cased here.
				mAutoGiveBackDate = etDateEnd.getText().toString();
				mUserCode = etUserCode.getText().toString().toUpperCase();
				mCurrentUser = etCurrentUser.getText().toString();
				new YourAsyncTask().execute(pb);
			}
		});

		// The date picker allows the next 31 days starting tomorrow and proposes 7 days ahead; the
		// arithmetic runs on day numbers, so month and year ends roll over correctly.
		mCurrentDate = Util.getDate("yyyyMMdd");
		mMinCalendarDate = calcJulianDayToDate(Licence.calcDateToJulianDay(mCurrentDate) + 1);
		mMaxCalendarDate = calcJulianDayToDate(Licence.calcDateToJulianDay(mCurrentDate) + 31);
		mDefaultRenewDate = calcJulianDayToDate(Licence.calcDateToJulianDay(mCurrentDate) + 7);
		
		// Must be set before the async task runs, because onPostExecute branches on it.
		Get = get;
		etUserCode = (EditText) aDialog.findViewById(R.id.etUserCode);
		etPassword = (EditText) aDialog.findViewById(R.id.etLicencePassword);
		etCurrentUser = (EditText) aDialog.findViewById(R.id.etCurrentUser);
		etTabDesc = (EditText) aDialog.findViewById(R.id.etTabletDescription);
		etDateEnd = (EditText) aDialog.findViewById(R.id.etDateEnd);
		
		etDateEnd.setFocusable(false);
		etDateEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Util.showCalendar(Info.getContext(), etDateEnd, aDialog.getButton(DialogInterface.BUTTON_POSITIVE), true, false, mMinCalendarDate, mMaxCalendarDate, mDefaultRenewDate);
			}
		});
		
		ibtnDatePicker = (ImageButton)aDialog.findViewById(R.id.ibtnDatePicker);
		
		pb = (ProgressBar) aDialog.findViewById(R.id.LoginProgressBar);
		// Prefilled from the values getLicense saves after a successful activation.
		etUserCode.setText(Pref.getString(Info.getContext(), PREF_FILENAME, "UserCode", ""));
		etTabDesc.setText(Pref.getString(Info.getContext(), PREF_FILENAME, "TabDesc", ""));
		// Asks the server for the user last recorded for this device; it is empty when the server
		// reports no row or an error.
		mCurrentUser = getCurrentUser();
		
		if (!mCurrentUser.isEmpty()){
			etCurrentUser.setHint(mCurrentUser.trim());
		}
		
		layoutAutoReturn = (LinearLayout) aDialog.findViewById(R.id.layoutReturn);
		layoutDescription = (LinearLayout) aDialog.findViewById(R.id.layoutDescription);
		layoutCurrentUser = (LinearLayout) aDialog.findViewById(R.id.layoutCurrentUser);
		layoutPwd = (LinearLayout) aDialog.findViewById(R.id.layoutPwd);

		EditText etAndroidId = (EditText) aDialog.findViewById(R.id.etAndroidId);
		etAndroidId.setText(mAndroidId);
		// The identifier is read-only but still selectable, so the user can copy it for the
		// licence administrator.
		etAndroidId.setInputType(InputType.TYPE_NULL);
		etAndroidId.setTextIsSelectable(true);
		etAndroidId.setKeyListener(null);
		
		// Giving back needs no date, user or password, so those rows are hidden and the button is
		// enabled at once.
		if (get == DEACTIVATE) {
			aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.LICENCE_GIVE);
			aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			layoutAutoReturn.setVisibility(View.GONE);
			layoutDescription.setVisibility(View.GONE);
			layoutCurrentUser.setVisibility(View.GONE);
			layoutPwd.setVisibility(View.GONE);
		} else {
			layoutAutoReturn.setVisibility(View.VISIBLE);
			// The description and password rows appear only while no user code is known; isDateOk
			// loads mUserCode from preferences before opening this dialog.
			layoutDescription.setVisibility(mUserCode.isEmpty() ? View.VISIBLE : View.GONE);
			layoutPwd.setVisibility(mUserCode.isEmpty() ? View.VISIBLE : View.GONE);
		}
		
		// Touching the calendar icon opens the same picker as tapping the date field; returning
		// true consumes the touch.
		ibtnDatePicker.setOnTouchListener(new View.OnTouchListener() {
		      public boolean onTouch(View v, MotionEvent motionEvent) {
		    	  Util.showCalendar(Info.getContext(), etDateEnd, aDialog.getButton(DialogInterface.BUTTON_POSITIVE), true, false, mMinCalendarDate, mMaxCalendarDate, mDefaultRenewDate);
		          return true;
		       }
		    });

		return false;
	}

	/**
	 * Extracts one value from a server reply. The reply is split on '&', part numb+1 loses its
	 * first and last characters and is split on '[', and the first piece containing key followed
	 * by ']' yields the text after its first '>'. For example, with
	 * "h&{[NBR_LICENCES]>5[NBR_TEMP]>2}", numb 0 and key NBR_TEMP, the pieces are "",
	 * "NBR_LICENCES]>5" and "NBR_TEMP]>2", so the result is "2". A missing key, a missing part or
	 * an empty value throws ArrayIndexOutOfBoundsException.
	 */
	public static String getHtmlValue(String result, int numb, String key) {
		String[] temp = new String[0];
		String value = "";
		String search = key + "]";

		String[] tempResult = result.split("&");

		String[] tempRes1 = tempResult[numb + 1].substring(1, tempResult[numb + 1].length() - 1).split("\\[");
		for (int i = 0; i < tempRes1.length; i++) {
			if (tempRes1[i].contains(search)) {
				temp = tempRes1[i].split(">");
				break;
			}
		}

		// Trimmed, so a value made only of spaces comes back empty and the callers turn it into
		// -1.
		value = temp[1];
		return value != null ? value.trim() : "";
	}

	/**
	 * Fetches a URL with GET and returns the whole body with the line breaks removed. It returns
	 * "" for a malformed URL, a failed connection or a failed close, and the text read so far if
	 * reading stops part way. It never returns null, so callers can call equals and contains
	 * directly.
	 */
	public static String readHtml(String URL) {
		URL oracle = null;
		BufferedReader in = null;
		String InputLine = "";

		// Allow network access on the calling thread
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		try {
			oracle = new URL(URL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (oracle == null) {
			return InputLine;
		}

		try {
			in = new BufferedReader(new InputStreamReader(oracle.openStream()));
		} catch (IOException e) {
			return InputLine;
		}

		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Lines are joined with no separator, so a one-line reply such as "1" compares
				// equal exactly.
				InputLine += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return InputLine;
	}

	// Encodes a free-text value for use as a URL query parameter
	private static String urlParam(String value) {
		if (value == null) {
			return null;
		}

		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * onPreExecute shows the progress bar and doInBackground only checks that the server answers;
	 * onPostExecute then does the real work on the UI thread, where readHtml's thread policy
	 * allows the further network calls.
	 */
	private static class YourAsyncTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			pb.setVisibility(View.GONE);
			
			// A missing user code is reported before the connection result is looked at.
			if (mUserCode.isEmpty()) {
				Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_NO_USER));
			} else if (Connect) {
				// The server must confirm this device identifier before any licence action.
				if (tabletAvailable()) {
					if (Get == ACTIVATE) {
						// When the password field holds the fixed literal, the stored Pwd is sent
						// instead.
						getLicense(mUserCode, etCurrentUser.getText().toString(), 
								etPassword.getText().toString().equals("sbkdummy") ? Pwd : etPassword.getText().toString(), etTabDesc.getText().toString());
					}	else if (Get ==	REACTIVATE) {
						// Reactivation gives the licence back silently, checks the server again
						// and then activates anew; the && stops the chain at the first failure.
						if (putBackLicense(aDialog, mUserCode, false) && connectLicense()){
							getLicense(mUserCode, etCurrentUser.getText().toString(), 
									etPassword.getText().toString().equals("sbkdummy") ? Pwd : etPassword.getText().toString(), 
									etTabDesc.getText().toString());
						}
					} else {					
						// Give-back mode, with the result message shown to the user.
						putBackLicense(aDialog, mUserCode, true);
					}
				} else {
					String c = Info.getContext().getResources().getString(R.string.LICENCE_TABLET_UNAVAILABLE) + "\n\nAndroid ID: " + mAndroidId;
					Util.showMessage(Info.getContext(), "", c, 1);			
				}
			} else {
				// Offline fallback: manual code entry exists only in activation mode, while the
				// email and close buttons are offered in every mode.
				AlertDialog.Builder alert = new AlertDialog.Builder(Info.getContext());
				LinearLayout layout = new LinearLayout(Info.getContext());

				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);

				if (Get == ACTIVATE) {
					et = new EditText(Info.getContext());
					layout.addView(et);
				}

				alert.setView(layout);
				alert.setTitle(messageTitle);
				String c = "";

				if (Get == ACTIVATE) {
					c = Info.getContext().getResources().getString(R.string.LICENCE_CONNECT_PROBLEM) + mAndroidId
							+ Info.getContext().getResources().getString(R.string.LICENCE_CODE_MANUAL);					
				} else {
					c = Info.getContext().getResources().getString(R.string.LICENCE_CONNECT_PROBLEM_PUT) + mAndroidId;					
				}

				alert.setMessage(c);
				alert.setCancelable(false);

				if (Get == ACTIVATE) {
					alert.setPositiveButton(Info.getContext().getResources().getString(R.string.LICENCE_ACTIVATE), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = et.getText().toString();

							if (value.isEmpty()) {
								Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_CODE_ENTER));
							} else {
								// decodeValue checks the code's checksum and device identifier,
								// then stores the token.
								decodeValue(value);
							}
						}
					});
				}

				alert.setNegativeButton(Info.getContext().getResources().getString(R.string.LICENCE_EMAIL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancels the activation dialog, because email finishes the activity after
						// launching the mail chooser.
						aDialog.cancel();
						email();
					}
				});

				alert.setNeutralButton(Info.getContext().getResources().getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						aDialog.cancel();
						mActivity.finish();
					}
				});

				Util.builderShow(alert);
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Reset first so a true value from an earlier run is not reused when this probe fails.
			Connect = false;

			if (connectLicense()) {
				Connect = true;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The server counts as reachable only when the body is exactly "1"; readHtml returns "" on any
	 * network failure, which gives false.
	 */
	public static boolean connectLicense() {
		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=999");
		boolean licServerConnect = false;
		
		if (c.equals("1")) {
			licServerConnect = true;
		}
		
		return licServerConnect;
	}

	/**
	 * Asks the server (FNCT=8) whether this device identifier may take a licence; only an exact
	 * "1" means yes.
	 */
	public static boolean tabletAvailable() {
		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=8&ANDROID_ID=" + mAndroidId);
		boolean licServerConnect = false;
		
		if (c.equals("1")) {
			licServerConnect = true;
		}
		
		return licServerConnect;
	}

	/**
	 * Checks the user code and device pair with the server (FNCT=4); a reply containing "cut-" or
	 * anything other than "1" gives false.
	 */
	public static boolean checkUserToken() {

		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=4&CID=" + usercode().toUpperCase() + "&ANDROID_ID=" + mAndroidId);
		boolean licServerConnect = false;
		
		if (c.contains("cut-")) {
			return false;
		} else if (c.equals("1")) {
			licServerConnect = true;
		} else {
			licServerConnect = false;
		}
		
		return licServerConnect;
	}

	/**
	 * Returns the description stored on the server for this device, or "" when the reply contains
	 * "no row" or "gtd-"; an empty reply from a network failure also passes through as "".
	 */
	public static String getTabletDescription() {
		String result = "", androidId = mAndroidId;

		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=9&ANDROID_ID=" + androidId);

		if (c.contains("no row") || c.contains("gtd-")) {
			result = "";
		} else {
			result = c;
		}
		
		return result;
	}

	/**
	 * Same pattern as getTabletDescription, but for the current user (FNCT=10).
	 */
	public static String getCurrentUser() {
		String result = "";

		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=10&ANDROID_ID=" + mAndroidId);

		if (c.contains("no row") || c.contains("gtd-")) {
			result = "";
		} else {
			result = c;
		}
		
		return result;
	}

	/**
	 * Number of licences in use for the user code (FNCT=6); an empty or non-numeric reply throws
	 * NumberFormatException.
	 */
	public static int getNbrUsedToken() {

		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=6&CID=" + mUserCode);

		return Integer.parseInt(c);
	}

	/**
	 * Reads the company contract (FNCT=3), stores the dates and counts in the static fields used
	 * later by getLicense, and returns permanent plus valid temporary licences. For example, 5
	 * permanent and 2 temporary licences give 7 while DATE_TEMP is today or later, and 5 once it
	 * has passed. A blank count is taken as -1.
	 */
	public static int getNbrLicenseCompany() {
		int nbrLicences;
		String sTemp;
		long todayDate = Long.valueOf(Util.getDate("yyMMdd"));
		
		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=3&CID=" + mUserCode);

		sTemp = getHtmlValue(c, 0, "NBR_LICENCES");
		String sTemp2 = getHtmlValue(c, 0, "NBR_TEMP");
		sDateStart = getHtmlValue(c, 0, "DATE_START");
		sDateEnd = getHtmlValue(c, 0, "DATE_END");
		sDateTmp = getHtmlValue(c, 0, "DATE_TEMP");
		
		nbrLicences = sTemp != null && !sTemp.isEmpty() ? Integer.parseInt(sTemp) : -1;
		mNbrLic = nbrLicences;
		mNbrTmp = sTemp2 != null && !sTemp2.isEmpty() ? Integer.parseInt(sTemp2) : -1;
		iDateStart = sDateStart != null && !sDateStart.isEmpty() ? Integer.parseInt(sDateStart) : -1;
		iDateEnd = sDateEnd != null && !sDateEnd.isEmpty() ? Integer.parseInt(sDateEnd) : -1;
		iDateTmp = sDateTmp != null && !sDateTmp.isEmpty() ? Integer.parseInt(sDateTmp) : -1;	
		
		// Both sides are yyMMdd numbers, so the numeric comparison follows calendar order.
		if (iDateTmp == -1 || iDateTmp < todayDate){
			mNbrTmp = 0;
		}
		
		nbrLicences += mNbrTmp;
		
		return nbrLicences;
	}

	/**
	 * Fetches the newest available app version (FNCT=2) and saves it to preferences; a reply
	 * containing "ggav-" leaves it at 0, and an empty reply makes Float.valueOf throw.
	 */
	public static void getGeotabAvailableVersion() {
		mAvailableVersion = 0F;

		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=2&CID=" + mUserCode);

		if (!c.contains("ggav-")) { // Not error
			mAvailableVersion = Float.valueOf(c);
			Pref.setFloat(Info.getContext(), PREF_FILENAME, "NewAvailableVersion", mAvailableVersion);
		} else {
			mAvailableVersion = 0F;
		}
	}

	/**
	 * Asks the server (FNCT=5) to record a licence for this device until the renew date; a reply
	 * containing "pt-", or exactly "0", means failure, and any other reply counts as success.
	 */
	public static boolean processToken(String _myPwd, String _myUser, String _todayDate, String _autoGiveBackDate) {

		String currentDate = _todayDate;
		boolean result = false;

		// Process the transaction
		String c = readHtml(
				"https://licence.example/lic/Geotab.php?FNCT=5&CID=" + usercode().toUpperCase() + "&ANDROID_ID=" + mAndroidId + "&CURRENT_PWD=" + urlParam(_myPwd) + "&CURRENT_USER=" + urlParam(_myUser) +
				"&TODAY_DATE=" + currentDate + "&RENEW_DATE=" + _autoGiveBackDate + "&APP_VERSION=" + Info.appVersion);

		if (c.contains("pt-") || c.equals("0")) {
			// Error
			result = false;
		} else {
			result = true;
		}		
		
		return result;
	}

	/**
	 * Gives the licence back (FNCT=7); only the exact reply "Tablet processed" counts. On success
	 * the stored token is removed, so the next check opens activation again, and mStop makes the
	 * message's OK button end the task. The failure message names the mUserCode field rather than
	 * the parameter.
	 */
	public static boolean putBackLicense(Dialog dialog, String _mUserCode, boolean showMsg) {
		boolean result = false;
		String currentDate = Util.getDate("yyMMdd");

		// Process the transaction
		String s = readHtml("https://licence.example/lic/Geotab.php?FNCT=7&CID=" + _mUserCode + "&ANDROID_ID=" + mAndroidId + "&APP_VERSION=" + com.teldaro.geotab.Info.appVersion + "&TODAY_DATE=" + currentDate);
		result = s.equals("Tablet processed");
		if ((result)) {
			Pref.deleteKey(Info.getContext(), PREF_FILENAME, "LicenceToken");
			mStop = true;
			mMessage = Info.getContext().getResources().getString(R.string.LICENCE_GIVE_DONE);
			
			if (showMsg) {
				showMessage();
			}
			
			dialog.cancel();
		} else {
			Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_GIVE_PROBLEM) + " " + mUserCode);
		}
		
		return result;
	}

	/**
	 * Activates a licence for this device. The server's first reply (FNCT=1) stops the flow with a
	 * message for "rc-ANOTHERCID", "rc-NOTADMIN" or "rc-NODESC"; only "rc-EXIST" goes on, and any
	 * other reply reports an undefined code. The method then saves the inputs, refreshes the
	 * version, loads the contract, works out the return date and, within the contract period,
	 * requests a token. If that fails, it tries once more when a licence is still free.
	 */
	public static void getLicense(String _mUserCode, String _mCurrentUser, String _mPwd, String tabletDesc) {
		String currentDate = Util.getDate("yyMMdd");
		boolean nonExist = true;
		long todayDate = Long.valueOf(currentDate);

		// Process the transaction
		String c = readHtml("https://licence.example/lic/Geotab.php?FNCT=1&CID=" + _mUserCode.toUpperCase() + "&ANDROID_ID=" + mAndroidId + "&CURRENT_PWD=" + urlParam(_mPwd) + "&CURRENT_USER=" + urlParam(_mCurrentUser) +
							"&DESCRIPTION=" + urlParam(tabletDesc) + "&APP_VERSION=" + Info.appVersion);
		
		if (c.equals("rc-ANOTHERCID")) {
			Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_ID_USED1) + mAndroidId + Info.getContext().getResources().getString(R.string.LICENCE_ID_USED2));
			return;
		} else if (c.equals("rc-NOTADMIN")) {
			Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_PWD_ADMIN));
			return;
		} else if (c.equals("rc-NODESC")) {
			Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_DESC_MANDATORY));
			return;
		} else if (c.equals("rc-EXIST")) {
			nonExist = false;
		}
		
		if (!nonExist) {
			// Remember the user code and tablet description
			Pref.setString(Info.getContext(), PREF_FILENAME, "UserCode", mUserCode);
			Pref.setString(Info.getContext(), PREF_FILENAME, "TabDesc", tabletDesc);
			getGeotabAvailableVersion();

			int nbrLicence = getNbrLicenseCompany();
			String _defReturnDate = "";

			if (nbrLicence > 0) {
				
				// The picker text is in yyyy-MM-dd form; keeping characters 0 to 3, 5 to 6 and 8
				// onward gives yyyyMMdd. An empty value means today.
				String _currentDate = mAutoGiveBackDate.isEmpty() ? Util.getDate("yyyyMMdd") : mAutoGiveBackDate.substring(0, 4) + mAutoGiveBackDate.substring(5, 7) + mAutoGiveBackDate.substring(8);
				// Gives a yyMMdd date no later than the contract end, and 31 days ahead when no
				// date was picked.
				_defReturnDate = calcRenewDate(_currentDate, sDateEnd);
						
				if (iDateStart == -1 || iDateEnd == -1) {
					Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_PERIOD_NOTDEF));
				} else {
					if (todayDate >= iDateStart && todayDate <= iDateEnd) {
						// processToken runs only if checkUserToken first returns true.
						if (checkUserToken() && processToken(_mPwd, (mCurrentUser), currentDate, _defReturnDate)) {
							// setCode takes yyyyMMdd dates, so "20" restores the century on each
							// yyMMdd value.
							setCode("20" + _defReturnDate, "20" + sDateStart, "20" + sDateEnd);
							mRestart = true;
							String renewDate = String.valueOf(_defReturnDate);
							// The yyMMdd renew date is shown as 20yy-MM-dd, followed by the reboot
							// notice.
							mMessage = Info.getContext().getResources().getString(R.string.LICENCE_DATE1) + "20" + renewDate.substring(0, 2) + "-" + renewDate.substring(2, 4) + "-" + renewDate.substring(4) + Info.getContext().getResources().getString(R.string.INSTALL_REBOOT);
							showMessage();

						} else {

							// nbrLicence now holds the used count, compared with the permanent
							// plus temporary total, where mNbrTmp is already 0 if expired.
							nbrLicence = getNbrUsedToken();
							if (nbrLicence >= mNbrLic + mNbrTmp) {
								mStop = true;
								mMessage = Info.getContext().getResources().getString(R.string.LICENCE_ALL_USED1) + (mNbrLic + mNbrTmp) + Info.getContext().getResources().getString(R.string.LICENCE_ALL_USED2) + _mUserCode + Info.getContext().getResources().getString(R.string.LICENCE_ALL_USED3);
								aDialog.dismiss();
								showMessage();

							} else {
								// Second attempt without checkUserToken; if it fails, no message
								// is shown.
								if (processToken(_mPwd, mCurrentUser, currentDate, _defReturnDate)) {
									setCode("20" + _defReturnDate, "20" + sDateStart, "20" + sDateEnd);
									mRestart = true;
									String renewDate = String.valueOf(_defReturnDate);
									mMessage = Info.getContext().getResources().getString(R.string.LICENCE_DATE1) + "20" + renewDate.substring(0, 2) + "-" + renewDate.substring(2, 4) + "-" + renewDate.substring(4) + Info.getContext().getResources().getString(R.string.INSTALL_REBOOT);
									aDialog.dismiss();
									showMessage();

								}
							}
						}
					} else {
						if (todayDate < iDateStart) {
							Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_INCORRECT_DATES) + _mUserCode + Info.getContext().getResources().getString(R.string.LICENCE_PREMATURE));
						} else if (todayDate > iDateEnd){
							Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_INCORRECT_DATES) + _mUserCode + Info.getContext().getResources().getString(R.string.LICENCE_EXPIRED));
						}
					}
				}
			} else {
				Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_NONE) + _mUserCode + ".");
			}
		} else {
			Util.showMessage(Info.getContext().getResources().getString(R.string.LICENCE_UNDEFINED) + _mUserCode + " / " + _mPwd + ".");
		}
	}

	/**
	 * Entry check run at start-up. It records the activity, resets the message state and resolves
	 * the device identifier. A specific fixed trial value counts as valid with 999 days left, an
	 * empty value runs the full token check in isDateOk, and any other non-empty value is accepted
	 * without checking.
	 */
	public static boolean isValid(Context context, String __myDate) {
		long currentDateMsec = new Date().getTime();
		boolean licenceValid = false;
		
		mActivity = (Activity)Info.getContext();
		mDateTrial = __myDate;
		mTitle = "";
		mMessage = "";
		mRestart = false;
		mStop = false;
		mAlreadyOpened = false;
		mAndroidId = Pref.getString(context, PREF_FILENAME, "AndroidId", "");

		// The identifier is looked up in a fixed order: preferences, then a shared file, then the
		// platform ANDROID_ID, which is also written to the file. The folder is built by cutting
		// the app's external files path at "/Android", so a path like
		// ".../0/Android/data/pkg/files" becomes ".../0/NetLic/Common/".
		if ((mAndroidId.isEmpty())) { 

			String path = Info.getContext().getExternalFilesDir(null).toString();
			String netlicPath = path.substring(0, path.indexOf("/Android")) + "/NetLic/Common/";
			File filePath = new File(netlicPath);
			
			if (!filePath.exists()) {
				filePath.mkdirs();
			}

			File privateFile = new File(filePath, "SharedData.btf");

			if ((!privateFile.exists())) {
				mAndroidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

				try {
					privateFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(privateFile);
					// Stored encrypted through ResetValue, and decoded with ResetValue.decodeValue
					// when read back below.
					fos.write(ResetValue.encryptValue(mAndroidId).getBytes());
					fos.close();
					Pref.setString(context, PREF_FILENAME, "AndroidId", mAndroidId);
				} catch (IOException ex) {
					Util.showMessage(ex.toString());
				}
			} else {
				try {
					FileInputStream fos = new FileInputStream(privateFile);

					BufferedReader buffread = new BufferedReader(new InputStreamReader(fos, "ISO8859_1"));
					String decode = buffread.readLine();

					mAndroidId = ResetValue.decodeValue(decode);
					// An empty decoded value is not cached, so the next call reads the file again.
					if (!mAndroidId.isEmpty()) {
						Pref.setString(context, PREF_FILENAME, "AndroidId", mAndroidId);
					}
				} catch (FileNotFoundException ex) {
					Util.showMessage(ex.toString());
				} catch (UnsupportedEncodingException ex) {
					Util.showMessage(ex.toString());
				} catch (IOException ex) {
					Util.showMessage(ex.toString());
				}
			}
		}
		
		if (mDateTrial.equals("285-5511")) {
			licenceValid = true;
			mDaysLeft = 999;
		} else if (mDateTrial.isEmpty()) {
			licenceValid = isDateOk();
		} else {
			licenceValid = true;
		}
		
		return licenceValid;
	}

	public static long daysLeft() {
		return mDaysLeft;
	}

	public static String androidId() {
		return mAndroidId;
	}

	public static String company() {
		return mCompany;
	}

	public static String division() {
		return mDivision;
	}

	public static String usercode() {
		return mUserCode;
	}

	/**
	 * Checks the stored token and sets the dates and days left. A token that is missing or not in
	 * three parts opens the activation dialog and returns false. Otherwise it decodes the start,
	 * contract and renew dates, rejects a device clock set earlier than the last recorded day, and
	 * then sorts today into the not-yet-started, valid or expired case.
	 */
	private static boolean isDateOk() {
		String myDate = Util.getDate("yyMMdd");
		long todayDate = Long.valueOf(myDate);

		// Remove keys left by the former licence format
		if (Pref.keyExists(Info.getContext(), PREF_FILENAME, "LicenceCode")) {
			Pref.deleteKey(Info.getContext(), PREF_FILENAME, "LicenceCode");
			Pref.deleteKey(Info.getContext(), PREF_FILENAME, "UserName");
			Pref.deleteKey(Info.getContext(), PREF_FILENAME, "dateCode");
		}

		boolean licenceValid = false;		
		String licenceToken = Pref.getString(Info.getContext(), PREF_FILENAME, "LicenceToken", "");
		mUserCode = Pref.getString(Info.getContext(), PREF_FILENAME, "UserCode", "");

		String[] listTrialToken = null;
		if (!licenceToken.isEmpty()) {
			listTrialToken = licenceToken.split("-");
		}
		
		if (listTrialToken == null || listTrialToken.length != 3) {
			// The literal 1 is ACTIVATE.
			create(Info.getContext(), 1);
		} else {

			mStartDate = Licence.getDate(listTrialToken[0]);
			mContractDate = Licence.getDate(listTrialToken[1]);
			mRenewDate = Licence.getDate(listTrialToken[2]);

			String pref_prefColor = Pref.getString(Info.getContext(), PREF_FILENAME, "prefColor", "");

			// prefColor holds the last day the check ran, encoded like the token; a later stored
			// day means the clock went back, so the token is deleted and the app stops.
			if (!pref_prefColor.isEmpty()) {
				long colorDate = Licence.getDate(pref_prefColor);

				if (colorDate > todayDate) {
					mMessage = Info.getContext().getResources().getString(R.string.LICENCE_DATE_MODIF);
					mStop = true;
					showMessage();
					Pref.deleteKey(Info.getContext(), PREF_FILENAME, "LicenceToken");
					licenceValid = false;
					return licenceValid;
				}
			}

			// Rewritten only when the stored day differs from today, using an index taken from the
			// current seconds.
			if (pref_prefColor.isEmpty() || !(Licence.getDate(pref_prefColor) == todayDate)) {
				pref_prefColor = String.valueOf(Licence.getCode(todayDate, -1));
				Pref.setString(Info.getContext(), PREF_FILENAME, "prefColor", pref_prefColor);
			}

			if (todayDate < mStartDate) { // Premature
				mMessage = Info.getContext().getResources().getString(R.string.LICENCE_PREMATURE2);
				mNegative = Info.getContext().getResources().getString(R.string.CLOSE);
				mPositive = Info.getContext().getResources().getString(R.string.LICENCE_ACTIVATE);
				update();
				licenceValid = false;
			} else if (todayDate >= mStartDate && todayDate <= mRenewDate) { // Valid period
				// The +1 counts today, so a renew date of today gives 1 day, and one six days
				// ahead gives 7.
				mDaysLeft = Licence.calcDateToJulianDay("20" + String.valueOf(mRenewDate)) - Licence.calcDateToJulianDay(Util.getDate("yyyyMMdd")) + 1;
				licenceValid = true;
				// Shows the renew date only when an activation earlier in this session has already
				// set mRestart.
				if (mRestart) {
					String temp = "20" + String.valueOf(mRenewDate);
					mMessage = Info.getContext().getResources().getString(R.string.LICENCE_DATE1) + temp.substring(0, 4) + "-" + temp.substring(4, 6) + "-" + temp.substring(6, 8);

					showMessage();
				}
			} else if (todayDate > mRenewDate) { // Expired
				mMessage = Info.getContext().getResources().getString(R.string.LICENCE_EXPIRED2);
				mNegative = Info.getContext().getResources().getString(R.string.CLOSE);
				mPositive = Info.getContext().getResources().getString(R.string.LICENCE_REACTIVATE);
				update();
				licenceValid = false;
			}
		}
		return licenceValid;
	}

	/**
	 * Shows a non-cancelable dialog built from mMessage, mNegative and mPositive. The negative
	 * button deletes the token and ends the activity; the positive button opens the activation
	 * dialog. A button whose label is empty is left out.
	 */
	private static void update() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(com.teldaro.geotab.Info.getContext());
		
		if (!mMessage.isEmpty()) {
			dialogBuilder.setMessage(mMessage);
		}
		dialogBuilder.setCancelable(false);

		if (!mNegative.isEmpty()) {
			dialogBuilder.setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Pref.deleteKey(Info.getContext(), PREF_FILENAME, "LicenceToken");
					mActivity.finish();
				}
			});
		}
		
		if (!mPositive.isEmpty()) {
			dialogBuilder.setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					create(Info.getContext(), 1);
				}
			});
		}
		
		Util.builderShow(dialogBuilder);
	}

	/**
	 * Opens a mail chooser to request a manual code or a manual give-back. In activation mode the
	 * subject carries the device identifier, the user code and any chosen date. The activity
	 * finishes right after the chooser starts.
	 */
	private static void email() {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		String info = "";
		
		if (Get == ACTIVATE) {
			info = com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_EMAIL_MANUAL_ACTIVATING) 
					+ " (Android Id: " + mAndroidId + ")"
					+ " (Cid: " + mUserCode + ") " 
					+ (mAutoGiveBackDate.isEmpty() ? "" : "(Date: " + mAutoGiveBackDate + ")");
		} else {
			info = com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_EMAIL_MANUAL_DEACTIVATING)
					+ " (Android Id:" + mAndroidId + ")"
					+ " (Cid:" + mUserCode + ")";
		}
		
		intent.setData(Uri.parse("mailto:licence@licence.example?subject=" + info
				+ "&Body=" + com.teldaro.geotab.Info.getContext().getResources()
				.getString(R.string.LICENCE_EMAIL_INFO)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		com.teldaro.geotab.Info.getContext().startActivity(Intent.createChooser(intent, com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_EMAIL_LINK)));
		mActivity.finish();
	}

	/**
	 * Non-cancelable message whose OK button runs the action selected by what: 1 ends the task, 2
	 * restarts through Util.restart, and any other value only closes the dialog.
	 */
	private static void showMessage(Context context, String title, String message, final int what) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Setting Dialog Title
		builder.setTitle(title);

		// Setting Dialog Message
		builder.setMessage(message);
		builder.setCancelable(false);
		// Setting OK Button
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (what) {
				case 1:
					com.teldaro.geotab.Info.getActivity().finishAndRemoveTask();
					break;
				case 2:
					Util.restart(2);
					break;
				}
			}
		});
		Util.builderShow(builder);
	}

	private static void showMessage() {
		// Restart overrides stop: with both flags set, what is 2.
		int what = mStop ? 1 : 0;
		what = mRestart ? 2 : what;
		showMessage(Info.getContext(), mTitle, mMessage, what);
	}

	/**
	 * Shows licence details at most once at a time; mAlreadyOpened is cleared when the dialog is
	 * dismissed. When the server answers and a user code is stored, it adds the description, the
	 * current user and the free count. Reactivate and give-back buttons appear only when the token
	 * dates are known, and reactivate stays disabled while more than 7 days remain.
	 */
	public static void showInfo() {

		if (mAlreadyOpened) {

		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(com.teldaro.geotab.Info.getContext());
			dialogBuilder.setTitle(com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_INFO));
			String info = "";
			int nbrUsedToken = 0;
			int nbrLicence = 0;
			boolean iFound = false;
			String description = "";
			String currentUser = "";

			// Same fixed trial value as in isValid: only a short notice, with no server calls.
			if (Licence.mDateTrial.equals("285-5511")) {
				info = "Version de Acme";
				dialogBuilder.setMessage(info);
				dialogBuilder.setCancelable(true);
			} else {

				if (connectLicense()) {
					mUserCode = Pref.getString(Info.getContext(), PREF_FILENAME, "UserCode", "");
					if (!mUserCode.isEmpty()) {
						nbrUsedToken = getNbrUsedToken();
						nbrLicence = getNbrLicenseCompany();
						iFound = true;
						description = Licence.getTabletDescription();
						currentUser = Licence.getCurrentUser();
						mCurrentUser = currentUser;
					}
				}

				// 0 is the static default, meaning isDateOk has not decoded a token in this
				// session.
				if (mRenewDate != 0) {
					String temp = "20" + String.valueOf(mRenewDate);

					info = com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_DATE1) + temp.substring(0, 4) + "-"
							+ temp.substring(4, 6) + "-" + temp.substring(6, 8) + " (" + Licence.daysLeft() + com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_DAYS);
				}
				if (mContractDate != 0) {
					String temp = "20" + String.valueOf(mContractDate);
					info += com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_DATE2) + temp.substring(0, 4)
							+ "-" + temp.substring(4, 6) + "-" + temp.substring(6, 8) + "\n\n";
				}

				info += "Android ID: " + Licence.androidId();
				if (iFound) {
					info += "\n\nDescription: " + description;
					if (!currentUser.isEmpty()){
						info += "\n\n" + com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_CURRENT_USER) + " " + currentUser.trim(); 
					}
					// Free versus total, for example 7 licences with 3 used shows "4 / 7".
					info += com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_NBR_AVAILABLE) + (nbrLicence - nbrUsedToken) + " / " + nbrLicence;
				}
				dialogBuilder.setMessage(info);
				dialogBuilder.setCancelable(true);

				if (mRenewDate != 0 && mContractDate != 0) {

					dialogBuilder.setNegativeButton(com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_REACTIVATE), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Licence.create(com.teldaro.geotab.Info.getContext(), REACTIVATE);
						}
					});

					dialogBuilder.setPositiveButton(com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_GIVE), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Licence.create(com.teldaro.geotab.Info.getContext(), DEACTIVATE);
						}
					});
				}

				dialogBuilder.setNeutralButton(com.teldaro.geotab.Info.getContext().getResources().getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
			}

			mAlreadyOpened = true;
			dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mAlreadyOpened = false;
				}
			});
			
			// This local variable hides the field, so the field still refers to the activation
			// dialog.
			AlertDialog aDialog = Util.builderShow(dialogBuilder);
			
			if (Licence.daysLeft() > 7){
				aDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
			}
		}
	}

	/**
	 * Works out the return date. currentDate is yyyyMMdd and tabletReturnDate is the contract end
	 * in yyMMdd. When currentDate is today, 31 days are added; the result is then capped at the
	 * contract end and returned as yyMMdd. For example, if today is day number T and the contract
	 * ends on day T+10, the result is day T+10, not T+31.
	 */
	private static String calcRenewDate(String currentDate, String tabletReturnDate) {
		String defReturnDate = "";
		long iCurrentDate = 0;
		boolean isToday = Util.getDate("yyyyMMdd").equals(currentDate);

		iCurrentDate = Licence.calcDateToJulianDay(currentDate);

		// The return date never goes past the contract end date
		long left = Licence.calcDateToJulianDay("20" + tabletReturnDate);
		if (isToday) {
			iCurrentDate = iCurrentDate + 31;
		}
		
		if (iCurrentDate > left) {
			iCurrentDate = left;
		}

		String depDate = Licence.calcJulianDayToDate(iCurrentDate);
		defReturnDate = depDate.substring(2, 4) + depDate.substring(4, 6) + depDate.substring(6);
	
		return defReturnDate;
	}

	/**
	 * Encodes and stores the token from three yyyyMMdd dates: renew, contract start and contract
	 * end. If today lies outside start to end, it sets a stop message and returns false. Otherwise
	 * each date's yyMMdd part is encoded with getCode and saved as "start-contract-renew", the
	 * order in which isDateOk reads it back.
	 */
	private static boolean setCode(String splittedDate3, String startDate, String contractDate) {
		boolean result = false;
		String month, day, hour, seconds, consDate, consDay, consHour;
		long todayDate = Licence.calcDateToJulianDay(Util.getDate("yyyyMMdd"));

		long left = Licence.calcDateToJulianDay(startDate);
		long right = Licence.calcDateToJulianDay(contractDate);

		if (todayDate < left || todayDate > right) { // Outside the contract period
			mTitle = com.teldaro.geotab.Info.getContext().getResources().getString(R.string.LICENCE_ACTIVATE);
			mMessage = Info.getContext().getResources().getString(todayDate < left ? R.string.LICENCE_PREMATURE : R.string.LICENCE_EXPIRED);
			mStop = true;
			showMessage();
		} else {
			consDate = Util.getDate("HH:mm:ss");
			// Fields of HH:mm:ss: seconds at 6 to 8, minutes at 3 to 5 (held in day) and hours at
			// 0 to 2.
			seconds = consDate.substring(6, 8);
			day = consDate.substring(3, 5);
			hour = consDate.substring(0, 2);

			// Shifts each value by 22 and wraps it into 0 to 59, the index range of valCode and
			// getDate: 45 gives 7, 10 gives 32, and hours (0 to 23) always give 22 to 45.
			seconds = String.valueOf(Integer.parseInt(seconds) + 22 > 59 ? (Integer.parseInt(seconds) - 38) : Integer.parseInt(seconds) + 22);
			consDay = String.valueOf(Integer.parseInt(day) + 22 > 59 ? (Integer.parseInt(day) - 38) : Integer.parseInt(day) + 22);
			consHour = String.valueOf(Integer.parseInt(hour) + 22 > 59 ? (Integer.parseInt(hour) - 38) : Integer.parseInt(hour) + 22);

			month = startDate.substring(2);
			startDate = String.valueOf(Licence.getCode(Long.parseLong(month), Integer.parseInt(seconds)));

			month = contractDate.substring(2);
			contractDate = String.valueOf(Licence.getCode(Long.parseLong(month), Integer.parseInt(consDay)));

			month = splittedDate3.substring(2);
			splittedDate3 = String.valueOf(Licence.getCode(Long.parseLong(month), Integer.parseInt(consHour)));

			Pref.setString(Info.getContext(), PREF_FILENAME, "LicenceToken", startDate + "-" + contractDate + "-" + splittedDate3);

			result = true;
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	private static int charValue(String _alpha) {

		int c = _alpha.length();
		int j = 0, t = 0;

		for (j = 0; j < c; j++) {
			t = t + _alpha.charAt(j);
		}

		return t;
	}

	@SuppressWarnings("deprecation")
	private static void decodeValue(String _code) {
		boolean wrong = true;
		String startDate, endDate, hexStart, hexMid1, hexMid2, hexEnd;
		String checkCode = "";
		int checkDate = 0;

		String[] x = _code.split("-");

		if (x.length >= 7) {
			// The first part holds the checksum of the other parts
			checkCode = String.valueOf(Licence.getDate(String.valueOf(Long.valueOf(Long.parseLong(x[0].trim(), 16)))));

			// Parts 1 to 4 hold the Android ID, four hex digits each
			checkDate = charValue(x[1].trim() + "-");
			// Each part is decoded, reduced by 10000 and written as hex, then padded on the left
			// to four digits, for example "a1" becomes "00a1".
			hexStart = Long.toHexString(Licence.getDate(String.valueOf(Long.valueOf(Long.parseLong(x[1].trim(), 16)))) - 10000);
			hexStart = (hexStart.length() == 3 ? "0" : hexStart.length() == 2 ? "00" : hexStart.length() == 1 ? "000" : "") + hexStart;
			checkDate += charValue(x[2].trim() + "-");
			hexMid1 = Long.toHexString(Licence.getDate(String.valueOf(Long.valueOf(Long.parseLong(x[2].trim(), 16)))) - 10000);
			hexMid1 = (hexMid1.length() == 3 ? "0" : hexMid1.length() == 2 ? "00" : hexMid1.length() == 1 ? "000" : "") + hexMid1;
			checkDate += charValue(x[3].trim() + "-");
			hexMid2 = Long.toHexString(Licence.getDate(String.valueOf(Long.valueOf(Long.parseLong(x[3].trim(), 16)))) - 10000);
			hexMid2 = (hexMid2.length() == 3 ? "0" : hexMid2.length() == 2 ? "00" : hexMid2.length() == 1 ? "000" : "") + hexMid2;
			checkDate += charValue(x[4].trim() + "-");
			hexEnd = Long.toHexString(Licence.getDate(String.valueOf(Long.valueOf(Long.parseLong(x[4].trim(), 16)))) - 10000);
			hexEnd = (hexEnd.length() == 3 ? "0" : hexEnd.length() == 2 ? "00" : hexEnd.length() == 1 ? "000" : "") + hexEnd;

			// Parts 5 and 6 hold the start and end dates
			checkDate += charValue(x[5].trim() + "-");
			startDate = String.valueOf(Licence.getDate(String.valueOf(Long.valueOf(Long.parseLong(x[5].trim(), 16)))));
			// The checksum covers parts 1 to 6 as typed after trimming, with a '-' after each of
			// parts 1 to 5, and must equal the decoded part 0.
			checkDate += charValue(x[6].trim());
			endDate = String.valueOf(Licence.getDate(String.valueOf(Long.valueOf(Long.parseLong(x[6].trim(), 16)))));

			if (!checkCode.equals(String.valueOf(checkDate))) {
				wrong = true;
			} else {
				wrong = false;
			}

			if (!wrong) {
				// Set as soon as the checksum matches, so the message's OK button ends the task
				// whichever branch follows.
				mStop = true;

				String androidId = mAndroidId;
				// Pads the identifier to 16 characters with leading zeros to match the four
				// four-digit groups; the comparison ignores case.
				for (int length = androidId.length(); length < 16; length++) {
					androidId = "0" + androidId;
				}

				if (androidId.equalsIgnoreCase(hexStart + hexMid1 + hexMid2 + hexEnd)) {
					// The end date serves as both the renew date and the contract end.
					if (setCode("20" + endDate, "20" + startDate, "20" + endDate)) {
						if (isDateOk()) {
							String temp5 = "20" + mRenewDate;
							mMessage = Info.getContext().getResources().getString(R.string.LICENCE_DATE1) + temp5.substring(0, 4) + "-"
									+ temp5.substring(4, 6) + "-" + temp5.substring(6, 8) + Info.getContext().getResources().getString(R.string.INSTALL_REBOOT);
							mRestart = true;
							showMessage();
						}
					}
				} else {
					wrong = true;
				}
			}
		}

		if (wrong) {
			mMessage = Info.getContext().getResources().getString(R.string.LICENCE_CODE_ERROR) + _code + ").";
			showMessage();
		}
	}

	/**
	 * Undoes getCode: the first two digits are the index, and the rest minus valCode[index] is the
	 * value. Empty input, a single character or an index above 59 gives -9999, and a non-digit
	 * prefix throws NumberFormatException.
	 */
	public static long getDate(String s) {
		int index;
		String a = "";
		long i = -9999;

		if (s.isEmpty()) {
			i = -9999;
		} else {
			if (s.length() >= 2) {
				a = s.substring(0, 2);
				index = Integer.parseInt(a);
				if (index > 59) {
					i = -9999;
				} else {
					i = Long.parseLong(s.substring(2));

					i = i - valCode[index];
				}
			}
		}
		return i;
	}

	/**
	 * Encodes a value as a two-digit index followed by the value plus valCode[index]; index -1
	 * takes the current seconds, 0 to 59. For example, index 5 produces "05" and then the shifted
	 * number, which getDate turns back into the value.
	 */
	public static String getCode(long iTemp2, int index) {
		String tmpString;

		if (index == -1) {
			index = Util.toInteger(Util.getDate("ss"));
		}

		tmpString = String.format("%02d", index);
		tmpString += String.valueOf(iTemp2 + valCode[index]);

		return tmpString;
	}

	/**
	 * Gregorian rule: years divisible by 4 are leap years, except centuries not divisible by 400,
	 * so 1900 gives 0 and 2000 gives 1.
	 */
	public static int calcDateLeapYear(int intElemYear) {
		int dateLeapYear = 0;

		if (intElemYear % 4 == 0) {
			dateLeapYear = 1;

			if (intElemYear % 100 == 0) {
				if (intElemYear % 400 == 0) {
					dateLeapYear = 1;
				} else {
					dateLeapYear = 0;
				}
			}
		} else {
			dateLeapYear = 0;
		}

		return dateLeapYear;
	}

	/**
	 * Turns a yyyyMMdd date, or yyMMdd with "20" added, into a running day number. It starts from
	 * 2378496, adds whole years from 1800, then the months before this one and the day, so the
	 * first day of year 1800 gives 2378497. Years before 1800 add no years, and months above 12
	 * stop at twelve.
	 */
	public static long calcDateToJulianDay(String textDate) {
		int anneeCourante = 0, moisCourant = 0, jourCourant = 0, i = 0;

		long number = 0L;

		int[] baseMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

		if (textDate.length() < 8) {
			textDate = "20" + textDate;
		}

		anneeCourante = Integer.parseInt(textDate.substring(0, 4));
		moisCourant = Integer.parseInt(textDate.substring(4, 6));
		jourCourant = Integer.parseInt(textDate.substring(6, 8));

		number = 2378496;

		for (int elem = 1800; elem < anneeCourante; elem++) {
			number += 365 + calcDateLeapYear(elem);
		}

		// The month table is a fresh local array, so the February adjustment affects only this
		// call.
		baseMonth[1] += calcDateLeapYear(anneeCourante);

		for (i = 0; i < (moisCourant - 1) && i < 12; i++) {
			number += baseMonth[i];
		}

		number += jourCourant;

		return number;
	}

	/**
	 * Inverse of calcDateToJulianDay, returning yyyyMMdd. Values below 2378496 and years that
	 * would reach 3000 give "". The year is found by adding year lengths until the remaining days
	 * fit in the next year, and the month by subtracting month lengths; month and day are
	 * zero-padded.
	 */
	public static String calcJulianDayToDate(long numberDay) {
		int anneeRetour = 0, moisRetour = 0, jourRetour = 0, bisextile = 0;
		long debutAnnee = 0;

		String s = "";

		int[] baseMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

		if (numberDay < 2378496) {
			return "";
		} else {

			anneeRetour = 1800;
			debutAnnee = 2378496;

			if (numberDay < 2378861 + calcDateLeapYear(1800)) {
			} else {
				int z;
				for (z = 1800; z < 3000; z++) {
					debutAnnee += 365 + calcDateLeapYear(z);
					// Stops at the year whose start leaves a remainder no longer than the
					// following year's length; that following year, z+1, is the result.
					if (numberDay - debutAnnee <= 365 + calcDateLeapYear(z + 1)) {
						break;
					}
				}

				if (z >= 3000) {
					return "";
				}

				anneeRetour = z + 1;
			}

		}

		int quocient = (int) (numberDay - debutAnnee);
		bisextile = calcDateLeapYear(anneeRetour);

		if (bisextile == 1) {
			baseMonth[1]++;
		}

		for (int index = 0; index < 12; index++) {
			if (quocient <= baseMonth[index]) {
				moisRetour = index + 1;
				break;
			} else {
				quocient -= baseMonth[index];
			}
		}

		s = String.valueOf(anneeRetour);

		if (moisRetour < 10) {
			s = s + "0";
		}

		s = s + String.valueOf(moisRetour);

		if (quocient < 10) {
			s = s + "0";
		}

		s = s + String.valueOf(quocient);

		return s;
	}
}
