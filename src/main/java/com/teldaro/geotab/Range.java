package com.teldaro.geotab;

/** Class to find Min - Max and average range for any int list (e.g. input Codes and Indiv) */
public class Range {

    /** Min - Max and average range of values */
    private int min = Integer.MAX_VALUE;
    /**
     * Starting with max below min marks "nothing recorded", which getMin, getMax and getRange rely
     * on.
     */
    private int max = -1;
    private double sum = 0;
    /**
     * Totals accumulate across every set call, because no method resets them.
     */
    private int n = 0;

    public Range() {
    }

    /**
     * Get the min - max and average range of input Codes or Indiv
     * 
     * @param codes = String of codes (species) encoded by operator, separated by non-digit characters
     */
    public void set(String codes) {
        for (int j = 0; j < codes.length(); j++) {
            // Every non-digit, including a minus sign, becomes a separator, so "12a3" yields 12
            // and 3 and "-5" yields 5.
            if (codes.charAt(j) < '0' || codes.charAt(j) > '9') { // must be digits [0-9]
                codes = codes.replace(codes.charAt(j), ' '); // replace non-digit with a space
            }
        }
        codes = codes.trim().replaceAll("\\s+", " "); // replace multiple spaces with one space
        codes = codes.replaceAll(" ", ",");
        String[] split = codes.split(",");
        for (String value : split) {
            if (value == null || value.isEmpty()) { continue; }
            int num = Util.toInteger(value);
            min = Math.min(min, num);
            max = Math.max(max, num);
            sum += num;
            n += 1;
        }
    }

    /**
     * Get the min - max and average range of input Codes or Indiv
     * 
     * @param box = list of boxes checked
     */
    public void set(boolean[] box) {
        // Box i stands for value i + 1, so {false, true, true} gives min 2, max 3, sum 5 and n 2.
        for (int i = 0; i < box.length; i++) {
            if (box[i]) {
                min = Math.min(min, i + 1);
                max = Math.max(max, i + 1);
                sum += (i + 1);
                n += 1;
            }
        }
    }
    /**
     * Get the min - max and average range of input Codes or Indiv
     * 
     * @param check = combination code of the three boxes checked
     */
    public void set(int check) {
        // Codes 1-3 mark one box, 4 = {1,2}, 5 = {2,3} and 6 = {1,3}. Any other code marks none.
        boolean box[] = { false, false, false };
        box[0] = (check == 1 || check == 4 || check == 6) ? true : false; // {1,..}
        box[1] = (check == 2 || check == 4 || check == 5) ? true : false; // {.,2,.}
        box[2] = (check == 3 || check == 5 || check == 6) ? true : false; // {..,3}
        set(box);
    }

    public String getMin() {
        return (max >= min) ? "" + min : "";
    }

    public String getMax() {
        return (max >= min) ? "" + max : "";
    }

    public int getAverage() {
        // Integer truncation applies, so values 1 and 2 average to 1.
        int averageRange = (n > 0) ? (int)(sum / n) : 0;
        return averageRange;
    }

    public String getRange() {
        String rangeText = "";
        if (max > min) {
            rangeText = "" + min + "-" + max;
        } else if (max == min) {
            rangeText = "" + min;
        }
        return rangeText;
    }

    /**
     * All boxes are cleared first. wup above 1 marks min and max, wup 1 marks the average, and wup
     * 0 or below leaves all cleared. Out-of-range values are skipped.
     */
    public void check(boolean [] box, int wup) {
        for (int i = 0; i < box.length; i++) {
            box[i] = false;
        }
        if (wup > 1) { // check min-max
            if (min > 0 && min <= box.length) box[min - 1] = true;
            if (max > 0 && max <= box.length) box[max - 1] = true;
        } else if (wup == 1) { // check average
            int average = getAverage();
            if (average > 0 && average <= box.length) box[average - 1] = true;
        }
    }
}
