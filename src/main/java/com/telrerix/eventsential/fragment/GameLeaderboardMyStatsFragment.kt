/*
 * Shows the signed-in user's game leaderboard results for the selected event: name, photo, total
 * points, rank, and up to six per-activity stat cards. onResume registers a DataUpdateReceiver for
 * the leaderboard-updated broadcast and calls loadData, and onPause unregisters it, so refreshes
 * arrive only while the fragment is resumed. loadData loads the configuration and the user score
 * from the DAO session by event id. It then shows one of three states: a login prompt, an error
 * card, or the stats view. Activity stats are filtered by score, sorted, and written into the
 * fixed cards activity1 to activity6.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentGameLeaderboardMystatsBinding
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.withScaleFactor
import com.telrerix.eventsential.util.PicassoHttp

class GameLeaderboardMyStatsFragment : BaseFragment() {

    companion object {
        /**
         * An activity row appears only when its score is strictly greater than this value, so with
         * 0 only positive scores are listed.
         */
        private const val HIDDEN_SCORE_THRESHOLD = 0
    }

    /**
     * Holds the binding only between onCreateView and onDestroyView; reading binding outside that
     * window throws because of the non-null assertion.
     */
    private var _binding: FragmentGameLeaderboardMystatsBinding? = null
    private val binding get() = _binding!!

    /**
     * Created in onCreate so the instance already exists when onResume registers it.
     */
    private lateinit var receiver: DataUpdateReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)

        receiver = DataUpdateReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGameLeaderboardMystatsBinding.inflate(inflater, container, false)

        // Opens the login chooser with the selected event id under "EventID"; the click does
        // nothing when the fragment is detached or no event is selected.
        binding.loginButton.setOnClickListener {
            val context = activity ?: return@setOnClickListener
            val eventId = ESApp.getInstance().selectedEvent?.id ?: return@setOnClickListener
            val intent = Intent(context, AccountLoginChooserActivity::class.java)
            intent.putExtra("EventID", eventId)
            startActivity(intent)
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        val context = activity ?: return
        // Paired with unregisterReceiver in onPause, so each resume registers the same receiver
        // once more after it was removed.
        context.registerReceiver(receiver, IntentFilter("RD_Palermo_GameLeaderboardUpdated"))
        loadData()
    }

    override fun loadData() {
        val context = activity ?: return
        val eventId = ESApp.getInstance().selectedEvent?.id
        val isLoggedIn = ESAccountManager.isLoggedIn(context)
        val entityManager = ESApp.getInstance().daoSession.gameLeaderboardConfigurationDao
        val userScoreEntityManager = ESApp.getInstance().daoSession.gameLeaderboardUserScoresDao
        val configuration = entityManager.load(eventId)
        val userScore = userScoreEntityManager.load(eventId)

        // Visibility is reset to the stats layout first because loadData runs again on every
        // resume and broadcast, and an earlier run may have hidden these views.
        binding.header.show()
        binding.errorCard.hide()
        binding.activityLabel.show()
        binding.activities.show()

        // A logged-out user sees only the login card, tinted with the branding color, and nothing
        // from the DAOs is rendered.
        if (!isLoggedIn) {
            binding.loginCard.show()
            ViewCompat.setBackgroundTintList(
                binding.loginButton,
                ColorStateList.valueOf(brandingColor)
            )

            binding.header.hide()
            binding.errorCard.hide()
            binding.activityLabel.hide()
            binding.activities.hide()
            return
        }
        binding.loginCard.hide()

        // Without a configuration row for this event, the failed-to-load message replaces the
        // stats.
        if (configuration == null) {
            binding.errorCard.show()
            binding.errorMessage.text = getString(R.string.GameLeaderboardFailedToLoadMessage)

            binding.header.hide()
            binding.activityLabel.hide()
            binding.activities.hide()
            return
        }

        if (!isLoggedIn) {
            binding.header.hide()
            binding.activityLabel.hide()
            binding.activities.hide()
            return
        }

        // An inactive score row shows the ineligible message, but the stats below are still filled
        // in; a missing score row shows no message.
        if (userScore != null && !userScore.isActive) {
            binding.errorCard.show()
            binding.errorMessage.text = getString(R.string.GameLeaderboardIneligibleMessage)
        }

        val profile = ESAccountManager.getMyProfile(context)
        // When there is no profile, the name and photo views keep whatever they held before.
        if (profile != null) {
            binding.name.text = "${profile.givenName} ${profile.familyName}"

            val pictureUrl = profile.displayPictureUrl
            if (!pictureUrl.isNullOrBlank()) {
                val picasso = PicassoHttp.getInstance(context)
                // If PicassoHttp returns null, the whole call chain is skipped and the photo keeps
                // its current drawable.
                picasso?.load(pictureUrl.withScaleFactor())?.placeholder(R.drawable.nophoto)
                    ?.into(binding.photo)
            } else {
                binding.photo.setImageResource(R.drawable.nophoto)
            }
        }

        val color = brandingColor
        binding.headerBackground.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))
        binding.points.setTextColor(color)
        binding.rank.setTextColor(color)
        // A missing score row displays 0 points and rank 0.
        binding.points.text = (userScore?.totalScore ?: 0).toString()
        binding.rank.text = (userScore?.rank ?: 0).toString()

        // Each block below adds one activity type in a fixed order; the sort afterwards decides
        // the order the cards show.
        val data = mutableListOf<MyStat>()
        if ((userScore?.sessionCheckinScore ?: 0) > HIDDEN_SCORE_THRESHOLD) {
            data.add(
                MyStat(
                    1,
                    getString(R.string.GameLeaderboardSessionCheckins),
                    userScore?.sessionCheckinCount ?: 0,
                    userScore?.sessionCheckinScore ?: 0,
                    ContextCompat.getDrawable(context, R.drawable.nav_schedule)
                )
            )
        }
        if ((userScore?.sessionEvaluationScore ?: 0) > HIDDEN_SCORE_THRESHOLD) {
            data.add(
                MyStat(
                    2,
                    getString(R.string.GameLeaderboardSessionEvaluations),
                    userScore?.sessionEvaluationCount ?: 0,
                    userScore?.sessionEvaluationScore ?: 0,
                    ContextCompat.getDrawable(context, R.drawable.nav_schedule)
                )
            )
        }
        if ((userScore?.exhibitorCheckinScore ?: 0) > HIDDEN_SCORE_THRESHOLD) {
            data.add(
                MyStat(
                    3,
                    getString(R.string.GameLeaderboardExhibitorCheckins),
                    userScore?.exhibitorCheckinCount ?: 0,
                    userScore?.exhibitorCheckinScore ?: 0,
                    ContextCompat.getDrawable(context, R.drawable.nav_exhibitors)
                )
            )
        }
        if ((userScore?.exhibitorScanScore ?: 0) > HIDDEN_SCORE_THRESHOLD) {
            data.add(
                MyStat(
                    4,
                    getString(R.string.GameLeaderboardExhibitorScans),
                    userScore?.exhibitorScanCount ?: 0,
                    userScore?.exhibitorScanScore ?: 0,
                    ContextCompat.getDrawable(context, R.drawable.nav_exhibitors)
                )
            )
        }
        if ((userScore?.businessCardScore ?: 0) > HIDDEN_SCORE_THRESHOLD) {
            data.add(
                MyStat(
                    5,
                    getString(R.string.GameLeaderboardBusinessCards),
                    userScore?.businessCardCount ?: 0,
                    userScore?.businessCardScore ?: 0,
                    ContextCompat.getDrawable(context, R.drawable.ic_business_card)
                )
            )
        }
        if ((userScore?.timelineLikeScore ?: 0) > HIDDEN_SCORE_THRESHOLD) {
            data.add(
                MyStat(
                    6,
                    getString(R.string.GameLeaderboardTimelineLikes),
                    userScore?.timelineLikeCount ?: 0,
                    userScore?.timelineLikeScore ?: 0,
                    ContextCompat.getDrawable(context, R.drawable.nav_timeline)
                )
            )
        }

        // Uses MyStat.compareTo, so for example check-ins worth 50 come before scans worth 30.
        data.sort()

        // An odd number of stats leaves one invisible card to keep the grid aligned
        for ((index, child) in binding.activities.children.withIndex()) {
            // With three stats, cards 0 to 2 are shown, card 3 has an odd index and so is made
            // invisible but keeps its space, and cards 4 and 5 are hidden; with two stats, card 2
            // has an even index and is hidden.
            when (index) {
                in 0 until data.size -> child.show()
                data.size -> if (index % 2 == 1) child.makeInvisible() else child.hide()
                else -> child.hide()
            }
        }

        for ((index, stat) in data.withIndex()) {
            // Maps the sorted position to a fixed card id; at most six rows can be built above, so
            // the break is reached only if a card id cannot be found.
            val activity = when (index) {
                0 -> binding.activities.findViewById<CardView>(R.id.activity1)
                1 -> binding.activities.findViewById(R.id.activity2)
                2 -> binding.activities.findViewById(R.id.activity3)
                3 -> binding.activities.findViewById(R.id.activity4)
                4 -> binding.activities.findViewById(R.id.activity5)
                5 -> binding.activities.findViewById(R.id.activity6)
                else -> null
            } ?: break
            val icon = activity.findViewById<ImageView>(R.id.icon)
            val count = activity.findViewById<TextView>(R.id.count)
            val score = activity.findViewById<TextView>(R.id.score)
            val label = activity.findViewById<TextView>(R.id.label)
            icon.setImageDrawable(stat.icon)
            count.text = "${stat.count}"
            // The localized points string carries a "[n]" placeholder that is replaced by the
            // score, so a score of 40 shows 40 in its place.
            score.text = getString(R.string.GameLeaderboardPoints).replace("[n]", "${stat.score}")
            label.text = stat.label
            count.setTextColor(brandingColor)
        }
    }

    override fun onPause() {
        val context = activity ?: return
        // Removes the receiver registered in onResume so broadcasts stop while the fragment is
        // paused.
        context.unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the fragment does not hold views after they are destroyed.
        _binding = null
    }

    inner class DataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores broadcasts that arrive while detached or with no event selected, because
            // loadData needs both.
            if (activity == null || ESApp.getInstance().selectedEvent == null) return

            val thisEvent = ESApp.getInstance().selectedEvent
            // A broadcast without an "EventID" extra reads as 0L and matches only an event whose
            // id is 0.
            val isForThisEvent =
                thisEvent != null && intent.getLongExtra("EventID", 0L) == thisEvent.id
            val isSuccessful = intent.getBooleanExtra("Success", false)

            // Reloads only for a successful update of the currently selected event; failed or
            // foreign updates leave the screen unchanged.
            if (isForThisEvent && isSuccessful) {
                loadData()
            }
        }
    }

    private data class MyStat(val id: Long, val label: String, val count: Int, val score: Int, val icon: Drawable?) : Comparable<MyStat> {
        /**
         * Orders by score from highest to lowest, and equal scores fall back to String.compareTo
         * on the label, which is case-sensitive; scores 20 and 20 with labels "B" and "A" put "A"
         * first.
         */
        override fun compareTo(other: MyStat): Int {
            return when {
                score > other.score -> -1
                score < other.score -> 1
                else -> label.compareTo(other.label)
            }
        }
    }
}
