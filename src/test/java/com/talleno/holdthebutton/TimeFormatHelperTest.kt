/*
 * Pins both formatters: null gives an empty string; the menu form adds hours and minutes only once
 * they are reached, unpadded; the game form pads every field to two digits.
 */
package com.talleno.holdthebutton

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFormatHelperTest {
    @Test
    fun menuTimeShowsOnlyTheFieldsReachedUnpadded() {
        assertEquals("", TimeFormatHelper.formatMenuTime(null))
        assertEquals("5.05 sec", TimeFormatHelper.formatMenuTime(5_050))
        assertEquals("59.99 sec", TimeFormatHelper.formatMenuTime(59_999))
        assertEquals("1 min 0.00 sec", TimeFormatHelper.formatMenuTime(60_000))
        // 3 723 456 ms is 1 h 2 min 3.456 s, shown as 3.45, so hundredths are cut off rather than
        // rounded (59 999 gives 59.99 likewise).
        assertEquals("1 h 2 min 3.45 sec", TimeFormatHelper.formatMenuTime(3_723_456))
        assertEquals("25 h 0 min 0.00 sec", TimeFormatHelper.formatMenuTime(90_000_000))
    }

    @Test
    fun gameTimePadsEveryFieldToTwoDigits() {
        assertEquals("", TimeFormatHelper.formatGameTime(null))
        assertEquals("05.05 sec", TimeFormatHelper.formatGameTime(5_050))
        assertEquals("01 h 02 min 03.45 sec", TimeFormatHelper.formatGameTime(3_723_456))
    }
}
