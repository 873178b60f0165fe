/*
 * Builds and runs a dialog that packs a project's files from the data folder into a ZIP archive.
 * The archive is then uploaded by FTP or FTPS, handed to a mail app, or left in the export folder.
 * create inflates the layout, restores the saved connection settings and finds the newest archive
 * of the project through getLastExport. getAllFile then sorts the project's files into five
 * families and preselects either every file or only those changed since that archive. Selections
 * live in FileList objects and are mirrored into checkbox rows only while a family is expanded,
 * with setCheckbox keeping group boxes in step. Export goes through launchExport to export, which
 * builds, reuses or resends the archive with zipFile and then sends it.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * All dialog state lives in static fields, so each call to create replaces the views, lists and
 * archive name held by any earlier dialog.
 */
@SuppressWarnings({ "deprecation" })
public class Export {

	// Selection modes passed to selectFile: only files changed since the newest archive, or every
	// file.
	private static final int ExpFromLast = 0;
	private static final int ExpAll = 1;
	// Transfer choices passed to activateObject; create derives the first one from the restored
	// radio buttons, testing FTP, then FTPS, then email, and falling back to ZIP only.
	private static final int FTPChoice = 0;
	private static final int FTPSChoice = 1;
	private static final int EMAILChoice = 2;
	private static final int ZIPONLYChoice = 3;
	
	// Base view ids for the per-file checkboxes built by expandFamilyFile: the file at index n of
	// a family gets base plus n, and the click handler subtracts the base to find n again; ids of
	// two families stay apart only while each holds fewer than 1000 files.
	private static final int CB_DB3_FILE_ID = 1000;		// Identifiant des boutons checkbox de la liste
	private static final int CB_REPORT_FILE_ID = 2000;	// Identifiant des boutons checkbox de la liste
	private static final int CB_PHOTO_FILE_ID = 3000;	// Identifiant des boutons checkbox de la liste
	private static final int CB_SKECTH_FILE_ID = 4000;	// Identifiant des boutons checkbox de la liste
	private static final int CB_QRCODE_FILE_ID = 5000;	// Identifiant des boutons checkbox de la liste
	
	// Set in create and read later by listeners and helpers, for instance by expandFamilyFile for
	// its context and by the project picker to re-enable the Export button.
	private static AlertDialog aDialog;					// Dialog principal

	private static TextView tvDB3Expand;				// Bouton de développement de l'arboresence des fichiers DB3
	private static TextView tvReportExpand;				// Bouton de développement de l'arboresence des fichiers PDF
	private static TextView tvPhotoExpand;				// Bouton de développement de l'arboresence des fichiers JPG
	private static TextView tvSketchExpand;				// Bouton de développement de l'arboresence des fichiers PNG
	private static TextView tvQRCodeExpand;				// Bouton de développement de l'arboresence des fichiers QRCODE
	
	private static RadioButton rbAllFile;				// Bouton d'exportation de tous les fichiers
	private static RadioButton rbFromLastBackup;		// Bouton d'exportation des fichiers modifiés depuis la derniaire exportation
	private static RadioButton rbNewExport;				// Bouton d'exportation d'un nouveau Dossier
	private static RadioButton rbResendLastExport;		// Bouton d'exportation du dernier Dossier
	private static CheckBox cbDB3;
	private static CheckBox cbReport;
	private static CheckBox cbPhoto;
	private static CheckBox cbSketch;
	private static CheckBox cbQRCode;
	private static CheckBox cbZipPrjPath;				// Bouton de zippage du path complet du projet
	private static CheckBox cbSaveParam;				// Bouton de sauvegarde des paramètres du dialog
	
	// Each flag is true only while the family's checkbox rows exist in its list layout, which
	// setCheckbox relies on before calling getChildAt.
	private static boolean expandDB3;					// Booléen désignant l'arboresence des fichier DB3
	private static boolean expandReport;				// Booléen désignant l'arboresence des fichier PDF
	private static boolean expandPhoto;					// Booléen désignant l'arboresence des fichier JPG
	private static boolean expandSketch;				// Booléen désignant l'arboresence des fichier PNG
	private static boolean expandQRCode;				// Booléen désignant l'arboresence des fichier QRCODE
	
	// One FileList per file of the family, in folder listing order; expandFamilyFile adds rows in
	// that same order, so a list index is also the row's child index.
	private static ArrayList<Export.FileList> fileListDB3;			// Liste des fichiers DB3
	private static ArrayList<Export.FileList> fileListReport;		// Liste des fichiers PDF
	private static ArrayList<Export.FileList> fileListPhoto;		// Liste des fichiers JPG
	private static ArrayList<Export.FileList> fileListSketch;		// Liste des fichiers PNG
	private static ArrayList<Export.FileList> fileListQRCode;		// Liste des fichiers QRCODE
	private static LinearLayout llListDB3; 							// Fichiers d'extension DB3
	private static LinearLayout llBorderDB3; 						// Bordure supérieure du titre
	private static LinearLayout llListReport; 						// Fichiers d'extension PDF
	private static LinearLayout llBorderReport; 					// Bordure supérieure du titre
	private static LinearLayout llListPhoto; 						// Fichiers d'extension JPG
	private static LinearLayout llBorderPhoto; 						// Bordure supérieure du titre
	private static LinearLayout llListSketch; 						// Fichiers d'extension PNG
	private static LinearLayout llBorderSketch; 					// Bordure supérieure du titre
	private static LinearLayout llListQRCode; 						// Fichiers d'extension QRCODE
	private static LinearLayout llBorderQRCode; 					// Bordure supérieure du titre
	
	// Seconds since the epoch, taken at the end of an export that did not return false and written
	// to the preferences.
	private static long currentDate;
	// Held in seconds, parsed from the name of the newest matching archive, and 0 when there is
	// none; it is compared with FileList.fileDate, which getAllFile also stores in seconds.
	private static long lastExportDate;								// Date de la dernière exportation
	
	private static TextView tvLastExportDate;						// Date de la dernière exportation
	private static TextView tvResendExportFile;						// Fichier ZIP à renvoyer
	// Bare file name, without folder, of the newest archive of the selected project; when empty,
	// the resend option is disabled.
	private static String resendExportFile = "";					// Fichier ZIP à renvoyé
	// Kept across Export presses within one dialog: when it is not empty and a new export is
	// chosen, export sends this archive again instead of zipping anew. create, Cancel and picking
	// another project reset it.
	private static String mZipFile = "";   							// Nom complet du fichier ZIP
	private static String mZipFilename = "";   						// Nom du fichier ZIP
	

	// ----------------------------------------------------------------------------------------------------
	// Création du dialog d'exportation
	// ----------------------------------------------------------------------------------------------------		
	public static void create(Activity activity) {
		// Builds the dialog and wires every listener, and the order of the steps matters.
		// getParameter fills the fields before activateObject reads the radio buttons at the end.
		// getLastExport must set lastExportDate before getAllFile chooses the preselection.
		LayoutInflater inflater = LayoutInflater.from(activity);
		final View dialog_layout = inflater.inflate(R.layout.export, (ViewGroup) activity.findViewById(R.id.export_root));

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialog_layout);
		builder.setCancelable(false);
		// Cleared so the first Export press in a fresh dialog builds a new archive instead of
		// reusing one from an earlier dialog.
		mZipFile = "";
		mZipFilename = "";

		// Bouton Export
		builder.setPositiveButton(activity.getResources().getString(R.string.EXPORT),
			new DialogInterface.OnClickListener() {
				// ZipPrjPath is saved on every export, whatever the save-parameters box says, then
				// the connection settings if requested, then the export starts with the view three
				// levels above the inflated layout. launchExport and export search that view for
				// the project and connection fields.
				public void onClick(DialogInterface dialogInterface, int i) {
					// Sauvegarde du paramètre de Zip du chemin du projet
					Pref.setBoolean(Info.getContext(), "geotab", "ZipPrjPath", cbZipPrjPath.isChecked());

					// Sauvegarde des paramètres d'exportation
					if (cbSaveParam.isChecked())
						saveParameter(aDialog);

					// Lancement de l'exportation des fichiers sélectionnés
					launchExport(aDialog, (View) dialog_layout.getParent().getParent().getParent());
				}
			}
		);

		// Bouton Cancel
		builder.setNegativeButton(activity.getResources().getString(R.string.CANCEL),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// Dropping the archive name on Cancel keeps a half-finished archive name from
					// carrying into the next dialog.
					mZipFile = "";
					mZipFilename = "";
					dialogInterface.dismiss();
				}
			}
		);

		aDialog = Util.builderShow(builder);
		// Restores host, path, port, user, password, mail address, transfer choice and ZipPrjPath
		// into the fields before any listener is attached.
		getParameter(aDialog);	// Récupération des paramètres d'exportation

		// Every family starts collapsed, matching the arrow rotation that initDDLorientation
		// resets below.
		expandQRCode = false;						// Désactive l'arboresence des répertoires de l'explorateur
		expandSketch = false;						// Désactive l'arboresence des répertoires de l'explorateur
		expandPhoto = false;						// Désactive l'arboresence des répertoires de l'explorateur
		expandReport = false;						// Désactive l'arboresence des répertoires de l'explorateur
		expandDB3 = false;						// Désactive l'arboresence des répertoires de l'explorateur

		fileListDB3 = new ArrayList<Export.FileList>();	// Alloue la mémoire pour la liste des ficiers DB3
		fileListReport = new ArrayList<Export.FileList>();	// Alloue la mémoire pour la liste des ficiers PDF
		fileListPhoto = new ArrayList<Export.FileList>();	// Alloue la mémoire pour la liste des ficiers JPG
		fileListSketch = new ArrayList<Export.FileList>();	// Alloue la mémoire pour la liste des ficiers PNG
		fileListQRCode = new ArrayList<Export.FileList>();	// Alloue la mémoire pour la liste des ficiers QRCODE

		// The project picker offers the subfolders of this data folder.
		final File fileDataFolder = new File(Info.geotecDir + "/data");
		// Folder of the open database file; its files are the ones listed when the dialog opens.
		final File dbFile = new File(Util.filePath(Info.databaseFileName));

		rbAllFile = (RadioButton) aDialog.findViewById(R.id.rbAllFile);					// Bouton d'exportation de tous les fichiers
		tvLastExportDate = (TextView) aDialog.findViewById(R.id.tvLastExportDate);		// Date de la dernière exportation
		tvResendExportFile = (TextView) aDialog.findViewById(R.id.tvResendExportFile);	// Nom complet du fichier ZIP
		rbResendLastExport = (RadioButton) aDialog.findViewById(R.id.rbResendLastExport);// Choix de renvoyé du dernier fichier ZIP
		rbNewExport = (RadioButton) aDialog.findViewById(R.id.rbNewExport);				// Choix d'export d'un nouveau fichier ZIP
		rbFromLastBackup = (RadioButton) aDialog.findViewById(R.id.rbFromLastBackup);	// Bouton d'exportation des fichiers modifiés depuis la derniaire exportation
		cbDB3 = (CheckBox) aDialog.findViewById(R.id.cbDB3);								// Identifiant du bouton checkbox
		cbReport = (CheckBox) aDialog.findViewById(R.id.cbReport);							// Identifiant du bouton checkbox
		cbPhoto = (CheckBox) aDialog.findViewById(R.id.cbPhoto);							// Identifiant du bouton checkbox
		cbSketch = (CheckBox) aDialog.findViewById(R.id.cbSketch);						// Identifiant du bouton checkbox
		cbQRCode = (CheckBox) aDialog.findViewById(R.id.cbQRCode);						// Identifiant du bouton checkbox
		tvDB3Expand = (TextView) aDialog.findViewById(R.id.tvDB3Expand);					// Bouton d'expansion de la liste
		tvReportExpand = (TextView) aDialog.findViewById(R.id.tvReportExpand);				// Bouton d'expansion de la liste
		tvPhotoExpand = (TextView) aDialog.findViewById(R.id.tvPhotoExpand);				// Bouton d'expansion de la liste
		tvSketchExpand = (TextView) aDialog.findViewById(R.id.tvSketchExpand);			// Bouton d'expansion de la liste
		tvQRCodeExpand = (TextView) aDialog.findViewById(R.id.tvQRCodeExpand);			// Bouton d'expansion de la liste

		initDDLorientation();				// Initialisation de l'orientation des boutons de développement de l'arboresence des fichiers
		llListDB3 = (LinearLayout) aDialog.findViewById(R.id.llListDB3);
		llBorderDB3 = (LinearLayout) aDialog.findViewById(R.id.llBorderDB3);
		llListReport = (LinearLayout) aDialog.findViewById(R.id.llListReport);
		llBorderReport = (LinearLayout) aDialog.findViewById(R.id.llBorderReport);
		llListPhoto = (LinearLayout) aDialog.findViewById(R.id.llListPhoto);
		llBorderPhoto = (LinearLayout) aDialog.findViewById(R.id.llBorderPhoto);
		llListSketch = (LinearLayout) aDialog.findViewById(R.id.llListSketch);
		llBorderSketch = (LinearLayout) aDialog.findViewById(R.id.llBorderSketch);
		llListQRCode = (LinearLayout) aDialog.findViewById(R.id.llListQRCode);
		llBorderQRCode = (LinearLayout) aDialog.findViewById(R.id.llBorderQRCode);

		// Initialisations préalable
		final EditText etSelProject = (EditText) aDialog.findViewById(R.id.etSelProject);
		final TextView tvPathProject = (TextView) aDialog.findViewById(R.id.tvPathProject);

		String exportFolderPath = Info.geotecDir + "/data";
		// With no database open, the project field stays empty and launchExport refuses to export
		// until a project is picked.
		if (!Info.databaseFileName.isEmpty()) {
			// Ajout du nom du projet
			String tmpString = Util.filePath(Info.databaseFileName);
			// The database's folder counts as a project only when it sits directly in the data
			// folder, and its last path segment becomes the project name. Otherwise Export is
			// disabled and a message is shown; picking a project in the chooser re-enables the
			// button.
			if(exportFolderPath.equals(tmpString.substring(0, tmpString.lastIndexOf("/")))) {
				etSelProject.setText(tmpString.substring(tmpString.lastIndexOf("/") + 1));
			}
			else {
				aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				Util.showMessage(
						Info.getContext().getResources().getString(R.string.EXPORT_DEACTIVATE),
						Info.getContext().getResources().getString(R.string.EXPORT_WRONG_FOLDER) + Info.geotecDir +	Info.getContext().getResources().getString(R.string.EXPORT_PROJECT_NAME)
				);
			}

			// Ajout du path du projet
			tvPathProject.setText("(" + exportFolderPath +  ")");
		}

		// Must run before getAllFile, because getAllFile reads lastExportDate to choose between
		// preselecting all files and only the changed ones.
		getLastExport(new File(Info.geotecDir + "/export"), etSelProject.getText().toString());
		getAllFile(dbFile);

		// Choix de renvoyer le dernier export
		rbResendLastExport.setOnClickListener(
				new View.OnClickListener() {
					// The resend and new-export radios both go through toggleResendExport, which
					// checks one and unchecks the other and shows or hides the file choices
					// together.
					public void onClick(View v) {
						toggleResendExport(rbResendLastExport.isChecked());
					}
				}
		);

		// Choix d'exporter un nouveau Dossier
		rbNewExport.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						toggleResendExport(!rbNewExport.isChecked());
					}
				}
		);

		// Choix d'exporter tous les fichiers
		rbAllFile.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// selectFile also checks the clicked mode radio and unchecks the other one.
					selectFile(ExpAll);
				}
			}
		);

		// Choix d'exporter les fichiers modifiés depuis l'exportation
		rbFromLastBackup.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					selectFile(ExpFromLast);
				}
			}
		);

		// Choix de la liste de DB3
		cbDB3.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// The group checkbox copies its new state onto every file of its family;
					// setCheckbox then redraws any visible rows and recomputes all group boxes.
					Iterator<FileList> itFileList = fileListDB3.iterator(); 
				    while(itFileList.hasNext()) {
				    	FileList fileItem = itFileList.next();
				    	fileItem.selected = cbDB3.isChecked();
				    }
					setCheckbox();
				}
			}
		);

		// Choix de la liste de PDF
		cbReport.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Iterator<FileList> itFileList = fileListReport.iterator(); 
				    while(itFileList.hasNext()) {
				    	FileList fileItem = itFileList.next();
				    	fileItem.selected = cbReport.isChecked();
				    }
					setCheckbox();
				}
			}
		);

		// Choix de la liste de JPG
		cbPhoto.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Iterator<FileList> itFileList = fileListPhoto.iterator(); 
				    while(itFileList.hasNext()) {
				    	FileList fileItem = itFileList.next();
				    	fileItem.selected = cbPhoto.isChecked();
				    }
					setCheckbox();
				}
			}
		);

		// Choix de la liste de PNG
		cbSketch.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Iterator<FileList> itFileList = fileListSketch.iterator(); 
				    while(itFileList.hasNext()) {
				    	FileList fileItem = itFileList.next();
				    	fileItem.selected = cbSketch.isChecked();
				    }
					setCheckbox();
				}
			}
		);

		// Choix de la liste de JPG
		cbQRCode.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Iterator<FileList> itFileList = fileListQRCode.iterator(); 
				    while(itFileList.hasNext()) {
				    	FileList fileItem = itFileList.next();
				    	fileItem.selected = cbQRCode.isChecked();
				    }
					setCheckbox();
				}
			}
		);
		
		// Gestion du développement de l'arboresence des répertoires - Liste Database (DB3)
		ClickArea.expandClickArea(tvDB3Expand, llListDB3, 20);		
		// Expanding rebuilds the family's rows from its list, so they show current selections;
		// collapsing removes them. The arrow turns 90 degrees while the family is open.
		tvDB3Expand.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					expandDB3 = !expandDB3;
					tvDB3Expand.setRotation(expandDB3 ? 90 : 0);
					llListDB3.setVisibility(expandDB3 ? View.VISIBLE : View.GONE);
					if (expandDB3)
						expandFamilyFile(fileListDB3, CB_DB3_FILE_ID, cbDB3, llListDB3);
					else 
						llListDB3.removeAllViews();
				}
			}
		);
		
		// Gestion du développement de l'arboresence des répertoires - Liste Report (PDF)
		ClickArea.expandClickArea(tvReportExpand, llListReport, 20);		
		tvReportExpand.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					expandReport = !expandReport;
					tvReportExpand.setRotation(expandReport ? 90 : 0);
					llListReport.setVisibility(expandReport ? View.VISIBLE : View.GONE);
					if (expandReport)
						expandFamilyFile(fileListReport, CB_REPORT_FILE_ID, cbReport, llListReport);
					else 
						llListReport.removeAllViews();
				}
			}
		);
		
		// Gestion du développement de l'arboresence des répertoires - Liste Photo (JPG)
		ClickArea.expandClickArea(tvPhotoExpand, llListPhoto, 20);		
		tvPhotoExpand.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					expandPhoto = !expandPhoto;
					tvPhotoExpand.setRotation(expandPhoto ? 90 : 0);
					llListPhoto.setVisibility(expandPhoto ? View.VISIBLE : View.GONE);
					if (expandPhoto)
						expandFamilyFile(fileListPhoto, CB_PHOTO_FILE_ID, cbPhoto, llListPhoto);
					else 
						llListPhoto.removeAllViews();
				}
			}
		);
		
		// Gestion du développement de l'arboresence des répertoires - Liste Sketch (PNG)
		ClickArea.expandClickArea(tvSketchExpand, llListSketch, 20);		
		tvSketchExpand.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					expandSketch = !expandSketch;
					tvSketchExpand.setRotation(expandSketch ? 90 : 0);
					llListSketch.setVisibility(expandSketch ? View.VISIBLE : View.GONE);
					if (expandSketch)
						expandFamilyFile(fileListSketch, CB_SKECTH_FILE_ID, cbSketch, llListSketch);
					else 
						llListSketch.removeAllViews();
				}
			}
		);
		
		// Gestion du développement de l'arboresence des répertoires - Liste QRCode (JPG)
		ClickArea.expandClickArea(tvQRCodeExpand, llListQRCode, 20);		
		tvQRCodeExpand.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					expandQRCode = !expandQRCode;
					tvQRCodeExpand.setRotation(expandQRCode ? 90 : 0);
					llListQRCode.setVisibility(expandQRCode ? View.VISIBLE : View.GONE);
					if (expandQRCode)
						expandFamilyFile(fileListQRCode, CB_QRCODE_FILE_ID, cbQRCode, llListQRCode);
					else
						llListQRCode.removeAllViews();
				}
			}
		);

		// Bouton de Zippage du Path du projet
		cbZipPrjPath = (CheckBox) aDialog.findViewById(R.id.cbZipPrjPath);				// Bouton zippage du path complet du projet
		final ImageButton btnSelProject = (ImageButton) aDialog.findViewById(R.id.btnSelProject);	// Bouton de choix du projet
		cbSaveParam = (CheckBox) aDialog.findViewById(R.id.cbSaveParameter);	// Bouton de sauvegarde des paramètres
		
		final RadioButton rbFtp = (RadioButton) aDialog.findViewById(R.id.rbFTP);
		final RadioButton rbFtps = (RadioButton) aDialog.findViewById(R.id.rbFTPS);
		final RadioButton rbEmail = (RadioButton) aDialog.findViewById(R.id.rbEMAIL);
		final RadioButton rbZipOnly = (RadioButton) aDialog.findViewById(R.id.rbZIPONLY);
		final View llProject = aDialog.findViewById(R.id.llProject);
		
		// Lecture des préférences
		cbSaveParam.setChecked(Pref.getBoolean(aDialog.getContext(), "geotab", "FtpSaveParam", true));
		
		rbFtp.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					activateObject(llProject, FTPChoice);
				}
			}
		);

		rbFtps.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					activateObject(llProject, FTPSChoice);
				}
			}
		);

		rbEmail.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					activateObject(llProject, EMAILChoice);
				}
			}
		);

		rbZipOnly.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					activateObject(llProject, ZIPONLYChoice);
				}
			}
		);
		
		// Bouton de choix du projet
		btnSelProject.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					
					// Récupération de la liste des projets
					final ArrayList<String> ddl = new ArrayList <String>();
					// Every subfolder name of the data folder is offered as a project, and plain
					// files are ignored; with no subfolder, no chooser opens.
					for (File file : fileDataFolder.listFiles())
						if (file.isDirectory())
							ddl.add(file.getPath().substring(file.getPath().lastIndexOf("/") + 1));
					
					if (ddl.size() > 0) {
						CharSequence[] cs = ddl.toArray(new CharSequence[ddl.size()]);
						final AlertDialog.Builder builder = new AlertDialog.Builder(aDialog.getContext());
						builder.setCancelable(true);
						
						builder.setItems(cs,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int index){
										// Picking any project re-enables Export, which create may
										// have disabled when the database sat outside the data
										// folder.
										aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
										final String newProject = ddl.get(index);
										// A different project drops the cached archive name so
										// export zips the new project instead of sending the old
										// project's archive.
										if (!etSelProject.getText().toString().equals(newProject))
											mZipFile = mZipFilename = "";
										etSelProject.setText (newProject);
										
										final File selectedFilefile = new File(fileDataFolder + "/" + etSelProject.getText().toString());
										// getAllFile below removes every row, so the expansion
										// flags must be false first; otherwise setCheckbox would
										// look for rows that no longer exist.
										expandDB3 = expandReport = expandQRCode = expandSketch = expandPhoto = false;	// Désactive l'arboresence du répertoire source
										llListDB3.setVisibility(View.GONE);								// Efface l'arboresence des répertoires
										llListReport.setVisibility(View.GONE);							// Efface l'arboresence des répertoires
										llListQRCode.setVisibility(View.GONE);							// Efface l'arboresence des répertoires
										llListSketch.setVisibility(View.GONE);							// Efface l'arboresence des répertoires
										llListPhoto.setVisibility(View.GONE);							// Efface l'arboresence des répertoires
										
										// Same order as in create: the newest archive of the new
										// project is found before its files are listed and
										// preselected.
										getLastExport(new File(Info.geotecDir + "/export"), etSelProject.getText().toString());
										getAllFile(selectedFilefile);
										initDDLorientation();
									}
								}
						);

						AlertDialog localAlertDialog = builder.create();
						localAlertDialog.show();
					}
				}
			}
		);
		ClickArea.expandClickArea(btnSelProject, llProject, 20);
		// Applies the restored transfer choice. With no saved preferences, getParameter leaves
		// FTP, FTPS and email all checked, so FTP wins here and activateObject unchecks the other
		// radios.
		activateObject(llProject, rbFtp.isChecked() ? FTPChoice  : rbFtps.isChecked() ? FTPSChoice : rbEmail.isChecked() ? EMAILChoice : ZIPONLYChoice);

		aDialog.show();
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Listage des fichiers de la base de données
	// ----------------------------------------------------------------------------------------------------	
    private static void expandFamilyFile(final ArrayList<FileList> fileList, final int familyId, final View cbAll, LinearLayout llList) {
    	// Adds one checkbox per FileList to the family's layout, in list order. For example, with
    	// base 3000 the third photo gets id 3002. Clicking it toggles index 3002 minus 3000, that
    	// is 2, and the group box stays checked while any file of the family remains selected.
    	int cbCount = 0;
		for (FileList item : fileList) {
			// Mise en place des bouton sur le dialog
			CheckBox cbFile = new CheckBox(aDialog.getContext());	// Bouton à cocher
			cbFile.setId(cbCount + familyId);						// Identifiant du fichier (de 0 à n)
			cbFile.setText(item.fileName);							// Nom du fichier
			cbFile.setChecked(item.selected);						// Cocher le nom du fichier
			// Moves the row 150 pixels to the right of its laid-out position.
			cbFile.setX(150);										// Position du bouton à cocher

			// Quand un bouton est cliqué
			cbFile.setOnClickListener(
					new View.OnClickListener() { 
			        	public void onClick(View v) {
			        		final CheckBox cbGroup = (CheckBox) cbAll;
			        		selectItem(v.getId() - familyId, fileList);	// Sélection de la base (checkbox du dialog)
			        		cbGroup.setChecked(isItemSelect(fileList));	// Modification du bouton de regroupement
			        	}
			        }
				);
			
			// Affichage des boutons
			llList.addView(cbFile);
			cbCount += 1;
		}
    }
    
	// ----------------------------------------------------------------------------------------------------
	// Lecture du numéro de la dernière exportation en cours
	// ---------------------------------------------------------------------------------------------------	
	private static void getLastExport(File fileExportFolder, final String selectedProject) {
		// Scans the export folder for archives named after the project, an underscore, a
		// yyyyMMdd-HHmmss stamp and .zip, and keeps the newest. The stamp is fixed-width digits,
		// so plain string comparison orders the archives by time, and any match beats the starting
		// value "0". A missing folder becomes an empty array, so no archive is found.
		File[] exportFolder = fileExportFolder.listFiles();
		if (exportFolder == null)
			exportFolder = new File[0];
        
		lastExportDate = 0;
		resendExportFile = "";
		String currentExport = "0";
		String dateFile = "";
		
	    for (File exportFile : exportFolder) {
	    	String fileName = exportFile.getName();
	    	// Pattern.quote keeps characters of the project name, such as dots, from acting as
	    	// regex syntax.
	    	if (fileName.matches(java.util.regex.Pattern.quote(selectedProject) + "_\\d{8}-\\d{6}\\.zip")) {
	    		// Cuts out the 15-character stamp between the underscore after the project name
	    		// and the extension.
	    		dateFile = fileName.substring(selectedProject.length() + 1, fileName.lastIndexOf(".zip"));
	    		if (dateFile.compareTo(currentExport) > 0) {
	    			currentExport = dateFile;
	    			resendExportFile = fileName;
	    		}
	    	}
	    }

		// Rebuilds yyyy-MM-dd HH:mm:ss from fixed positions of the stamp: year 0 to 4, month 4 to
		// 6, day 6 to 8, hour 9 to 11, minute 11 to 13, seconds from 13, skipping the dash at
		// index 8.
		if (!currentExport.equals("0") && currentExport.length() == 15) {
			// Mise en forme de la date du dernier backup
	    	String strLastBackup = currentExport.substring(0, 4) + "-" + currentExport.substring(4, 6) + "-" + currentExport.substring(6, 8);
	    	strLastBackup += " " + currentExport.substring(9, 11) + ":" + currentExport.substring(11, 13) + ":" + currentExport.substring(13);
	    	tvLastExportDate.setText(" (" + strLastBackup + ")");
	    	
	    	// Lecture de la date du dernier backup
			String inputPattern = "yyyy-MM-dd HH:mm:ss";						
		    SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
		    Date lastBackup = null;
			try {
				lastBackup = inputFormat.parse(strLastBackup);
			} catch(ParseException e) {
				e.printStackTrace();
			}

			// Stored in seconds to match FileList.fileDate; SimpleDateFormat parses the text in
			// the device's default time zone.
			lastExportDate = lastBackup.getTime() / 1000;				
		}
		
		// Resending is offered only when an archive exists for the project, and the label shows
		// its name in brackets.
		tvResendExportFile.setEnabled(!resendExportFile.isEmpty());
		rbResendLastExport.setEnabled(!resendExportFile.isEmpty());
		tvResendExportFile.setText(resendExportFile.isEmpty() ? "" : "(" + resendExportFile + ")");
	}

	
	// ---------------------------------------------------------------------------------------------------
	// Sélection des fichiers à exporter
	// ----------------------------------------------------------------------------------------------------	
	private static void selectFile(int fileSelection) {
		// Sets every FileList selection for the chosen mode, checks the matching radio and
		// unchecks the other, then calls setCheckbox to update what is shown. In from-last mode a
		// file is selected when its modification time in seconds is later than lastExportDate; a
		// file changed within the same second as the archive stamp is not selected.
		rbFromLastBackup.setChecked(fileSelection == ExpFromLast);
		if (fileSelection == ExpFromLast) { 
			Iterator<FileList> itFileList = fileListDB3.iterator(); 
		    while(itFileList.hasNext()) {
		    	FileList fileItem = itFileList.next();
		    	// In from-last mode, the open database file is selected even when unchanged; only
		    	// its name after the last slash is compared.
		    	final String currentDbName = Info.databaseFileName.substring(Info.databaseFileName.lastIndexOf('/') + 1);
		    	fileItem.selected = (fileItem.fileDate > lastExportDate || fileItem.fileName.equals(currentDbName));
		    }

			Iterator<FileList> itFileList1 = fileListReport.iterator(); 
		    while(itFileList1.hasNext()) {
		    	FileList fileItem = itFileList1.next();
		    	fileItem.selected = (fileItem.fileDate > lastExportDate);
		    }

			Iterator<FileList> itFileList2 = fileListPhoto.iterator(); 
		    while(itFileList2.hasNext()) {
		    	FileList fileItem = itFileList2.next();
		    	fileItem.selected = (fileItem.fileDate > lastExportDate);
		    }

			Iterator<FileList> itFileList3 = fileListSketch.iterator(); 
		    while(itFileList3.hasNext()) {
		    	FileList fileItem = itFileList3.next();
		    	fileItem.selected = (fileItem.fileDate > lastExportDate);
		    }

			Iterator<FileList> itFileList4 = fileListQRCode.iterator(); 
		    while(itFileList4.hasNext()) {
		    	FileList fileItem = itFileList4.next();
		    	fileItem.selected = (fileItem.fileDate > lastExportDate);
		    }
		}
		// The all-files branch uses the same radio pair, so after either branch exactly one of the
		// two is checked.
		rbAllFile.setChecked(fileSelection == ExpAll);
		if (fileSelection == ExpAll) { 
			Iterator<FileList> itFileList = fileListDB3.iterator(); 
		    while(itFileList.hasNext()) { itFileList.next().selected = true; }

			Iterator<FileList> itFileList1 = fileListReport.iterator(); 
		    while(itFileList1.hasNext()) { itFileList1.next().selected = true; }

			Iterator<FileList> itFileList2 = fileListPhoto.iterator(); 
		    while(itFileList2.hasNext()) { itFileList2.next().selected = true; }

			Iterator<FileList> itFileList3 = fileListSketch.iterator(); 
		    while(itFileList3.hasNext()) { itFileList3.next().selected = true; }

			Iterator<FileList> itFileList4 = fileListQRCode.iterator(); 
		    while(itFileList4.hasNext()) { itFileList4.next().selected = true; }
		}
	    setCheckbox();
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Cocher toutes les familles de fichiers sélectionnées
	// ----------------------------------------------------------------------------------------------------	
	private static void setCheckbox() {
		// Updates row checkboxes only for expanded families, because rows exist only then, and
		// getChildAt relies on rows matching list indexes. It then checks each group box when any
		// file of its family is selected. The group box and arrow of an empty family are hidden.
		if (expandDB3) {
			Iterator<FileList> itFileList = fileListDB3.iterator(); 
		    while(itFileList.hasNext()) {
		    	FileList fileItem = itFileList.next();
		    	// indexOf gives the entry's list position, which is also its row index because
		    	// expandFamilyFile adds rows in list order.
		    	CheckBox cbFile = (CheckBox) llListDB3.getChildAt(fileListDB3.indexOf(fileItem));
		    	cbFile.setChecked(fileItem.selected);	    	
		    }
		}
		if (expandReport) {
			Iterator<FileList> itFileList = fileListReport.iterator(); 
		    while(itFileList.hasNext()) {
		    	FileList fileItem = itFileList.next();
		    	CheckBox cbFile = (CheckBox) llListReport.getChildAt(fileListReport.indexOf(fileItem));
		    	cbFile.setChecked(fileItem.selected);	    	
		    }
		}
		if (expandPhoto) {
			Iterator<FileList> itFileList = fileListPhoto.iterator(); 
		    while(itFileList.hasNext()) {
		    	FileList fileItem = itFileList.next();
		    	CheckBox cbFile = (CheckBox) llListPhoto.getChildAt(fileListPhoto.indexOf(fileItem));
		    	cbFile.setChecked(fileItem.selected);	    	
		    }
		}
		if (expandSketch) {
			Iterator<FileList> itFileList = fileListSketch.iterator(); 
		    while(itFileList.hasNext()) {
		    	FileList fileItem = itFileList.next();
		    	CheckBox cbFile = (CheckBox) llListSketch.getChildAt(fileListSketch.indexOf(fileItem));
		    	cbFile.setChecked(fileItem.selected);	    	
		    }
		}
		if (expandQRCode) {
			Iterator<FileList> itFileList = fileListQRCode.iterator(); 
		    while(itFileList.hasNext()) {
		    	FileList fileItem = itFileList.next();
		    	CheckBox cbFile = (CheckBox) llListQRCode.getChildAt(fileListQRCode.indexOf(fileItem));
		    	cbFile.setChecked(fileItem.selected);	    	
		    }
		}
		
		cbDB3.setChecked(isItemSelect(fileListDB3));
		cbReport.setChecked(isItemSelect(fileListReport));
		cbPhoto.setChecked(isItemSelect(fileListPhoto));
		cbSketch.setChecked(isItemSelect(fileListSketch));
		cbQRCode.setChecked(isItemSelect(fileListQRCode));
		
		cbDB3.setVisibility(fileListDB3.size() == 0 ? View.GONE : View.VISIBLE); 
		tvDB3Expand.setVisibility(fileListDB3.size() == 0 ? View.GONE : View.VISIBLE); 
		cbReport.setVisibility(fileListReport.size() == 0 ? View.GONE : View.VISIBLE); 
		tvReportExpand.setVisibility(fileListReport.size() == 0 ? View.GONE : View.VISIBLE); 
		cbPhoto.setVisibility(fileListPhoto.size() == 0 ? View.GONE : View.VISIBLE); 
		tvPhotoExpand.setVisibility(fileListPhoto.size() == 0 ? View.GONE : View.VISIBLE); 
		cbSketch.setVisibility(fileListSketch.size() == 0 ? View.GONE : View.VISIBLE); 
		tvSketchExpand.setVisibility(fileListSketch.size() == 0 ? View.GONE : View.VISIBLE); 
		cbQRCode.setVisibility(fileListQRCode.size() == 0 ? View.GONE : View.VISIBLE); 
		tvQRCodeExpand.setVisibility(fileListQRCode.size() == 0 ? View.GONE : View.VISIBLE); 
	}

		
	// ----------------------------------------------------------------------------------------------------
	// Sélection / déselection d'un item
	// ----------------------------------------------------------------------------------------------------	
	private static void selectItem(final int selectItem, final ArrayList<FileList> fileList) {
		// Flips the selection of the entry at the given index; an index past the end changes
		// nothing.
		int fileCount = 0;		// Création du compteur de fichier
		Iterator<FileList> itPub = fileList.iterator(); 
	    while(itPub.hasNext()) {
	    	FileList fileItem = itPub.next();
	    	if (selectItem == fileCount) {
	    		fileItem.selected = !fileItem.selected;
	    		break;
	    	}
	    	fileCount += 1;
	    }
	}


	// ----------------------------------------------------------------------------------------------------
	// Regarde si au moins un item de la liste est sélectionné
	// ----------------------------------------------------------------------------------------------------	
	private static boolean isItemSelect(final ArrayList<FileList> fileList) {
		// Returns true at the first selected entry and false for an empty list.
		Iterator<FileList> itPub = fileList.iterator(); 
	    while(itPub.hasNext()) {
	    	FileList fileItem = itPub.next();
	    	if (fileItem.selected)
	    		return true; 
	    }
	    return false;
	}
	

	// ----------------------------------------------------------------------------------------------------
	// Récupération de la liste des fichiers associés à la base active
	// ----------------------------------------------------------------------------------------------------	
	private static void getAllFile(File file) {
		// Rebuilds all five family lists from the plain files directly inside the folder and drops
		// every existing row. Each entry starts unselected, with its modification time in whole
		// seconds. The from-last radio is hidden when no archive exists, and selectFile then
		// applies all files or changed files.
		File[] pubsFolder = (file).listFiles();       
		fileListDB3.clear();
		llListDB3.removeAllViews();
		fileListReport.clear();
		llListReport.removeAllViews();
		fileListQRCode.clear();
		llListQRCode.removeAllViews();
		fileListPhoto.clear();
		llListPhoto.removeAllViews();
		fileListSketch.clear();
		llListSketch.removeAllViews();
		
	    for (int i=0; i<pubsFolder.length; i++) {
	    	final File allFile = pubsFolder[i];
	    	if (!allFile.isDirectory()) {
		    	Long filedate = allFile.lastModified();
		    	String fileName = allFile.getName();
		    	if (fileName.endsWith(".db3"))
		    		fileListDB3.add(new FileList(false, fileName, filedate/1000));
		    	else if(fileName.endsWith(".pdf"))
		    		fileListReport.add(new FileList(false, fileName, filedate/1000));
		    	else if(fileName.startsWith("QR_") && fileName.endsWith(".jpg"))
		    		fileListQRCode.add(new FileList(false, fileName, filedate/1000));
		    	else if(fileName.endsWith(".jpg"))
		    		fileListPhoto.add(new FileList(false, fileName, filedate/1000));
		    	else if(fileName.endsWith(".png"))
		    		fileListSketch.add(new FileList(false, fileName, filedate/1000));
	    	}
	    }
		rbFromLastBackup.setVisibility(lastExportDate == 0 ? View.GONE : View.VISIBLE);	// Montrer / Cacher le bouton d'exportation des fichiers modifiés depuis le dernière backup
		// Without an archive the from-last mode has nothing to compare with, so every file is
		// chosen and the date label is cleared.
		if (lastExportDate == 0) {
			selectFile(ExpAll);
			tvLastExportDate.setText("");
		}
		else
			selectFile(ExpFromLast);
	}


	// ----------------------------------------------------------------------------------------------------
	// Récupération de la liste des fichiers sélectionnés
	// ----------------------------------------------------------------------------------------------------	
	private static ArrayList<String> getSelectedFile() {
		// Collects the names of selected files family by family, in the order database, report, QR
		// code, photo and sketch, which is also the order of the archive entries. These are bare
		// names, and zipFile joins them to the project folder.
		ArrayList<String> fileSelected = new ArrayList <String>();
		
		Iterator<Export.FileList> itFileListDB3 = fileListDB3.iterator(); 
	    while (itFileListDB3.hasNext()) {
	    	Export.FileList fileItem = itFileListDB3.next();
	    	if (fileItem.selected)
	    		fileSelected.add(fileItem.fileName);
	    }
	    
		Iterator<Export.FileList> itFileListReport = fileListReport.iterator(); 
		while (itFileListReport.hasNext()) {
			Export.FileList fileItem = itFileListReport.next();
	    	if (fileItem.selected)
	    		fileSelected.add(fileItem.fileName);
	    }
	    
		Iterator<Export.FileList> itFileListQRCode = fileListQRCode.iterator(); 
		while (itFileListQRCode.hasNext()) {
			Export.FileList fileItem = itFileListQRCode.next();
	    	if (fileItem.selected)
	    		fileSelected.add(fileItem.fileName);
	    }
	    
		Iterator<Export.FileList> itFileListPhoto = fileListPhoto.iterator(); 
		while (itFileListPhoto.hasNext()) {
			Export.FileList fileItem = itFileListPhoto.next();
	    	if (fileItem.selected)
	    		fileSelected.add(fileItem.fileName);
	    }
	    
		Iterator<Export.FileList> itFileListSketch = fileListSketch.iterator(); 
		while (itFileListSketch.hasNext()) {
			Export.FileList fileItem = itFileListSketch.next();
	    	if (fileItem.selected)
	    		fileSelected.add(fileItem.fileName);
	    }
	    
		return fileSelected;
	}
	
	
	// ----------------------------------------------------------------------------------------------------
	// Re-exportation du dernier fichier exporté
	// ---------------------------------------------------------------------------------------------------	
	private static void toggleResendExport(boolean selected) {
		// Resend mode hides the family borders and disables the all/changed choice and the date
		// label, since the stored archive is sent as it is. Both radios are set here so they
		// always stay opposite.
		llBorderDB3.setVisibility(selected ? View.GONE : View.VISIBLE);
		llBorderReport.setVisibility(selected ? View.GONE : View.VISIBLE);
		llBorderPhoto.setVisibility(selected ? View.GONE : View.VISIBLE);
		llBorderSketch.setVisibility(selected ? View.GONE : View.VISIBLE);
		llBorderQRCode.setVisibility(selected ? View.GONE : View.VISIBLE);
		
		rbResendLastExport.setChecked(selected);
		rbNewExport.setChecked(!selected);
		rbAllFile.setEnabled(!selected);
		rbFromLastBackup.setEnabled(!selected);
		tvLastExportDate.setEnabled(!selected);
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Activation / désactivation des éléments
	// ----------------------------------------------------------------------------------------------------	
	private static void activateObject(View llProject, int protocol) {
		// Checks only the radio that matches the protocol and unchecks the others. Host, path,
		// port, user and password fields are enabled only for FTP or FTPS, and the destination
		// field only for email; ZIP only leaves all of them disabled.
		final RadioButton rbFtp = (RadioButton) llProject.findViewById(R.id.rbFTP);
		final RadioButton rbFtps = (RadioButton) llProject.findViewById(R.id.rbFTPS);
		rbFtp.setChecked(protocol == FTPChoice);
		rbFtps.setChecked(protocol == FTPSChoice);
		
		EditText etHost = (EditText) llProject.findViewById(R.id.etHost);
		TextView tvHost = (TextView) llProject.findViewById(R.id.tvHost);
		CheckBox cbIP = (CheckBox) llProject.findViewById(R.id.cbIP);
		EditText etHostPath = (EditText) llProject.findViewById(R.id.etHostPath);
		TextView tvHostPath = (TextView) llProject.findViewById(R.id.tvHostPath);
		EditText etPort = (EditText) llProject.findViewById(R.id.etPort);
		TextView tvPort = (TextView) llProject.findViewById(R.id.tvPort);
		EditText etUserName = (EditText) llProject.findViewById(R.id.etUserName);
		TextView tvUserName = (TextView) llProject.findViewById(R.id.tvUserName);
		EditText etPassword = (EditText) llProject.findViewById(R.id.etPassword);
		TextView tvPassword = (TextView) llProject.findViewById(R.id.tvPassword);
	
		etHost.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		tvHost.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		cbIP.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		etHostPath.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		tvHostPath.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		etPort.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		tvPort.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		etUserName.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		tvUserName.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		etPassword.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);
		tvPassword.setEnabled(protocol == FTPChoice || protocol == FTPSChoice);

		final RadioButton rbEmail = (RadioButton) llProject.findViewById(R.id.rbEMAIL);
		rbEmail.setChecked(protocol == EMAILChoice);
		
		TextView tvDestination = (TextView) llProject.findViewById(R.id.tvDestination);
		EditText etDestination = (EditText) llProject.findViewById(R.id.etDestination);
		tvDestination.setEnabled(protocol == EMAILChoice);
		etDestination.setEnabled(protocol == EMAILChoice);
		
		final RadioButton rbZipOnly = (RadioButton) llProject.findViewById(R.id.rbZIPONLY);
		rbZipOnly.setChecked(protocol == ZIPONLYChoice);
	}


	// ----------------------------------------------------------------------------------------------------
	// (Ré-)initialisation de l'orientation des DDL (listes des fichiers)
	// ----------------------------------------------------------------------------------------------------	
	private static void initDDLorientation() {
		tvDB3Expand.setRotation(0);
		tvReportExpand.setRotation(0);
		tvPhotoExpand.setRotation(0);
		tvSketchExpand.setRotation(0);
		tvQRCodeExpand.setRotation(0);
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Lancement de l'export
	// ---------------------------------------------------------------------------------------------------	
	private static boolean launchExport(final Dialog aDialog, final View llProject) {
		// Returns false only when no project is named. For FTP or FTPS it shows a confirmation
		// first and runs export from its OK button, so true means the export was started or
		// queued, not that it succeeded; Cancel there does nothing.
		final String messageHeader = Info.getContext().getResources().getString(R.string.EXPORT_ERROR_DELAY);
		final String selectedProject = ((EditText) llProject.findViewById(R.id.etSelProject)).getText().toString();
		final RadioButton rbFtp = (RadioButton) llProject.findViewById(R.id.rbFTP);
		final RadioButton rbFtps = (RadioButton) llProject.findViewById(R.id.rbFTPS);
			
		// Vérification du projet sélectionné
		if (selectedProject.isEmpty()) {
			Util.showMessage(
				Info.getContext().getResources().getString(R.string.EXPORT_ERROR),
				Info.getContext().getResources().getString(R.string.EXPORT_ERROR_PROJECT));
			return false;
		}

		// Gestion du message de retardement d'exportation par FTP ou FTPS
		if (rbFtp.isChecked() || rbFtps.isChecked()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(aDialog.getContext());
			builder.setMessage(messageHeader);
			builder.setCancelable(false);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					export(aDialog, llProject, selectedProject);
				}
			});

			builder.setNegativeButton(Info.getContext().getResources().getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) { } });
			Util.builderShow(builder);
		}
		
		// Email ou ZIP seul
		else
			export(aDialog, llProject, selectedProject);
		
		// The result of export is not passed on, since for FTP and FTPS it runs later from the
		// confirmation button.
		return true;
	}
	
	
	// ----------------------------------------------------------------------------------------------------
	// Lancement de l'export des fichiers sélectionnés
	// ---------------------------------------------------------------------------------------------------	
	private static boolean export(final Dialog aDialog, final View llProject, final String selectedProject) {
		// Produces or reuses the archive, sends it with the chosen method, and records the current
		// time unless a step returned false. Resend uses resendExportFile from the export folder.
		// Otherwise an archive named by an earlier press in this dialog is reused as it is, or a
		// new one is named and built from the selected files.
		final String exportFolderPath = Info.geotecDir + "/data/" + selectedProject;	// Constitution du nom du répertoire d'export
		boolean zipOk = true;													// Renvoi du code de réussite ou d'échec du Zip

		final File exportZipFolder = new File(Info.geotecDir + "/export");					// Répertoire de stockage de l'export
		// mkdir creates only the last folder, so geotecDir itself must already exist.
		if (!exportZipFolder.exists())										// Contrôle de l'existance du répertoire
			exportZipFolder.mkdir();										// Si le répertoire n'existe pas, alors il est créé
		
		// Exportation du dernier fichier ZIP
		if (rbResendLastExport.isChecked()) {
			// The resend path never looks at the file selection and never calls zipFile.
			mZipFilename = resendExportFile;
			mZipFile = exportZipFolder.toString() + "/" + mZipFilename;
		}
		else {
			// Création du fichier ZIP si sa référence est vide
			if (mZipFile.isEmpty()) {
				// The name follows the pattern getLastExport searches for, so this archive becomes
				// the one offered for resending the next time the dialog opens.
				mZipFilename = selectedProject + "_" + Util.getDate("yyyyMMdd-HHmmss") + ".zip";	// Ajout du nom du fichier ZIP
				mZipFile = exportZipFolder.toString() + "/" + mZipFilename;						// Ajout du path du fichier ZIP

				final CheckBox cbZipPrjPath = (CheckBox) aDialog.findViewById(R.id.cbZipPrjPath);
				ArrayList<String> fileSelected = getSelectedFile();

				// Précaution d'exportation d'au moins un fichier
				if (fileSelected.size() == 0) {
					Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR_NO_FILE));
					return false;
				}

				// Files are read from the project folder under data, named after the project
				// field.
				zipOk = zipFile(exportFolderPath, cbZipPrjPath.isChecked(), fileSelected, mZipFile);
			}
		}

		// For a resend or a reused archive zipOk keeps its starting value true, so sending goes
		// ahead without a new check of the file.
		if (zipOk) {
			final EditText etHost = (EditText) llProject.findViewById(R.id.etHost);
			final EditText etHostPath = (EditText) llProject.findViewById(R.id.etHostPath);
			final EditText etPort = (EditText) llProject.findViewById(R.id.etPort);
			final EditText etUserName = (EditText) llProject.findViewById(R.id.etUserName);
			final EditText etPassword = (EditText) llProject.findViewById(R.id.etPassword);
			final EditText etDestination = (EditText) llProject.findViewById(R.id.etDestination);
			final RadioButton rbFtp = (RadioButton) llProject.findViewById(R.id.rbFTP);
			final RadioButton rbFtps = (RadioButton) llProject.findViewById(R.id.rbFTPS);
			final RadioButton rbEmail = (RadioButton) llProject.findViewById(R.id.rbEMAIL);

			// Récupération des paramètres de connexion au site FTP
			final String hostName = etHost.getText().toString();
			final String hostPath = etHostPath.getText().toString();
			final String hostPort = etPort.getText().toString();
			final String userName = etUserName.getText().toString();
			final String password = etPassword.getText().toString();
			final String strEmail = etDestination.getText().toString();
			
			// Lancement du protocole FTP
			if (rbFtp.isChecked()) {
				FTPClient ftpClient = new FTPClient();
				try {
					// Relaxes the thread policy so the blocking network calls below are allowed on
					// the calling thread.
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);

					// Connect gives up after 10 seconds. The port comes from the text field, and a
					// value that is not a number ends in the NumberFormatException handler with a
					// message.
					ftpClient.setConnectTimeout(10 * 1000);			
					ftpClient.connect(hostName, Integer.parseInt(hostPort));
					boolean success = ftpClient.login(userName, password);
					if (!success) { 
						Util.showMessage(
								Info.getContext().getResources().getString(R.string.EXPORT_ERROR),
								Info.getContext().getResources().getString(R.string.EXPORT_ERROR_LOGIN_FTP)
						);
						return false;
					}

					int reply = ftpClient.getReplyCode();

					// Transfer goes ahead only after a positive completion reply; binary mode
					// keeps the archive bytes unchanged, and in passive mode the client opens the
					// data connection.
					if(FTPReply.isPositiveCompletion(reply)) {
						ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
						ftpClient.enterLocalPassiveMode();
						// The remote folder must already exist; a failed change of directory stops
						// the export with a message.
						success = ftpClient.changeWorkingDirectory(hostPath);
						if (!success) {
							Util.showMessage(
								Info.getContext().getResources().getString(R.string.EXPORT_ERROR),
								Info.getContext().getResources().getString(R.string.EXPORT_ERROR_DIR_FTP));
							return false;
						}

						try {
							InputStream inputStream = new FileInputStream(mZipFile);
							try {
								// Stored under the archive's own file name in the remote folder.
								// Success is reported when storeFile returns true or the last
								// reply is a positive completion; otherwise the reply code is
								// appended to the message.
								success = ftpClient.storeFile(mZipFilename, inputStream);
								reply = ftpClient.getReplyCode();
								if (success || FTPReply.isPositiveCompletion(reply))
									Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_OK));
								else
									Util.showMessage(
									Info.getContext().getResources().getString(R.string.EXPORT_ERROR_TRANSFER)
									+ reply
								);
							} finally {
								inputStream.close();
							}

							ftpClient.disconnect();
						}
						catch (Exception e) {
							// Upload errors are shown here without returning false, so the code
							// after the branches still records the export time.
							Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR), e.getMessage());
						}
					}
				}
				catch (SocketException e) {
					Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR), e.getMessage());
					return false;
				}
				catch (IOException e) {
					Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR), e.getMessage());
					return false;
				}
				catch (NumberFormatException e) {
					Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR), e.getMessage());
					return false;
				}
				finally {
					// Runs on every path, early returns included, and disconnects only if the
					// client is still connected.
					if (ftpClient.isConnected()) {
						try { ftpClient.disconnect(); }
						catch (IOException e) { e.printStackTrace(); }
					}
				}
			}
			
			// Lancement du protocole FTPS
			else if (rbFtps.isChecked()) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);

				// The second argument selects implicit TLS, where the session is encrypted from
				// the moment of connection.
				FTPSClient ftpsClient = new FTPSClient("TLS", true);
				// Reads on the data connection time out after 3 seconds.
				ftpsClient.setDataTimeout(3 * 1000);
				// Journal des commandes sans les identifiants de connexion
				ftpsClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
				try {
					ftpsClient.connect(hostName, Integer.parseInt(hostPort));
					if (!ftpsClient.login(userName, password)) { 
						Util.showMessage(
								Info.getContext().getResources().getString(R.string.EXPORT_ERROR),
								Info.getContext().getResources().getString(R.string.EXPORT_ERROR_LOGIN_FTPS)
						);
						return false;
					}

					ftpsClient.setFileType(FTP.BINARY_FILE_TYPE);
					// A protection buffer size of 0 and protection level P ask the server to
					// encrypt the data connection as well; both are sent before storeFile.
					ftpsClient.execPBSZ(0);
					ftpsClient.execPROT("P");
					ftpsClient.enterLocalPassiveMode();

					int reply = ftpsClient.getReplyCode();
					// Checked after those commands, so it reflects the reply to the last one sent.
					if (!FTPReply.isPositiveCompletion(reply)) {
						ftpsClient.disconnect();
						System.err.println("FTP server refused connection.");
						Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR), "FTP server refused connection.");
						return false;
					}

					// As with FTP, the remote folder must already exist.
					boolean success = ftpsClient.changeWorkingDirectory(hostPath);
					if (!success) {
						Util.showMessage(
								Info.getContext().getResources().getString(R.string.EXPORT_ERROR),
								Info.getContext().getResources().getString(R.string.EXPORT_ERROR_DIR_FTPS)
						);
						return false;
					}

					try {
						InputStream inputStream = new FileInputStream(mZipFile);
						try {
							// Same success rule as the FTP branch: a true result or a positive
							// completion reply counts as success.
							success = ftpsClient.storeFile(mZipFilename, inputStream);
							reply = ftpsClient.getReplyCode();
							if (success || FTPReply.isPositiveCompletion(reply))
								Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_OK));
							else
								Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR_TRANSFER) + reply);
						} finally {
							inputStream.close();
						}

						ftpsClient.disconnect();
					}
					catch (Exception e) {
						Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR), e.getMessage());
					}
				}
				catch (Exception e) {
					// Any failure during connect, login or setup lands here; the client is
					// disconnected if still connected and the error text is shown.
					if (ftpsClient.isConnected()) {
						try {
							ftpsClient.disconnect();
						} catch (IOException f) {
							f.printStackTrace();
						}
					}
					Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ERROR), e.getMessage());
					return false;
				} finally {
					// Disconnects on every path, even after the disconnects already made in the
					// success and error branches.
					System.out.println("# client disconnected");
					try 	{ ftpsClient.disconnect(); }
					catch (IOException e) 	{ e.printStackTrace(); }
				}
			}
			// Lancement de l'envoi par mail
			else 
	            if (rbEmail.isChecked()) {
	            	// Hands the archive to a mail app through a chooser. The address, the subject
	            	// (a string resource followed by the archive's file name) and the body go into
	            	// a mailto URI, and the file is attached as a file URI stream.
	            	final File fileToSend = new File(mZipFile);
	            	Intent mailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
	            	mailIntent.setType("text/plain");
	            	final String subject = Info.getContext().getResources().getString(R.string.PREVIEW) + fileToSend.toString().substring(fileToSend.toString().lastIndexOf("/") + 1);
	            	final String message = Info.getContext().getResources().getString(R.string.PREVIEW_GEOTAB);
	            	
	            	mailIntent.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(fileToSend));
	    			mailIntent.setData(
	        				Uri.parse(
	        						"mailto:" + strEmail +
	        						"?subject=" + subject +
	        						"&Body=" + message
	        		));
	        		
	    	    	mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			(Info.getActivity()).startActivity( 
	    					Intent.createChooser(mailIntent, Info.getContext().getResources().getString(R.string.LICENCE_EMAIL_LINK))
	    			);
	            }
	            else {
	            	final File fileToSend = new File(mZipFile);
	            	// ZIP only: the archive stays in the export folder and its full path is shown.
	            	Util.showMessage(Info.getContext().getResources().getString(R.string.EXPORT_ZIP_OK) + "\n\n" + fileToSend.toString());
	            }
		} else 
			return false;
		
		// Enregistrement de la dernière exportation
		currentDate = System.currentTimeMillis()  / 1000;
		// Saved as whole seconds cast to int.
		Pref.setInt(Info.getContext(), "geotab", "LastExportDate", (int) currentDate);
		
		return true;
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Lecture des paramètres
	// ---------------------------------------------------------------------------------------------------	
	private static void getParameter(Dialog aDialog) {
		// Restores the fields from the preferences. The defaults are port 21, empty texts, all
		// three transfer radios checked and ZipPrjPath on.
		final String hostName = Pref.getString(aDialog.getContext(), "geotab", "FtpHost", "");
		final String hostPath = Pref.getString(aDialog.getContext(), "geotab", "FtpHostPath", "");
		final String hostPort = Pref.getString(aDialog.getContext(), "geotab", "FtpPort", "21");
		final String userName = Pref.getString(aDialog.getContext(), "geotab", "FtpUserName", "");
		final String password = Pref.getString(aDialog.getContext(), "geotab", "FtpPassword", "");
		final String strEmail = Pref.getString(aDialog.getContext(), "geotab", "EmailAddress", "");
		final boolean ftpChecked = Pref.getBoolean(aDialog.getContext(), "geotab", "FtpSelect", true);
		final boolean ftpsChecked = Pref.getBoolean(aDialog.getContext(), "geotab", "FtpsSelect", true);
		final boolean emailChecked = Pref.getBoolean(aDialog.getContext(), "geotab", "EmailSelect", true);
		final boolean zipPrjPath = Pref.getBoolean(aDialog.getContext(), "geotab", "ZipPrjPath", true);
		
		final EditText etHost = (EditText) aDialog.findViewById(R.id.etHost);
		final EditText etHostPath = (EditText) aDialog.findViewById(R.id.etHostPath);
		final EditText etPort = (EditText) aDialog.findViewById(R.id.etPort);
		final EditText etUserName = (EditText) aDialog.findViewById(R.id.etUserName);
		final EditText etPassword = (EditText) aDialog.findViewById(R.id.etPassword);
		final EditText etDestination = (EditText) aDialog.findViewById(R.id.etDestination);
		final RadioButton rbFtp = (RadioButton) aDialog.findViewById(R.id.rbFTP);
		final RadioButton rbFtps = (RadioButton) aDialog.findViewById(R.id.rbFTPS);
		final RadioButton rbEmail = (RadioButton) aDialog.findViewById(R.id.rbEMAIL);
		final CheckBox cbZipPrjPath = (CheckBox) aDialog.findViewById(R.id.cbZipPrjPath);
		
		etHost.setText(hostName);
		etHostPath.setText(hostPath);
		etUserName.setText(userName);
		// Decoded only when something was saved, since decodeString reads fixed header positions.
		if (!password.isEmpty()) 
			etPassword.setText(decodeString(password));
		etPort.setText(hostPort);
		
		etDestination.setText(strEmail);

		rbFtp.setChecked(ftpChecked);
		rbFtps.setChecked(ftpsChecked);
		rbEmail.setChecked(emailChecked);
		cbZipPrjPath.setChecked(zipPrjPath);
	}


	// ----------------------------------------------------------------------------------------------------
	// Sauvegarde des paramètres d'exportation
	// ---------------------------------------------------------------------------------------------------	
	private static void saveParameter(Dialog aDialog) {
		// Writes the same keys getParameter reads, with the password passed through encodeString.
		// ZIP only has no key of its own: when it is chosen, the three saved radios are false, and
		// create then falls back to ZIPONLYChoice. ZipPrjPath is saved by the Export button
		// handler instead.
		final EditText etHost = (EditText) aDialog.findViewById(R.id.etHost);
		final EditText etHostPath = (EditText) aDialog.findViewById(R.id.etHostPath);
		final EditText etPort = (EditText) aDialog.findViewById(R.id.etPort);
		final EditText etUserName = (EditText) aDialog.findViewById(R.id.etUserName);
		final EditText etPassword = (EditText) aDialog.findViewById(R.id.etPassword);
		final CheckBox cbSaveParam = (CheckBox) aDialog.findViewById(R.id.cbSaveParameter);
		final EditText etDestination = (EditText) aDialog.findViewById(R.id.etDestination);
		final RadioButton rbFtp = (RadioButton) aDialog.findViewById(R.id.rbFTP);
		final RadioButton rbFtps = (RadioButton) aDialog.findViewById(R.id.rbFTPS);
		final RadioButton rbEmail = (RadioButton) aDialog.findViewById(R.id.rbEMAIL);
		final CheckBox cbZipPrjPath = (CheckBox) aDialog.findViewById(R.id.cbZipPrjPath);
		
		// Enregistrement des paramètres de connexion au site FTP	
		Pref.setString(aDialog.getContext(), "geotab", "FtpHost", etHost.getText().toString());
		Pref.setString(aDialog.getContext(), "geotab", "FtpHostPath", etHostPath.getText().toString());
		Pref.setString(aDialog.getContext(), "geotab", "FtpPort", etPort.getText().toString());
		Pref.setString(aDialog.getContext(), "geotab", "FtpUserName", etUserName.getText().toString());
		Pref.setString(aDialog.getContext(), "geotab", "FtpPassword", encodeString(etPassword.getText().toString()));
		Pref.setBoolean(aDialog.getContext(), "geotab", "FtpSaveParam", cbSaveParam.isChecked());
		
		Pref.setBoolean(aDialog.getContext(), "geotab", "FtpSelect", rbFtp.isChecked());
		Pref.setBoolean(aDialog.getContext(), "geotab", "FtpsSelect", rbFtps.isChecked());
		Pref.setBoolean(aDialog.getContext(), "geotab", "EmailSelect", rbEmail.isChecked());
		
		Pref.setString(aDialog.getContext(), "geotab", "EmailAddress", etDestination.getText().toString());
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Cryptage du mot de passe
	// ---------------------------------------------------------------------------------------------------	
	private static String encodeString(String password) {
		// Builds a 16-hex-digit header from the current hour, minute and second, each raised by a
		// fixed offset. Every header value lies between 80 and 170, so each part is exactly two
		// hex digits, which decodeString relies on.
		final int hour = Integer.parseInt(Util.getDate("HH"));
		final int mnt = Integer.parseInt(Util.getDate("mm"));
		final int sec = Integer.parseInt(Util.getDate("ss"));

		String strReturn =
				Integer.toString(mnt + 100, 16) +
				Integer.toString(hour + 90, 16) +
				Integer.toString(sec + 80, 16) +
				Integer.toString(sec + 83, 16) +
				Integer.toString(mnt + 111, 16) +
				Integer.toString(hour + 99, 16) +
				Integer.toString(sec + 101, 16) +
				Integer.toString(mnt + 107, 16);

		// Each character code is raised by the seconds at indexes 0, 3, 6, 9 and so on, by the
		// minutes at other odd indexes, and by the hours at other even indexes. At 14:05:30 the
		// header begins 69, 68, 6e (105, 104, 110). The password ab then adds 7f for a (97 plus
		// 30) and 67 for b (98 plus 5).
		for (int i = 0; i < password.length(); i++)
			strReturn += Integer.toString(Integer.valueOf(password.charAt(i)) +
				(i % 3 == 0 ? sec : i % 2 == 1 ? mnt : hour), 16);
		
		return strReturn;
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Décryptage du mot de passe
	// ---------------------------------------------------------------------------------------------------	
	private static String decodeString(String password) {
		// Recovers the minute, hour and second from the first three header pairs by removing the
		// same offsets. It skips the rest of the 16-digit header and subtracts the matching value
		// from each following pair, using the encoder's index rule. In the example above, 6e gives
		// 110 minus 80, that is 30, and 7f minus 30 gives back a.
		int Header1 = Integer.parseInt(password.substring( 0, 2), 16) - 100;
		int Header2 = Integer.parseInt(password.substring( 2,  4), 16) - 90;
		int Header3 = Integer.parseInt(password.substring( 4,  6), 16) - 80;

		String strReturn = "";
		int j = 0;
		// Each encoded character is read back as exactly two hex digits.
		for (int i = 16; i < password.length(); i+=2) {
			strReturn +=
				    String.valueOf(Character.toChars(Integer.parseInt(password.substring( i, i + 2), 16) -
				    	(j % 3 == 0 ? Header3 : j % 2 == 1 ? Header1 : Header2)));
			j++;
		}
		
		return strReturn;
	}


	// ----------------------------------------------------------------------------------------------------
	// Vérification du path de la base de données
	// ---------------------------------------------------------------------------------------------------	
	private static String checkForExportPath(final ImageButton btnSelProject, final EditText etSelProject, final TextView tvPathProject) {
		// Picks a base path in three steps: the open database's folder if it exists, which also
		// fills the project name and path fields; else the data folder if it exists; else the
		// external storage root, with the project button hidden.
		String strExport = "";
		boolean exportFound = false;

		if (!Info.databaseFileName.isEmpty()) {
			strExport = Util.filePath(Info.databaseFileName);
			final File fileExportPath = new File(strExport);
			exportFound = fileExportPath.exists();
			if (exportFound) {
				etSelProject.setText(strExport.substring(strExport.lastIndexOf("/") + 1));
				tvPathProject.setText("(" + strExport +  ")");
			}
		}

		if (!exportFound && !Info.geotecDir.isEmpty()) {
			strExport = Info.geotecDir + "/data";
			final File fileExportPath = new File(strExport);
			exportFound = fileExportPath.exists();
		}
			
		if (!exportFound) {
			strExport = Environment.getExternalStorageDirectory().toString();
			btnSelProject.setVisibility(View.GONE);
		}

		return strExport;
	}


	// ----------------------------------------------------------------------------------------------------
	// Création d'un fichier zip
	// ----------------------------------------------------------------------------------------------------	
	public static boolean zipFile(String geoFolder, boolean zipPrjPath, ArrayList<String> arrayListFile, String zipFile)
	{
		// Writes each listed file from geoFolder into a new archive at zipFile, copying in
		// 2048-byte blocks. Returns true after the archive is closed. On any exception it closes
		// whatever is open, shows the error and returns false.
		final int BUFFER = 2048;
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try 
		  {
		    FileOutputStream dest = new FileOutputStream(zipFile);
		    out = new ZipOutputStream(new BufferedOutputStream(dest));
		    byte data[] = new byte[BUFFER];
		    
		    for (String currentFile : arrayListFile) {
		    	// With zipPrjPath, folder .../data/Site1 and file a.pdf give /Site1/a.pdf; the
		    	// leading slash is then dropped and slashes become backslashes, giving
		    	// Site1\a.pdf. Without it the name is just a.pdf.
		    	String fileNamePrj = (zipPrjPath ? (geoFolder.substring(geoFolder.lastIndexOf('/'))) : "") + "/" + currentFile;
		    	String fileLoad = geoFolder + "/" + currentFile;
		    	
		    	FileInputStream fi = new FileInputStream(fileLoad);
		    	origin = new BufferedInputStream(fi, BUFFER);
		    	fileNamePrj = fileNamePrj.substring(0,1).equals("/") ? fileNamePrj.substring(1) : fileNamePrj;
		    	fileNamePrj = fileNamePrj.replace("/", "\\");
		    		
		    	ZipEntry entry = new ZipEntry(fileNamePrj);
		    	out.putNextEntry(entry);
		    	int count;
		    		
		    	while ((count = origin.read(data, 0, BUFFER)) != -1) {
		    		out.write(data, 0, count);
		    	}
		    	// Each input is closed once copied; origin keeps the latest stream so the handler
		    	// can close it after a failure.
		    	origin.close();
		    }
		    
	      // Closing the stream writes the archive's central directory; without it the file would
	      // not be a readable ZIP.
	      out.close();
	      return true;
	  } catch (Exception e) {
		  if (origin != null) {
			  try { origin.close(); } catch (IOException f) { f.printStackTrace(); }
		  }
		  if (out != null) {
			  try { out.close(); } catch (IOException f) { f.printStackTrace(); }
		  }
		  Util.showMessage(
			Info.getContext().getResources().getString(R.string.EXPORT_ERROR_ZIPPING),
			e.getMessage()
		  );
		  return false;
	  }
	}


	// ----------------------------------------------------------------------------------------------------
	// Classe contenant les propriétés des fichiers
	// ---------------------------------------------------------------------------------------------------	
	public static final class FileList {
		/**
		 * One file of a family: selected is the export choice mirrored into its row checkbox,
		 * fileName is the bare name inside the project folder, and fileDate is its last
		 * modification in seconds.
		 */
		public boolean selected;
		public String fileName;
		public long fileDate;
		
		public FileList(boolean checked, String fileStr, long fileDateNum) {
			selected = checked;
			fileName = fileStr;
			fileDate = fileDateNum;
		}
	}
}
