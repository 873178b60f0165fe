/*
 * Holds a chart legend's settings. read fills them one key and value line at a time, either into
 * fields or into the Position, Align2 and Attrib objects the constructor creates. Offsets are
 * converted from millimetres to pixels as they are read.
 */
package com.teldaro.geotab;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public class Legend{
	public String descr;
	public Position pos;
	public boolean hide;
	public boolean visible;
	public boolean selected;
	public boolean headerOn;
	public boolean titleOn;
	public Align2 align;


	public String title;

	public Attrib attrib;
	public Attrib titleAttrib;

	public int nbrCols;
	public float shapeWidth;
	public PointF margin;

	public int currentShape;
	public RectF rect;

	private Graph mGraph;
	public static final int MAX_NBR_SHAPES = 10;

	/**
	 * Creates each helper object up front so read can write into pos, align and both Attrib
	 * instances without null checks; title stays null until a LEGEND_TITLE line arrives.
	 */
	public Legend(){
		super();
		pos = new Position();
		margin = new PointF();
		rect = new RectF();
		descr = "";
		align = new Align2();
		attrib = new Attrib();
		titleAttrib = new Attrib();
	}

	public class Align2{
		public int hor, ver;
	}

	/**
	 * matches requires the whole key to equal the pattern, and an unknown key changes nothing.
	 */
	public void read(String item, int lang, String line){
		if(item.matches("LEGEND_VISIBLE")){
			visible = Util.toBoolean(line);
		}else if(item.matches("LEGEND_TITLE")){
			title = line;
		}else if(item.matches("LEGEND_TITLE_VISIBLE")){
			titleOn = Util.toBoolean(line);
		}else if(item.matches("LEGEND_HEADER_VISIBLE")){
			headerOn = Util.toBoolean(line);
		}else if(item.matches("LEGEND_ALIGN")){
			// The first two non-empty tokens become hor and ver, and later ones are skipped: "1 2
			// 9" gives hor 1, ver 2; a non-integer token throws NumberFormatException.
			String[] arg = line.trim().split("\\s+");
			if(arg == null){
				return;
			}
			int i = 0;
			for(String s: arg){
				if(s == null || s.isEmpty()){
					continue;
				}
				if(i == 0){
					align.hor = Integer.valueOf(s);
				}else if(i == 1){
					align.ver = Integer.valueOf(s);
				}
				i++;
			}
		}else if(item.matches("LEGEND_INSERTION_POINT")){
			pos.read(line);
		}else if(item.matches("LEGEND_OFFSET")){
			// Replaces margin with a new point, then scales it to pixels: 2,3 mm at 4 px/mm gives
			// 8,12.
			margin = Util.readPoint(line);
			margin.x *= Info.pixPerMM;
			margin.y *= Info.pixPerMM;
		}else if(item.matches("LEGEND_SHAPE_WIDTH")){
			shapeWidth = Float.valueOf(line);
		}else if(item.matches("LEGEND_NBR_COLUMN")){
			nbrCols = Integer.valueOf(line);
		}else if(item.matches("LEGEND_ATTRIBUTES")){
			attrib.read(lang, line);
		}else if(item.matches("LEGEND_TITLE_ATTRIBUTES")){
			titleAttrib.read(lang, line);
		}
	}

	/**
	 * Returns the stored object itself, so a caller that changes it changes the legend's margin.
	 */
	public PointF getMargin(){
		return margin;
	}

	public void draw(Canvas canvas){
	}
}
