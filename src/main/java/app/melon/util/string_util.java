/*
 * Formats an integer as a decimal with one fractional digit by copying its digits right to left
 * and inserting a point after the first.
 */
package app.melon.util;

public class string_util {

    // Inserts a point before the last digit, e.g. 123 -> "12.3", 5 -> "0.5", -5 -> "-0.5"
    public static String int_to_string_with_point(int i) {
        // The long cast keeps Math.abs from overflowing on Integer.MIN_VALUE.
        String str = String.valueOf(Math.abs((long) i));
        int len = str.length();

        // ---- find dot len (1 or 2) -----
        int dot_len = 1;
        // A single digit needs room for a leading "0" too: 5 fills a 3-char array as "0", ".",
        // "5".
        if (len < 2)
            dot_len = 2;

        char[] char_ary = new char[len+dot_len];

        int dest_i = char_ary.length -1;
        int point_count = 0;
        for (int str_i=len-1; str_i >=0; str_i--){
            char_ary[dest_i--] = str.charAt(str_i);

            point_count++;
            if (point_count == 1 && dest_i >=0){
                char_ary[dest_i--] = '.';
            }
        }

        if (len < 2)
            char_ary[0] = '0';

        return (i < 0 ? "-" : "") + new String(char_ary);
    }
}
