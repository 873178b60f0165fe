/*
 * Maps each ASCII letter to a replacement Unicode string. init builds a 52-entry table of
 * char/string pairs, and get looks a character up in the shared Info.symbols array, falling back
 * to the character itself when there is no table or no match.
 */
package com.teldaro.geotab;

public class Unicode {
    private char mAscii;
    private String mUnicode;

    /**
     * Size of the table init returns: slots 0 to 25 hold 'A' to 'Z', and slots 26 to 51 hold 'a'
     * to 'z'.
     */
    public static final int MAX_NBR_SYMBOLS = 52;

    /**
     * Overwrites both fields, so calling it again on the same instance replaces the earlier pair.
     */
    public void set(char ascii,
                    String unicode) {
        mAscii = ascii;
        mUnicode = unicode;
    }

    public static Unicode[] init() {
        Unicode[] uni = new Unicode[MAX_NBR_SYMBOLS];
        // Each slot needs an instance before set is called on it; otherwise the calls below would
        // throw NullPointerException.
        for (int i=0; i<MAX_NBR_SYMBOLS; i++)
            uni[i] = new Unicode();

        uni[0].set('A', "\u0391" );
        uni[0].set('A', "\u0391" );
        uni[1].set('B', "\u0392" );
        uni[2].set('C', "\u03A7" );
        uni[3].set('D', "\u0394" );
        uni[4].set('E', "\u0395" );
        uni[5].set('F', "\u03A6" );
        uni[6].set('G', "\u0393" );
        uni[7].set('H', "\u0397" );
        uni[8].set('I', "\u0399" );
        uni[9].set('J', "\u03D1" );
        uni[10].set('K', "\u039A" );
        uni[11].set('L', "\u039B" );
        uni[12].set('M', "\u039C" );
        uni[13].set('N', "\u039D" );
        uni[14].set('O', "\u039F" );
        uni[15].set('P', "\u03A0" );
        uni[16].set('Q', "\u0398" );
        uni[17].set('R', "\u03A1" );
        uni[18].set('S', "\u03A3" );
        uni[19].set('T', "\u03A4" );
        uni[20].set('U', "\u03A5" );
        uni[21].set('V', "\u03C2" );
        uni[22].set('W', "\u03A9" );
        uni[23].set('X', "\u039E" );
        uni[24].set('Y', "\u03A8" );
        uni[25].set('Z', "\u0396" );

        uni[26].set('a', "\u03B1" );
        uni[27].set('b', "\u03B2" );
        uni[28].set('c', "\u03C7" );
        uni[29].set('d', "\u03B4" );
        uni[30].set('e', "\u03B5" );
        uni[31].set('f', "\u03D5" );
        uni[32].set('g', "\u03B3" );
        uni[33].set('h', "\u03B7" );
        uni[34].set('i', "\u03B9" );
        uni[35].set('j', "\u03C6" );
        uni[36].set('k', "\u03BA" );
        uni[37].set('l', "\u03BB" );
        uni[38].set('m', "\u03BC" );
        uni[39].set('n', "\u03BD" );
        uni[40].set('o', "\u03BF" );
        uni[41].set('p', "\u03C0" );
        uni[42].set('q', "\u03B8" );
        uni[43].set('r', "\u03C1" );
        uni[44].set('s', "\u03C3" );
        uni[45].set('t', "\u03C4" );
        uni[46].set('u', "\u03C5" );
        uni[47].set('v', "\u03D6" );
        uni[48].set('w', "\u03C9" );
        uni[49].set('x', "\u03BE" );
        uni[50].set('y', "\u03C8" );
        uni[51].set('z', "\u03B6" );

        return uni;
    }

    /**
     * Linear search, so the first entry whose mAscii matches wins; with the init table, get('b')
     * returns the string stored at index 27.
     */
    public static String get(char ascii) {
        if (Info.symbols != null)
            for (Unicode uni: Info.symbols)
                if (uni.mAscii == ascii)
                    return(uni.mUnicode);

        // Reached when Info.symbols is null or holds no match, so get('5') returns "5".
        return(String.valueOf(ascii));
    }
}
