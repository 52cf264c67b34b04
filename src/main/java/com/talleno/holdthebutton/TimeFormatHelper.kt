/*
 * Turns a duration in milliseconds into readable text. Hours and minutes appear only once the
 * duration reaches them, and seconds with hundredths are always shown. Both functions split the
 * value the same way: the menu form prints plain numbers, while the game form zero-pads every
 * field to two digits. A null duration yields an empty string.
 */
package com.talleno.holdthebutton

object TimeFormatHelper {

    fun formatMenuTime(time: Long?): String {
        var formattedTime = ""
        if (time == null) {
            return formattedTime
        }
        // Hundredths are truncated, not rounded: 1999 ms gives second 1 and mls 99.
        var mls = time % 1000
        mls = mls / 10
        var second = time / 1000
        val sec = 60
        var minute = second / sec
        val min = 60
        // Hours are never wrapped, so 25 hours prints as 25 h.
        val hour = minute / min
        minute %= min
        second %= sec
        // For example, 3,725,340 ms gives hour 1, minute 2, second 5, mls 34, which prints "1 h 2
        // min 5.34 sec". Meanwhile 59,999 ms stays under both thresholds and prints "59.99 sec".
        if (time >= 1000 * 60 * 60) {
            formattedTime += String.format("%d h ", hour)
        }
        if (time >= 1000 * 60) {
            formattedTime += String.format("%d min ", minute)
        }
        // hundredths of a second, zero-padded so 5050 ms reads 5.05
        formattedTime += String.format("%d.%02d sec", second, mls)
        return formattedTime
    }
    fun formatGameTime(time: Long?): String {
        var formattedTime = ""
        if (time == null) {
            return formattedTime
        }
        var mls = time % 1000
        mls = mls / 10
        var second = time / 1000
        val sec = 60
        var minute = second / sec
        val min = 60
        val hour = minute / min
        minute %= min
        second %= sec
        if (time >= 1000 * 60 * 60) {
            formattedTime += String.format("%02d h ", hour)
        }
        if (time >= 1000 * 60) {
            formattedTime += String.format("%02d min ", minute)
        }
        // The same 3,725,340 ms prints "01 h 02 min 05.34 sec" here.
        formattedTime += String.format("%02d.%02d sec", second, mls)
        return formattedTime
    }
}
