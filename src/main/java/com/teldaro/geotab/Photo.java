/*
 * A screenless activity that starts the camera app, which saves a JPEG named from the current
 * site, boring, sample (for the sampling form only) and a timestamp. The activity finishes as soon
 * as the camera returns.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;

import java.io.File;

public class Photo extends Activity {
    /**
     * Uri of the file handed to the camera.
     */
    private static Uri imageUri;
    public static final int TAKE_PICTURE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String sample = "";
        if (intent != null) {
            String extra = intent.getStringExtra("form_name");
            if (extra != null) {
                // The sample prefix is added only for the sampling form, and only when a current
                // sample is set.
                if (extra.equals(Sampling.getFormName()) && !Info.currentSample.isEmpty()) {
                    sample = Info.currentSample + "_";
                }
            }
        }
        // E.g. site S1, boring B2, sample 7 gives "S1_B2_7_" plus the timestamp and ".jpg".
        File photo = new File(Util.filePath(Info.databaseFileName), Info.currentSite + "_" + Info.currentBoring + "_" + sample +
            Util.getDate("yyyyMMdd-HHmmss") + ".jpg");
        Intent intentPhoto = new Intent("android.media.action.IMAGE_CAPTURE");
        intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        startActivityForResult(intentPhoto, TAKE_PICTURE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or unrelated results just finish; on success the camera has already written
        // the file.
        if (requestCode != TAKE_PICTURE || resultCode != RESULT_OK) {
            this.finish(); 
            return;
        }
        imageUri.getPathSegments();
        this.finish(); 
    }
}
