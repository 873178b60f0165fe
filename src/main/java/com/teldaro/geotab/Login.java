/*
 * Shows a login dialog for a SQL Server database, prefilled from stored preferences. On connect,
 * connectDB checks the fields, opens a jTDS connection into Info.sqlserverConn and saves the
 * fields, with the password encoded by encodeString and read back by decodeString. The click
 * handler then checks for the site table. If the table is missing, it closes the connection and
 * restores the previous dbType. Otherwise it points Info at a local .db3 file named after the
 * server database and updates the menu, action bar, title and page.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Login{

	private final static int SQLServer = 0;
	private final static int MySQL = 1;
	private static Page mPage;

	/**
	 * The dialog is not cancelable, so it closes only through tvClose, tvConnectDB or code; menu,
	 * activity and actionBar are touched only after a connection that finds the site table.
	 */
	public static void create(Context context, final Activity activity, final Menu menu, final Page page, final ActionBar actionBar){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.login);
		dialog.setCancelable(false);

		// Runs before the listeners are set, so the stored radio choice shows when the dialog
		// opens.
		getParameter(dialog);

		RadioButton radioSQL = (RadioButton)dialog.findViewById(R.id.rbSQLServer);
		RadioButton radioMySQL = (RadioButton)dialog.findViewById(R.id.rbMySQL);
		CheckBox cbSaveParam = (CheckBox)dialog.findViewById(R.id.cbSaveParameter);
		final View projectView = dialog.findViewById(R.id.llProject);

		cbSaveParam.setChecked(Pref.getBoolean(dialog.getContext(),"geotab","LoginSaveParam",false));

		// activateObject searches inside llProject, so both radio buttons must sit in that layout
		// for these clicks to keep them exclusive.
		radioSQL.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				activateObject(projectView,SQLServer);
			}
		});
		radioMySQL.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				activateObject(projectView,MySQL);
			}
		});
		final TextView tvClose = (TextView)dialog.findViewById(R.id.tvClose);
		tvClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				dialog.dismiss();
			}
		});

		TextView tvConnectDB = (TextView)dialog.findViewById(R.id.tvConnectDB);

		tvConnectDB.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0){
				// A true result means Info.sqlserverConn holds a newly opened connection and the
				// entered fields have been saved.
				if(connectDB(dialog,(View)arg0.getParent().getParent().getParent())){
					if(Info.sqlserverConn != null){
						int dbTypeOld = Info.dbType;
						Info.dbType = Info.SQLSERVER;
						Info.sqlserverIsConnect = true;
						// The server's database sets the language of the table names, as a .db3 does.
						Info.frenchDatabase = Table.tableExists("SONDAGE");
						Sql.reset();
						Info.dbExists = Table.tableExists(Sql.SITE);
						// Closing and restoring the old dbType leaves the app on the database it
						// used before.
						if(!Info.dbExists){
							try{
								Info.sqlserverConn.close();
								Info.dbType = dbTypeOld;
								Info.sqlserverIsConnect = false;
							}catch(SQLException e1){
								e1.printStackTrace();
							}
						}else{
							// Switches to the site and boring last chosen on the server, and
							// stores them only when both are non-empty.
							Info.currentSite = Info.currentSiteMss;
							Info.currentBoring = Info.currentBoringMss;

							if(Info.dbType != 0 && !Info.currentSite.isEmpty() && !Info.currentBoring.isEmpty()){
								Pref.setString(dialog.getContext(),"geotab",(Info.dbType == Info.SQLITE ? "CurrentSite" : "CurrentSiteMss"),Info.currentSite);
								Pref.setString(dialog.getContext(),"geotab",(Info.dbType == Info.SQLITE ? "CurrentBoring" : "CurrentBoringMss"),Info.currentBoring);
							}

							menu.findItem(R.id.connect_sql).setEnabled(!Info.sqlserverIsConnect);
							menu.findItem(R.id.close_sql).setEnabled(Info.sqlserverIsConnect);
							Info.dbType = Info.SQLSERVER;
							Info.newDatabase = true;
							String filename;
							// A BORING table selects the English template, otherwise French:
							// server database Geo with BORING gives dataDir/Geo_en.db3, copied
							// from Geotec_en.db3 when absent; a failed copy only shows the error,
							// and the path is used anyway.
							boolean en = Table.tableExists("BORING");

							filename = activity.getApplicationInfo().dataDir + "/" + Info.sqlserverDb + (en ? "_en" : "_fr") + ".db3";
							File f = new File(filename);
							if(!f.exists()){
								try{
									Install.pushFile((en ? "Geotec_en.db3" : "Geotec_fr.db3"),filename,true);
								}catch(IOException e){
									Util.showMessage(e.toString());
								}
							}
							Info.databaseFileName = filename;
							Info.databaseBck = filename;
							Sql.updateDB();
							if(Info.sqlserverIsConnect){
								actionBar.setSubtitle("SQLServer: " + Info.sqlserverDb);
							}else{
								actionBar.setSubtitle(Info.databaseFileName.substring(Info.databaseFileName.lastIndexOf('/') + 1));
							}
							activity.setTitle(Info.activityTitle());
						}
					}
					if(page != null){
						page.invalidate();
					}
				}
				// Runs after every click, so the dialog also closes after an empty-field or
				// connection error message.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Checks exactly one of the two buttons found under aView, matching the given constant.
	 */
	private static void activateObject(View aView, int selectedSERVER){

		RadioButton radioSQL = (RadioButton)aView.findViewById(R.id.rbSQLServer);
		RadioButton radioMySQL = (RadioButton)aView.findViewById(R.id.rbMySQL);

		radioSQL.setChecked(selectedSERVER == SQLServer);
		radioMySQL.setChecked(selectedSERVER == MySQL);

	}

	/**
	 * Returns false after a message when any of the four fields is empty or the driver load or
	 * connection fails; only success saves the fields, so rejected entries are not stored.
	 */
	private static boolean connectDB(Dialog dialog, View aView){

		String fillField = Info.getContext().getResources().getString(R.string.LOGIN_FILLALLFIELD);

		EditText etIP = (EditText)dialog.findViewById(R.id.etIp);
		EditText etDBName = (EditText)dialog.findViewById(R.id.etDBName);
		EditText etLoginUserName = (EditText)dialog.findViewById(R.id.etLoginUserName);
		EditText etLoginPassword = (EditText)dialog.findViewById(R.id.etLoginPassword);
		RadioButton radioSQL = (RadioButton)dialog.findViewById(R.id.rbSQLServer);
		RadioButton radioMySQL = (RadioButton)dialog.findViewById(R.id.rbMySQL);

		if(etIP.getText().toString().isEmpty() || etDBName.getText().toString().isEmpty() || etLoginUserName.getText().toString().isEmpty() || etLoginPassword.getText().toString().isEmpty()){
			Util.showMessage(fillField);
			return false;
		}

		String Connect_Error = Info.getContext().getResources().getString(R.string.LOGIN_CONNECTERROR);

		// Permits every operation on the calling thread, which is the UI thread when called from
		// the click handler, so the blocking network connect is not refused by the thread policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try{
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			Properties props = new Properties();
			props.setProperty("databaseName", etDBName.getText().toString());
			props.setProperty("user", etLoginUserName.getText().toString());
			props.setProperty("password", etLoginPassword.getText().toString());
			Info.sqlserverConn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + etIP.getText().toString() + ";", props);
			Info.sqlserverDb = etDBName.getText().toString();
			saveParameter(dialog);
			return true;
		}catch(SQLException se){
			Util.showMessage(Connect_Error + se.getMessage());
			return false;
		}catch(ClassNotFoundException e){
			Util.showMessage(Connect_Error + e.getMessage());
			return false;
		}
	}

	/**
	 * Empty strings are the defaults for the text fields, and SQL Server is checked by default;
	 * the password is decoded only when one is stored, since decodeString reads fixed positions.
	 */
	private static void getParameter(Dialog dialog){

		String LoginServerIP = Pref.getString(dialog.getContext(),"geotab","LoginServerIp","");
		String LoginBDname = Pref.getString(dialog.getContext(),"geotab","LoginDBName","");
		String LoginLogin = Pref.getString(dialog.getContext(),"geotab","LoginUserName","");
		String LoginPassword = Pref.getString(dialog.getContext(),"geotab","LoginPassword","");
		boolean LoginSQLServer = Pref.getBoolean(dialog.getContext(),"geotab","loginSQLServer",true);
		boolean LoginMySQL = Pref.getBoolean(dialog.getContext(),"geotab","loginMySQL",false);

		EditText etIP = (EditText)dialog.findViewById(R.id.etIp);
		EditText etDBName = (EditText)dialog.findViewById(R.id.etDBName);
		EditText etLoginUserName = (EditText)dialog.findViewById(R.id.etLoginUserName);
		EditText etLoginPassword = (EditText)dialog.findViewById(R.id.etLoginPassword);
		RadioButton radioSQL = (RadioButton)dialog.findViewById(R.id.rbSQLServer);
		RadioButton radioMySQL = (RadioButton)dialog.findViewById(R.id.rbMySQL);

		etIP.setText(LoginServerIP);
		etDBName.setText(LoginBDname);
		etLoginUserName.setText(LoginLogin);
		if(!LoginPassword.isEmpty()){
			etLoginPassword.setText(decodeString(LoginPassword));
		}
		radioSQL.setChecked(LoginSQLServer);
		radioMySQL.setChecked(LoginMySQL);
	}

	private static void saveParameter(Dialog dialog){

		EditText etIP = (EditText)dialog.findViewById(R.id.etIp);
		EditText etDBName = (EditText)dialog.findViewById(R.id.etDBName);
		EditText etLoginUserName = (EditText)dialog.findViewById(R.id.etLoginUserName);
		EditText etLoginPassword = (EditText)dialog.findViewById(R.id.etLoginPassword);
		RadioButton radioSQL = (RadioButton)dialog.findViewById(R.id.rbSQLServer);
		RadioButton radioMySQL = (RadioButton)dialog.findViewById(R.id.rbMySQL);

		Pref.setString(dialog.getContext(),"geotab","LoginServerIp",etIP.getText().toString());
		Pref.setString(dialog.getContext(),"geotab","LoginDBName",etDBName.getText().toString());
		Pref.setString(dialog.getContext(),"geotab","LoginUserName",etLoginUserName.getText().toString());
		Pref.setString(dialog.getContext(),"geotab","LoginPassword",encodeString(etLoginPassword.getText().toString()));
		Pref.setBoolean(dialog.getContext(),"geotab","loginSQLServer",radioSQL.isChecked());
		Pref.setBoolean(dialog.getContext(),"geotab","loginMySQL",radioMySQL.isChecked());
	}

	/**
	 * Produces hex text in two parts. First comes a header of eight values built from the current
	 * hour, minute and second plus offsets, each two hex digits (minute 30 plus 100 gives 130,
	 * "82"). Then comes one hex value per character, shifted by s when i%3 is 0, otherwise by h at
	 * even i and m at odd i. For i 0 to 5, the shifts are s, m, h, s, h, m.
	 */
	private static String encodeString(String input){
		String temp = "";
		int h = Integer.valueOf(Util.getDate("HH"));
		int m = Integer.valueOf(Util.getDate("mm"));
		int s = Integer.valueOf(Util.getDate("ss"));


		temp += Integer.toString(m + 100, 16);
		temp += Integer.toString(h + 90, 16);
		temp += Integer.toString(s + 80, 16);
		temp += Integer.toString(s + 83, 16);
		temp += Integer.toString(m + 111, 16);
		temp += Integer.toString(h + 99, 16);
		temp += Integer.toString(s + 101, 16);
		temp += Integer.toString(m + 107, 16);

		for(int i = 0; i < input.length(); ++i){
			temp += Integer.toString(Integer.valueOf(input.charAt(i)) + (i % 3 == 0 ? s : (i % 2) == 0 ? h : m), 16);
		}
		return temp;
	}

	/**
	 * Recovers minute, hour and second from the first three header pairs and skips the rest of the
	 * 16-character header. It then reads two hex digits per character and subtracts the same shift
	 * encodeString added, with j as the character index.
	 */
	private static String decodeString(String input){
		String temp = "";

		int lastM = Integer.parseInt(input.substring(0, 2), 16) - 100;
		int lastH = Integer.parseInt(input.substring(2, 4), 16) - 90;
		int lastS = Integer.parseInt(input.substring(4, 6), 16) - 80;

		for(int i = 16, j = 0; i < input.length(); i += 2, j++){
			temp += String.valueOf(Character.toChars(Integer.parseInt(input.substring(i, i + 2), 16) - (j % 3 == 0 ? lastS : (j % 2) == 1 ? lastM : lastH)));
		}

		return temp;
	}
}
