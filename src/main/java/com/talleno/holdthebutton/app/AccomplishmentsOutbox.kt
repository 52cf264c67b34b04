/*
 * Holds a pending score and a flag for each time threshold. update records the score and raises
 * every flag that score reaches, and isEmpty reports whether anything is held.
 */
package com.talleno.holdthebutton.app

class AccomplishmentsOutbox {
    fun isEmpty(): Boolean {
        // Empty only while all seven flags are false and mScore is below zero, as with its initial
        // -1.
        return !(mAchievementOneMinute ||
                mAchievement5Minutes ||
                mAchievement1000Seconds ||
                mAchievement30Minutes ||
                mAchievementOneHour ||
                mAchievement4Hours ||
                mAchievementOneDay ||
                mScore >= 0)
    }

    fun update(requestedScore: Long) {
        mScore = requestedScore
        // Scores are in milliseconds, so update(300000) raises only the one-minute and five-minute
        // flags. A lower later score overwrites mScore but lowers no flag.
        if (requestedScore >= 1 * 60 * 1000) mAchievementOneMinute = true
        if (requestedScore >= 5 * 60 * 1000) mAchievement5Minutes = true
        if (requestedScore >= 1000 * 1000) mAchievement1000Seconds = true
        if (requestedScore >= 30 * 60 * 1000) mAchievement30Minutes = true
        if (requestedScore >= 60 * 60 * 1000) mAchievementOneHour = true
        if (requestedScore >= 4 * 60 * 60 * 1000) mAchievement4Hours = true
        if (requestedScore >= 24 * 60 * 60 * 1000) mAchievementOneDay = true
    }

    var mAchievementOneMinute = false
    var mAchievement5Minutes = false
    var mAchievement1000Seconds = false
    var mAchievement30Minutes = false
    var mAchievementOneHour = false
    var mAchievement4Hours = false
    var mAchievementOneDay = false
    var mScore = -1L
}
