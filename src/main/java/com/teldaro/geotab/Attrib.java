/*
 * Holds the drawing attributes of one style (pen, brush, drawing mode and colours, font, marker,
 * pattern and a format string) and fills them from numbered text fields passed one by one to
 * read(index, param). Fields below 6 go to Ctools, 9 and 10 fill the marker and pattern settings,
 * 11 is the format, and every other index goes to Font.read, which acts only on 6, 7 and 12.
 * Integer colour codes are turned into opaque Android colours by colorFromXVT. The set methods
 * copy field by field into the receiver's own nested objects, so a copied Attrib shares no pen,
 * brush, font, offset or alignment object with its source.
 */
package com.teldaro.geotab;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

//===============================================================================================================================
public class Attrib
{
  public enum PatStyle
  {
    PAT_NONE,PAT_HOLLOW,PAT_SOLID,PAT_HORZ,PAT_VERT,PAT_FDIAG,PAT_BDIAG,PAT_CROSS,PAT_DIAGCROSS,PAT_RUBBER,PAT_SPECIAL;

    /**
     * Codes are not ordinals: for example 5 yields PAT_VERT, whose ordinal is 4, and any code
     * outside 0 to 11 yields PAT_NONE.
     */
    public static PatStyle fromInteger(int value)
    {
      switch( value )
      {
        case 0 : return PAT_NONE;
        case 1 : return PAT_HOLLOW;
        case 2 : return PAT_SOLID;
        case 3 : return PAT_HORZ;
        case 4 : return PAT_HORZ;
        case 5 : return PAT_VERT;
        case 6 : return PAT_FDIAG;
        case 7 : return PAT_BDIAG;
        case 8 : return PAT_CROSS;
        case 9 : return PAT_CROSS;
        case 10: return PAT_RUBBER;
        case 11: return PAT_SPECIAL;
      }
      return PAT_NONE;
    }
  }

  public enum PenStyle
  {
    P_SOLID, P_DOT, P_DASH;

    /**
     * Codes outside 0 to 2 fall back to P_SOLID.
     */
    public static PenStyle fromInteger(int value)
    {
      switch( value )
      {
        case 0 : return P_SOLID;
        case 1 : return P_DOT;
        case 2 : return P_DASH;
      }
      return P_SOLID;
    }
  }

  //alignment
  public class Alignment
  {
    /**
     * The defaults are LEFT horizontally and BOTTOM vertically, using the constants declared
     * further down in Attrib.
     */
    public int hor=1;
    public int ver=3;

    public Alignment()
    {
    }

    public Alignment(int h,int v)
    {
      set(h,v);
    }

    public void set(Alignment align)
    {
      hor = align.hor;
      ver = align.ver;
    }

    public void set(int h,int v)
    {
      hor = h;
      ver = v;
    }
  }

  //cbrush
  public class Cbrush
  {
    public PatStyle pat = PatStyle.PAT_SOLID;
    public int      color = 0xFFFFFFFF;

    public Cbrush()
    {
    }

    public Cbrush(Cbrush brush)
    {
      set(brush);
    }

    public void set(Cbrush brush)
    {
      pat    = brush.pat;
      color = brush.color;
    }
                           
    /**
     * Reads whitespace-separated tokens in order: pattern code, then XVT colour. Empty tokens,
     * such as the one split gives for leading spaces, are skipped, and tokens after the second are
     * ignored. For "2 255", pat becomes PAT_SOLID and color becomes 0xFF0000FF. A non-numeric
     * token throws NumberFormatException.
     */
    public void read(String s)
    {
      if( s == null ) return;

      String tab[] = s.split("\\s+");
      if( tab == null ) return;

      int index = 0;
      for(String item : tab)
      {
        if( item == null || item.isEmpty() ) continue;
        if( index == 0 ) pat = PatStyle.fromInteger(Integer.valueOf(item));
        else if( index == 1 ) color = colorFromXVT(Integer.valueOf(item));
        index++;
      }
    }
  }

  //cpen
  public class Cpen
  {
    public int       width =3;
    public PatStyle  pat = PatStyle.PAT_SOLID;
    public PenStyle  style = PenStyle.P_SOLID;
    public int       color = 0xFF000000;

    public Cpen()
    {
    }

    public Cpen(Cpen pen)
    {
      set(pen);
    }

    public void set(Cpen pen)
    {
      width  = pen.width;
      pat    = pen.pat;
      style  = pen.style;
      color = pen.color;
    }

    /**
     * Token order is width, pattern code, pen style code and XVT colour, with the same skipping of
     * empty and extra tokens as Cbrush.read; fields with no token keep their previous value.
     */
    public void read(String s)
    {
      if( s == null ) return;

      String tab[] = s.split("\\s+");
      if( tab == null ) return;

      int index = 0;
      for(String item : tab)
      {
        if( item == null || item.isEmpty() ) continue;
        if( index == 0 ) width = Integer.valueOf(item);
        else if( index == 1 ) pat = PatStyle.fromInteger(Integer.valueOf(item));
        else if( index == 2 ) style = PenStyle.fromInteger(Integer.valueOf(item));
        else if( index == 3 ) color = colorFromXVT(Integer.valueOf(item));
        index++;
      }
    }
  }

  //ctools
  public class Ctools
  {
    public Cpen     pen = new Cpen();
    public Cbrush   brush = new Cbrush();
    public int      mode;
    public int      foreColor = 0xFF000000;
    public int      backColor = 0xFFFFFFFF;
    public boolean  opaqueText;

    public Ctools()
    {
    }

    public Ctools(Ctools ctools)
    {
      set(ctools);
    }

    /**
     * Pen and brush are copied into this object's own instances, not shared.
     */
    public void set(Ctools ctools)
    {
      pen.set(ctools.pen);
      brush.set(ctools.brush);
      mode      = ctools.mode;
      foreColor = ctools.foreColor;
      backColor = ctools.backColor;
      opaqueText = ctools.opaqueText;
    }

    /**
     * Fields 0 to 5 form one braced record. The "{" that opens field 0 and the "}" that closes
     * field 5 are cut off before parsing. A "}" at the very first character of field 5 stays in
     * place, because only positions above 0 are cut there.
     */
    public void read(int index,String param)
    {
      if( param == null ) return;

      if( index == 0 )
      {
        int x1 = param.indexOf("{");
        int x2 = param.length();
        if( x1 >= 0 && x2 > x1 ) param = param.substring(x1+1,x2);
      }
      else if( index == 5 )
      {
        int x1 = param.indexOf("}");
        if( x1 > 0 ) param = param.substring(0,x1);
      }

           // Fields 2 to 4 are parsed whole with Integer.valueOf, so any surrounding whitespace
           // makes them throw NumberFormatException.
           if( index== 0 ) pen.read(param);
      else if( index== 1 ) brush.read(param);
      else if( index== 2 ) mode = Integer.valueOf(param);
      else if( index== 3 ) foreColor = colorFromXVT(Integer.valueOf(param));
      else if( index== 4 ) backColor = colorFromXVT(Integer.valueOf(param));
      else if( index== 5 ) opaqueText = Util.toBoolean(param);
    }
  }

  //font
  public class Font
  {
    public String       family="";
    public int          style=Typeface.NORMAL;
    public int          size=8;
    public float        height=2;
    public PointF       offset = new PointF();
    public Alignment    align = new Alignment();
    public float        interline=1;
    public boolean      hide;
    public float        angle;

    public Font()
    {
    }

    /**
     * Alignment is replaced before set, and set copies every field into it and into offset by
     * value, so the new font shares no mutable object with the source.
     */
    public Font(Font font)
    {
      align = new Alignment(font.align.hor,font.align.ver);
      set(font);
      family = font.family;
    }

    public void set(Font font)
    {
      family    = font.family;
      style     = font.style;
      size      = font.size;
      height    = font.height;
      align.set(font.align.hor,font.align.ver);
      offset.set(font.offset);
      interline = font.interline;
      hide      = font.hide;
      angle     = font.angle;
    }

    public void read(int index,String param)
    {
      if( param == null ) return;

      // Here a "}" at position 0 is also cut, leaving an empty string that becomes the DEFAULT
      // family below.
      if( index == 12 )
      {
        int x1 = param.indexOf("}");
        if( x1 >= 0 ) param = param.substring(0,x1);
      }

      String tab[] = param.split("\\s+");
      if( tab == null ) return;

      int ind = 0;

           // Field 6 token order: family (upper-cased), then style, size, height scaled by
           // Info.pixPerMM, and the hide flag.
           if( index == 6 )
           {
             for(String item : tab)
             {
               if( item == null || item.isEmpty() ) continue;
               if( ind ==0 ) family = item.toUpperCase();
               else if( ind ==1 ) style    = Integer.valueOf(item);
               else if( ind ==2 ) size     = Integer.valueOf(item);
               else if( ind ==3 ) height = Float.valueOf(item)*Info.pixPerMM;
               else if( ind ==4 ) hide = Util.toBoolean(item);
               ind++;
             }
           }
      else if( index == 7 )
      {
               for(String item : tab)
               {
                 if( item == null || item.isEmpty() ) continue;
                 // Field 7 lists the y offset before the x offset, both scaled by Info.pixPerMM,
                 // then horizontal and vertical alignment, angle and interline spacing. The
                 // vertical code swaps TOP and BOTTOM, while MIDDLE stays 2.
                 if( ind ==0 ) offset.y = Float.valueOf(item)*Info.pixPerMM;
                 else if( ind ==1 ) offset.x = Float.valueOf(item)*Info.pixPerMM;
            else if( ind ==2 ){ align.hor = Integer.valueOf(item); }
            else if( ind ==3 ){ align.ver = Integer.valueOf(item);
                                //vertical alignment is stored upside down
                                if( align.ver == Attrib.TOP ) align.ver = Attrib.BOTTOM;
                                else if( align.ver == Attrib.BOTTOM ) align.ver = Attrib.TOP;
                              }
            else if( ind ==4 ) angle    = Float.valueOf(item);
            else if( ind ==5 ) interline= Float.valueOf(item);
                 ind++;
               }
             }
      else if( index == 12 )
      {
               // Unlike field 6, the family from field 12 keeps its original case and is taken
               // whole rather than token by token.
               if( param.isEmpty() ) family="DEFAULT";
               else family = param;
      }
    }
  }

//---------------------------------------------------------------------------------------------------------------------------------------------------
  public final static int NONE   = 0;
  public final static int LEFT   = 1;
  public final static int CENTER = 2;
  public final static int RIGHT  = 3;

  /**
   * Vertical codes reuse the horizontal numbers, so TOP equals LEFT and BOTTOM equals RIGHT; which
   * meaning applies depends on the field being read.
   */
  public final static int TOP    = 1;
  public final static int MIDDLE = 2;
  public final static int BOTTOM = 3;

  public String      format="";
  public Ctools      ctools = new Ctools();
  public Font        font   = new Font();
  public int         markerId;
  public int         patternId;
  public int         markerColor=0xFF000000;
  public int         patternColor=0xFF000000;
  public int         markerPeriod=1;
  public float       markerSize=2;
  public float       markerAngle=0;
  
//---------------------------------------------------------------------------------------------------------------------------------------------------
  public Attrib()
  {
  }

//---------------------------------------------------------------------------------------------------------------------------------------------------
  public Attrib(Attrib attrib)
  {
    set(attrib); 
  }

//---------------------------------------------------------------------------------------------------------------------------------------------------
  public void set(Attrib attrib)
  {
    // Ctools and Font copy into the receiver's existing objects, which keeps each Attrib's nested
    // objects separate.
    ctools.set(attrib.ctools);
    font.set(attrib.font);
    format         = attrib.format;
    markerId       = attrib.markerId;
    patternId      = attrib.patternId;
    markerColor    = attrib.markerColor;
    patternColor   = attrib.patternColor;
    markerPeriod   = attrib.markerPeriod;
    markerSize     = attrib.markerSize;
    markerAngle    = attrib.markerAngle;
  }

//---------------------------------------------------------------------------------------------------------------------------------------------------
  public void read(int index,String param)
  {
    if( param == null ) return;

    // Negative indexes also reach Ctools.read, which ignores them; index 8 and indexes above 12
    // reach Font.read and change nothing.
    if( index < 6 ) ctools.read(index,param);
    else if( index >= 9 && index <= 11 )
    {
      String tab[] = param.split("\\s+");
      if( tab == null ) return;

      int ind = 0;
           if( index == 9 ) //marker
           {
             for(String item : tab)
             {
               if( item == null || item.isEmpty() ) continue;
                    // Marker token order: id, period, size, angle, colour.
                    if( ind ==0 ) markerId  = Integer.valueOf(item);
               else if( ind ==1 ) markerPeriod = Integer.valueOf(item);
               else if( ind ==2 ) markerSize = Float.valueOf(item);
               else if( ind ==3 ) markerAngle = Float.valueOf(item);
               else if( ind ==4 ) markerColor = Integer.valueOf(item) == 0 ? Color.WHITE:colorFromXVT(Integer.valueOf(item));
               ind++;
             }
           }
      else if( index == 10 ) //pattern
           {
             for(String item : tab)
             {
               if( item == null || item.isEmpty() ) continue;
                    if( ind ==0 ) patternId  = Integer.valueOf(item);
               else if( ind ==1 ) patternColor = Integer.valueOf(item) == 0 ? Color.WHITE:colorFromXVT(Integer.valueOf(item));
               ind++;
             }
           }
      else if( index == 11 ) format = param;
    }
    else font.read(index,param);
  }

//---------------------------------------------------------------------------------------------------------------------------------------------------
  //converts an XVT color value to an opaque Android color
  public static int colorFromXVT(int colorXVT)
  {
    // Keeps the low 24 bits as red, green and blue and forces alpha to 255: 0x00102030 becomes
    // 0xFF102030.
    return Color.rgb(Color.red(colorXVT),Color.green(colorXVT),Color.blue(colorXVT));
  }

//---------------------------------------------------------------------------------------------------------------------------------------------------
  public static long colorToXVT(int colorRGB)
  {
    // Masks off the alpha byte and returns the remaining 24-bit value as a long: 0xFF123456
    // becomes 0x123456, which is 1193046.
    return Long.valueOf(Long.parseLong(String.format("%06X",colorRGB &0xFFFFFF),16));
  }

//---------------------------------------------------------------------------------------------------------------------------------------------------
  public static Paint.Align alignFromAH(int align)
  {
    // NONE, and any value other than LEFT, CENTER or RIGHT, maps to Paint.Align.LEFT.
    switch( align )
    {
      case LEFT  : return Paint.Align.LEFT;
      case CENTER: return Paint.Align.CENTER;
      case RIGHT : return Paint.Align.RIGHT;
    }  
    return Paint.Align.LEFT;
  }
}
