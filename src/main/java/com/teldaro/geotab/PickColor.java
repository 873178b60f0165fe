/*
 * Shows a modal palette built from the rainbow and colorname resource arrays, one row per color:
 * swatch, name and hex code. The chosen color goes to a PickColorListener. The selection lives in
 * the static selectId, and every click stores the name cell's id there, so OK can turn it into a
 * rainbow index by subtracting COL2. An initial color found in rainbow is preselected and scrolled
 * into view. The statics are shared by all instances, and each chooseColor call resets the
 * selection.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PickColor {
    private Context mContext;
    private PickColorListener mPickColorListener;
    private int mColor;
    private static GridLayout gl;
    /**
     * -1 means nothing is selected; otherwise it holds the id of a name cell.
     */
    private static int selectId = -1;
    /**
     * Id bases for the three cells of row i: 1000+i for the swatch, 2000+i for the name, 3000+i
     * for the hex code.
     */
    private static final int COL1 = 1000;
    private static final int COL2 = 2000;
    private static final int COL3 = 3000;
    private static ScrollView sv;
    private static TextView tv;
    private static AlertDialog aDialog;

    /**
     * A color of -1 means there is nothing to preselect.
     */
    public PickColor(Context context, int color, PickColorListener pickColorListener) {
        mContext = context;
        mPickColorListener = pickColorListener;
        mColor = color;
    }

    public void chooseColor(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.pickcolor, (ViewGroup) activity.findViewById(R.id.pickColor_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int idx = -1;
        int [] rainbow = activity.getResources().getIntArray(R.array.rainbow);
        String [] colorName = activity.getResources().getStringArray(R.array.colorname);
        
        // Formatting as hex and parsing back makes a 24-bit RGB opaque, e.g. 0xFF0000 becomes
        // "#FF0000" and then 0xFFFF0000. An already opaque ARGB keeps its value, since %X prints
        // all 8 digits.
        if (mColor != -1) {                                      // If mColor determine Index
            int colorAdj = Color.parseColor(String.format("#%06X", mColor));
            for (idx = 0; idx < rainbow.length; idx++)
                if (colorAdj == rainbow[idx]) break;
            // The loop leaves idx at rainbow.length when nothing matched.
            if (idx >= rainbow.length) idx = -1;                 // mColor not in Matrix
        }
        builder.setView(layout); 
        builder.setCancelable(false);
        selectId = -1;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mPickColorListener != null) {
                	// E.g. the name cell of row 3 has id 2003, which gives index 3.
                	int index = PickColor.selectId - COL2;
                    if (PickColor.selectId != -1 && index >= 0 && index <= rainbow.length) 
                        mPickColorListener.colorSelected(rainbow[index]);
                }
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
           }
        });
        builder.setNeutralButton(activity.getResources().getString(R.string.ERASE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // -9999999 is passed as the erase value, not a palette entry.
                mPickColorListener.colorSelected(-9999999);     // Impossible color
           }
        });
        aDialog = Util.builderShow(builder);

        // Views are cleared first because the grid is rebuilt on every call.
        gl = (GridLayout) aDialog.findViewById(R.id.glPickColor);
        gl.removeAllViews();
        gl.setColumnCount(3);
        gl.setRowCount(rainbow.length + 1);
        for (int i = 0; i < rainbow.length; i++)  {
            GridLayout.LayoutParams param1 = new GridLayout.LayoutParams();
            GridLayout.LayoutParams param2 = new GridLayout.LayoutParams();
            GridLayout.LayoutParams param3 = new GridLayout.LayoutParams();
            param3.width = param2.width = param1.width = GridLayout.LayoutParams.WRAP_CONTENT;
            param3.height= param2.height = param1.height = GridLayout.LayoutParams.WRAP_CONTENT;
            param1.rightMargin = 5;
            param3.topMargin = param2.topMargin = param1.topMargin = 5;
            param3.leftMargin = param2.leftMargin = param1.leftMargin = 20;
            param1.setGravity(Gravity.CENTER);
            param1.columnSpec = GridLayout.spec(0);
            param1.rowSpec = GridLayout.spec(i);
            TextView textView1 = new TextView(aDialog.getContext());
            textView1.setTextAppearance(android.R.style.TextAppearance_Medium);
            textView1.setLayoutParams(param1);
            textView1.setId(COL1 + i);      
            // The blank text gives the swatch its width, and the background paints the color.
            textView1.setText("                          ");     
            textView1.setBackgroundColor(rainbow[i]);           
            textView1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selectId != -1) {
                    	TextView tv = (TextView) layout.findViewById(selectId);
                        tv.setBackgroundResource(0);
                    }
                    // The swatch id COL1+i plus 1000 is COL2+i, so the frame goes on the name cell
                    // of the same row.
                    selectId = v.getId() + COL1;
                	TextView tv = (TextView) layout.findViewById(selectId);
                    tv.setBackgroundResource(R.drawable.frame_hollow_background);
                }
            });
            gl.addView(textView1);

            TextView textView2 = new TextView(aDialog.getContext());
            textView2.setTextAppearance(android.R.style.TextAppearance_Medium);
            textView2.setText(colorName[i]);
            param2.rightMargin = 20;
            param2.setGravity(Gravity.CENTER);
            param2.columnSpec = GridLayout.spec(1);
            param2.rowSpec = GridLayout.spec(i);
            textView2.setLayoutParams(param2);
            textView2.setId(COL2 + i);      
            textView2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selectId != -1) {
                    	TextView tv = (TextView) layout.findViewById(selectId);
                        tv.setBackgroundResource(0);
                    }
                    // A name cell's own id is already the form OK expects.
                    selectId = v.getId();
                    v.setBackgroundResource(R.drawable.frame_hollow_background);
                }
            });
            gl.addView(textView2);

            TextView textView3 = new TextView(aDialog.getContext());
            textView3.setTextAppearance(android.R.style.TextAppearance_Medium);
            textView3.setText(String.format("#%06X", (0xFFFFFF & rainbow[i])));
            param3.rightMargin = 20;
            param3.setGravity(Gravity.CENTER);
            param3.columnSpec = GridLayout.spec(2);
            param3.rowSpec = GridLayout.spec(i);
            textView3.setLayoutParams(param3);
            textView3.setId(COL3 + i);      
            textView3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (selectId != -1) {
                    	TextView tv = (TextView) layout.findViewById(selectId);
                        tv.setBackgroundResource(0);
                    }
                    // The hex id COL3+i minus 1000 is COL2+i, the name cell of the same row.
                    selectId = v.getId() - COL1;
                	TextView tv = (TextView) layout.findViewById(selectId);
                    tv.setBackgroundResource(R.drawable.frame_hollow_background);
                }
            });
            gl.addView(textView3);
        }
        // Preselects the initial color's name cell.
        if (idx != -1) {
            selectId = COL2 + idx;
            tv = (TextView) aDialog.findViewById(selectId);
            if (tv != null) {
                sv = (ScrollView) aDialog.findViewById(R.id.svPickColor);
                // Posted so it runs after layout, when getBottom and the hit rect hold real sizes.
                sv.post(new Runnable() {
                    public void run() {
                        Rect l = new Rect();
                        sv.getHitRect(l);
                        int heightView = l.bottom - l.top;
                        // Scrolls only when the cell's bottom sits below mid-height; e.g. a view
                        // 600 tall and a bottom at 900 scroll to 600, which puts the bottom at the
                        // middle.
                        if (tv.getBottom() > heightView / 2) { 
                            sv.scrollTo(0, tv.getBottom() - heightView / 2);
                        }
                        TextView tv = (TextView) layout.findViewById(selectId);
                        tv.setBackgroundResource(R.drawable.frame_hollow_background);
                    }
                });
            }
        }
    }

    /**
     * colorSelected gets a rainbow entry from OK and -9999999 from Erase; Cancel calls nothing.
     */
    public interface PickColorListener {
        public void colorSelected(int color);
    }
}
