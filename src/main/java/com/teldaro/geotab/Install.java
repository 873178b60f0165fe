/*
 * Installs a working folder tree under a chosen base directory, copies bundled database, style,
 * marker and pattern files from the app assets into it, and creates new project databases. setup
 * shows the install dialog, and its Create button calls createDir, which builds the folders,
 * copies the selected assets and records which targets already existed. It then either offers a
 * replace dialog or goes straight to setPrefInfo, which fills still-empty file settings in Info
 * and Pref, after which showMessage reports the outcome. project shows a separate dialog whose
 * Create button calls createProject to copy a bundled or user-chosen template into
 * data/<name>/<name>.db3. All state sits in static fields shared by these calls, so createDir and
 * its follow-ups depend on the values setup and createDir store there.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Install {
	/**
	 * Activity kept for the later callbacks (setPrefInfo, showMessage, createProject) to reach
	 * resources and preferences; set by both setup and project.
	 */
	private static Activity mActivity;
	/**
	 * mFromMenu is the inverse of setup's replace argument; mRestart decides whether showMessage
	 * adds the reboot text and passes 2 to Util.showMessage.
	 */
	private static boolean mFromMenu, mRestart;
	private static File mGeotecDir;
	/**
	 * Index meaning is shared with mFilePaths, mFileExists, mFileCopied and the replace dialog
	 * checkboxes: 0 French database, 1 English database, 2 and 4 French styles, 3 and 5 English
	 * styles, 6 marker, 7 pattern.
	 */
	private static String[] mFileNames = new String[]{"Geotec_fr.db3", "Geotec_en.db3", "Forage.sty", "Borehole.sty", "Tranchee.sty", "Trench.sty", "Geotec8.mrk", "Geotec8.ptn"};
	/**
	 * Paths relative to the chosen base, filled in setup and joined with the base and name by
	 * getFileName.
	 */
	private static String [] mFilePaths = new String[8];
	/**
	 * Set by copyFile when a target was already present and so left untouched; cleared at the
	 * start of each createDir.
	 */
	private static boolean[] mFileExists = new boolean[]{false, false, false, false, false, false, false, false};
	private static String mBasePath;
	private static AlertDialog aDialog ;
	/**
	 * True where copyFile wrote the file; read by setPrefInfo and showMessage.
	 */
	private static boolean[] mFileCopied = new boolean[]{false, false, false, false, false, false, false, false};
	/**
	 * Whether each folder exists after createDir, used only to add the folder line in showMessage.
	 */
	private static boolean mFolderProjEn, mFolderProjFr, mFolderData, mFolderStyle;
	private static AlertDialog aDialogReplace;
	private static CheckBox prjCurrent;
	private static EditText etPrjName;
	/**
	 * Choices in the project dialog: mFromAsset picks a bundled template over a user file, mFrench
	 * picks which bundled database.
	 */
	private static boolean mFromAsset, mFrench;

  /**
   * Builds and shows the install dialog; with replace true it hides Cancel, disables the style
   * checkbox and forces the database checkbox on and locked.
   */
  public static void setup(final Activity activity, boolean replace){
    mActivity = activity;
    // mFromMenu indique si l'installation des fichiers est faite dans un menu interne (Replace). Dans ce cas on affiche tous les menus
    mFromMenu = !replace;
    mRestart = false;
    mGeotecDir = null;
    // Indices 2 to 7 all share the style folder, so markers and patterns land beside the style
    // files.
    for(int i = 0; i < mFilePaths.length; i++){
      if(mFileExists!=null){
        if(i==0) mFilePaths[i] = "/Geotec/data/Geotec_fr/";
        else if(i==1) mFilePaths[i] = "/Geotec/data/Geotec_en/";
        if(i>=2) mFilePaths[i] = "/Geotec/style/";
      }
    }

    // mGeotecDir is reset just above so the search starts fresh; if no Geotec folder is found the
    // storage root itself is proposed as the base.
    if(!findDir(Environment.getExternalStorageDirectory()))
      mGeotecDir = Environment.getExternalStorageDirectory();

    LayoutInflater factory = LayoutInflater.from(activity);
    final View DialogView = factory.inflate(R.layout.install, (ViewGroup) activity.findViewById(R.id.install_root));
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(DialogView);
    // aDialog is read when the button is clicked, after it has been assigned by builderShow below.
    builder.setPositiveButton(activity.getResources().getString(R.string.CREATE), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        createDir(activity, aDialog);
        dialog.dismiss();
      }
    });
    if(mFromMenu)
      builder.setNegativeButton(activity.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
        }
      });
    aDialog = Util.builderShow(builder);
    TextView instalDir = (TextView) aDialog.findViewById(R.id.installDir);
    final CheckBox frLang = (CheckBox) aDialog.findViewById(R.id.frLanguage);
    final CheckBox enLang = (CheckBox) aDialog.findViewById(R.id.enLanguage);
    CheckBox styleFile = (CheckBox) aDialog.findViewById(R.id.presentationFile);
    CheckBox dataFile = (CheckBox) aDialog.findViewById(R.id.databaseFile);
    // A saved Info.geotecDir wins and its last path part is dropped, e.g. "/sdcard/Geotec" shows
    // "/sdcard"; otherwise the found parent or an empty string.
    instalDir.setText(Info.geotecDir.isEmpty() ? (mGeotecDir!=null ? mGeotecDir.toString():"") : Info.geotecDir.substring(0, Info.geotecDir.lastIndexOf("/")));
    if(mFromMenu)
      frLang.setText(Info.getContext().getResources().getString(R.string.PARAM_FR));
    frLang.setChecked(Info.frenchSetting());
    frLang.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	// Keeps at least one language checked: unchecking the only checked box checks it again.
      	if(!frLang.isChecked() && !enLang.isChecked())frLang.setChecked(true);
      }
    });
    if(mFromMenu)
      enLang.setText(Info.getContext().getResources().getString(R.string.PARAM_EN));
    enLang.setChecked(!Info.frenchSetting());
    enLang.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	if(!frLang.isChecked() && !enLang.isChecked())enLang.setChecked(true);
      }
    });
    if(!mFromMenu)
      styleFile.setEnabled(false);
    styleFile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	// Language boxes are usable only while style or database copying is selected, since both
      	// copy sets depend on language.
      	frLang.setEnabled(styleFile.isChecked() || dataFile.isChecked());
        enLang.setEnabled(styleFile.isChecked() || dataFile.isChecked());
      }
    });
    // In replace mode the database copy is mandatory and cannot be unchecked.
    if(!mFromMenu){
      dataFile.setVisibility(View.VISIBLE);
      dataFile.setChecked(true);
      dataFile.setEnabled(false);
    }
    dataFile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        frLang.setEnabled(styleFile.isChecked() || dataFile.isChecked());
        enLang.setEnabled(styleFile.isChecked() || dataFile.isChecked());
      }
    });
  }

  // Recherche récursive d'un dossier "Geotec"; mGeotecDir reçoit son dossier parent
  private static boolean findDir(File dir){
    // listFiles gives null for plain files or unreadable folders, so the loop is skipped and false
    // is returned for them.
    File file[] = dir.listFiles();
    boolean found = false;
    // Once a match is stored every nested call returns true at once, which stops further descent.
    if(mGeotecDir != null){
      return true;
    }
    if(file != null)
      for (int i = 0; i < file.length; i++){
        if (file[i].isDirectory()) {
          // The test is a substring on the full path, so any folder whose path contains "Geotec"
          // matches, except paths containing ".SPenSDK30".
          if (file[i].toString().contains("Geotec") && !file[i].toString().contains(".SPenSDK30")) {
            mGeotecDir = file[i];
            // Keeps the parent, e.g. "/sdcard/Geotec" becomes "/sdcard".
            int idx = mGeotecDir.toString().lastIndexOf("/");
            if(idx!=-1)mGeotecDir = new File(mGeotecDir.toString().substring(0, idx));
            found = true;
            break;
          }
        }
        found = findDir(file[i]);
      }
    return found;
  }

  /**
   * Reads the choices from the install dialog, creates folders, copies selected assets and then
   * moves on to either the replace dialog or setPrefInfo.
   */
  private static void createDir(Activity activity, Dialog dialog) {
    TextView instalDir = (TextView) dialog.findViewById(R.id.installDir);
    CheckBox styleFile = (CheckBox) dialog.findViewById(R.id.presentationFile);
    CheckBox dataFile = (CheckBox) dialog.findViewById(R.id.databaseFile);
    CheckBox frLang = (CheckBox) dialog.findViewById(R.id.frLanguage);
    CheckBox enLang = (CheckBox) dialog.findViewById(R.id.enLanguage);
    // The flags are static and keep values from an earlier run, so they are cleared first.
    for(int i = 0; i < mFileCopied.length; i++) mFileCopied[i] = false;
    for(int i = 0; i < mFileExists.length; i++) mFileExists[i] = false;
    mFolderProjEn = false; mFolderProjFr = false;
    mFolderStyle = false; mFolderData = false;

    String baseDir = instalDir.getText().toString();
    // An empty or missing base directory ends the run silently, with no folders, settings or
    // message.
    if(baseDir.isEmpty())return;
    File f = new File(baseDir);
    if(!f.exists())return;
    mBasePath = f.getPath();
    File fPath = new File(mBasePath+"/Geotec/");
    fPath.mkdirs();
    new File(mBasePath+"/Geotec/export/").mkdirs();
    new File(mBasePath+"/Geotec/import/").mkdirs();
    // The Geotec location is saved to Info and preferences before any file is copied.
    Info.geotecDir = mBasePath+"/Geotec";
    Pref.setString(activity, "geotab", "GeotecDir", Info.geotecDir);
    // In replace mode only the checked language folders are made (their paths include
    // /Geotec/data/); otherwise just the shared data folder.
    if(!mFromMenu && dataFile.isChecked()) {
      if(frLang.isChecked())
        new File(mBasePath+mFilePaths[0]).mkdirs();
      if(enLang.isChecked())
        new File(mBasePath+mFilePaths[1]).mkdirs();
    }else new File(mBasePath+"/Geotec/data/").mkdirs();
    new File(mBasePath+mFilePaths[2]).mkdirs();
    mFolderData = (new File(mBasePath+"/Geotec/data/")).exists();
    mFolderProjFr = (new File(mBasePath+mFilePaths[0])).exists();
    mFolderProjEn = (new File(mBasePath+mFilePaths[1])).exists();
    mFolderStyle = (new File(mBasePath+mFilePaths[2])).exists();
    // Example: replace mode with French only and style unchecked copies index 0 and skips 1 to 7;
    // from the menu indices 0 and 1 are always skipped.
    for(int i = 0; i < mFileNames.length; i++){
      if(i==0 && (mFromMenu || !dataFile.isChecked() || !frLang.isChecked()))continue;
      if(i==1 && (mFromMenu || !dataFile.isChecked() || !enLang.isChecked()))continue;
      if((i==2 || i==4) && (!styleFile.isChecked() || !frLang.isChecked()))continue;
      if((i==3 || i==5) && (!styleFile.isChecked() || !enLang.isChecked()))continue;
      if((i==6 || i==7) && !styleFile.isChecked())continue;
      // Passing i makes copyFile keep an existing target and set mFileExists[i] instead of
      // overwriting.
      mFileCopied[i] = copyFile(mFileNames[i], getFileName(i), true, i);
    }
    boolean exist = false;
    for(int i = 0; i < mFileExists.length; i++) if(mFileExists[i])exist = true;
    // If any target already existed, a second dialog lets the user choose which to overwrite;
    // otherwise the settings are updated directly.
    if(exist){
      LayoutInflater factory = LayoutInflater.from(activity);
      final View DialogView = factory.inflate(R.layout.replacefile, (ViewGroup)activity.findViewById(R.id.replaceFile_root));
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setView(DialogView);
      final CheckBox[] cbFiles = new CheckBox[8];
      builder.setPositiveButton(activity.getResources().getString(R.string.REPLACE), new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // Index -1 forces overwriting the chosen files; setPrefInfo then runs whichever button
          // is pressed.
          for(int i=0; i<cbFiles.length; i++) if(cbFiles[i].isChecked()) mFileCopied[i] = copyFile(mFileNames[i], getFileName(i), true, -1);
          setPrefInfo();
        }});
      builder.setNegativeButton(activity.getResources().getString(R.string.CLOSE), new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int id) {
          setPrefInfo();
        }});
      aDialogReplace = Util.builderShow(builder);
      // Not cancelable so that one of the two buttons always leads to setPrefInfo; Replace stays
      // disabled until a file is ticked.
      aDialogReplace.setCancelable(false);
      aDialogReplace.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      cbFiles[0] = (CheckBox)aDialogReplace.findViewById(R.id.DatabaseFr);
      cbFiles[1] = (CheckBox)aDialogReplace.findViewById(R.id.DatabaseEn);
      cbFiles[2] = (CheckBox)aDialogReplace.findViewById(R.id.Forage);
      cbFiles[3] = (CheckBox)aDialogReplace.findViewById(R.id.Borehole);
      cbFiles[4] = (CheckBox)aDialogReplace.findViewById(R.id.Puits);
      cbFiles[5] = (CheckBox)aDialogReplace.findViewById(R.id.Trench);
      cbFiles[6] = (CheckBox)aDialogReplace.findViewById(R.id.Marker);
      cbFiles[7] = (CheckBox)aDialogReplace.findViewById(R.id.Pattern);

      // Only files that already existed are shown and labelled with their full target path.
      for(int i = 0; i < cbFiles.length; i++) {
        if(mFileExists[i]) {
          cbFiles[i].setVisibility(View.VISIBLE);
          cbFiles[i].setText(getFileName(i));
          cbFiles[i].setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
              boolean enabled = false;
              // Recomputed over all boxes so unticking the last one disables Replace again.
              for(int k = 0; k < cbFiles.length; k++) if(cbFiles[k].isChecked()) enabled = true;
              aDialogReplace.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
            }
          });
        }
      }
    }
    else setPrefInfo();

  }

	/**
	 * Shows the new-project dialog; does nothing until an install directory has been recorded.
	 */
	public static void project(Activity activity){
	  mActivity = activity;
    mRestart = false;
    // Empty geotecDir means setup has never completed, so there is no data folder to create a
    // project in.
    if(Info.geotecDir.isEmpty())return;
		LayoutInflater factory = LayoutInflater.from(activity);
		final View DialogView = factory.inflate(R.layout.project, (ViewGroup)activity.findViewById(R.id.project_root));
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(DialogView);
    builder.setCancelable(false);
		builder.setPositiveButton(activity.getResources().getString(R.string.CREATE), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
        if(createProject(etPrjName.getText().toString(), prjCurrent.isChecked()))
  				dialog.dismiss();
			}});
		builder.setNegativeButton(activity.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
    final AlertDialog dialog = Util.builderShow(builder);
    // Replacing the shown button's listener keeps the dialog open when createProject fails, since
    // the builder listener is followed by an automatic dismiss.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if(createProject(etPrjName.getText().toString(), prjCurrent.isChecked()))
          dialog.dismiss();
      }
    });
    // Stored in static fields so the button listeners can read the name and current flag.
    prjCurrent = (CheckBox) dialog.findViewById(R.id.prjCurrent);
    final RadioButton geotecDB = (RadioButton) dialog.findViewById(R.id.geotecDB);
    final RadioButton frenchDB = (RadioButton) dialog.findViewById(R.id.frenchDB);
    final RadioButton englishDB = (RadioButton) dialog.findViewById(R.id.englishDB);
    final RadioButton otherDB = (RadioButton) dialog.findViewById(R.id.otherDB);
    final Button selDir = (Button) dialog.findViewById(R.id.selDir);
    final EditText etSrcDir = (EditText) dialog.findViewById(R.id.srcDir);
    final TextView dbPath = (TextView) dialog.findViewById(R.id.dstPath);
    etPrjName = (EditText) dialog.findViewById(R.id.prjName);
    etPrjName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new FieldFilter.KeyFilter();
    etPrjName.setFilters(FilterArray);
    // Restores the last template path and source choice; the "FromFromAsset" key matches the one
    // written in createProject.
    Info.databaseTemplate = Pref.getString(mActivity, "geotab", "DatabaseTemplate", "");
    mFromAsset = Pref.getBoolean(activity, "geotab", "FromFromAsset", true);
    etSrcDir.setEnabled(!mFromAsset);
    etSrcDir.setText(Info.databaseTemplate);
    dbPath.setText(Info.geotecDir+"/data");
    mFrench = Info.frenchSetting();
		geotecDB.setChecked(mFromAsset);
    otherDB.setChecked(!mFromAsset);
    frenchDB.setEnabled(mFromAsset);
    englishDB.setEnabled(mFromAsset);
    selDir.setEnabled(!mFromAsset);
    frenchDB.setChecked(mFrench);
    englishDB.setChecked(!mFrench);
    // Each source click unchecks the other option and toggles which controls apply to it.
    geotecDB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mFromAsset = true;
        otherDB.setChecked(false);
        selDir.setEnabled(false);
        etSrcDir.setEnabled(false);
				frenchDB.setEnabled(true);
				englishDB.setEnabled(true);
      }
    });
    otherDB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mFromAsset = false;
        geotecDB.setChecked(false);
        selDir.setEnabled(true);
        etSrcDir.setEnabled(true);
				frenchDB.setEnabled(false);
        englishDB.setEnabled(false);
      }
    });
    frenchDB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mFrench = true;
        englishDB.setChecked(!mFrench);
      }
    });
    englishDB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mFrench = false;
        frenchDB.setChecked(mFrench);
      }
    });
    selDir.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The chooser starts at the last template and lists db3 files; a selection updates
        // Info.databaseTemplate at once, before Create is pressed.
        File mPath = new File(Info.databaseTemplate);
        FileDialog fileDialog = new FileDialog(activity, activity.getResources().getString(R.string.SELECT_DB), mPath, "db3", 0, new FileDialog.FileDialogListener() {
          public void fileSelected(File file) {
            Info.databaseTemplate = file.getAbsolutePath();
            etSrcDir.setText(Info.databaseTemplate);
          }});
        fileDialog.chooseFileOrDir();
      }
    });
    dialog.show();
	}

  /**
   * Validates the name and template, copies it into its own folder and, if current is set,
   * switches the app to the new database; returns false with a message on any failure so the
   * dialog stays open.
   */
  private static boolean createProject(String prjName, boolean current) {
		if(prjName.isEmpty()){
			Util.showMessage(mActivity.getResources().getString(R.string.PROJECT_NO_NAME));
			return false;
		}
		// With assets the French or English bundled database is used according to mFrench.
		String srcName = mFromAsset ? (mFrench ? mFileNames[0] : mFileNames[1]) : "";
		if(!mFromAsset) {
			if(Info.databaseTemplate.isEmpty()){
				Util.showMessage(mActivity.getResources().getString(R.string.PROJECT_NO_OTHER));
				return false;
			}
			srcName = Info.databaseTemplate;
			File database = new File(srcName);
			if(!database.exists()){
				Util.showMessage(mActivity.getResources().getString(R.string.PROJECT_WRONG_OTHER));
				return false;
			}
		}
		// Example: name "Site1" under "/sdcard/Geotec" gives
		// "/sdcard/Geotec/data/Site1/Site1.db3".
		String dstName = Info.geotecDir+"/data"+"/"+prjName+"/"+prjName+".db3";
  	// An existing project folder is reused; only the database file itself must be new.
  	if(!((new File(Info.geotecDir+"/data"+"/"+prjName)).exists()) && !((new File(Info.geotecDir+"/data"+"/"+prjName)).mkdir())){
  		Util.showMessage(mActivity.getResources().getString(R.string.PROJECT_FAIL_DIR)+Info.geotecDir+"/data"+"/"+prjName);
  		return false;
  	}
    if((new File(dstName)).exists()) {
    	Util.showMessage(mActivity.getResources().getString(R.string.PROJECT_RENAME));
      return false;
    }
    // Index -1 bypasses copyFile's existence flag, since the destination was checked just above.
    if(!copyFile(srcName, dstName, mFromAsset, -1)){
    	Util.showMessage(mActivity.getResources().getString(R.string.PROJECT_FAIL));
    	return false;
    }
		// A user template is remembered only after a successful copy.
		if(!mFromAsset) {
			Info.databaseTemplate = srcName;
			Pref.setString(mActivity, "geotab", "DatabaseTemplate", Info.databaseTemplate);
		}
    Pref.setBoolean(mActivity, "geotab", "FromFromAsset", mFromAsset);
    String message = mActivity.getResources().getString(R.string.PROJECT_NEW);
    int logout = 0;
    if(current) {
      // Présence de la table SONDAGE avant et après le changement de base
      boolean saveSystemTable = Table.tableExists("SONDAGE");
      Info.databaseFileName = dstName;
	    boolean newSystemTable = Table.tableExists("SONDAGE");
      Info.currentSite = "";
      Info.currentBoring = "";
      Pref.setString(mActivity, "geotab", "DatabaseFileName", Info.databaseFileName);
      // Key names depend on Info.dbType, so each database type keeps its own current site and
      // boring.
      Pref.setString(mActivity, "geotab", (Info.dbType==Info.SQLITE ? "CurrentSite" : "CurrentSiteMss"), Info.currentSite);
      Pref.setString(mActivity, "geotab", (Info.dbType==Info.SQLITE ? "CurrentBoring" : "CurrentBoringMss"), Info.currentBoring);
      if(saveSystemTable == newSystemTable)
        message += " " + mActivity.getResources().getString(R.string.INSTALL_REBOOT);
      else {
        message += "\n\n" + mActivity.getResources().getString(R.string.DB_LANGUAGE1);
      }
      // 2 is the same flag showMessage passes when a restart is needed.
      logout = 2;
    }
    Util.showMessage(mActivity, "", message, logout);
    return true;
  }

  /**
   * Example: base "/sdcard" and index 3 give "/sdcard/Geotec/style/Borehole.sty".
   */
  private static String getFileName(int fileNb){
    return mBasePath+mFilePaths[fileNb] + mFileNames[fileNb];
  }

  /**
   * Fills only settings that are still empty, so choices already made are kept; each candidate
   * file must either have existed or been copied.
   */
  private static void setPrefInfo(){
    if(Info.databaseFileName.isEmpty()) {
      // French setting prefers the French database; otherwise, or if it is absent, the English
      // one; if neither is available the empty value is saved.
      if (Info.frenchSetting() && (mFileExists[0] || mFileCopied[0]))
        Info.databaseFileName = getFileName(0);
      else if (mFileExists[1] || mFileCopied[1])
        Info.databaseFileName = getFileName(1);
      Pref.setString(mActivity, "geotab", "DatabaseFileName", Info.databaseFileName);
      mRestart = true;
    }
    if(Info.styleFileName.isEmpty()){
      // French prefers Forage.sty then Tranchee.sty, English Borehole.sty then Trench.sty.
      if (Info.frenchSetting()) {
        if (mFileExists[2] || mFileCopied[2]) Info.styleFileName = getFileName(2);
        else if (mFileExists[4] || mFileCopied[4]) Info.styleFileName = getFileName(4);
      } else {
        if (mFileExists[3] || mFileCopied[3]) Info.styleFileName = getFileName(3);
        else if (mFileExists[5] || mFileCopied[5]) Info.styleFileName = getFileName(5);
      }
      Pref.setString(mActivity, "geotab", "StyleFileName", Info.styleFileName);
      mRestart = true;
    }
    if(Info.markerFileName.isEmpty()){
      if (mFileExists[6] || mFileCopied[6]) {
        Info.markerFileName = getFileName(6);
        mRestart = true;
      }
      Pref.setString(mActivity, "geotab", "MarkerFileName", Info.markerFileName);
    }
    if(Info.patternFileName.isEmpty()){
      if (mFileExists[7] || mFileCopied[7]) {
        Info.patternFileName = getFileName(7);
        mRestart = true;
      }
      Pref.setString(mActivity, "geotab", "PatternFileName", Info.patternFileName);
    }
    mRestart = true;
		showMessage();
  }

	/**
	 * Builds the summary from parts: folder line if any folder exists, files line if at least one
	 * copy succeeded, the about text always, and reboot text with flag 2 when mRestart is set.
	 */
	private static void showMessage(){
		String message = "";
		if(mFolderData || mFolderStyle || mFolderProjFr || mFolderProjEn) {
      message += Info.getContext().getResources().getString(R.string.INSTALL_DIR);
		}

		boolean succes = false;
		for(int i = 0; i < mFileCopied.length; i++){
			if(mFileCopied[i])succes = true;
		}
    if(succes){
      message += mActivity.getResources().getString(R.string.INSTALL_FILES);
    }
    message += mActivity.getResources().getString(R.string.INSTALL_ABOUT);
    if(mRestart)message += mActivity.getResources().getString(R.string.INSTALL_REBOOT);
    Util.showMessage(mActivity, mActivity.getResources().getString(R.string.INSTALL), message, mRestart ? 2 : 0);
	}

  /**
   * Index -1 always overwrites; any other index leaves an existing destination, marks it in
   * mFileExists and returns false; copy errors are shown and also return false.
   */
  public static boolean copyFile(String srcName, String dstName, boolean fromAsset, int index) {
    File db = new File(dstName);
    if(index != -1 && db.exists()){
      mFileExists[index] = true;
      return false;
    }
    try {
      pushFile(srcName, db.getPath(), fromAsset);
      return true;
    } catch (IOException e) {
      Util.showMessage(e.toString());
      return false;
    }
  }
  /**
   * Reads from the app assets or from a file path, writes in 1024-byte chunks until read returns
   * -1, and the nested finally blocks close the output and then the input even on failure.
   */
  public static void pushFile(String srcName, String path, boolean fromAsset) throws IOException {
    InputStream myInput ;
    if(fromAsset) myInput = Info.getContext().getAssets().open(srcName);
    else myInput = new FileInputStream(srcName);
    try {
      OutputStream myOutput = new FileOutputStream(path);
      try {
        byte[] buffer	= new byte[1024];
        int length;
        while ((length=myInput.read(buffer)) > 0){
          myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
      } finally {
        myOutput.close();
      }
    } finally {
      myInput.close();
    }
  }
}
