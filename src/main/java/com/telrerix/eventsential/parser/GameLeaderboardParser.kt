/*
 * Reads an event's game leaderboard from a stream into a PackedGameLeaderboardData made of a
 * configuration, the optional scores of the current user and the ranking list. readJsonStream
 * drives the root object and delegates each part to readConfig, readUserScores and readRanking,
 * which each fill a fresh entity field by field. Every loop matches keys regardless of case and
 * consumes a JSON null so the field keeps the entity's default. Unknown keys are logged and
 * skipped with their whole value, so extra server fields don't stop parsing. A value of the wrong
 * JSON type makes the reader throw, which ends the whole parse with no partial result.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.GameLeaderboardConfiguration
import com.telrerix.eventsential.greendao.GameLeaderboardRanking
import com.telrerix.eventsential.greendao.GameLeaderboardUserScores
import com.telrerix.eventsential.model.PackedGameLeaderboardData
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException

/**
 * Streaming parser for an event's game leaderboard: `{config, userScores?, ranking}`. The entity
 * keys (event id) are set by the caller when it stores them.
 */
class GameLeaderboardParser {
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): PackedGameLeaderboardData {
        // Starts as an empty configuration rather than null, so the result always has one even
        // when config is absent or null. The user scores, by contrast, stay null in those cases.
        var config = GameLeaderboardConfiguration()
        var userScores: GameLeaderboardUserScores? = null
        val ranking: MutableList<GameLeaderboardRanking> = ArrayList()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("config", ignoreCase = true)) {
                // A second config key replaces the first object entirely instead of merging fields
                // into it.
                config = readConfig(reader)
            } else if (key.equals("userScores", ignoreCase = true)) {
                userScores = readUserScores(reader)
            } else if (key.equals("ranking", ignoreCase = true)) {
                // Ranking entries are appended in the order the server sends them, and that order
                // is not checked against each entry's rank. A repeated ranking key adds its
                // entries after the earlier ones.
                reader.beginArray()
                while (reader.hasNext()) {
                    ranking.add(readRanking(reader))
                }
                reader.endArray()
            } else {
                Timber.w("Unrecognized key '$key' in root element; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return PackedGameLeaderboardData(config, userScores, ranking)
    }

    /**
     * Each scoring activity comes as a pair: an include flag read with nextBoolean and a points
     * value read with nextInt. The two are stored independently, so a points value is kept even
     * when its flag is false or missing.
     */
    @Throws(IOException::class)
    private fun readConfig(reader: JsonReader): GameLeaderboardConfiguration {
        val c = GameLeaderboardConfiguration()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("includeTimelineLike", ignoreCase = true) -> c.includeTimelineLike = reader.nextBoolean()
                // nextInt throws if the number has a fraction or doesn't fit in an Int, for
                // example 2.5 or 3000000000.
                key.equals("pointsPerTimelineLike", ignoreCase = true) -> c.pointsPerTimelineLike = reader.nextInt()
                key.equals("includeSessionEvaluation", ignoreCase = true) -> c.includeSessionEvaluation = reader.nextBoolean()
                key.equals("pointsPerSessionEvaluation", ignoreCase = true) -> c.pointsPerSessionEvaluation = reader.nextInt()
                key.equals("includeBusinessCard", ignoreCase = true) -> c.includeBusinessCard = reader.nextBoolean()
                key.equals("pointsPerBusinessCard", ignoreCase = true) -> c.pointsPerBusinessCard = reader.nextInt()
                key.equals("includeSessionCheckin", ignoreCase = true) -> c.includeSessionCheckin = reader.nextBoolean()
                key.equals("pointsPerSessionCheckin", ignoreCase = true) -> c.pointsPerSessionCheckin = reader.nextInt()
                key.equals("includeExhibitorScan", ignoreCase = true) -> c.includeExhibitorScan = reader.nextBoolean()
                key.equals("pointsPerExhibitorScan", ignoreCase = true) -> c.pointsPerExhibitorScan = reader.nextInt()
                key.equals("includeExhibitorCheckin", ignoreCase = true) -> c.includeExhibitorCheckin = reader.nextBoolean()
                key.equals("pointsPerExhibitorCheckin", ignoreCase = true) -> c.pointsPerExhibitorCheckin = reader.nextInt()
                // endDate is the only date here and goes through Tools.parseDateString; the other
                // text fields are stored exactly as sent.
                key.equals("endDate", ignoreCase = true) -> c.endDate = Tools.parseDateString(reader.nextString())
                key.equals("sponsorTitle", ignoreCase = true) -> c.sponsorTitle = reader.nextString()
                key.equals("sponsorImageURL", ignoreCase = true) -> c.sponsorImageUrl = reader.nextString()
                key.equals("rulesTitle", ignoreCase = true) -> c.rulesTitle = reader.nextString()
                key.equals("rulesText", ignoreCase = true) -> c.rulesText = reader.nextString()
                key.equals("prizesTitle", ignoreCase = true) -> c.prizesTitle = reader.nextString()
                key.equals("prizesText", ignoreCase = true) -> c.prizesText = reader.nextString()
                else -> {
                    Timber.w("Unrecognized key '$key' in leaderboard config; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return c
    }

    /**
     * Fills the count and score of each activity plus totalScore, rank and isActive exactly as
     * sent. Nothing here sums the per-activity scores or checks them against totalScore, so a
     * mismatch in the data is stored as it is.
     */
    @Throws(IOException::class)
    private fun readUserScores(reader: JsonReader): GameLeaderboardUserScores {
        val s = GameLeaderboardUserScores()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("timelineLikeCount", ignoreCase = true) -> s.timelineLikeCount = reader.nextInt()
                key.equals("timelineLikeScore", ignoreCase = true) -> s.timelineLikeScore = reader.nextInt()
                key.equals("sessionEvaluationCount", ignoreCase = true) -> s.sessionEvaluationCount = reader.nextInt()
                key.equals("sessionEvaluationScore", ignoreCase = true) -> s.sessionEvaluationScore = reader.nextInt()
                key.equals("businessCardCount", ignoreCase = true) -> s.businessCardCount = reader.nextInt()
                key.equals("businessCardScore", ignoreCase = true) -> s.businessCardScore = reader.nextInt()
                key.equals("sessionCheckinCount", ignoreCase = true) -> s.sessionCheckinCount = reader.nextInt()
                key.equals("sessionCheckinScore", ignoreCase = true) -> s.sessionCheckinScore = reader.nextInt()
                key.equals("exhibitorCheckinCount", ignoreCase = true) -> s.exhibitorCheckinCount = reader.nextInt()
                key.equals("exhibitorCheckinScore", ignoreCase = true) -> s.exhibitorCheckinScore = reader.nextInt()
                key.equals("exhibitorScanCount", ignoreCase = true) -> s.exhibitorScanCount = reader.nextInt()
                key.equals("exhibitorScanScore", ignoreCase = true) -> s.exhibitorScanScore = reader.nextInt()
                key.equals("totalScore", ignoreCase = true) -> s.totalScore = reader.nextInt()
                key.equals("rank", ignoreCase = true) -> s.rank = reader.nextInt()
                key.equals("isActive", ignoreCase = true) -> s.isActive = reader.nextBoolean()
                else -> {
                    Timber.w("Unrecognized key '$key' in user scores; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return s
    }

    /**
     * Builds one ranking row, storing organizationID in tenantId. userID is read with nextString,
     * so a numeric id is kept as its digits, while eventID must be a number or numeric string for
     * nextLong.
     */
    @Throws(IOException::class)
    private fun readRanking(reader: JsonReader): GameLeaderboardRanking {
        val r = GameLeaderboardRanking()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("eventID", ignoreCase = true) -> r.eventId = reader.nextLong()
                key.equals("organizationID", ignoreCase = true) -> r.tenantId = reader.nextLong()
                key.equals("score", ignoreCase = true) -> r.score = reader.nextInt()
                key.equals("rank", ignoreCase = true) -> r.rank = reader.nextInt()
                key.equals("userID", ignoreCase = true) -> r.userId = reader.nextString()
                key.equals("givenName", ignoreCase = true) -> r.givenName = reader.nextString()
                key.equals("familyName", ignoreCase = true) -> r.familyName = reader.nextString()
                key.equals("title", ignoreCase = true) -> r.title = reader.nextString()
                key.equals("organization", ignoreCase = true) -> r.organization = reader.nextString()
                key.equals("pictureURL", ignoreCase = true) -> r.pictureUrl = reader.nextString()
                key.equals("emailHash", ignoreCase = true) -> r.emailHash = reader.nextString()
                // messagingOption must be a JSON boolean; a string such as "true" makes
                // nextBoolean throw.
                key.equals("messagingOption", ignoreCase = true) -> r.messagingOption = reader.nextBoolean()
                else -> {
                    Timber.w("Unrecognized key '$key' in ranking; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return r
    }
}
