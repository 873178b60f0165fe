package com.teldaro.geotab;

/**
 * M to M4 are positions in the parallel arrays below, so every array must keep this order and hold
 * five entries.
 */
public class Units {
    //=============================================================================
    public static final int M = 0;
    public static final int FT = 1;
    public static final int IN = 2;
    public static final int CM = 3;
    /**
     * Uses the metre factor like M but shows four decimals instead of three.
     */
    public static final int M4 = 4;

    public static final float M_PER_FOOT = 0.3048f;

    //                                 m      ft      in      cm      m4
    private static float[] mPerUnit =   { 1.0f, M_PER_FOOT,      .0254f, .01f, 1.0f    };
    /**
     * This is the number of decimals for each unit, matching mFormat, e.g. ft gives 2 and "%.2f".
     */
    private static int[] mScale =   { 3,      2,      1,      0 ,     4};
    private static String[] mFormat = { "%.3f", "%.2f", "%.1f", "%.0f", "%.4f"};

    private static String[] mUnitsEn= { "m",    "ft",   "in",   "cm",   "m"};
    private static String[] mUnitsFr= { "m",    "pi",   "po",   "cm",   "m"};
    /**
     * This is set once at class load; display reads the language setting again on every call.
     */
    private static String[] mUnits  = Info.frenchSetting() ? mUnitsFr:mUnitsEn;

    //=============================================================================
    public static int getIndex(String units) {
        // Null, empty and unknown strings all fall back to M. Case is ignored, and "pi" and "po"
        // count as ft and in.
        if (units == null || units.isEmpty()) return(M);

        if (units.toLowerCase().equals("m"))
            return(M);

        if (units.toLowerCase().equals("ft") || units.toLowerCase().equals("pi"))
            return(FT);

        if (units.toLowerCase().equals("in") || units.toLowerCase().equals("po"))
            return(IN);

        if (units.toLowerCase().equals("cm"))
            return(CM);

        if (units.toLowerCase().equals("m4"))
            return(M4);

        return(M);

    }

    //=============================================================================
    public static String getFormat(String units) {
        return mFormat[getIndex(units)];
    }

    //=============================================================================
    public static int getScale(String units) {
        return mScale[getIndex(units)];
    }

    //=============================================================================
    public static float convertFrom(String units,
                                    float length) {
        // we'll allow this here in case user sets imperial system even though
        // distances are expressed in meters by default:
        if (getIndex(units) == M && !isImperial())
            return(length);
        // similarly if distance is expressed in feet as per imperial system
        // but user has not set it to imperial:
        if (getIndex(units) == FT && isImperial())
            return(length);
        // This goes to metres, then to feet when the site is imperial. For example, 10 in on an
        // imperial site gives 10 * 0.0254 / 0.3048, about 0.833 ft, and on a metric site 0.254 m.
        return(length * (mPerUnit[getIndex(units)] / (isImperial() ? Units.M_PER_FOOT : 1f)));
    }

    //=============================================================================
    public static String convertFrom(String units,
                                     String from) {
        if (from == null || from.isEmpty()) return("");

        // we'll allow this here in case user sets imperial system even though
        // distances are expressed in meters by default:
        if (getIndex(units) == M && !isImperial())
            return(from);
        // similarly if distance is expressed in feet as per imperial system
        // but user has not set it to imperial:
        if (getIndex(units) == FT && isImperial())
            return(from);

        float value = Util.toFloat(from);
        value = value * mPerUnit[getIndex(units)];
        // The result always has three decimals, whatever the unit.
        return(Util.formatNumber("%.3f", value / (isImperial() ? Units.M_PER_FOOT : 1f)));
    }

    //=============================================================================
    public static float convertTo(String units,
                                  float length) {
        // we'll allow this here in case user sets imperial system even though
        // distances are expressed in meters by default:
        if (getIndex(units) == M && !isImperial())
            return(length);
        // similarly if distance is expressed in feet as per imperial system
        // but user has not set it to imperial:
        if (getIndex(units) == FT && isImperial())
            return(length);

        // This is the inverse of convertFrom, computed in double, e.g. 1 m on a metric site to cm
        // is 1 / 0.01 = 100.
        return((float) ((double) length / mPerUnit[getIndex(units)] * (isImperial() ? Units.M_PER_FOOT:1f)));
    }

    //=============================================================================
    public static String convertTo(String units,
                                   String to) {
        if (to == null || to.isEmpty()) return("");

        // we'll allow this here in case user sets imperial system even though
        // distances are expressed in meters by default:
        if (getIndex(units) == M && !isImperial())
            return(Util.formatNumber(mFormat[getIndex(units)], Util.toFloat(to)));
        // similarly if distance is expressed in feet as per imperial system
        // but user has not set it to imperial:
        if (getIndex(units) == FT && isImperial())
            return(Util.formatNumber(mFormat[getIndex(units)], Util.toFloat(to)));

        float value = Util.toFloat(to);
        value = value / mPerUnit[getIndex(units)];
        return(Util.formatNumber(mFormat[getIndex(units)], value * (isImperial() ? Units.M_PER_FOOT:1f)));
    }

    //=============================================================================
    public static String display(String units) {
        mUnits = Info.frenchSetting() ? mUnitsFr:mUnitsEn;
        return mUnits[getIndex(units)];
    }
    public static void readSite() {
        // A unit system starting with "IM" in any case makes the site imperial. Quotes in the site
        // number are doubled inside the SQL literal.
        mImperial = Field.selectOneValue("Select " + Sql.UNIT_SYSTEM +
                                         " from " + Sql.SITE + " where " + Sql.SITE_NO + " = '" +
                                         String.valueOf(Info.currentSite).replace("'", "''") + "'").
                          toUpperCase().startsWith("IM");
    }

    /**
     * Stays metric until readSite runs.
     */
    private static boolean mImperial = false;
    public static boolean isImperial() { return(mImperial); }

    public static boolean areEqual(String d1, String d2) {
        // Both values are formatted with "%.3f" before comparing, so a difference below the third
        // decimal counts as equal.
        return(Util.formatNumber("%.3f", Util.toFloat(d1)).equals(Util.formatNumber("%.3f", Util.toFloat(d2))));
    }
}
