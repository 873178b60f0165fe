/*
 * Hosts a Painting view where the user draws with a chosen color and brush size, erases, clears,
 * and saves the result as a PNG. onCreate reads the launching intent to decide whether the sample
 * ID belongs in the file name, wires the buttons to onClick and sets the starting brush. The draw
 * and erase dialogs change the view's size and erase mode, and paintClicked restores the last
 * drawing size when a color is picked. Both the save button and the back key go through
 * saveDrawing, which asks for confirmation, writes the view's drawing cache to a timestamped file
 * and finishes the activity on either answer.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Sketch
// Activity for drawing a simple sketch and saving it as a PNG image.
public class Sketch extends AppCompatActivity implements OnClickListener {
	// Display area for drawing
	private Painting mPaintView;
	/**
	 * Palette button currently shown pressed; paintClicked compares the clicked view against it
	 * and swaps its drawable.
	 */
	private ImageButton mCurrentPaint;
	private ImageButton mDrawBtn;
	private ImageButton mEraseBtn;
	private ImageButton mNewBtn;
	private ImageButton mSaveBtn;
	/**
	 * Loaded from integer resources in onCreate and shared by both the draw and erase dialogs.
	 */
	private float mTinyBrush, mSmallBrush, mMediumBrush, mLargeBrush;
	// True if sketch launched from the sampling form; the sample ID is then part of the file name.
	private boolean fromSampling;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on every create so the flag reflects only the current launch intent.
		fromSampling = false;
		Intent intent = getIntent();
		if (intent != null) {
			String formName = intent.getStringExtra("form_name");
			// A missing extra or any other form name leaves fromSampling false, so the sample ID
			// is left out of the file name.
			if ((formName != null) && (formName.equals(Sampling.getFormName()))) {
				fromSampling = true;
			}
		}
		setContentView(R.layout.painting);
		Info.freezeOrientation(this);
		mPaintView = (Painting) findViewById(R.id.drawing);
		//get the palette and first color button
		LinearLayout paintLayout = (LinearLayout) findViewById(R.id.paint_colors);
		// The palette's first child becomes the initial color and is shown pressed; the layout
		// must have at least one child, and it must be an ImageButton.
		mCurrentPaint = (ImageButton) paintLayout.getChildAt(0);
		mCurrentPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));
		// Brush sizes
		mTinyBrush = getResources().getInteger(R.integer.tiny_size);
		mSmallBrush = getResources().getInteger(R.integer.small_size);
		mMediumBrush = getResources().getInteger(R.integer.medium_size);
		mLargeBrush = getResources().getInteger(R.integer.large_size);
		mDrawBtn = (ImageButton) findViewById(R.id.draw_btn);
		mDrawBtn.setOnClickListener(this);
		// Only the current size is set here, not the last size, so getLastSize in paintClicked
		// returns Painting's own value until a size is picked from the draw dialog.
		mPaintView.setSize(mTinyBrush);
		mEraseBtn = (ImageButton) findViewById(R.id.erase_btn);
		mEraseBtn.setOnClickListener(this);
		mNewBtn = (ImageButton) findViewById(R.id.new_btn);
		mNewBtn.setOnClickListener(this);
		mSaveBtn = (ImageButton) findViewById(R.id.save_btn);
		mSaveBtn.setOnClickListener(this);
	}

	// Handle clicks.
	// Options include:
	//  - Set line width
	//  - Set erase
	//  - Clear drawing
	//  - Save/quit
	public void onClick (View button) {
		if(button.getId() == R.id.draw_btn){
			// Each of the four draw buttons sets both the current and the last size, so later
			// color picks keep that width.
			final Dialog brushDialog = new Dialog(this);
			brushDialog.setTitle(getResources().getString(R.string.PAINTING_BRUSH));
			brushDialog.setContentView(R.layout.brush_chooser);
			ImageButton bt;
			bt = (ImageButton) brushDialog.findViewById(R.id.tiny_brush);
			bt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					mPaintView.setSize(mTinyBrush);
					mPaintView.setLastSize(mTinyBrush);
					brushDialog.dismiss();
				}
			});
			bt = (ImageButton) brushDialog.findViewById(R.id.small_brush);
			bt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					mPaintView.setSize(mSmallBrush);
					mPaintView.setLastSize(mSmallBrush);
					brushDialog.dismiss();
				}
			});
			bt = (ImageButton) brushDialog.findViewById(R.id.medium_brush);
			bt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					mPaintView.setSize(mMediumBrush);
					mPaintView.setLastSize(mMediumBrush);
					brushDialog.dismiss();
				}
			});
			bt = (ImageButton) brushDialog.findViewById(R.id.large_brush);
			bt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					mPaintView.setSize(mLargeBrush);
					mPaintView.setLastSize(mLargeBrush);
					brushDialog.dismiss();
				}
			});
			// Erase is switched off as soon as the dialog opens, so dismissing it without picking
			// a size still leaves the view in draw mode.
			mPaintView.setErase(false);
			brushDialog.show();
		}
		else if(button.getId() == R.id.erase_btn){
			// This dialog reuses the brush layout, but its buttons set only the current size, not
			// the last size. Picking a color afterwards therefore restores the earlier drawing
			// width, not the eraser width.
			final Dialog brushDialog = new Dialog(this);
			brushDialog.setTitle(getResources().getString(R.string.PAINTING_ERASE));
			brushDialog.setContentView(R.layout.brush_chooser);
			ImageButton bt;
			bt = (ImageButton) brushDialog.findViewById(R.id.tiny_brush);
			bt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					mPaintView.setErase(true);
					mPaintView.setSize(mTinyBrush);
					brushDialog.dismiss();
				}
			});
			bt = (ImageButton) brushDialog.findViewById(R.id.small_brush);
			bt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					mPaintView.setErase(true);
					mPaintView.setSize(mSmallBrush);
					brushDialog.dismiss();
				}
			});
			bt = (ImageButton) brushDialog.findViewById(R.id.medium_brush);
			bt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					mPaintView.setErase(true);
					mPaintView.setSize(mMediumBrush);
					brushDialog.dismiss();
				}
			});
			bt = (ImageButton) brushDialog.findViewById(R.id.large_brush);
			bt.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					mPaintView.setErase(true);
					mPaintView.setSize(mLargeBrush);
					brushDialog.dismiss();
				}
			});
			brushDialog.show();
		}
		else if(button.getId() == R.id.new_btn){
			//new button
			AlertDialog.Builder newDialog = new AlertDialog.Builder(this);
			newDialog.setTitle(getResources().getString(R.string.PAINTING_START_NEW));
			newDialog.setMessage(getResources().getString(R.string.PAINTING_NEW_Q));
			newDialog.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The view is cleared only on Yes; Cancel leaves the drawing untouched.
					mPaintView.startNew();
					dialog.dismiss();
				}
			});
			newDialog.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			Util.builderShow(newDialog);
		}
		else if(button.getId() == R.id.save_btn){
			// Save button.
			saveDrawing();
		}
	}

	// On back, ask whether to save the drawing before leaving.
	public void onBackPressed () {
		// super is not called, so the activity closes only through the finish() calls in
		// saveDrawing's dialog.
		saveDrawing();
	}

	private void saveDrawing () {
		// File to write drawing, with datetime at end:
		//  site_boring_sample_20201007-155821.png   (sample only when from sampling)
		String sampleName = "";
		// When currentSample is empty, the sample part and its underscore are dropped, giving
		// site_boring_date.png even when launched from sampling.
		if (fromSampling && !Info.currentSample.isEmpty()) {
			// Sampling screen using correct sample ID for sketch.
			sampleName = Info.currentSample + "_";
		}
		String tempFileName = Info.currentSite + "_" + Info.currentBoring + "_" + sampleName + Util.getDate ("yyyyMMdd-HHmmss") + ".png";
		// The directory is derived from the database file name; nothing is written to disk until
		// the user answers Yes.
		String tempFilePath = Util.filePath (Info.databaseFileName);
		final File tempFile = new File (tempFilePath, tempFileName);
		// Confirm save
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		// The full path is shown so the user can see where the file will be written.
		confirmDialog.setMessage(getResources().getString(R.string.PAINTING_CONFIRM) + "\n\n" + tempFile.getPath());
		confirmDialog.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Save the drawing cache for the view as PNG file if selected.
				// Grab the drawing cache and compress to PNG.
				mPaintView.setDrawingCacheEnabled(true);
				Bitmap imgCacheBmap = mPaintView.getDrawingCache();
				// Try to compress from drawing cache into PNG file.
				OutputStream tempOutStream = null;
				try {
					tempOutStream = new BufferedOutputStream (new FileOutputStream (tempFile));
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					imgCacheBmap.compress(Bitmap.CompressFormat.PNG, 100, tempOutStream);
				} catch (Exception e) {
					// The failure is only reported, and finish() still runs below, so the drawing
					// is lost.
					Util.showMessage(e.toString());
				}
				finally  {
					// The stream stays null if opening the file failed. Flushing before close
					// pushes any buffered bytes into the file.
					if (tempOutStream != null) {
						try {
							tempOutStream.flush();
							tempOutStream.close();
						}
						catch (IOException ioex) {
							Util.showMessage(ioex.toString());
						}
					}
				}
				// Destroy cache.
				mPaintView.destroyDrawingCache();
				// Leaves the activity after Yes whether or not the write succeeded.
				finish();
			}
		});
		confirmDialog.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No discards the drawing and leaves as well.
				finish();
			}
		});
		Util.builderShow(confirmDialog);
	}


	//user clicked paint
	public void paintClicked(View view){
		//use chosen color
		mPaintView.setErase(false);
		// Returning to color always restores the last drawing size, replacing any eraser size that
		// was set.
		mPaintView.setSize(mPaintView.getLastSize());
		// Clicking the color that is already selected only resets the erase mode and the size.
		if(view!=mCurrentPaint){
			//update color
			ImageButton imgView = (ImageButton) view;
			// The color string comes from the button's tag and is passed unchanged to the view.
			String color = view.getTag().toString();
			mPaintView.setColor(color);
			imgView.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));
			// The previously selected button is redrawn unpressed before it is replaced as the
			// current one.
			mCurrentPaint.setImageDrawable(getResources().getDrawable(R.drawable.painting));
			mCurrentPaint=(ImageButton)view;
		}
	}

}
