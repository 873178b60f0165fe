/*
 * A custom Android view loads a page layout from a style text file, fills it with boring data from
 * a SQLite or SQL Server database, and draws it with pan, pinch zoom and tap-to-open-form. The
 * constructor calls readStyle, which passes each line to scanLine; scanLine either opens a section
 * or sends key/value pairs to the page, graph, axis, legend, shape or object being built, and
 * falls back to defaultStyle when no graph was read. onDraw calls reset while the shared Info
 * flags report new data, style or database, then works out the zoom and draws through drawPage,
 * either directly or into a cached bitmap. Touch handling changes translate and scale fields that
 * onDraw reads, and a short tap calls launchForm.
 */
package com.teldaro.geotab;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

//**********
// Page class
//**********

public class Page extends View {

	public int pageNbr = 1;
	public int nbrOfPages = 1;

	public float pageWidthMM;
	public float pageHeightMM;
	public float marginMM;
	public float shadowSizeMM;
	
	/**
	 * Page-one log limits read in init; their difference is the log height in mm that reset
	 * multiplies by depthPerMM to get the depth range.
	 */
	public float logTop1MM;
	public float logBottom1MM;
	public float headingHeightMM;
	private float headerHeightMM;
	private float footerHeightMM;

	private float colHeightMM;
	/**
	 * Metres of depth shown on the first page; init defaults it to 10 and adds it to minDepthM to
	 * get the first bottom depth.
	 */
	public float depthPerPage1;
	/**
	 * Metres of depth per millimetre of page; with the init defaults the fallback is 10 / (218 -
	 * 18) = 0.05 m per mm.
	 */
	public float depthPerMM;
	public float topDepthM;
	public float bottomDepthM;
	public float minDepthM;
	public float maxDepthM;
	/**
	 * Depth beyond bottomDepthM that the page grows by in reset; extraHeightMM is that depth in
	 * mm, and extraPixels keeps the total pixel growth between resets so objects shift only by the
	 * change.
	 */
	public float extraDepthM;
	public float extraHeightMM;
	public float extraPixels;

	private boolean mDefaultPage;
	
	/**
	 * Default geometry in mm for defaultStyle: a 265 mm page less 30 header, 17 heading and 18
	 * footer leaves 200 mm of columns, and 10 m over 200 mm gives 0.05 m per mm.
	 */
	private static final float DEFAULT_PAGE_WIDTH = 190;
	private static final float DEFAULT_PAGE_HEIGHT = 265;
	private static final float DEFAULT_MARGIN = 2;
	private static final float DEFAULT_HEADER_HEIGHT = 30;
	private static final float DEFAULT_HEADING_HEIGHT = 17;
	private static final float DEFAULT_FOOTER_HEIGHT = 18;
	private static final float DEFAULT_MAX_DEPTH = 10;
	private static final int DEFAULT_NBR_COLS = 10;
	private int nbrCols;

	/**
	 * Boring table names for English and French databases; reset picks one from
	 * Info.frenchDatabase, and the French name's existence decides that flag.
	 */
	private static final String tNameEn = "BORING";
	private static final String tNameFr = "SONDAGE";
	
	/**
	 * Column lists selected in this order; reset reads positions 0 to 4 as total depth, soil
	 * depth, rock depth, ground elevation and dip, so both lists must keep the same order.
	 */
	private static final String[] cNamesFr = new String[] {
		"PROF_MAX",
		"PROF_SOL",
		"PROF_ROC",
		"NIVEAU_TN",
		"PENDAGE"
	};
	
	private static final String[] cNamesEn = new String[] {
		"TOTAL_DEPTH",
		"SOIL_DEPTH",
		"ROCK_DEPTH",
		"GROUND_ELEV",
		"DIP"
	};
	
	/**
	 * scaleFactor is the canvas zoom; widthScaleFactor and heightScaleFactor are the zooms that
	 * fit the page width or height, and minimumScaleFactor, the smaller of the two, is the lower
	 * clamp for pinch zoom.
	 */
	private float scaleFactor = 1;
	private float previousScaleFactor = 1;
	private float widthScaleFactor = 1;
	private float heightScaleFactor = 1;
	private float minimumScaleFactor = 1;

	private static final float MIN_ZOOM = .2f;
	/**
	 * Upper clamp for scaleFactor in onScale and on ACTION_POINTER_UP.
	 */
	private static final float MAX_ZOOM = 5f;
	
	private Boolean showAll; 

	private String mPageTitle = "";
	private int mCurrentGraph;
	private boolean mViewBW;
	private boolean mPrinterBW;

	/**
	 * startX/startY hold the touch-down point minus the committed pan, so the event position minus
	 * start gives the new pan; translateX/Y are clamped to zero or below, and previousTranslateX/Y
	 * keep the pan committed at the end of a gesture.
	 */
	private float startX = 0f;
	private float startY = 0f;
	private float translateX = 0f;
	private float translateY = 0f;
	private float previousTranslateX = 0f;
	private float previousTranslateY = 0f;

	/**
	 * Ratio of the view height to the largest bitmap height the canvas allows; above 1 the page is
	 * drawn at a reduced pixPerMM.
	 */
	private float mBitmapFactor = 1;

	private Attrib mAttrib;
	
	private Paint mPaint;

	private ScaleGestureDetector mDetector;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode;
	
	private boolean mDragging = false;

	/**
	 * Time of the last ACTION_DOWN, used to recognise taps shorter than 200 ms.
	 */
	private long startTime1 = System.currentTimeMillis();
	
	private String line = "";
	
	private static final int MAX_NBR_APPL_INFOS = 50;
	private int nbrApplInfos = 0;

	private static final int MAX_NBR_GRAPHS = 50;
	private int nbrGraphs;

	private static final int MAX_NBR_OBJECTS = 200;
	private int nbrObjects;
	
	/**
	 * Page that receives parsed sections; scanLine sets it to this on an X3D_PAGE_INFO header, and
	 * all later graph, info and object sections write through it.
	 */
	private Page stylePage;
	private ApplInfo[] applInfos; 
	private Graph[] graphs;
	/**
	 * Current targets for value lines; each is set by its section header in scanLine.
	 */
	private Graph currentGraph;
	private Axis axis;
	private Legend legend;
	private Shape currentShape;
	private Obj[] objects;
	private Obj currentObj;
	
	private float version;
	private String language = "FRE";
	private String appl = "LOG";
	private String lastX3dKey = "";
	private String lastKey = "";
	private float objectVersion;
	/**
	 * Index of the current line within a multi-line _CTOOLS/_ATTRIBUTES block or an object block.
	 */
	private int row = 0;

	private long mDrawDelay = 1000; //spend 1 second on each tick
	/**
	 * One-shot timer started after each gesture; when it runs out it turns redrawMode on and
	 * invalidates, so graph foregrounds and objects come back one second after the last touch.
	 */
	private CountDownTimer mDrawTimer;

	/**
	 * rect is the page area in pixels, margin offset included; mViewRect adds margin and shadow,
	 * and serves as the pan bounds, the bitmap size and the bitmap drawing target.
	 */
	public RectF rect = new RectF();
	private RectF mViewRect;
	private RectF mViewRes;
	private RectF mPrinterRect;
	private RectF mPrinterRes;
	/**
	 * mBitmapRect saves mViewRect while onDraw shrinks it for a bitmap render; mBitmap2Rect is
	 * where the drawing-cache snapshot is drawn during gestures.
	 */
	private RectF mBitmapRect;
	private RectF mBitmap2Rect;
	
	/**
	 * Cached render: the full page in bitmap mode, otherwise a snapshot of the view taken at
	 * touch-down and dropped when the gesture ends.
	 */
	public Bitmap bitmap;

	public BoringInfo boring;

	/**
	 * Values for the current boring; after a query, a missing soil or rock depth is -999, a
	 * missing elevation 0 and a missing dip 90 degrees.
	 */
	public class BoringInfo {
		public float totalDepth;
		public float soilDepth;
		public float rockDepth;
		public float groundElevation;
		public float dip = 90;
	}
	
	/**
	 * One key/value pair from an X3D_APPL_INFO section, looked up by getApplInfo.
	 */
	public class ApplInfo {
		
		private String key;
		private String value;
		
		private ApplInfo(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}
	
	/**
	 * The rectangles, paint, attributes and timer are created before readStyle runs, because read
	 * and defaultStyle write into rect, mViewRect and mAttrib.
	 */
	public Page(Context context, File styleFile) {
		super(context);

		// rect is still empty here, so every rectangle starts at zero size until the style sets
		// it.
		mViewRes = new RectF(rect);
		mViewRect = new RectF(rect);
		mPrinterRes = new RectF(rect);
		mPrinterRect = new RectF(rect);
		mAttrib = new Attrib();

		mDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

		boring = new BoringInfo();

		mBitmapRect = new RectF(rect);
		mBitmap2Rect = new RectF(rect);
		
		mPaint = new Paint();

		// Interval equals duration, so onTick does nothing useful and only onFinish matters.
		mDrawTimer = new CountDownTimer(mDrawDelay,mDrawDelay) {
			
		     //Callback fired on regular interval
		     public void onTick(long millisUntilFinished) {

		     }
		     //Callback fired when the time is up
		     public void onFinish() {
			     cancel();
			     // Lets drawPage draw the foreground again; ACTION_MOVE turns it off while
			     // dragging.
			     Info.redrawMode = true;

			     invalidate();
		     }
		};
		
		readStyle(styleFile);

	}

	/**
	 * Reads the style file line by line until scanLine returns false, then makes sure a layout
	 * exists, saves the style file name, and raises newStyle/newData so the next onDraw calls
	 * reset.
	 */
	public void readStyle(File styleFile) {
		
		final String tag = "StyleFile class";
		FileInputStream inputStream = null;
		InputStreamReader inputStreamReader ;
		BufferedReader bufferedReader ;

		try {

			inputStream = new FileInputStream(styleFile);

			// ISO-8859-1 maps every byte to one character, so any byte sequence reads without
			// decoding errors.
			inputStreamReader = new InputStreamReader(inputStream,"ISO8859_1");
			bufferedReader = new BufferedReader(inputStreamReader);
			
			while ((line = bufferedReader.readLine()) != null) {

				// scanLine returns false at X3D_OBJECT_END or when the graph or object limit is
				// reached; everything after that is ignored.
				if (!scanLine(line)) break;
			} 

			bufferedReader.close();

		} catch (FileNotFoundException e) {
			Log.e(tag, "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e(tag, "Error reading file: " + e.toString());
		} finally {
			if(inputStream != null) {
				try{
					inputStream.close();
				} catch(IOException e) {

				}
			}
		}

		// No graph section was read, or the file could not be opened: build the default column
		// layout instead.
		if(nbrGraphs == 0 ) {
		    defaultStyle();
		    
		    // An empty name is stored in the preference when the default layout is used.
		    Info.styleFileName = "";
		}
		
		Pref.setString(Info.getContext(), "geotab", "StyleFileName", Info.styleFileName);
		
		Info.newStyle = true;
		Info.newData = true;
		
		Info.currentPage = this;

	}
    
    /**
     * End markers are tested first because "X3D_APPL_INFO_END" also contains "X3D_APPL_INFO"; a
     * line is a header if it names a section or is an object separator, and any other line is a
     * value line.
     */
    private boolean scanLine(String strLine) {
        
        boolean res = true;

        // An empty lastX3dKey sends value lines to readX3d as top-level keys.
        if (strLine.contains("X3D_APPL_INFO_END")) lastX3dKey = "";
        else if(strLine.contains("GRAPH_SQL_END")) lastX3dKey = "GRAPH_SQL";
        else if(strLine.contains("X3D_OBJECT_END")) {
        	 
            return false;
        }
        else if(!(strLine.contains("GRAPH_SQL") || 
        		strLine.contains("X3D_PAGE_INFO") ||
        		strLine.contains("X3D_APPL_INFO") ||
        		strLine.contains("X3D_GRAPH_INFO") ||
        		strLine.contains("X3D_X_AXIS") ||
        		strLine.contains("X3D_Y_AXIS") ||
        		strLine.contains("X3D_Z_AXIS") ||
        		strLine.contains("X3D_LEGEND_INFO") ||
        		strLine.contains("X3D_SHAPE_INFO") ||
        		strLine.contains("X3D_OBJECT_INFO") ||
        		strLine.contains("**********"))) {

            // Value lines look like `PAGE_MARGIN = {2}`: the value lies between the first "{" and
            // the last "}", and the tag is the trimmed text before "=" only when "=" comes before
            // "{".
            int indexBegin = strLine.indexOf("{");
            int indexEnd = strLine.lastIndexOf("}");
            int indexTag = strLine.indexOf("=");
            String value = "";
            String tag = "";
            
            if(indexBegin > 0 && indexEnd > indexBegin) value = strLine.substring(indexBegin+1,indexEnd);
                
            if(indexTag > 0 && indexTag < indexBegin) tag = strLine.substring(0,indexTag).trim();

            // A _CTOOLS or _ATTRIBUTES tag starts a block at row 0; later lines without a tag
            // reuse it with row counting up, so "PAGE_CTOOLS = {a}" then "{b}" reach read as rows
            // 0 and 1.
            if(strLine.contains("_CTOOLS") || 
               strLine.contains("_ATTRIBUTES")) {
            	lastKey = tag;
                row = 0;
            } else if(tag.isEmpty() && 
                    (lastKey.contains("_CTOOLS") ||
                     lastKey.contains("_ATTRIBUTES"))) {
            	tag = lastKey;
                row++;
            }

            // The section named by the last header decides which reader gets the pair.
            if(lastX3dKey.isEmpty()) {
            	readX3d(tag,value);
            } else if(lastX3dKey.contains("X3D_PAGE_INFO")) {
            	stylePage.read(tag,row,value);
            } else if(lastX3dKey.contains("X3D_APPL_INFO")) {
            	// Pairs beyond the array size are dropped.
            	if(stylePage.nbrApplInfos < stylePage.applInfos.length)
            		stylePage.applInfos[stylePage.nbrApplInfos++] = new ApplInfo(tag,value);
            } else if(lastX3dKey.contains("X3D_GRAPH_INFO")) {
            	currentGraph.read(tag, row, value);
            } else if(lastX3dKey.contains("X3D_X_AXIS")) {
            	axis.read(tag, row, value);
            } else if(lastX3dKey.contains("X3D_Y_AXIS")) {
          	    axis.read(tag, row, value);
            } else if(lastX3dKey.contains("X3D_Z_AXIS")) {
              	axis.read(tag, row, value);
            } else if(lastX3dKey.contains("X3D_LEGEND_INFO")) {
              	legend.read(tag, row, value);
            } else if(lastX3dKey.contains("X3D_SHAPE_INFO")) {
              	currentShape.read(tag, row, value);
            } else if(lastX3dKey.contains("X3D_OBJECT_INFO")) {
            	// The first line after an object header (row -1) is the object version; every
            	// later line goes whole to currentObj with its row, and row is reset to 0 at each
            	// separator.
            	if(row == -1) {
            		objectVersion = Float.valueOf(strLine);
            	} else if(currentObj != null) {
            	    currentObj.read(stylePage, row, strLine);
            	}
				row++;
          	}

        } else {
            
            // The text before "{" on a header line becomes the key for the lines that follow.
            int indexBegin = strLine.indexOf("{");
            if(indexBegin > 0) lastX3dKey = strLine.substring(0,indexBegin).trim();
			
            if(strLine.contains("X3D_PAGE_INFO")) {
                stylePage = this;
            } else if(strLine.contains("X3D_APPL_INFO")) {
            	// Each X3D_APPL_INFO header starts a fresh array, replacing pairs from an earlier
            	// section.
            	stylePage.applInfos = new ApplInfo[MAX_NBR_APPL_INFOS];
            } else if(strLine.contains("X3D_GRAPH_INFO")) {
                // PAGE_NBR_GRAPH may already have sized the array; otherwise it holds up to
                // MAX_NBR_GRAPHS.
                if(stylePage.graphs == null) {
                    stylePage.graphs = new Graph[MAX_NBR_GRAPHS];                
                }
                // At the limit a message is shown and reading stops.
                if(stylePage.nbrGraphs == MAX_NBR_GRAPHS) {
       	            Util.showMessage("Reading Style File","Maximum number of graphs ("+MAX_NBR_GRAPHS+") reached");
       	            return false;
                }

                // When the array sized by PAGE_NBR_GRAPH is full, no Graph is created and
                // currentGraph stays on the previous one.
                if(stylePage.nbrGraphs < stylePage.graphs.length) {
                	currentGraph = stylePage.graphs[(stylePage.nbrGraphs)++] = new Graph(stylePage);
                }
            } else if(strLine.contains("X3D_X_AXIS")) {
                // Each axis header replaces the current graph's axis at index 0, 1 or 2, and the
                // following lines fill it.
                axis = currentGraph.axes[0] = new Axis(currentGraph,0);
            } else if(strLine.contains("X3D_Y_AXIS")) {
                axis = currentGraph.axes[1] = new Axis(currentGraph,1);
            } else if(strLine.contains("X3D_Z_AXIS")) {
                axis = currentGraph.axes[2] = new Axis(currentGraph,2);
          	} else if(strLine.contains("X3D_LEGEND_INFO")) {
          		// Legend lines go to the legend object the graph already owns.
          		legend = currentGraph.legend;
          	} else if(strLine.contains("X3D_SHAPE_INFO")) {
                // The shapes array grows by one slot whenever nbrShapes has reached its length,
                // and the new Shape is stored at index nbrShapes.
                if(currentGraph.shapes == null) {
                	currentGraph.shapes = new Shape[currentGraph.nbrShapes];                
                }
                if(currentGraph.nbrShapes >= currentGraph.shapes.length) {
                	currentGraph.shapes = Arrays.copyOf(currentGraph.shapes, currentGraph.nbrShapes + 1);
                }
                if(currentGraph.nbrShapes < currentGraph.shapes.length) {
                	 currentShape = currentGraph.shapes[(currentGraph.nbrShapes)++] = new Shape(currentGraph);
                }
            } else if(strLine.contains("X3D_OBJECT_INFO")) {
            	lastKey = "X3D_OBJECT_INFO";
                // row -1 marks the next line as the object version.
                row = -1;
            } else if(strLine.contains("**********")) {
                // PAGE_NBR_OBJECT may already have sized the array; otherwise it holds up to
                // MAX_NBR_OBJECTS.
                if(stylePage.objects == null)
                	stylePage.objects = new Obj[MAX_NBR_OBJECTS];

                if(stylePage.nbrObjects == MAX_NBR_OBJECTS) {
       	            Util.showMessage(Info.getContext(), "Reading Style File","Maximum number of objects ("+MAX_NBR_OBJECTS+") reached");
       	            return false;
                }

                if(stylePage.nbrObjects < stylePage.objects.length) {
                	// Each "**********" separator starts a new object.
                	currentObj = stylePage.objects[(stylePage.nbrObjects)++] = new Obj();
                }
            	row = 0;
            }
        }
        
		return res;
    }
    
 	/**
 	 * Handles top-level keys; matches() compares against the whole tag, so these plain tags behave
 	 * as exact matches, and the two file-name keys are accepted but not kept.
 	 */
 	private void readX3d(String tag, String value) {
		
		if(tag.matches("X3D_VERSION")) version = Float.valueOf(value);
		else if(tag.matches("X3D_LANGUAGE")) {
			 language = value.toUpperCase();
			 // Any language value containing "FR" marks the style file as French; drawPage
			 // compares this with the database language.
			 Info.frenchStyleFile = language.contains("FR");
		} else if(tag.matches("X3D_APPL_NAME")) appl = value;
		else if(tag.matches("X3D_MARKER_FILE_NAME")) {}
		else if(tag.matches("X3D_USE_MARKER_FILE")) Info.useMarkerFile = Util.toBoolean(value);
		else if(tag.matches("X3D_PATTERN_FILE_NAME")) {}
		else if(tag.matches("X3D_USE_PATTERN_FILE")) Info.usePatternFile = Util.toBoolean(value);
	}
 	
	/**
	 * Applies one page-section pair; later keys build on earlier ones, so PAGE_DIM must come
	 * before PAGE_MARGIN and both before PAGE_SHADOW_SIZE.
	 */
	public void read(String tag, int row, String value) {
		
		if(tag.matches("PAGE_TITLE")) mPageTitle = value;
		else if(tag.matches("PAGE_CURRENT_GRAPH")) mCurrentGraph = Integer.valueOf(value);			
		else if(tag.matches("PAGE_UNIT_SYSTEM")) {
			
		} else if(tag.matches("PAGE_DIM")) {
			PointF pageSizeMM = Util.readPoint(value);
			
			// The point's y becomes the width and its x the height.
			pageWidthMM = pageSizeMM.y; 
			pageHeightMM = pageSizeMM.x;
			
			rect.set(0,0,pageWidthMM * Info.pixPerMM,pageHeightMM * Info.pixPerMM);
			
		} else if(tag.matches("PAGE_SCREEN_PIX")) {
			mViewRes = Util.readRect(value);
		} else if(tag.matches("PAGE_SCREEN_RCT")) {
			mViewRect = Util.readRect(value);
		} else if(tag.matches("PAGE_SCREEN_BW")) {
			mViewBW = Util.toBoolean(value);
		} else if(tag.matches("PAGE_PRINTER_PIX")) {
			mPrinterRes = Util.readRect(value);
		} else if(tag.matches("PAGE_PRINTER_RCT")) {
			mPrinterRect = Util.readRect(value);
		} else if(tag.matches("PAGE_PRINTER_BW")) {
			mPrinterBW = Util.toBoolean(value);
		} else if(tag.matches("PAGE_MARGIN")) {	
			marginMM = Float.valueOf(value);
			
			// Moves the page rectangle off the origin by the margin, in pixels.
			if(marginMM > 0) rect.offset(marginMM * Info.pixPerMM,marginMM * Info.pixPerMM);
		} else if(tag.matches("PAGE_SHADOW_SIZE")) {
			shadowSizeMM = Float.valueOf(value);
			
			// Visible extent is the page rectangle plus shadow and margin on the right and bottom.
			mViewRect.set(0,0,rect.right + (shadowSizeMM + marginMM) * Info.pixPerMM, rect.bottom + (shadowSizeMM + marginMM) * Info.pixPerMM);
			
			
		} else if(tag.matches("PAGE_NBR_GRAPH")) graphs = new Graph[Integer.valueOf(value)];
		else if(tag.matches("PAGE_NBR_OBJECT")) objects = new Obj[Integer.valueOf(value)];
		else if(tag.matches("PAGE_CTOOLS")) mAttrib.ctools.read(row, value);
	}
	
	/**
	 * Opens and decodes the logo and stores it in Info.logo; the preference is saved only when the
	 * file opens, and when it does not, decodeStream receives null and the logo becomes null.
	 */
	public Bitmap readLogo(File logoFile) {
		
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(logoFile);

			Pref.setString(Info.getContext(), "geotab", "LogoFileName", Info.logoFileName);
			
		} catch (FileNotFoundException e) {
			Util.showMessage(e.toString());
		}
		
		Info.logo = BitmapFactory.decodeStream(inputStream);

		if(inputStream != null) {
			try {
				inputStream.close();
			} catch(IOException e) {

			}
		}

		invalidate();
		
		return Info.logo;
	}
	
	/**
	 * Builds a 13-graph default layout: the whole page, a 30 mm header, an 18 mm movable footer
	 * and ten equal columns, in a 14-slot array whose last slot stays null.
	 */
	public void defaultStyle() {
 
		mDefaultPage = true;
        marginMM = DEFAULT_MARGIN;
        pageWidthMM = DEFAULT_PAGE_WIDTH;
        pageHeightMM = DEFAULT_PAGE_HEIGHT;

        headerHeightMM = DEFAULT_HEADER_HEIGHT;
        headingHeightMM = DEFAULT_HEADING_HEIGHT;
        footerHeightMM = DEFAULT_FOOTER_HEIGHT;
        colHeightMM = pageHeightMM - (headerHeightMM + footerHeightMM + headingHeightMM);
        depthPerMM = DEFAULT_MAX_DEPTH / colHeightMM;
        nbrCols = DEFAULT_NBR_COLS;
        
        // The left edge uses 2 mm, the same as DEFAULT_MARGIN.
        rect.set(2 * Info.pixPerMM,marginMM * Info.pixPerMM,(marginMM + pageWidthMM) * Info.pixPerMM,(marginMM + pageHeightMM) * Info.pixPerMM);
        mViewRect.set(0,0,rect.right+marginMM * Info.pixPerMM,rect.bottom+marginMM * Info.pixPerMM);

        int nbr = 3+nbrCols;
        float left = rect.left;
        float right = rect.right;
		float top = rect.top;
		float bottom = rect.bottom;
        
        graphs = new Graph[nbr+1];
        
        int index = 0;
		graphs[index] = new Graph(this,index,"PAGE",rect);
        graphs[index].axes[0] = new Axis(graphs[index],0);
        graphs[index].axes[1] = new Axis(graphs[index],1);
        graphs[index].axes[2] = new Axis(graphs[index],2);
        graphs[index++].init();
		graphs[index] = new Graph(this,index,"HEADER",left,top,right,top + headerHeightMM * Info.pixPerMM);
        graphs[index].axes[0] = new Axis(graphs[index],0);
        graphs[index].axes[1] = new Axis(graphs[index],1);
        graphs[index].axes[2] = new Axis(graphs[index],2);
        graphs[index++].init();
		graphs[index] = new Graph(this,index,"FOOTER",left,bottom - footerHeightMM * Info.pixPerMM,right,bottom);
        graphs[index].axes[0] = new Axis(graphs[index],0);
        graphs[index].axes[1] = new Axis(graphs[index],1);
        graphs[index].axes[2] = new Axis(graphs[index],2);
        graphs[index].isMovable = true;
        graphs[index++].init();
        
        // columns sit between the heading area and the footer
        bottom = bottom - footerHeightMM * Info.pixPerMM;
		// Columns end at the footer and rise 200 mm, so on a 265 mm page they start 47 mm below
		// the page top, below the header and heading.
		top = bottom - colHeightMM * Info.pixPerMM;
        right = left + rect.width() /nbrCols;
        
        for(int i=0; i < nbrCols; i++) {
        	graphs[index] = new Graph(this,index,"COL"+String.valueOf(i),left,top,right,bottom);
        	graphs[index].axes[0] = new Axis(graphs[index],0);
        	graphs[index].axes[1] = new Axis(graphs[index],1);
        	graphs[index].axes[2] = new Axis(graphs[index],2);
        	// The first column is the depth column with parent id 0; the others get parent id 3,
        	// which makes reset give them depth axes.
        	graphs[index].pid = i == 0 ? 0 : 3;
        	graphs[index].isDepth = i==0;
        	graphs[index].init();
        	left = right;
        	right += rect.width() /nbrCols;
        	if(i==0) graphs[index].isDepth = true;
        	// Columns 1 to 6 get table names that launchForm compares with Sql names; columns 7 to
        	// 9 keep their COL names.
        	if(i==1) graphs[index].name = "PIEZOMETRE";
        	if(i==2) graphs[index].name = "STRATIGRAPHIE";
        	if(i==3) graphs[index].name = "ECHANTILLON";
        	if(i==4) graphs[index].name = "OBSERVATION";
        	if(i==5) graphs[index].name = "SCISSOMETRE";
        	if(i==6) graphs[index].name = "CONE_DYNAMIQUE";
        	graphs[index++].titleOn = true;
        }
        nbrGraphs = nbr;
    }

    /**
     * Sets the depth window from appl-info values with defaults: with top 0 and 10 m per page the
     * window runs from 0 to 10 m.
     */
    public void init() {
    	
        headingHeightMM = Float.valueOf(getApplInfo("LOG_HEADER_HEIGHT","17"));
        
        logTop1MM = Float.valueOf(getApplInfo("LOG_TOP_PAGE1","218"));
        logBottom1MM = Float.valueOf(getApplInfo("LOG_BOTTOM_PAGE1","18"));
        topDepthM = minDepthM = Float.valueOf(getApplInfo("LOG_TOP_DEPTH","0"));
        
        //*** Get topDepth from param menu
        if(Param.getTopDepthType() == 1) topDepthM = minDepthM = Param.getTopDepth();
        
        depthPerPage1 = Float.valueOf(getApplInfo("LOG_DEPTH_PAGE1","10"));
           
        depthPerMM = Param.getDepthScale() / 1000f;
        // A depth scale under 1 mm per metre uses the page-one span instead.
        if(depthPerMM < .001) depthPerMM = depthPerPage1 / (logTop1MM - logBottom1MM);
        
        bottomDepthM = maxDepthM = minDepthM + depthPerPage1;
        
       Info.redrawMode = true;
    }

    /**
     * Rebuilds the page for the selected boring: resets depth and boring values, rechecks the
     * database language, reads the boring row, extends the page for deep borings and moves graphs
     * and objects to match.
     */
    public void reset() {
    	
    	init();
    	
    	boring.totalDepth = boring.rockDepth = boring.soilDepth = 0;
    	boring.groundElevation = 100;
    	boring.dip = 90;
    	
		// Clears the window that init just set, so without a boring row the range comes only from
		// the total-depth check further down.
		bottomDepthM = minDepthM = maxDepthM = 0;
    	
		// Runs only after a database or style change; when the stored language flag agrees with
		// the French table's presence, the user is warned if the database and style file languages
		// differ.
		if(Info.dbExists && (Info.newDatabase || Info.newStyle)) {
			if(Info.frenchDatabase == Table.tableExists(tNameFr)) {
				if(Info.frenchDatabase && !Info.frenchStyleFile) Util.showMessage(getContext(), getResources().getString(R.string.DB_LANGUAGE3) + getResources().getString(R.string.FRENCH), getResources().getString(R.string.DB_LANGUAGE4) + getResources().getString(R.string.FRENCH));
				else if(!Info.frenchDatabase && Info.frenchStyleFile) Util.showMessage(getContext(), getResources().getString(R.string.DB_LANGUAGE3) + getResources().getString(R.string.ENGLISH), getResources().getString(R.string.DB_LANGUAGE4) + getResources().getString(R.string.ENGLISH));
			}
			
			// The flag is then taken from the actual table, and newData forces the boring query
			// below.
			Info.frenchDatabase = Table.tableExists(tNameFr);
			
			Sql.reset();
			
			Info.newData = true;
			Info.newDatabase = false;
			Info.newStyle = false;
		}
		
		// Boring values are read only when a site and a boring are both selected.
		if(Info.dbExists && Info.newData && !Info.currentSite.isEmpty() && !Info.currentBoring.isEmpty()) {   
			
			String[] cNames = Info.frenchDatabase ? cNamesFr : cNamesEn;
			String tName = Info.frenchDatabase ? tNameFr : tNameEn;
			
			Units.readSite();
			String sqlString = Sql.make(tName, cNames);
					
	        if(Info.dbType == Info.SQLITE) {
	        	SQLiteDatabase db = null;
	        	Cursor cursor = null;
	        	
	        	try {

	        		db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);

	        		if(db != null) {
	        			if(db.isOpen()) {
	        				// Only the first row is used.
	        				db.execSQL("PRAGMA FOREIGN_KEYS=ON");
	        		
	        				cursor = db.rawQuery(sqlString, null);

	        				if(cursor != null) {

	        					if (cursor.moveToFirst() &&  cursor.getColumnCount() >= 3) {
	        						boring.totalDepth = cursor.isNull(0)  ? 0 : cursor.getFloat(0);
	        						boring.soilDepth = cursor.isNull(1) ? -999 : cursor.getFloat(1);
	        						boring.rockDepth = cursor.isNull(2) ? -999 : cursor.getFloat(2); 
	        						boring.groundElevation = cursor.isNull(3) ? 0 : cursor.getFloat(3);
	        						boring.dip = cursor.isNull(4) ? 90 : cursor.getFloat(4);
	        						
	        						// topDepthM -998 starts the log at the soil depth rounded down
	        						// and -999 at the rock depth rounded down, e.g. soil 3.7 gives
	        						// 3; otherwise topDepthM is used.
	        						if(topDepthM == -998 && boring.soilDepth > -999) minDepthM = (float) Math.floor(boring.soilDepth);
	        						else if(topDepthM == -999 && boring.rockDepth > -999) minDepthM = (float) Math.floor(boring.rockDepth);
	        						else minDepthM = topDepthM;

	        						// With the init defaults the bottom is min + (218 - 18) × 0.05
	        						// = min + 10 m.
	        						bottomDepthM = maxDepthM = minDepthM + (logTop1MM - logBottom1MM) * depthPerMM;
	        					}
	        					cursor.close();
	        				}
	        				db.close();
	        			}
	        		}
	        	} catch (Exception e) {
	        			// Releases the cursor and database before reporting the error.
	        			if(cursor != null && !cursor.isClosed()) cursor.close();
	        			if(db != null && db.isOpen()) db.close();
	        			Util.showMessage("Page.reset error retrieving data", e.toString());	
	        	}

	        } else if(Info.dbType == Info.SQLSERVER) {
	        	Statement stmt = null;
	        	ResultSet set = null;

	        	try {
	        		if(Info.sqlserverIsConnect) {
	        			// JDBC columns are 1-based, so columns 1 to 5 match cursor indexes 0 to 4
	        			// in the SQLite branch.
	        			stmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

	        			set = stmt.executeQuery(sqlString);

	        			if(set != null) {

	        				ResultSetMetaData m = set.getMetaData();

	        				if(set.next() && m.getColumnCount() >= 3) {

	        					boring.totalDepth = !Sql.isColNull(set, 1)? set.getFloat(1) : 0;
	        					boring.soilDepth = !Sql.isColNull(set, 2)? set.getFloat(2) : -999;
	        					boring.rockDepth = !Sql.isColNull(set, 3)? set.getFloat(3) : -999;
	        					boring.groundElevation = !Sql.isColNull(set, 4)? set.getFloat(4) : 0;
	        					boring.dip = !Sql.isColNull(set, 5)? set.getFloat(5) : 90;
	        					
	        					if(topDepthM == -998 && boring.soilDepth > -999) minDepthM = (float) Math.floor(boring.soilDepth);
	        					else if(topDepthM == -999 && boring.rockDepth > -999) minDepthM = (float) Math.floor(boring.rockDepth);
        						else  minDepthM = topDepthM;
	        					
		        				bottomDepthM = maxDepthM = minDepthM + (logTop1MM - logBottom1MM) * depthPerMM;
		        			}
		        			set.close();
	        			}
	        			stmt.close();
	        		}
	        	} catch (SQLException e) {
	        	    try {
	        	    	if(set != null) set.close();
	        	    } catch (SQLException e2) {
	        	    }
	        	    try {
	        	    	if(stmt != null) stmt.close();
	        	    } catch (SQLException e2) {
	        	    }
	        	    Util.showMessage("Page.reset error retrieving data", e.toString());	
	        	}
	        }
    	}
    	
    	// Without a database the flags are cleared, so onDraw does not call reset on every frame.
    	if(!Info.dbExists) {
    		Info.newStyle = false;
    		Info.newDatabase = false;
    		Info.newData = false;
    	}
    	
    	translateY = 0;
    	translateX = 0;
    	
    	// The depth window reaches one metre past the total depth, rounded up: bottom 10 and total
    	// 12.3 give max 14, 4 m extra, i.e. 80 mm at 0.05 m per mm.
    	if(boring.totalDepth > bottomDepthM - 1) maxDepthM = (float) Math.ceil(boring.totalDepth + 1);
    	
    	extraDepthM = maxDepthM - bottomDepthM;
    	extraHeightMM = extraDepthM / depthPerMM;
    	
    	// Only the change since the last reset: 150 px now and 100 px before moves objects 50 px.
    	extraPixels = extraHeightMM * Info.pixPerMM - Math.max(0, extraPixels);

    	// The page grows taller by the extra height, and the view extent adds shadow and both
    	// margins.
    	rect.set(marginMM * Info.pixPerMM,marginMM * Info.pixPerMM,(marginMM + pageWidthMM) * Info.pixPerMM,(marginMM + pageHeightMM + extraHeightMM) * Info.pixPerMM);
    	mViewRect.set(0,0,(pageWidthMM+shadowSizeMM+marginMM * 2) * Info.pixPerMM,(pageHeightMM+shadowSizeMM+marginMM * 2 + extraHeightMM) * Info.pixPerMM);
    	
    	if(graphs != null)
    		for(Graph graph : graphs) {
    			if(graph != null) {
    				// The page graph (id 0) takes the whole page rectangle, and its movable
    				// objects shift down by the change in height.
    				if(graph.id == 0) {
    					graph.rect.set(rect);

    					if(objects != null)
    						for(Obj object : objects)
    							if(object != null && object.pid == graph.id) {
    								if(object.isMovable) {
    									object.pos.y += extraPixels;
    									object.rect.offset(0,extraPixels);
    									for(PointF point : object.points)
    										if(point != null) {
    											point.y += extraPixels;
    										}
    								}
    							}
    				} else if(graph.pid > 0 || graph.isDepth) {

    					// Depth axes run top to bottom from minDepthM (end) to maxDepthM (origin).
    					graph.axes[1].setEnd(minDepthM);
    					graph.axes[1].setOrg(maxDepthM);
    					
    					if(graph.name.equalsIgnoreCase("NIVEAU") ||
    							graph.name.equalsIgnoreCase("ELEVATION")) {
    						// Elevation columns show ground elevation minus vertical depth:
    						// elevation 100, dip 90, depths 0 to 10 give 100 down to 90.
    						graph.axes[1].setEnd((float) (boring.groundElevation - minDepthM * Math.sin(boring.dip * Math.PI / 180)));
    						graph.axes[1].setOrg((float) (boring.groundElevation - maxDepthM * Math.sin(boring.dip * Math.PI / 180)));
    					} else {
    						
    						float unitFactor = 1;
    						
    						if(graph.name.equalsIgnoreCase("PIEDS") || 
    								graph.name.equalsIgnoreCase("FEET"))
    							unitFactor = .3048f;
    						else if(graph.name.equalsIgnoreCase("METRES") || 
    								graph.name.equalsIgnoreCase("METERS"))
    							unitFactor = 3.28084f;
    						
    						// Depth is divided by the unit factor, so 10 shows as about 32.8 in a
    						// FEET column and about 3.05 in a METERS column.
    						graph.axes[1].setEnd(minDepthM / unitFactor);
    						graph.axes[1].setOrg(maxDepthM / unitFactor);
    					}
    					
    					// The column bottom stays logBottom1MM above the page bottom, plus the
    					// extra height.
    					graph.rect.bottom = rect.top + (pageHeightMM - logBottom1MM + extraHeightMM) * Info.pixPerMM;
    				} else if(graph.isMovable && objects != null) { 
        					graph.rect.offset(0,extraPixels);

        					for(Obj object : objects)
    							if(object != null && object.pid == graph.id) {
								object.pos.y += extraPixels;
								object.rect.offset(0,extraPixels);
								for(PointF point : object.points)
									if(point != null) {
										point.y += extraPixels;
									}
    							}

    				}
    			}
    		}
    	
		// Keeps the total growth so the next reset can shift by the difference.
		extraPixels = extraHeightMM * Info.pixPerMM;
		
    	// Brings back the last chosen fit so onDraw applies it to the resized page.
    	Info.scaleType = Info.previousScaleType;
    }

    /**
     * Resets the page if needed, works out the zoom, then draws a cached bitmap, draws directly,
     * or renders a new bitmap, depending on bitmap mode and cache state.
     */
    @Override
    public void onDraw(Canvas canvas) {

		Info.setContext(getContext());
		
		if (Info.newDatabase || Info.newStyle || Info.newData) reset();

		float pageWidth = getWidth();
		float pageHeight = getHeight();

		int orientation = Info.getOrientation();

		// New data or a rotation re-applies the last fit mode and asks for a full redraw.
		if(Info.newData || orientation != Info.currentOrientation) {
			Info.scaleType = Info.previousScaleType;
			Info.currentOrientation = orientation;
			Info.redrawMode = true;
		}
		
	   	// Zoom that fits the page width; e.g. a 1080 px view at 6 px/mm over 190 + 4 mm gives
	   	// about 0.93.
	   	widthScaleFactor = pageWidth / Info.pixPerMM / (pageWidthMM + marginMM * 2 + shadowSizeMM);
	   	heightScaleFactor = pageHeight / Info.pixPerMM / (pageHeightMM + extraHeightMM + marginMM * 2 + shadowSizeMM);
		
		minimumScaleFactor = Math.min(widthScaleFactor, heightScaleFactor);
		
		if (Info.scaleType == Info.FULL_PAGE) scaleFactor = 1;
		else if (Info.scaleType == Info.FULL_WIDTH) scaleFactor = widthScaleFactor;
		else if (Info.scaleType == Info.FULL_HEIGHT) scaleFactor = heightScaleFactor;
		else if (Info.scaleType == Info.ZOOM_50) scaleFactor = .5f;
		else if (Info.scaleType == Info.ZOOM_100) scaleFactor = 1;
		else if (Info.scaleType == Info.ZOOM_200) scaleFactor = 2;
		else if (Info.scaleType == Info.ZOOM_400) scaleFactor = 4;
		
		// A positive scaleType is a one-shot request: it is saved, the pan is reset, it is kept as
		// previousScaleType, and it is cleared to Info.NONE.
		if (Info.scaleType > 0) {
			Pref.setInt(getContext(), "geotab", "ScaleType", Info.scaleType);
			
			translateX = translateY = previousTranslateX = previousTranslateY = 0;
			Info.previousScaleType = Info.scaleType;
			Info.scaleType = Info.NONE;
		}
		
		
		canvas.scale(scaleFactor,scaleFactor);
		// Pan is held in screen pixels, so it is divided by the zoom once the canvas is scaled.
		canvas.translate(translateX/scaleFactor, translateY/scaleFactor);
		
		// New data makes the cached full-page bitmap out of date.
		if (Info.newData && Info.bitmapMode) {
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
			bitmap = null;
		}
		
		if(bitmap != null && !bitmap.isRecycled()) {
			if(Info.bitmapMode)
				canvas.drawBitmap(bitmap,null,mViewRect,mPaint);
			else
				canvas.drawBitmap(bitmap,null,mBitmap2Rect,mPaint);
		} else if(!Info.bitmapMode && bitmap == null) {
	    	Page.this.drawPage(canvas);
		} else {
			// When the page is taller than the largest allowed bitmap, view size and pixPerMM are
			// shrunk by the ratio, e.g. 8000 / 4096 ≈ 1.95, and the bitmap is later stretched back
			// over mViewRect.
			mBitmapFactor = mViewRect.height() / canvas.getMaximumBitmapHeight();
			float pixPerMM = Info.pixPerMM;
			
			mBitmapRect.set(mViewRect);
			
			if (mBitmapFactor > 1) {
				mViewRect.bottom = mViewRect.bottom / mBitmapFactor;
				mViewRect.right = mViewRect.right / mBitmapFactor;
				Info.pixPerMM = Info.pixPerMM / mBitmapFactor;
			}
			
			if (bitmap == null && Info.bitmapMode)
		    if ((int) mViewRect.width() <= canvas.getMaximumBitmapWidth() && (int) mViewRect.height() <= canvas.getMaximumBitmapHeight()) {
		    	
		    	// The BitmapMode preference stays false while the bitmap is built and is set to
		    	// true only after it has been drawn.
		    	Pref.setBoolean(getContext(), "geotab", "BitmapMode", false);
		    	try {
		    		bitmap = Bitmap.createBitmap((int)mViewRect.width(),(int)mViewRect.height(), Bitmap.Config.ARGB_8888);
		    	
		    		if(bitmap != null) {
		    			Canvas bitmapCanvas = new Canvas(bitmap);
		    			Page.this.drawPage(bitmapCanvas);
		    			Pref.setBoolean(getContext(), "geotab", "BitmapMode", true);
		    			// The next onDraw finds the finished bitmap and draws it.
		    			Page.this.invalidate();
		    		}
		    		previousScaleFactor = scaleFactor;
		    	} catch(Exception e) {
		    		bitmap = null;
		    	}
		    }
			
		    // Puts back the real scale and view extent changed for the render.
		    Info.pixPerMM = pixPerMM;
		    mBitmapFactor = 1;
			mViewRect.set(mBitmapRect);
		}

    }

    /**
     * Divides font height and offset by the factor; calling again with 1/factor restores them,
     * e.g. 40 to 20 and back to 40.
     */
    public static void adjustFontPixelPerMM(Attrib.Font font, float factor) {
    	font.height = font.height / factor;
    	font.offset.x = font.offset.x / factor;
    	font.offset.y = font.offset.y / factor;
    }
     
    /**
     * Scales graph rectangles, fonts and legend margins, and object positions and points, by
     * 1/factor so a page drawn at reduced pixPerMM keeps its layout; drawPage undoes it with
     * 1/factor.
     */
    private void adjustPixelPerMM(float factor) {
    	
    	if(graphs != null)
			for(Graph graph : graphs) {
				if(graph != null) {
					graph.rect.set(graph.rect.left / factor, graph.rect.top / factor, graph.rect.right / factor, graph.rect.bottom / factor);
					adjustFontPixelPerMM(graph.attrib.font, factor);
					adjustFontPixelPerMM(graph.axes[0].label.attrib.font, factor);
					adjustFontPixelPerMM(graph.axes[1].label.attrib.font, factor);
					adjustFontPixelPerMM(graph.axes[0].title.attrib.font, factor);
					adjustFontPixelPerMM(graph.axes[1].title.attrib.font, factor);
					graph.legend.margin.x = graph.legend.margin.x / factor;
					graph.legend.margin.y = graph.legend.margin.y / factor;
					adjustFontPixelPerMM(graph.legend.attrib.font, factor);
					adjustFontPixelPerMM(graph.legend.titleAttrib.font, factor);
					for (int i=0; i < graph.nbrShapes; i++)
						adjustFontPixelPerMM(graph.shapes[i].attrib.font, factor);
				}
			}
		if(objects != null)
			for(Obj object : objects)
				if(object != null) {
					object.pos.x = object.pos.x / factor;
					object.pos.y = object.pos.y / factor;
					object.rect.set(object.rect.left / factor, object.rect.top / factor, object.rect.right / factor, object.rect.bottom / factor);
					object.pointC.x = object.pointC.x / factor;
					object.pointC.y = object.pointC.y / factor;
					object.attrib.font.height = object.attrib.font.height / factor;
					object.attrib.font.offset.x = object.attrib.font.offset.x / factor;
					for(int i=0; i < object.nbrPoints; i++) {
						object.points[i].x = object.points[i].x / factor;
						object.points[i].y = object.points[i].y / factor;
					}
				}
    }

    /**
     * Draw order: shadow, page graph background, preview watermark, other graph backgrounds, then,
     * when bitmap or redraw mode allows, background objects, graph foregrounds and foreground
     * objects.
     */
    public void drawPage(Canvas canvas) {

		canvas.save();
    	
    	if(shadowSizeMM > 0) {
    		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    		mPaint.setColor(mAttrib.ctools.brush.color);
    		// The page rectangle is moved by the shadow size, filled, and moved back.
    		rect.offset(shadowSizeMM * Info.pixPerMM, shadowSizeMM * Info.pixPerMM);
    		canvas.drawRect(rect, mPaint);
    		rect.offset(-shadowSizeMM * Info.pixPerMM, -shadowSizeMM * Info.pixPerMM);
    	}
    	
		if(mBitmapFactor > 1) adjustPixelPerMM(mBitmapFactor);
		
    	if(graphs != null)
    		for(Graph currentGraph : graphs) {
    			// The page graph (id 0) is drawn first so the other graphs draw over it.
    			if(currentGraph != null && currentGraph.id == 0) currentGraph.drawBack(canvas);
    		}

    	// Preview mode stamps a light-gray 50 mm "Geotab" text rotated 45 degrees over the page
    	// centre.
    	if (Info.previewMode) {
    		Obj obj = new Obj();
        	
    		obj.type = Obj.TEXT;
    		obj.pid = 0;
    		obj.pos.x = rect.centerX();
    		obj.pos.y = rect.centerY();
    		obj.attrib.ctools.foreColor = Color.LTGRAY;
    		obj.attrib.font.align.hor = Attrib.CENTER;
    		obj.attrib.font.align.ver = Attrib.MIDDLE;
    		obj.attrib.font.height = 50 * Info.pixPerMM;
    		obj.textIn = "Geotab";
    		obj.angle = 45;
    		obj.draw(canvas,this);

    	}
    	
    	if(graphs != null)
    		for(Graph currentGraph : graphs) {
    			if(currentGraph != null && currentGraph.visible && currentGraph.id > 0) currentGraph.drawBack(canvas);
    		}
    	
    	// During a drag redrawMode is off, so only backgrounds are drawn until the timer turns it
    	// back on.
    	if(Info.bitmapMode || Info.redrawMode) {
			if(objects != null)
				for(Obj object : objects)
					if(object != null && object.back) object.draw(canvas,this);
		
			// Graph foregrounds are drawn only when the database and style file languages agree.
			if((Info.frenchDatabase && Info.frenchStyleFile) || (!Info.frenchDatabase && !Info.frenchStyleFile)) {
				if(graphs != null)
					for(Graph currentGraph : graphs) {
						if(currentGraph != null && currentGraph.id > 0 && currentGraph.visible) currentGraph.drawFore(canvas);
					}
			}
			if(objects != null)
				for(Obj object : objects)
					if(object != null && !object.back) object.draw(canvas,this);
    		Info.redrawMode = false;
    	}

    	if(mBitmapFactor > 1) adjustPixelPerMM(1/mBitmapFactor);
    	canvas.restore();

    	// The data has now been drawn, so onDraw stops forcing rescaling and reset.
    	Info.newData = false;
    }

    public Graph getGraph(int id) {
    	return Graph.get(this.graphs, id);
    }

    public Graph getGraph(String name) {
    	return Graph.get(this.graphs, name);
    }
    
    /**
     * Returns the value of the first pair whose key matches exactly, or the default when there are
     * no pairs or no match: "LOG_TOP_PAGE1" with default "218" gives "218" when absent.
     */
    public String getApplInfo(String key,String valueDefault) {
    	String value = valueDefault;
    	
    	if(applInfos != null)
    		for(ApplInfo applInfo : applInfos)
    			if(applInfo != null)
    			    if(applInfo.key != null && applInfo.key.contentEquals(key)) {
    					value = applInfo.value;
    					break;
    			    }
    	
    	return value;
    }
    
    /**
     * A touch-down starts a drag; a quick release that barely moves becomes a tap that opens a
     * form; a second pointer switches to zoom; every event also goes to the pinch detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        
        case MotionEvent.ACTION_DOWN:   

        	mode = DRAG;
        	startX = event.getX() - previousTranslateX;
        	startY = event.getY() - previousTranslateY;

        	// Without bitmap mode, a snapshot of the current view is taken so the gesture can
        	// redraw from it.
        	if(!Info.bitmapMode && bitmap == null) {
        		this.setDrawingCacheEnabled(true);
        		bitmap = Bitmap.createBitmap(this.getDrawingCache());
        		this.setDrawingCacheEnabled(false);
				// The snapshot covers the view size in page units, moved by the current pan so it
				// lands where it was captured.
				mBitmap2Rect.set(0,0,getWidth()/scaleFactor,getHeight()/scaleFactor);
				mBitmap2Rect.offset(-translateX/scaleFactor, -translateY/scaleFactor);
			}

        	startTime1 = System.currentTimeMillis();

        	break;
        	
        case MotionEvent.ACTION_POINTER_DOWN:
        	mode=ZOOM;
        	break;

        case MotionEvent.ACTION_UP:
        	mode = NONE;
        	mDragging = false;
        	long duration = System.currentTimeMillis() - startTime1;
        	
        	if(duration < 200) {
				// The pan is clamped between the view size minus the scaled page size and 0: a
				// 1080 px view over a 1200 px page keeps translateX within -120 to 0.
				translateX = Math.min(Math.max(event.getX() - startX, getWidth() - mViewRect.width() * scaleFactor), 0);
				translateY = Math.min(Math.max(event.getY() - startY, getHeight() - mViewRect.height() * scaleFactor), 0);

				float delta = Math.abs(translateX - previousTranslateX) + Math.abs(translateY - previousTranslateY);
        		
        		// Under 20 px of total pan change counts as a tap.
        		if(delta < 20) {
        			// Screen coordinates become page coordinates by removing the pan and dividing
        			// by the zoom.
        			launchForm((event.getX()-translateX) / scaleFactor,(event.getY()-translateY) / scaleFactor);
        			if(!Info.bitmapMode && bitmap != null && !bitmap.isRecycled()) {
        				bitmap.recycle();
        				bitmap = null;
        			}
        			invalidate();
        			// One second later the timer redraws the graph foregrounds.
        			mDrawTimer.start();
        			return true;
        		}
			}

        	previousTranslateX = translateX;
        	previousTranslateY = translateY;
 
        	if(!Info.bitmapMode && bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			invalidate();
			mDrawTimer.start();
    		break;
        	
        case MotionEvent.ACTION_POINTER_UP:
        	
        	previousTranslateX = translateX;
        	previousTranslateY = translateY;
        	// Keeps the zoom left by the pinch between the fit-page minimum and MAX_ZOOM.
        	scaleFactor = Math.max(minimumScaleFactor, Math.min(scaleFactor, MAX_ZOOM));

        	if(!Info.bitmapMode && bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			mDrawTimer.start();
        	
        	break;
        
        case MotionEvent.ACTION_MOVE:

        	if (mode == DRAG) {

        		mDrawTimer.cancel();
        		// Stops the pending full redraw so the drag redraws only backgrounds.
        		Info.redrawMode = false;
        		
        		translateX = Math.min(Math.max(event.getX() - startX, getWidth() - mViewRect.width() * scaleFactor), 0);
            	translateY = Math.min(Math.max(event.getY() - startY, getHeight() - mViewRect.height() * scaleFactor), 0);
            	
				// A drag counts only once the pointer has left its touch-down position.
				if(event.getX() != startX + previousTranslateX || event.getY() != startY + previousTranslateY)
					mDragging = true;
        	}
    		break;
     }
        
    	mDetector.onTouchEvent(event);

        // Redraws during a gesture only when there is a bitmap to move.
        if (mode == DRAG && mDragging || mode == ZOOM) {
        	if(bitmap != null && !bitmap.isRecycled()) invalidate();
		}
 
        return true;   
    }
    
    /**
     * Chooses a form from the graph under the point, hit in its rectangle or in the heading strip
     * just above it, and opens it; with no graph match the site form is used.
     */
    public void launchForm(float currentX,float currentY) {

    	String formName1 = "";

    	if(!Info.dbExists) {
    	 	Util.showMessage(getContext(), "", getResources().getString(R.string.OPEN_DATABASE));
        	return;
    	}

		if(graphs != null)
			for(Graph graph : graphs) {
				if(graph != null && graph.id > 0 && !Info.currentSite.isEmpty()) {
					// The heading strip is headingHeightMM tall and ends at the graph top.
					RectF rect1 = new RectF(graph.rect);
       				rect1.bottom = rect1.top;
					rect1.top = rect1.top - headingHeightMM * Info.pixPerMM;

					if(graph.rect.contains(currentX, currentY) || rect1.contains(currentX, currentY)) {

						mCurrentGraph = graph.id;
						// A depth-column hit opens the boring form and stops without setting
						// currentDepth.
						if(graph.isDepth) {
							formName1 = Boring.getFormName();
							break;
						} else if(!Info.currentBoring.isEmpty()) {
							
							if(graph.name.equals(Sql.PIEZOMETER)) {
								formName1 = Piezom.getFormName();
							} else if(graph.name.equals(Sql.STRATIGRAPHY)) {
								formName1 = Stratig.getFormName();
							} else if(graph.name.equals(Sql.SAMPLE)) {
								formName1 = Sampling.getFormName();
							} else if(graph.name.equals(Sql.VANE_POINT)) {
								formName1 = Vane.getFormName();
							} else if(graph.name.equals(Sql.DPT_POINT)) {
								formName1 = Dpt.getFormName();
							} else if(graph.name.equals(Sql.OBSERVATION)) {
								formName1 = Observation.getFormName();
							} else if(graph.pid > 0) {
								formName1 = MoreTables.getFormName();
							}
							
							// The graph name becomes the current table for the table forms.
							Info.currentTable = graph.name;
							
						} else if(!graph.name.contains("GEN")) {
				       		formName1 = Boring.getFormName();
							break;
						}
						if(!formName1.isEmpty()) {
							// Depth under the tap: 100 px below the graph top at 5 px/mm and 0.05
							// m/mm adds 1 m to minDepthM.
							Info.currentDepth = minDepthM + (currentY-graph.rect.top) * depthPerMM / Info.pixPerMM;
							break;
						}
					}
				}
			}
		String formName = formName1;

		// Sample and piezometer selections are cleared before any form opens.
		Info.currentSample = Info.currentPiezo = "";
		
		if(formName.equals(Observation.getFormName())) Form.startObservation(getContext(),Info.currentSite,Info.currentBoring);
		else {
			if(formName.equals(MoreTables.getFormName())) Form.startMoreTables(getContext(),Info.currentTable,"");
			else {
				if(formName.isEmpty()) formName = Site.getFormName();

				Intent formIntent = new Intent(getContext(), Form.class);		
				formIntent.putExtra("form_name", formName);
				getContext().startActivity(formIntent);
			}
		}
		

	}
	
	/**
	 * Multiplies the zoom by the pinch factor, clamps it, and clears Info.scaleType once the zoom
	 * changes, so onDraw stops applying a preset fit.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			scaleFactor *= detector.getScaleFactor();
			scaleFactor = Math.max(minimumScaleFactor, Math.min(scaleFactor, MAX_ZOOM));
			
			if(scaleFactor != previousScaleFactor) Info.scaleType = Info.NONE;
			previousScaleFactor = scaleFactor;
			
			if(bitmap != null && !bitmap.isRecycled()) invalidate();
			return true;
		}
	}

}
