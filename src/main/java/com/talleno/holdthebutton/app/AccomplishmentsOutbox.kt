package com.talleno.holdthebutton.app

/**
 * Collects achievement flags and the latest score. Flags only ever turn on, so a lower later score
 * never clears one.
 */
class AccomplishmentsOutbox {
    fun isEmpty(): Boolean {
        // Empty only while no flag is set and mScore is still the initial -1. Any update with a
        // score of 0 or more makes it non-empty.
        return !(mAchvievementOneMinute ||
                mAchvievement5Minutes ||
                mAchvievement1000Seconds ||
                mAchvievement30Minutes ||
                mAchvievementOneHour ||
                mAchvievement4Hours ||
                mAchvievementOneDay ||
                mScore >= 0)
    }

    fun update(requestedScore: Long) {
        mScore = requestedScore
        // Thresholds are in milliseconds, e.g. one minute is 60,000. The largest, 86,400,000,
        // still fits in Int, so the products don't overflow.
        if (requestedScore >= 1 * 60 * 1000) mAchvievementOneMinute = true
        if (requestedScore >= 5 * 60 * 1000) mAchvievement5Minutes = true
        if (requestedScore >= 1000 * 1000) mAchvievement1000Seconds = true
        if (requestedScore >= 30 * 60 * 1000) mAchvievement30Minutes = true
        if (requestedScore >= 60 * 60 * 1000) mAchvievementOneHour = true
        if (requestedScore >= 4 * 60 * 60 * 1000) mAchvievement4Hours = true
        if (requestedScore >= 24 * 60 * 60 * 1000) mAchvievementOneDay = true
    }

    var mAchvievementOneMinute = false
    var mAchvievement5Minutes = false
    var mAchvievement1000Seconds = false
    var mAchvievement30Minutes = false
    var mAchvievementOneHour = false
    var mAchvievement4Hours = false
    var mAchvievementOneDay = false
    var mScore = -1L
}
