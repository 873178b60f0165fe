/*
 * Input filters and helpers for EditText fields. conversionFilter walks a view tree and, for each
 * EditText tagged with a Field whose name matches a depth or length column, swaps the second input
 * filter for a DecimalFilter whose scale follows the chosen unit. KeyFilter limits which
 * characters can be typed, and DecimalFilter limits digit count and decimals using
 * countOccurrences.
 */
package com.teldaro.geotab;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class FieldFilter {
    public static void conversionFilter(View container, String min, String max) {
        // Walk the view tree and apply the unit filter to every EditText
        for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
            View child = ((ViewGroup) container).getChildAt(i);
            if (child instanceof ViewGroup) {
                // Nested groups are searched recursively, so EditTexts at any depth are reached.
                conversionFilter(child, min, max);
            }
            if (child instanceof EditText) {
                conversionFilter((EditText) child, min, max);
            }
        }
    }

    /**
     * Picks the unit by name, checking tube depth top first so that match wins: max for tube depth
     * top and length, min for depth. Slot 1 of the existing filters is replaced, so the EditText
     * must already hold at least two filters. When the unit's index is 0 outside imperial mode, or
     * 1 in imperial mode, the field's own scale is kept; otherwise the unit's scale is used.
     */
    public static void conversionFilter(EditText et, String min, String max) {
        String unit = "";
        Field fld = (Field) et.getTag();
        if (fld == null) return;
        if (fld.name.contains(Sql.TUBE_DEPTH_TOP) && !max.isEmpty())
            unit = max;
        else if (fld.name.contains(Sql.DEPTH) && !min.isEmpty()) unit = min;
        else if (fld.name.contains(Sql.LENGTH) && !max.isEmpty()) unit = max;

        InputFilter[] inputFilters = et.getFilters();

        if (fld != null && !fld.isAlias() && !unit.isEmpty()) {
            int uIdx = Units.getIndex(unit);
            if (uIdx == 0 && !Units.isImperial() || uIdx == 1 && Units.isImperial())
                inputFilters[1] = new DecimalFilter(fld.getPrecision(), fld.getScale());
            else inputFilters[1] = new DecimalFilter(fld.getPrecision(), Units.getScale(unit));
            et.setFilters(inputFilters);
        }
    }

    /**
     * Lowercases first, so an upper-case c never matches; ("1.2.3", '.') returns 2.
     */
    public static int countOccurrences(String str, char c) {
        int count = 0;

        for (char ch : str.toLowerCase().toCharArray()) {
            if (ch == c) count++;
        }
        return count;
    }

    /**
     * Returning null keeps every input unchanged.
     */
    public static class CharFilter implements InputFilter {
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                                   Spanned destination, int start, int end) {
            return null;
        }
    }

    public static class KeyFilter implements InputFilter {
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int dstart, int dend) {
            final String VALID = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890().-_";

            // One disallowed character drops the whole insertion, so pasting "a b" inserts nothing
            // because of the space.
            for (int index = sourceStart; index < sourceEnd; index++) {
                if (!VALID.contains(""+source.charAt(index))) {
                    return "";
                }
            }
            return null;
        }
    }

    public static class DecimalFilter implements InputFilter {
        private int mPrecision = 0;
        private int mScale = 0;

        public DecimalFilter(int precision, int scale) {
            mPrecision = precision;
            mScale = scale;
        }
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int dstart, int dend) {

            // Checks the text as it would read after the edit, with commas counted as points. With
            // precision 5 and scale 2, "123.45" passes, "123.456" fails on three decimals and
            // "123456" fails on six digits; scale 0 forbids any point.
            String newStr = dest.toString().substring(0,dstart) + source + dest.toString().substring(dend);
            newStr = newStr.replace(",", ".");
            String[] aStr = newStr.split("\\.");

            if(countOccurrences(newStr, '.') > 1) return "";
            if (countOccurrences(newStr, '.') > mScale) return "";
            if(aStr.length > 2) return "";
            if (aStr.length == 2 && aStr[1].length() > mScale) return "";
            if ((newStr.length() - countOccurrences(newStr, '.') - countOccurrences(newStr, '-')) > mPrecision) return "";

            return null;
        }
    }


}
