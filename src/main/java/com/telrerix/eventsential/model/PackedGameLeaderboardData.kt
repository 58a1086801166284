package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.GameLeaderboardConfiguration
import com.telrerix.eventsential.greendao.GameLeaderboardRanking
import com.telrerix.eventsential.greendao.GameLeaderboardUserScores

/**
 * An event's game leaderboard as GameLeaderboardParser reads it; userScores is null when the
 * server sends none for this user.
 */
class PackedGameLeaderboardData(
    var config: GameLeaderboardConfiguration,
    var userScores: GameLeaderboardUserScores?,
    var ranking: List<GameLeaderboardRanking>
)
