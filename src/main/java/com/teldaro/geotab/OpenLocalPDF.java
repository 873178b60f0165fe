package com.teldaro.geotab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

//===============================================================================================================================
// Opens a PDF shipped in the app's assets (the EULA) in the device's PDF viewer: the asset is copied
// to the app's external files folder, then handed to the viewer through the FileProvider.
public class OpenLocalPDF extends AsyncTask<Void,Void,String>
{
  private final Context mContext;
  private final File mFile;

  public OpenLocalPDF(Context context, String fileName)
  {
    mContext = context;
    mFile = new File(context.getExternalFilesDir(null), fileName);
  }

  // Returns "" once the copy is made, else the error to show.
  @Override
  protected String doInBackground(Void... params)
  {
    try
    {
      Install.pushFile(mFile.getName(), mFile.getPath(), true);
      return "";
    }
    catch (IOException e)
    {
      return e.toString();
    }
  }

  @Override
  protected void onPostExecute(String error)
  {
    try
    {
      if (!error.isEmpty()) throw new IOException(error);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(FileProvider.getUriForFile(mContext, "com.teldaro.geotab.provider", mFile), "application/pdf");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      mContext.startActivity(intent);
    }
    catch (IOException | ActivityNotFoundException e)
    {
      Util.showMessage(mContext, "", e.toString());
    }
  }
}
