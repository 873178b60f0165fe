/*
 * Holds one graph axis's settings (value range, step and flag choices, ticks, grids, labels and
 * title) and draws it on an Android Canvas. `init` sets defaults, `read` overwrites fields from
 * key/value pairs, and `setOrg`/`setEnd` adjust the user range. `draw` builds the division list in
 * `divs[0]` through `Div`, derives primary and secondary spacing with `priStep`/`secStep`, and
 * maps each value to pixels with `getXY`. Drawing is done only for the X and Y axes. `range` falls
 * back to `ranges[2]` when drawing starts without it, and `priStep` reads `divs[0]`, so it only
 * works after `draw` has built that division.
 */
package com.teldaro.geotab;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public class Axis {

	//Axis positions
	public static final int XX = 0, YY = 1, ZZ = 2;

	//Nombre de plages
	public static final int NBR_RANGE_TYPES = 4;

	//Indices fréquemment utilisés
	public static final int ORG = 0, END = 1, PRI = 0, SEC = 1;

	//Valeurs pour "flag.org"
	public static final int FREE = 0, FIXED = 1, IMPOSED = 2;

	//Valeurs pour "flag.step"
	public static final int NONE = 3, USED = 3;

	//Valeurs pour "label.position" et "title.position"
	public static final int INSIDE = 0, OUTSIDE = 1, BOTH = 2;

	//Valeurs pour "Axis type"
	public static final int LINEAR = 0, LOG = 1, DATE = 2, DOMAIN = 3;

	//Nombre de pas utilisés
	public static final int NBR_STEP_TYPES = 2;

	//Nombre maximum de divisions générées (au cas où un pas serait trop petit)
	public static final int MAX_NBR_DIV = 200;

	// Facteur d'arrondi
	public static final int EXACT = 0, ROUNDED = 1;

	public static final int ACCROSS = 2;

	public Graph mGraph; //Parent Graph

	public int id; //Axis ID: 0=XX; 1=YY; 2=ZZ

	public Attrib lineAttrib; //Line attributes
	public Attrib planeAttrib;
	/**
	 * Set only when an `AXIS_USER_RANGE` entry is read.
	 */
	public boolean inverted; //Boolean for inverted axis (TRUE if org>end)

	public class Range {
		public float org, end; //Demi-axe: Valeurs d'origine et d'extrémité
		public float[] step = new float[2]; //User-defined steps: 0=primary; 1=secondary
		/**
		 * Upper bounds on the division count handed to `optimalStep` when a step is not imposed:
		 * index 0 for primary, 1 for secondary.
		 */
		public int[] nbrDivMax = new int[2];
	}

	/**
	 * Active range used by `Div`, `getXY`, `priStep` and `secStep`; it stays null until
	 * `AXIS_USER_RANGE` is read, and `draw` then falls back to `ranges[2]`.
	 */
	public Range range; //Sélection des valeurs d'origine et d'extrémité

	/**
	 * Index 2 is the user range written by `read`, `setOrg` and `setEnd`; the step fields of index
	 * 0 carry the maximum division counts read from `AXIS_USER_RANGE`.
	 */
	public Range[] ranges;

	public class Flag {
		/**
		 * Step entries below `IMPOSED` make `Div` and `secStep` compute the step with
		 * `optimalStep` instead of using the configured one.
		 */
		public int[] step = new int[2];
		public int org, end, distor, length;
	}

	public Flag flag;

	public int type; //Type d'axe: LINEAR, LOG, DATE ou DOMAIN
	public int position;

	public float distorX, lengthX; //Distorsion et longueur de la partie linéaire en X

	public class Tick {
		public int orientation; //Orientation du trait: 0=INSIDE, 1=OUTSIDE, 2=BOTH, 3=NONE
		public float length; //Longueur du trait
		public Attrib attrib = new Attrib();
	}

	public Tick[] ticks;

	public class Grid {
		public boolean visible;
		public Attrib attrib = new Attrib();
	}

	public Grid[] grids;

	public class Title {
		public int position;
		public Attrib attrib = new Attrib();
		public String text;
		public RectF rect = new RectF();
		public PointF pos = new PointF();
	}

	public Title title;

	public class Label {
		public int position;
		public boolean excludeOrg, excludeEnd; //Exclude the label at origin, at end
		public int period;
		public String format = "99";
		public Attrib attrib = new Attrib();
	}

	public Label label;

	/**
	 * Builds the sorted list of primary division values for the active `range`, reading the outer
	 * `flag`, `type` and `range` fields.
	 */
	public class Div {
		public float[] divisions; //Coordonnées réelles de divisions
		public int nbr; //Nombre de divisions
		public Div(float step) {
			int i = 0;
			// Division values are generated from low to high even when the axis is inverted.
			float org = Math.min(range.org, range.end);
			float end = Math.max(range.org, range.end);
			float step2 = step;
			// The `step` argument is kept only when the primary step is `IMPOSED`; otherwise the
			// range is split into at most `nbrDivMax[0]` rounded steps.
			if(flag.step[0] < IMPOSED) step2 = optimalStep(org,end,range.nbrDivMax[0]);
			if(type == LINEAR && step2 > 0) {
				// Count of step multiples covering [org, end], plus the one below org where filling
				// starts. With org=0, end=100 and step 20 this is 7. Filling below stops early if the
				// array is full, so nbr is reset to the count actually stored.
				nbr = (int)Math.ceil(end/step2) - (int)Math.floor(org/step2) + 2;
			} else if(type == LOG) {
				// Counts decades: org=1, end=1000 gives ceil(3)-floor(0)+1 = 4 slots.
				nbr = (int)Math.ceil(Math.log10(end)) - (int)Math.floor(Math.log10(org)) + 1;
			} else {
				// DATE, DOMAIN and a non-positive linear step get three slots; DATE has no fill
				// loop below, so its three entries remain 0.
				nbr = 3;
			}
			// Caps the array at 200 entries and recomputes the step for 200 divisions so the fill
			// covers more of the range.
			if(nbr > MAX_NBR_DIV) {
				nbr = MAX_NBR_DIV;
				step2 = optimalStep(MAX_NBR_DIV);
			}
			divisions = new float[nbr];
			if(type == LINEAR || type == DOMAIN) {
				// Starts one step below the step multiple at or under org; the 1.01 factor keeps
				// an org lying on a multiple from truncating one step too low through float error.
				// With org=40 and step=20 this gives 2.02 → 2 → 20.
				float n = (long) (org * 1.01 / (double) (step2)) * step2 - step2;
				// The 0.99-step margin lets the last division land on or just past end: with
				// end=100 and step=20, 100 is kept and 120 is not.
				while(n < end + step2 * 0.99) {
					divisions[i++] = n;
					if(i == divisions.length) break;
					n += step2;
				}
				nbr = i;
			} else if(type == LOG) {
				// Starts at the power of ten at or below org. With org=1 and end=1000 the loop
				// stores 1, 10, 100 and 1000 before o reaches 10000.
				float o = (float) Math.pow(10., (float) (long) (Math.floor(Math.log10(org * 1.01))));
				while(o < end * 9.99) {
					divisions[i++] = o;
					if(i == divisions.length) break;
					o *= 10.f;
				}
				nbr = i;
			}
		}
	}

	/**
	 * Only `divs[0]` is ever assigned, and only by `draw`.
	 */
	public Div[] divs;

	/**
	 * Allocates the sub-objects only; values come from `init` and `read`, and `divs` entries stay
	 * null until `draw`.
	 */
	public Axis(Graph parent, int axisID) {
		mGraph = parent;
		id = axisID;
		lineAttrib = new Attrib();
		planeAttrib = new Attrib();
		flag = new Flag();
		int i;
		ranges = new Range[NBR_RANGE_TYPES];
		for(i = 0; i < NBR_RANGE_TYPES; i++)
			ranges[i] = new Range();
		ticks = new Tick[2];
		for(i = 0; i < 2; i++)
			ticks[i] = new Tick();
		label = new Label();
		grids = new Grid[2];
		for(i = 0; i < 2; i++)
			grids[i] = new Grid();
		divs = new Div[2];
		title = new Title();
	}
	
	/**
	 * Sets both org/end and both step flags to `IMPOSED` so `Div` uses the configured steps as
	 * given. The Y axis ends at the page's total boring depth with steps 1 and 0.2; the other axes
	 * span 0 to 100 with steps 20 and 5. The `range` field is left untouched.
	 */
	public void init() {
		int i;
		flag.org = flag.end = IMPOSED;
		flag.step[0] = flag.step[1] = IMPOSED;
		flag.distor = flag.length = 0;
		for(i = 0; i < NBR_RANGE_TYPES; i++) {
			ranges[i].org = 0.f;
			if(id == YY) {
				ranges[i].end = mGraph.getPage().boring.totalDepth;
			} else {
				ranges[i].end = 100.f;
			}
			ranges[i].step[PRI] = 20.f;
			ranges[i].step[SEC] = 5.f;
			if(id == YY) {
				ranges[i].step[PRI] = 1.f;
				ranges[i].step[SEC] = 0.2f;
			}
		}
		for(i = 0; i < 2; i++)
			ticks[i].length = (i == PRI ? 2 : 1);
		for(i = 0; i < 2; i++)
			grids[i].visible = (i == PRI);
		label.position = OUTSIDE;
		label.period = 1;
		title.position = OUTSIDE;
	}

	/**
	 * Matches the key as a whole-string regex and parses `val` for that field; a malformed number
	 * throws `NumberFormatException`. Splitting on whitespace can produce a leading empty token,
	 * which the loops skip.
	 */
	public void read(String key, int layer, String val) {
		int v;
		int i, j;
		String[] splitString = val.split("\\s+");

		if(key.matches("AXIS_TYPE")) {

			type = Integer.valueOf(val);

		} else if(key.matches("AXIS_POSITION")) {

			position = Integer.valueOf(val);

		} else if(key.matches("AXIS_USER_RANGE")) {

			// Tokens are positional: org, end, primary step, secondary step, then two counts
			// stored in `ranges[0]`; tokens past the sixth are ignored.
			v = 0;
			for(String str : splitString) {
				if(str == null || str.isEmpty()) {
					continue;
				}
				if(v == 0)
					ranges[2].org = Float.valueOf(str);
				else if(v == 1)
					ranges[2].end = Float.valueOf(str);
				else if(v == 2)
					ranges[2].step[PRI] = Float.valueOf(str);
				else if(v == 3)
					ranges[2].step[SEC] = Float.valueOf(str);
				else if(v == 4)
					ranges[0].step[PRI] = Float.valueOf(str);
				else if(v == 5)
					ranges[0].step[SEC] = Float.valueOf(str);
				v++;
			}
			inverted = (ranges[2].org > ranges[2].end);
			// The fifth and sixth tokens become division caps: "0 100 20 5 5 4" gives `nbrDivMax`
			// {5, 4}.
			ranges[2].nbrDivMax[PRI] = (int) ranges[0].step[PRI];
			ranges[2].nbrDivMax[SEC] = (int) ranges[0].step[SEC];
			range = ranges[2];

		} else if(key.matches("AXIS_DISTOR_X")) {

			distorX = Float.valueOf(val);

		} else if(key.matches("AXIS_LENGTH_X")) {

			lengthX = Float.valueOf(val);

		} else if(key.matches("AXIS_FLAG")) {

			// Tokens 4 and 5 are counted but not stored; tokens 6 and 7 set the distortion and
			// length flags.
			v = 0;
			for(String str : splitString) {
				if(str == null || str.isEmpty()) {
					continue;
				}
				if(v == 0)
					flag.org = Integer.valueOf(str);
				else if(v == 1)
					flag.end = Integer.valueOf(str);
				else if(v == 2)
					flag.step[PRI] = Integer.valueOf(str);
				else if(v == 3)
					flag.step[SEC] = Integer.valueOf(str);
				else if(v == 6)
					flag.distor = Integer.valueOf(str);
				else if(v == 7)
					flag.length = Integer.valueOf(str);
				v++;
			}

		} else if(key.matches("AXIS_CTOOLS")) {

			planeAttrib.ctools.read(layer, val);

		} else if(key.matches("AXIS_CPEN")) {

			lineAttrib.ctools.pen.read(val);

		} else if(key.matches("AXIS_LINE_OFFSET")) {

			// Millimetres are converted to pixels; the X axis offset moves its lines vertically,
			// the Y axis offset horizontally, and Z is ignored.
			if(id == XX)
				lineAttrib.font.offset.y = Float.valueOf(val)*Info.pixPerMM;
			else if(id == YY)
				lineAttrib.font.offset.x = Float.valueOf(val)*Info.pixPerMM;

		} else if(key.matches("AXIS_TITLE_TEXT")) {

			title.text = val;

		} else if(key.matches("AXIS_TITLE_POSITION")) {

			title.position = Integer.valueOf(val);

		} else if(key.matches("AXIS_TITLE_ATTRIBUTES")) {

			title.attrib.read(layer, val);

		} else if(key.matches("AXIS_LABEL_FORMAT")) {

			label.format = val;

		} else if(key.matches("AXIS_LABEL_POSITION")) {

			label.position = Integer.valueOf(val);

		} else if(key.matches("AXIS_LABEL_ATTRIBUTES")) {

			label.attrib.read(layer, val);

		} else if(key.matches("AXIS_LABEL_PERIOD")) {

			label.period = Integer.valueOf(val);

		} else if(key.matches("AXIS_LABEL_EXCLUDE")) {

			v = 0;
			for(String s : splitString) {
				if(s == null || s.isEmpty()) {
					continue;
				}
				if(v == 0)
					label.excludeOrg = Util.toBoolean(s);
				else if(v == 1)
					label.excludeEnd = Util.toBoolean(s);
				v++;
			}

		} else if(key.matches("AXIS_GRID_VISIBLE")) {

			v = 0;
			for(String vs : splitString) {
				if(vs == null || vs.isEmpty()) {
					continue;
				}
				if(v == 0)
					grids[PRI].visible = Util.toBoolean(vs);
				else if(v == 1)
					grids[SEC].visible = Util.toBoolean(vs);
				v++;
			}

		} else if(key.matches("AXIS_GRID_CPEN")) {

			// The first brace group sets the primary pen and the last sets the secondary pen, so
			// "{a} {b}" splits them, while a single "{a}" applies to both.
			i = val.indexOf("{");
			j = val.indexOf("}");
			if(i > -1 && j > i)
				grids[PRI].attrib.ctools.pen.read(val.substring(i+1, j));
			i = val.lastIndexOf("{");
			j = val.lastIndexOf("}");
			if(i > -1 && j > i)
				grids[SEC].attrib.ctools.pen.read(val.substring(i+1, j));

		} else if(key.matches("AXIS_TICK_LENGTH")) {

			// Each call resets primary length to 2, secondary length to 1 and secondary
			// orientation to `INSIDE` before reading brace groups, so a group left out reverts to
			// its default.
			ticks[PRI].length = 2;
			i = val.indexOf("{");
			j = val.indexOf("}");
			if(i > -1 && j > i)
				ticks[PRI].length = Float.valueOf(val.substring(i+1, j));
			ticks[SEC].length = 1;
			ticks[SEC].orientation = INSIDE;
			i = val.lastIndexOf("{");
			j = val.lastIndexOf("}");
			if(i > -1 && j > i)
				ticks[SEC].length = Float.valueOf(val.substring(i+1, j));

		} else if(key.matches("AXIS_TICK_ORIENTATION")) {

			// Each call resets both orientations to `INSIDE` before the brace groups are read.
			ticks[PRI].orientation = INSIDE;
			i = val.indexOf("{");
			j = val.indexOf("}");
			if(i > -1 && j > i)
				ticks[PRI].orientation = Integer.valueOf(val.substring(i+1, j));
			ticks[SEC].orientation = INSIDE;
			i = val.lastIndexOf("{");
			j = val.lastIndexOf("}");
			if(i > -1 && j > i)
				ticks[SEC].orientation = Integer.valueOf(val.substring(i+1, j));

		} else if(key.matches("AXIS_TICK_CPEN")) {

			i = val.indexOf("{");
			j = val.indexOf("}");
			if(i > -1 && j > i)
				ticks[PRI].attrib.ctools.pen.read(val.substring(i+1, j));
			i = val.lastIndexOf("{");
			j = val.lastIndexOf("}");
			if(i > -1 && j > i)
				ticks[SEC].attrib.ctools.pen.read(val.substring(i+1, j));

		}
	}

	public Graph getGraph() {
		return mGraph;
	}

	public int getId() {
		return id;
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setOrg(float val) {
		ranges[2].org = val;
	}

	public void setEnd(float val) {
		ranges[2].end = val;
	}

	/**
	 * LOG spacing is one decade. LINEAR uses the gap between the first two generated divisions,
	 * which differs from `range.step[PRI]` when the step was computed or capped. Needs `divs[0]`
	 * already built by `draw`.
	 */
	private float priStep() {
		float step;
		step = range.step[PRI];
		if(type == LOG)
			step = 1.f;
		else if(type == LINEAR && divs[0].divisions.length > 1)
			step = divs[0].divisions[1] - divs[0].divisions[0];
		return step;
	}

	/**
	 * For LOG, the secondary step is clamped to 0.1–1 because it is used as a multiplier. For
	 * LINEAR, more than ten secondaries per primary triggers a recompute for five. Example: pri=20
	 * and sec=1 gives n=20, and `optimalStep(0,20,5)` rounds 4 up to 5.
	 */
	private float secStep(float step) {
		float sec = range.step[SEC];
		if(type == LOG) {
			sec = Math.max(0.1f, Math.min(sec, 1f));
		} else if(type == LINEAR) {
			if(flag.step[SEC] < IMPOSED)
				sec = optimalStep(0, step, range.nbrDivMax[SEC]);
			int n = 5;
			if(sec > 0)
				n = (int) Math.ceil(step / sec);
			if(n > 10)
				sec = optimalStep(0, step, 5);
		}
		return sec;
	}

	/**
	 * Renders only when a grid, axis line, label row or title is enabled. Label and title
	 * attributes are copied so alignment defaults never alter the configured ones, and the page
	 * clip is undone by the final restore.
	 */
	public void draw(Canvas canvas) {
		float x, x1, y, y1, x0, y0, step;
		float[] t0, t1; // Extrémités des traits: 0=principal; 1=secondaire
		float pri, sec, sec2, orgde;
		String s;
		int i, j;

		if((grids[PRI].visible && grids[PRI].attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) || (grids[SEC].visible && grids[SEC].attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) ||
					 (position != NONE) || (label.position != NONE) || (title.position != NONE)) {

			Attrib labelAttrib = new Attrib(label.attrib);
			Attrib titleAttrib = new Attrib(title.attrib);
			canvas.save();
			canvas.clipRect(mGraph.getPage().rect);

			if(range == null)
				range = ranges[2];

			if(id == XX) {
				// Axe des X
				orgde = mGraph.rect.top;

				divs[0] = new Div(range.step[0]);

				t0 = new float[2];
				t1 = new float[2];

				pri = priStep();
				sec = secStep(pri);

				// Dessin des grilles
				if(grids[PRI].visible && grids[PRI].attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) {
					i = 0;
					// Each primary grid line is followed by up to nine secondary lines in the
					// interval after it.
					for(float pri2 : divs[0].divisions) {
						if(i > divs[0].nbr) break;
						x = getXY(pri2);
						// Test pour ne pas dessiner à l'extérieur du graphe
						if(x >= mGraph.rect.left && x <= mGraph.rect.right) {
							Draw.drawLine(canvas, x, mGraph.rect.top, x, mGraph.rect.bottom, grids[PRI].attrib);
							i++;
						}
						// Traits secondaires
						if(grids[SEC].visible && grids[SEC].attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) {
							for(j=1; j<10; j++) {
								// LINEAR steps by adding sec: with pri2=20, pri=20 and sec=5 it
								// draws 25, 30 and 35, then 40 breaks. LOG with sec=0.1 yields
								// pri2*j, so pri2=10 gives 10 through 90.
								if(type == LINEAR)
									step = pri2 + j * sec;
								else
									step = pri2 * j * 10.f * sec;
								//s'il est hors axes, SORTIE
								if((type == LINEAR && step >= (pri2 + pri)) || (type == LOG && step >= (pri2*10.f))) break;
								x1 = getXY(step);
								if(x1 >= mGraph.rect.left && x1 <= mGraph.rect.right) {
									Draw.drawLine(canvas, x1, mGraph.rect.top, x1, mGraph.rect.bottom, grids[SEC].attrib);
								}
							}
						}
					}
				}

				// Dessin de la ligne d'axes
				for(j = 0; j < 2; j++) { // 0=haut; 1=bas
					// y0 ordonnée de départ
					y0 = mGraph.rect.top + j*mGraph.rect.height() + lineAttrib.font.offset.y * (j == 0 ? -1 : 1);
					// On the X axis, `OUTSIDE` selects the top edge, `INSIDE` the bottom and
					// `BOTH` both.
					if(j==0 && position == OUTSIDE || j==1 && position == INSIDE || position == BOTH)
						Draw.drawLine(canvas, mGraph.rect.left, y0, mGraph.rect.right, y0, lineAttrib);

					// Dessin des labels
					if(j==0 && label.position == OUTSIDE || j==1 && label.position == INSIDE || label.position == BOTH) {
						// Positionne l'alignement horizontal par défaut
						if(label.attrib.font.align.hor == Attrib.NONE)
							labelAttrib.font.align.hor = Attrib.CENTER;
						// Vertical alignment defaults to 3 on the top edge and 1 on the bottom
						// when unset, or when the label has neither a vertical offset nor an
						// angle.
						if(label.attrib.font.align.ver == Attrib.NONE || (label.attrib.font.offset.y == 0.F && label.attrib.font.angle == 0.F))
							labelAttrib.font.align.ver = (j==0 ? 3 : 1);

						// Extrémités des traits selon leur orientation
						for(i = 0; i <= 1; i++) {
							// t0/t1 are tick end points for primary (0) and secondary (1). The
							// edge sign makes `INSIDE` extend into the plot, `OUTSIDE` away from
							// it, and `BOTH` half each way, with lengths in millimetres.
							t1[i] = y0;
							t0[i] = y0;
							if(ticks[i].orientation == INSIDE)
								t0[i] -= ticks[i].length * (j == 0 ? -1 : 1) * Info.pixPerMM;
							else if(ticks[i].orientation == OUTSIDE)
								t1[i] += ticks[i].length * (j == 0 ? -1 : 1) * Info.pixPerMM;
							else if(ticks[i].orientation == BOTH) {
								t0[i] -= ticks[i].length * (j == 0 ? -1 : 1) * Info.pixPerMM / 2;
								t1[i] += ticks[i].length * (j == 0 ? -1 : 1) * Info.pixPerMM / 2;
							}
						}
						// Without an explicit offset, labels sit beyond the outer end of the
						// primary tick plus extra interline spacing; otherwise the offset is
						// negated on the top edge so it points away from the plot.
						if(label.attrib.font.offset.y == 0.F)
							y0 = t1[0] + (j==0 ? -1 : 1) * labelAttrib.font.height * (labelAttrib.font.interline - 1);
						else
							labelAttrib.font.offset.y = label.attrib.font.offset.y*(j==0 ? -1 : 1);
						if(divs[0].divisions != null) {
							i = 0;
							for(float pri2 : divs[0].divisions) {
								if(i > divs[0].nbr) break;
								x = getXY(pri2);
								if(x >= mGraph.rect.left && x <= mGraph.rect.right) {
									Draw.drawLine(canvas, x, t0[0], x, t1[0], ticks[0].attrib);
									i++;
								}
								//Secondary ticks
								if(ticks[1].orientation != NONE && ticks[1].length > 0.01 && ticks[1].attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) {
									for(int k=1; k<10; k++) {
										if(type == LINEAR)
											step = pri2 + k * sec;
										else
											step = pri2 * k * 10.f * sec;
										if((type == LINEAR && step >= (pri2 + pri)) || (type == LOG && step >= (pri2*10.f))) break;
										x1 = getXY(step);
										//Test pour ne pas dessiner hors graphe
										if(x1 < mGraph.rect.left || x1 > mGraph.rect.right) continue;
										Draw.drawLine(canvas, x1, t0[1], x1, t1[1], ticks[1].attrib);
									}
								}
								//Test pour ne pas écrire les valeurs qui ne se affichent pas bien
								if(x < mGraph.rect.left || x > mGraph.rect.right) continue;
								// The exclusion flags drop labels within 10 pixels of the left or
								// right edge.
								if((label.excludeOrg) && (x - mGraph.rect.left < 10.)) continue;
								if((label.excludeEnd) && (mGraph.rect.right - x < 10.)) continue;
								s = Util.formatNumber(labelAttrib.format, pri2);
								canvas.save();
								if (labelAttrib.font.angle != 0)
									canvas.rotate(-labelAttrib.font.angle, x, y0);
								Draw.drawText(canvas, s, x, y0, labelAttrib);
								canvas.restore();
							}
							// Moves y0 one font height further out so the title on the same edge
							// clears the labels.
							if(label.attrib.font.offset.y == 0.F)
								y0 += (j==0 ? -1 : 1) * labelAttrib.font.height;
						}
					}

					// Dessin du titre
					if(j==0 && title.position == OUTSIDE || j==1 && title.position == INSIDE || title.position == BOTH) {
						if(title.attrib.font.align.hor == Attrib.NONE)
							titleAttrib.font.align.hor = Attrib.CENTER;
						if(title.attrib.font.align.ver == Attrib.NONE ||
						   title.attrib.font.offset.x == 0.F && title.attrib.font.offset.y == 0.F)
							titleAttrib.font.align.ver = (j==0 ? 3 : 1);
						// Adds interline spacing only when no explicit vertical offset is set.
						if(title.attrib.font.offset.y == 0.F)
							y0 += (j==0 ? -1 : 1) * titleAttrib.font.height*(titleAttrib.font.interline - 1);
						Draw.drawText(canvas, title.text, mGraph.rect.centerX(), y0, titleAttrib);
					}
				}
			} else if(id == YY) {
				//Y axis
				orgde = mGraph.rect.left;

				divs[0] = new Div(range.step[0]);

				t0 = new float[2];
				t1 = new float[2];

				pri = priStep();
				secStep(pri);

				//Draw grids
				if(grids[PRI].visible && grids[PRI].attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) {
					i = 0;
					for(float pri2 : divs[0].divisions) {
						if(i > divs[0].nbr) break;
						// The Y mapping puts `range.end` at the top and `range.org` at the bottom.
						y = getXY(pri2);
						//Test in order to avoid been drawn outside the graphic
						if(y >= mGraph.rect.top && y <= mGraph.rect.bottom) {
							Draw.drawLine(canvas, mGraph.rect.left, y, mGraph.rect.right, y, grids[PRI].attrib);
							i++;
						}
						//secondary lines
						if(grids[SEC].visible && grids[SEC].attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) {
							// The secondary step is recomputed for each primary division from the
							// primary spacing.
							sec2 = secStep(pri);
							for(j=1; j<10; j++) {
								if(type == LINEAR)
									step = pri2 + j * sec2;
								else
									step = pri2 * j * 10.f * sec2;
								//If outside the axis, skip
								if((type == LINEAR && step >= (pri2 + pri)) || (type == LOG && step >= (pri2*10.f))) break;
								y1 = getXY(step);
								if(y1 < mGraph.rect.top || y1 > mGraph.rect.bottom) continue;
								Draw.drawLine(canvas, mGraph.rect.left, y1, mGraph.rect.right, y1, grids[SEC].attrib);
							}
						}
					}
				}

				//Draw the axis line
				String vs = "";
				for(j = 0; j < 2; j++) { //2 axes: 0=left; 1=right
					//define axis to plot
					x0 = mGraph.rect.left + j*mGraph.rect.width() + lineAttrib.font.offset.x * (j == 0 ? -1 : 1);
					if(j==0 && position == INSIDE || j==1 && position == OUTSIDE || position == BOTH)
						Draw.drawLine(canvas, x0, mGraph.rect.top, x0, mGraph.rect.bottom, lineAttrib);
					//Draw labels
					if(j==0 && label.position == INSIDE || j==1 && label.position == OUTSIDE || label.position == BOTH) {
						//Positionne l'alignement par défaut
						if(label.attrib.font.align.hor == Attrib.NONE)
							labelAttrib.font.align.hor = (j==0 ? 3 : 1);
						if(label.attrib.font.align.ver == Attrib.NONE)
							labelAttrib.font.align.ver = Attrib.MIDDLE;
						//shift labels
						for(i = 0; i <= 1; i++) {
							t1[i] = x0;
							t0[i] = x0;
							if(ticks[i].orientation == INSIDE)
								t0[i] -= ticks[i].length * (j == 0 ? -1 : 1) * Info.pixPerMM;
							else if(ticks[i].orientation == OUTSIDE)
								t1[i] += ticks[i].length * (j == 0 ? -1 : 1) * Info.pixPerMM;
							else if(ticks[i].orientation == BOTH) {
								t0[i] -= ticks[i].length * (j == 0 ? -1 : 1) * Info.pixPerMM / 2;
								t1[i] += ticks[i].length * (j == 0 ? -1 : 1) * Info.pixPerMM / 2;
							}
						}
						// Without an explicit horizontal offset, labels sit half a font height
						// beyond the outer primary tick end.
						if(label.attrib.font.offset.x == 0.F)
							x0 = t1[0] + (j==0 ? -1 : 1) * labelAttrib.font.height / 2;
						else
							labelAttrib.font.offset.x = label.attrib.font.offset.x*(j==0 ? -1 : 1);
						if(divs[0].divisions != null) {
							i = 0;
							for(float pri2 : divs[0].divisions) {
								if(i > divs[0].nbr) break;
								y = getXY(pri2);
								if(y >= mGraph.rect.top && y <= mGraph.rect.bottom) {
									Draw.drawLine(canvas, t0[0], y, t1[0], y, ticks[0].attrib);
									i++;
								}
								// secondary ticks
								if(ticks[1].orientation != NONE && ticks[1].length > 0.01 && ticks[1].attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) {
									sec2 = secStep(pri);
									for(int k=1; k<10; k++) {
										if(type == LINEAR)
											step = pri2 + k * sec2;
										else
											step = pri2 * k * 10.f * sec2;
										if((type == LINEAR && step >= (pri2 + pri)) || (type == LOG && step >= (pri2*10.f))) break;
										y1 = getXY(step);
										//Test pour ne pas dessiner hors graphe
										if(y1 < mGraph.rect.top || y1 > mGraph.rect.bottom) continue;
										Draw.drawLine(canvas, t0[1], y1, t1[1], y1, ticks[1].attrib);
									}
								}
								//Test pour ne pas écrire les valeurs qui se affichent pas bien
								if(y < mGraph.rect.top || y > mGraph.rect.bottom) continue;
								// Origin exclusion tests the bottom edge and end exclusion the
								// top, because `getXY` puts org at the bottom.
								if((label.excludeOrg) && (mGraph.rect.bottom - y < 10.)) continue;
								if((label.excludeEnd) && (y - mGraph.rect.top < 10.)) continue;
								vs  = Util.formatNumber(labelAttrib.format, pri2);
								canvas.save();
								canvas.rotate(-labelAttrib.font.angle, x0, y);
								Draw.drawText(canvas, vs, x0, y, labelAttrib);
								canvas.restore();
							}
							// Moves x0 out by a width estimated from the last label's length: a
							// 3-character label with font height 10 gives 10*(1.5+0.5) = 20
							// pixels.
							if(label.attrib.font.offset.x == 0.F)
								x0 += (j==0 ? -1 : 1) * labelAttrib.font.height * (vs.length()*0.5 + 0.5);
						}
					}
					if(j==0 && title.position == INSIDE || j==1 && title.position == OUTSIDE || title.position == BOTH) {
						//Positionne l'alignement par défaut
						if(title.attrib.font.align.hor == Attrib.NONE)
							titleAttrib.font.align.hor = Attrib.CENTER;
						if(title.attrib.font.align.ver == Attrib.NONE ||
						   title.attrib.font.offset.x == 0.F && title.attrib.font.offset.y == 0.F)
							titleAttrib.font.align.ver = (j==0 ? 3 : 1);
						if(title.attrib.font.offset.x == 0.F)
							x0 += (j==0 ? -1 : 1) * titleAttrib.font.height * (titleAttrib.font.interline - 1);

						canvas.save();
						// Rotating -90 degrees around the vertical centre makes the title run
						// along the axis.
						canvas.rotate(-90, x0, mGraph.rect.centerY());
						Draw.drawText(canvas, title.text, x0, mGraph.rect.centerY(), titleAttrib);
						canvas.restore();
					}
				}
			}
			canvas.restore();
		}
	}

	/**
	 * Maps an axis value to a pixel coordinate: x from left to right for the X axis, y from top to
	 * bottom for the Y axis. LINEAR example: org=0, end=100, left=50, width=200 and v=25 give 100.
	 * LOG uses the ratio of logarithms, so org and end must be positive. Other types return 1, and
	 * a LINEAR Z axis returns 0.
	 */
	public float getXY(float v) {
		float x = (type == LINEAR ? 0 : 1);
		if(id == XX) {

			if(type == LINEAR) x = mGraph.rect.left + ((v-range.org) / (range.end-range.org)) * mGraph.rect.width();
			else if(type == LOG) x = mGraph.rect.left + mGraph.rect.width() *
										 (float)(Math.log10(v/range.org) / Math.log10(range.end/range.org));

		} else if(id == YY) {

			if(type == LINEAR) x = mGraph.rect.top + ((v-range.end) / (range.org-range.end)) * mGraph.rect.height();
			else if(type == LOG) x = mGraph.rect.top + mGraph.rect.height() *
										 (float)(Math.log10(v/range.end) / Math.log10(range.org/range.end));

		}

		return x;
	}

	//Calcule l'incrément optimal pour une plage donnée
	public float optimalStep(float org, float end, int n) {
		int i;
		float numbers[] = new float[] {1, 2, 5, 10};
		float dif, step, order;

		if(n <= 0)
			n = 5;

		if(org == end)
			end = 2 * org + 1;

		if(type == LINEAR || type == DOMAIN) {

			step = (end - org) / n;
			order = orderMagnitude(step);
			for(i = 0; i < 4; i++) {
				if(step/order < numbers[i] + 0.01) {
					step = order * numbers[i];
					break;
				}
			}
			return step;

		} else if(type == LOG) {

			return 1;

		} else if(type == DATE) {

			// A span per division above 100 becomes a rounded multiple of 365: 0..3650 with n=5
			// gives 730, then 2+1=3, rounded up to 5, giving 1825. Smaller spans choose fixed
			// steps by threshold.
			dif = (end - org) / n;
			if(dif > 100.) {
				n = (int)(dif / 365.f) + 1;
				dif = n;
				order = orderMagnitude(dif);
				for(i = 0; i < 4; i++) {
					if(dif/order < numbers[i] + 0.01) {
						n = (int) (order * numbers[i]);
						break;
					}
				} return (float)(n * 365);

			} else if(dif > 20.)

				return 31.f;

			else if(dif > 0.25)

				return 1.f;

			else if(dif > 0.0419)

				return 0.25f;

			else

				return 1.f/24.f;

		} else

			return 1.f;
	}

	/**
	 * Applies the active range low to high, whatever its direction.
	 */
	public float optimalStep(int n) {
		return optimalStep(Math.min(range.org, range.end), Math.max(range.org, range.end), n);
	}

	/**
	 * For positive val, returns the power of ten at or below val: 250 gives 100, and 0.03 gives
	 * 0.1/10 = 0.01. The ±0.001 nudges keep exact powers of ten from falling one order low through
	 * log10 rounding.
	 */
	public static float orderMagnitude(float val) {
		if(val == 0.)
			return 0.f;
		long i;
		float sign = 1;
		if(val < 0.)
			sign = -1;
		i = ((val < 1.)?((long) (Math.log10(1./val * sign) - .001)):((long) (Math.log10(val * sign) + .001)));
		float order = 1;
		for(long j = 1; j <= i; j++)
			order *= 10;
		if(val*sign < 1.)
			order = .1f / order;
		return order;
	}
}
