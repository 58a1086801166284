/*
 * Shows the selected event's game leaderboard, read from the local greenDAO store and sorted by
 * rank ascending. Ranks 1 to 3 appear as cards with gold, silver or bronze backgrounds, and every
 * other rank appears as a row in one grouped list. The fragment and its adapter share a single
 * `items` list. `loadData` refills that list on every resume and then either creates the adapter
 * or notifies it. `getView` stores each entry's user details as tags on its row, and the click
 * listener reads those tags back to open `SocialProfileActivity`.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.databinding.FragmentGameLeaderboardRankingBinding
import com.telrerix.eventsential.greendao.GameLeaderboardRanking
import com.telrerix.eventsential.greendao.dao.GameLeaderboardRankingDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class GameLeaderboardRankingFragment : BaseFragment() {

    /**
     * Non-null view of `_binding`, valid only between `onCreateView` and `onDestroyView`; touching
     * it outside that window throws.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentGameLeaderboardRankingBinding? = null

    /**
     * This same list instance is handed to the adapter, so it must be cleared and refilled in
     * place, never reassigned, or the adapter would keep showing the old list.
     */
    private val items = arrayListOf<GameLeaderboardRanking>()

    /**
     * Built on the first successful `loadData`; later loads only call `notifyDataSetChanged`.
     */
    private var adapter: RankingAdapter? = null

    /**
     * Two separately mutated copies of the same icon, so tinting one does not recolour the other:
     * branded for regular rows, black for the top-three cards.
     */
    private var brandedDisclosureDrawable: Drawable? = null
    private var plainDisclosureDrawable: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment contributes no options menu.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGameLeaderboardRankingBinding.inflate(inflater, container, false)

        binding.apply {
            // The clicked `view` is the FrameLayout returned by `getView`, whose tags hold the
            // row's user details; `as? String` turns an absent or non-string tag into a null
            // extra.
            listView.setOnItemClickListener { _, view, _, _ ->
                try {
                    // Event
                    val event = ESApp.instance.selectedEvent ?: return@setOnItemClickListener
                    val currentActivity = activity ?: return@setOnItemClickListener

                    val intent = Intent(currentActivity, SocialProfileActivity::class.java)
                    // The selected event's id is sent both as the event and as the context event.
                    intent.putExtra("EventID", event.id)
                    intent.putExtra("ContextEventID", event.id)
                    intent.putExtra("UserID", view.getTag(R.id.itemId) as? String)
                    intent.putExtra("GivenName", view.getTag(R.id.givenName) as? String)
                    intent.putExtra("FamilyName", view.getTag(R.id.familyName) as? String)
                    intent.putExtra("Title", view.getTag(R.id.title) as? String)
                    intent.putExtra("Company", view.getTag(R.id.org) as? String)
                    intent.putExtra("URL", view.getTag(R.id.pictureUrl) as? String)
                    intent.putExtra("EmailHash", view.getTag(R.id.emailHash) as? String)

                    startActivity(intent)
                } catch (e: Exception) {
                    // Any failure while building or starting the intent is only logged, so the tap
                    // does nothing.
                    Timber.e(e, "Exception caught while attempting to open user details")
                }
            }
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val currentActivity = activity ?: return

        // `mutate()` gives this drawable its own state, so its colour filter does not leak to
        // other users of `ic_disclosure`.
        brandedDisclosureDrawable = AppCompatResources.getDrawable(currentActivity, R.drawable.ic_disclosure)?.mutate()
        brandedDisclosureDrawable?.colorFilter = PorterDuffColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        plainDisclosureDrawable = AppCompatResources.getDrawable(currentActivity, R.drawable.ic_disclosure)?.mutate()
        plainDisclosureDrawable?.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
    }

    override fun onResume() {
        super.onResume()

        // The tints are set again with the current `brandingColor` on every resume, after the
        // drawables were first made in `onActivityCreated`.
        brandedDisclosureDrawable?.colorFilter = PorterDuffColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        plainDisclosureDrawable?.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)

        // The rankings are reloaded on each resume, so database changes show when the user returns
        // to this screen.
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the binding so the destroyed view hierarchy is not held. `binding` must not be
        // used again until `onCreateView` runs.
        _binding = null
    }

    /**
     * Returns without touching the list if there is no activity or no selected event. Otherwise it
     * fetches only that event's rankings, lowest rank first.
     */
    override fun loadData() {
        val currentActivity = activity ?: return

        // Event
        val eventId = ESApp.instance.selectedEvent?.id ?: return

        val rankings = ESApp.instance.daoSession.gameLeaderboardRankingDao
                .queryBuilder()
                .where(GameLeaderboardRankingDao.Properties.EventId.eq(eventId))
                .orderAsc(GameLeaderboardRankingDao.Properties.Rank)
                .list()

        items.clear()
        items.addAll(rankings)

        // Exactly one of the empty-state view and the list is visible.
        binding.noItems.showIf(items.isEmpty())
        binding.listView.showIf(items.isNotEmpty())

        // The first load wires a new adapter to `items`; later loads rely on the shared list and
        // just notify.
        if (adapter == null) {
            adapter = RankingAdapter(currentActivity, R.layout.listitem_game_leaderboard_ranking, items)
            binding.listView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    private inner class RankingAdapter(
            private val ctx: Context,
            private val resource: Int,
            items: ArrayList<GameLeaderboardRanking>
    ) : ArrayAdapter<GameLeaderboardRanking>(ctx, resource, items) {

        /**
         * Used to inflate `resource` into each new FrameLayout wrapper.
         */
        private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val layout: FrameLayout

            // If `getItem` fails for a position, a bare empty View is returned in place of the
            // row.
            val item: GameLeaderboardRanking? = try {
                getItem(position)
            } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return activity?.let { View(it) } ?: View(ESApp.instance.applicationContext)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return activity?.let { View(it) } ?: View(ESApp.instance.applicationContext)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return activity?.let { View(it) } ?: View(ESApp.instance.applicationContext)
            }

            // A new row is a FrameLayout with `resource` inflated into it (`attachToRoot = true`).
            // A recycled row is reused only if it is such a FrameLayout.
            if (convertView == null) {
                layout = FrameLayout(ctx)
                inflater.inflate(resource, layout, true)
            } else if (convertView is FrameLayout) {
                layout = convertView
            } else {
                return FrameLayout(ctx) // should never happen
            }

            // A null entry yields an empty FrameLayout, and the prepared `layout` is left unused.
            if (item == null) return FrameLayout(ctx)

            item.let {
                val vh: RankingViewHolder

                // The view holder is cached in the row's tag, so `findViewById` runs only once per
                // created row; later bindings reuse the cached holder.
                if (layout.getTag(R.id.viewHolder) != null) {
                    vh = layout.getTag(R.id.viewHolder) as RankingViewHolder
                    vh.backgroundTop
                    vh.backgroundBottom
                    vh.topPadding
                    vh.divider
                } else {
                    vh = RankingViewHolder(
                            layout.findViewById(R.id.topPlacement),
                            layout.findViewById(R.id.tpBackground),
                            layout.findViewById(R.id.tpRanking),
                            layout.findViewById(R.id.tpPhoto),
                            layout.findViewById(R.id.tpName),
                            layout.findViewById(R.id.tpPoints),
                            layout.findViewById(R.id.tpAward),
                            layout.findViewById(R.id.tpDisclosure),
                            layout.findViewById(R.id.regularPlacement),
                            layout.findViewById(R.id.ranking),
                            layout.findViewById(R.id.name),
                            layout.findViewById(R.id.points),
                            layout.findViewById(R.id.photo),
                            layout.findViewById(R.id.disclosure),
                            layout.findViewById(R.id.backgroundTop),
                            layout.findViewById(R.id.backgroundBottom),
                            layout.findViewById(R.id.topPadding),
                            layout.findViewById(R.id.divider)
                    )
                    layout.setTag(R.id.viewHolder, vh)
                }

                // Each row's layout holds both variants, and the rank decides which one is shown
                // and which is hidden.
                when (item.rank) {
                    1, 2, 3 -> {
                        vh.tpLayout.show()
                        vh.regularLayout.hide()

                        when (item.rank) {
                            1 -> {
                                vh.tpBackground.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.game_leaderboard_ranking_gold))

                                vh.tpAward.showText(getString(R.string.GameLeaderboardAward1st))
                            }
                            2 -> {
                                vh.tpBackground.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.game_leaderboard_ranking_silver))

                                vh.tpAward.showText(getString(R.string.GameLeaderboardAward2nd))
                            }
                            3 -> {
                                vh.tpBackground.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.game_leaderboard_ranking_bronze))

                                vh.tpAward.showText(getString(R.string.GameLeaderboardAward3rd))
                            }
                            else -> {
                                vh.tpBackground.setImageDrawable(null)
                                vh.tpAward.hide()
                            }
                        }

                        vh.tpRanking.showText(item.rank.toString())
                        vh.tpName.showText("${item.givenName} ${item.familyName}")

                        val pointsText = getString(R.string.GameLeaderboardPoints)
                        // `[n]` in the resource text is replaced by the score; a score of 120 puts
                        // "120" where `[n]` was.
                        vh.tpPoints.showText(pointsText.replace("[n]", item.score.toString()))

                        // The avatar gets the picture URL, both names, `-1` and the branding
                        // colour.
                        vh.tpPhoto.setAvatar(item.pictureUrl, item.givenName, item.familyName, -1, brandingColor)

                        // Top-three cards use the black disclosure icon.
                        vh.tpDisclosure.setImageDrawable(plainDisclosureDrawable)
                    }

                    else -> {
                        vh.tpLayout.hide()
                        vh.regularLayout.show()

                        // The position in the group is worked out from ranks, which assumes ranks
                        // run 1, 2, 3… with no gaps. With 10 items, rank 4 is FIRST, 5–9 are
                        // MIDDLE and 10 is LAST. With exactly 4 items, rank 4 alone is
                        // ONLY_ITEM_IN_GROUP.
                        val type: GroupedListItemType = when {
                            items.size == 4 -> {
                                GroupedListItemType.ONLY_ITEM_IN_GROUP
                            }
                            item.rank == 4 -> {
                                GroupedListItemType.FIRST_IN_GROUP
                            }
                            item.rank == items.size -> {
                                GroupedListItemType.LAST_IN_GROUP
                            }
                            else -> {
                                GroupedListItemType.MIDDLE_OF_GROUP
                            }
                        }

                        // The chosen position type is passed to `Tools.setGroupedListItemViews`
                        // along with this row's top and bottom backgrounds, divider and top
                        // padding.
                        Tools.setGroupedListItemViews(
                                type,
                                vh.backgroundTop,
                                vh.backgroundBottom,
                                vh.divider,
                                vh.topPadding
                        )

                        vh.ranking.showText(item.rank.toString())
                        vh.name.showText("${item.givenName} ${item.familyName}")

                        val pointsText = getString(R.string.GameLeaderboardPoints)
                        vh.points.showText(pointsText.replace("[n]", item.score.toString()))

                        vh.photo.setAvatar(item.pictureUrl, item.givenName, item.familyName, -1, brandingColor)

                        // Regular rows use the disclosure icon tinted with the branding colour.
                        vh.disclosure.setImageDrawable(brandedDisclosureDrawable)
                    }
                }

                // These tags are the only data source for the click listener. They are rewritten
                // on every bind, so a recycled row never keeps a previous user's details.
                layout.setTag(R.id.itemId, item.userId)
                layout.setTag(R.id.givenName, item.givenName)
                layout.setTag(R.id.familyName, item.familyName)
                layout.setTag(R.id.title, item.title)
                layout.setTag(R.id.org, item.organization)
                layout.setTag(R.id.pictureUrl, item.pictureUrl)
                layout.setTag(R.id.emailHash, item.emailHash)
            }

            return layout
        }
    }

    /**
     * Caches the views of both row variants: the `tp*` fields belong to the top-three card, and
     * the rest belong to the regular grouped row. One holder is stored per FrameLayout wrapper
     * under `R.id.viewHolder`.
     */
    private class RankingViewHolder(
            val tpLayout: CardView,
            val tpBackground: ImageView,
            val tpRanking: TextView,
            val tpPhoto: AvatarLayout,
            val tpName: TextView,
            val tpPoints: TextView,
            val tpAward: TextView,
            val tpDisclosure: ImageView,
            val regularLayout: RelativeLayout,
            val ranking: TextView,
            val name: TextView,
            val points: TextView,
            val photo: AvatarLayout,
            val disclosure: ImageView,
            val backgroundTop: View,
            val backgroundBottom: View,
            val topPadding: View,
            val divider: View
    )
}
