/*
 * Lists the event user profiles matching a set of user IDs passed in the fragment arguments, or
 * shows placeholder text when none match. onCreate reads the IDs and onCreateView binds the list
 * and placeholder views. Each onResume re-queries the profiles for the selected event and refills
 * the list that the adapter wraps. Tapping a row reads the profile id stored as the row's tag and
 * opens that user's profile screen.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class SocialLikesFragment : BaseFragment() {

  private lateinit var listView: ListView
  private lateinit var noItems: TextView

  private var adapter: SocialProfileAdapter? = null

  /**
   * This is the same list instance handed to the adapter, so loadProfiles clears and refills it in
   * place rather than replacing it.
   */
  private var profiles = ArrayList<EventUserProfile>()
  private var userIds = ArrayList<String>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setHasOptionsMenu(false)

    arguments?.let {
      // A missing "UserID" list falls back to an empty list, which makes every load show the
      // placeholder.
      userIds = it.getStringArrayList("UserID") ?: ArrayList()
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    val root = inflater.inflate(R.layout.fragment_likes, container, false)

    listView = root.findViewById(R.id.listView)
    noItems = root.findViewById(R.id.noItems)

    return root
  }

  override fun onResume() {
    super.onResume()

    loadProfiles()
  }

  /**
   * Returns without touching the views when there is no activity or no selected event, so whatever
   * list was last shown stays visible.
   */
  private fun loadProfiles() {
    activity?.let {
      val selectedEvent = ESApp.instance.selectedEvent ?: return

      val profileList = Tools.locateEventUserProfilesList(
          ESApp.instance.daoSession,
          selectedEvent.id,
          userIds
      )

      profiles.clear()
      profiles.addAll(profileList)

      if (profiles.size > 0) {
        // The adapter is created on the first non-empty load only. Later loads just notify it,
        // because it already wraps profiles. While every load is empty, the adapter stays null.
        if (adapter == null) {
          adapter = SocialProfileAdapter(it, R.layout.listitem_directory_person, profiles)
          listView.adapter = adapter
        } else {
          adapter?.notifyDataSetChanged()
        }
        // This depends on getView storing the profile id as the row's tag. A row without a String
        // tag is ignored.
        listView.setOnItemClickListener { _, view, _, _ ->
          (view.tag as? String)?.let { openProfile(it) }
        }

        Extensions.hide(noItems)
        Extensions.show(listView)
      } else {
        Extensions.hide(listView)
        Extensions.show(noItems)
      }
    }

  }

  /**
   * Sends the selected event's id as both EventID and ContextEventID. Does nothing when no event
   * is selected.
   */
  private fun openProfile(userId: String) {
    ESApp.instance.selectedEvent?.let {
      val intent = Intent(activity, SocialProfileActivity::class.java)
      intent.putExtra("UserID", userId)
      intent.putExtra("EventID", it.id)
      intent.putExtra("ContextEventID", it.id)
      startActivity(intent)
    }
  }

  /**
   * Inflates the row layout into a LinearLayout wrapper and caches its child views in a
   * ProfileViewHolder stored under R.id.viewHolder.
   */
  private inner class SocialProfileAdapter(
      private val ctx: Context,
      private val resource: Int,
      _items: ArrayList<EventUserProfile>
  ) : ArrayAdapter<EventUserProfile>(ctx, resource, _items) {

    private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      var item: EventUserProfile? = null
      // Any exception while fetching the item yields an empty LinearLayout for that row instead of
      // propagating.
      try {
        item = getItem(position)
      } catch (npe: NullPointerException) {
        Timber.e(npe, "List item was null (position: $position)")
        return LinearLayout(ctx)
      } catch (iobe: IndexOutOfBoundsException) {
        Timber.e(iobe, "Index out of bounds")
        return LinearLayout(ctx)
      } catch (e: Exception) {
        Timber.e(e, "Unknown exception")
        return LinearLayout(ctx)
      }

      val view: LinearLayout
      if (null == convertView) {
        view = LinearLayout(ctx)
        inflater.inflate(resource, view, true)
      } else {
        // A recycled view that is not a LinearLayout is not reused, and an empty placeholder is
        // returned instead.
        view = convertView as? LinearLayout ?: return LinearLayout(ctx)
      }

      item ?: return LinearLayout(ctx)

      val name: TextView
      val title: TextView
      val company: TextView
      val avatar: AvatarLayout

      // A view that already carries a holder skips the findViewById lookups.
      if (null != view.getTag(R.id.viewHolder)) {
        val viewHolder = view.getTag(R.id.viewHolder) as ProfileViewHolder
        name = viewHolder.name
        title = viewHolder.title
        company = viewHolder.company
        avatar = viewHolder.avatar
      } else {
        name = view.findViewById(R.id.name)
        title = view.findViewById(R.id.title)
        company = view.findViewById(R.id.company)
        avatar = view.findViewById(R.id.avatar)

        val viewHolder = ProfileViewHolder(name, title, company, avatar)
        viewHolder.name = name
        viewHolder.title = title
        viewHolder.company = company
        viewHolder.avatar = avatar
        view.setTag(R.id.viewHolder, viewHolder)
      }

      // Show the name
      name.showText("${item.profile.givenName} ${item.profile.familyName}")

      // Show the title
      title.showText(item.profile.title)

      // Show the organization
      company.showText(item.profile.organization)

      // Show the Avatar
      avatar.setAvatar(
          item.profile.pictureUrl,
          item.profile.givenName,
          item.profile.familyName,
          -1,
          brandingColor,
          ESAccountManager.isFavoriteEmailHash(item.profile.emailHash)
      )

      // Tag the view so we can open the profile when the item is clicked
      view.tag = item.profile.id

      return view
    }
  }

  /**
   * Holds a row's four child views so that recycled rows reuse them.
   */
  private class ProfileViewHolder(
      var name: TextView,
      var title: TextView,
      var company: TextView,
      var avatar: AvatarLayout
  )
}
