/*
 * Builds and shows an information dialog whose message holds the app version and date, the names
 * of the database, style, marker, pattern and logo files, the Android version, and screen metrics
 * with a physical size worked out from pixel counts and dots per inch. The dialog has an EULA
 * button that opens a PDF chosen by language and a close button. Once the dialog is shown, its
 * message text is resized and centred.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

//===============================================================================================================================
public class About
{
  //---------------------------------------------------------------------------------------------------------------------------------------------------
  public static void create(final Context context)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(context.getResources().getString(R.string.ABOUT));

    // The version is printed with three decimals, so 8.12 shows as 8.120; each label below comes
    // from resources and is followed by its value.
    String msg = "Geotab "+Util.formatNumber("%.3f",Info.appVersion)+"\n"+Info.appDate;

          msg += context.getResources().getString(R.string.ABOUT_DATABASE);
          msg += Info.databaseFileName;
          msg += context.getResources().getString(R.string.ABOUT_STYLE);
          msg += Info.styleFileName;
          msg += context.getResources().getString(R.string.ABOUT_MARKER);
          msg += Info.markerFileName;
          msg += context.getResources().getString(R.string.ABOUT_PATTERN);
          msg += Info.patternFileName;
          msg += context.getResources().getString(R.string.ABOUT_LOGO);
          msg += Info.logoFileName;
          msg += context.getResources().getString(R.string.ABOUT_VERSION);
          msg += Info.androidVersion;
          msg += context.getResources().getString(R.string.ABOUT_RESOLUTION);
          msg += Info.dm.widthPixels+" x "+Info.dm.heightPixels+context.getResources().getString(R.string.ABOUT_PIXELS);
          msg += context.getResources().getString(R.string.ABOUT_DENSITY);
          msg += Info.dm.xdpi+" x "+Info.dm.ydpi+context.getResources().getString(R.string.ABOUT_PIXELS_PER_INCH);

          // Pixels divided by dots per inch give inches, and times 25.4 give millimetres,
          // truncated by the int cast: 1080 px at 400 dpi is 2.7 in, 68.58 mm, shown as 68.
          int w = (int)(Info.dm.widthPixels/Info.dm.xdpi *25.4);
          int h = (int)(Info.dm.heightPixels/Info.dm.ydpi*25.4);
          // The diagonal in inches comes from Pythagoras on the two sides: 2.7 and 4.8 in give
          // sqrt(30.33), about 5.51, printed as 5.5 below.
          double d = Math.sqrt(Math.pow(Info.dm.widthPixels/Info.dm.xdpi,2)+Math.pow(Info.dm.heightPixels/Info.dm.ydpi,2));

          msg += context.getResources().getString(R.string.ABOUT_DIMENSIONS)+w+" x "+h+" mm ("+Util.formatNumber("%.1f",d)+(Info.frenchSetting() ? " pouces)" : " inches)");

         msg += "\nDensityDpi = "+Info.dm.densityDpi+"   Density = "+Info.dm.density+"   ScaledDensity = "+Info.dm.scaledDensity;

         msg += "\n\nExample Software Inc.\n";
         msg += "100 Example Street\n";
         msg += "Example City, Country\n";
         msg += "Tel: 555 010-0000\n";
         msg += "https://software.example";

    builder.setMessage(msg);

    builder.setNeutralButton(context.getResources().getString(R.string.ABOUT_EULA),new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dlg, int x)
      {
        // The French PDF is used when Info.frenchSetting() is true, the English one otherwise.
        new OpenLocalPDF(context,Info.frenchSetting() ? "EULA-Geotab-fr.pdf" : "EULA-Geotab-en.pdf").execute();
      }
    });

    // The listener is empty because an AlertDialog button press already dismisses the dialog.
    builder.setPositiveButton(context.getResources().getString(R.string.CLOSE),new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dlg, int x)
      {
      }
    });

    // The message view may be null, so the size and centring are applied only when it is found.
    TextView textView = (TextView)Util.builderShow(builder).findViewById(android.R.id.message);
    if( textView != null )
    {
       textView.setTextSize(14);
       textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }
  }
}
