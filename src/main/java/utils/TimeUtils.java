/*
 * Formats a count of seconds as mm:ss under an hour, hh:mm:ss under a day, and otherwise as days,
 * the character 天 (day), then hh:mm:ss, padding each field to two digits.
 */
package utils;

public class TimeUtils {

    public static String formatDuration(long seconds){
        // For example, 3725 is 3725/3600 = 1 hour, 3725/60%60 = 2 minutes and 3725%60 = 5 seconds,
        // giving 01:02:05.
        return seconds<60?twoDigits(0)+":"+twoDigits(seconds):seconds<3600?twoDigits(seconds/60)+":"+twoDigits(seconds%60):seconds<24*3600?
                twoDigits((seconds/60)/60)+":"+twoDigits((seconds/60)%60)+":"+twoDigits(seconds%60):seconds>=24*3600?
                twoDigits((seconds/60/60)/24)+"天"+twoDigits(((seconds/60/60)%24))+":"+twoDigits((seconds/60)%60)+":"+twoDigits(seconds%60):"--";
    }
    public static String twoDigits(long num){
        String str=String.valueOf(num);
        // Only one-character strings are padded, so 100 stays 100.
        return str.length()<2?"0"+num:String.valueOf(num);
    }
}
