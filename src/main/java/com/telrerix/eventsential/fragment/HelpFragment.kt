/*
 * Shows the help screen: a grouped list of app tips that open in a web view, a footer with a
 * contact link and version text, and a menu entry for exporting diagnostics. On the first resume
 * it starts loadAppTips on an IO coroutine. The load result fills listItems and categoryNames and
 * sets the adapter, which reads categoryNames to label group headers. Each row stores its tip's
 * id, name, number and URL as view tags, and the item click listener reads them back to build the
 * web view intent.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ContactUsActivity
import com.telrerix.eventsential.activity.ExportDiagnosticsActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentHelpBinding
import com.telrerix.eventsential.model.AppTip
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class HelpFragment : BaseFragment() {
    private var _binding: FragmentHelpBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, because _binding is null then.
     */
    internal val binding
        get() = _binding!!

    internal lateinit var adapter: HelpAdapter
    private var disclosureDrawable: Drawable? = null
    /**
     * Shared with AppTipsLoadResult, which clears and refills it; the adapter is built over this
     * same list.
     */
    internal val listItems = ArrayList<GroupedListItem<AppTip>>()
    /**
     * Set to false after the first fetch, so tips load once per fragment instance rather than on
     * every resume.
     */
    private var fetchTips = true
    /**
     * Maps a tip id to its category name, and HelpAdapter reads it for section headers. A tip id
     * that appears in two categories keeps the later name.
     */
    internal val categoryNames = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        _binding = FragmentHelpBinding.inflate(inflater, container, false)

        binding.listView.setOnItemClickListener { _, view, _, _ ->
            val activity = activity ?: return@setOnItemClickListener

            try {
                // These tags are set in HelpAdapter.getView. itemNumber comes from the R.id.itemId
                // tag, so analytics receives the tip id. A clicked view without a URL tag, such as
                // the footer, does nothing.
                val itemName = view.getTag(R.id.name) as? String?
                val itemNumber = view.getTag(R.id.itemId) as? String?

                var url = view.getTag(R.id.url) as? String? ?: return@setOnItemClickListener

                val urlObj: Uri? = try {
                    if (!url.startsWith("http")) {
                        url = "http://$url"
                    }
                    Uri.parse(url)
                } catch (e: Exception) {
                    Timber.w(e, "Unable to open item")
                    null
                }

                // Only a successful launch returns early; a null Uri or any exception falls
                // through to the error toast below.
                if (urlObj != null) {
                    if (itemNumber != null) {
                        Analytics.logView_help_appTipsItem(ESApp.instance.selectedOrg,
                                ESApp.instance.selectedEvent, itemNumber)
                    }

                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", url)

                    if (itemName != null) {
                        intent.putExtra("Title", itemName)
                    }

                    startActivity(intent)
                    return@setOnItemClickListener
                }
            } catch (e: Exception) {
                try {
                    Timber.w(e, "Unable to open item")
                } catch (e2: Exception) {
                    Timber.e(e2, "Unable to open activity")
                }
            }

            val msg = getString(R.string.ErrorUnableToLoadHelpTopic)
            Extensions.toast(activity, msg, Toast.LENGTH_LONG)
        }

        //Add the footer:
        val view = inflater.inflate(R.layout.listitem_help_footer, binding.listView, false)
        // The footer is added only when the inflated root is a LinearLayout; otherwise the list
        // has no footer.
        val wrapper = view as? LinearLayout

        if (wrapper != null) {
            val contactUs = wrapper.findViewById<TextView>(R.id.contactUs)
            contactUs.setTextColor(brandingColor)
            contactUs.setOnClickListener {
                val activity = activity ?: return@setOnClickListener
                startActivity(Intent(activity, ContactUsActivity::class.java))
            }

            val version = wrapper.findViewById<TextView>(R.id.versionInfo)
            val fmt = getString(R.string.VersionInfo)
            // The [version] placeholder in the localized format string is replaced with a fixed
            // version text.
            val text = fmt.replace("[version]", "2023.v2.0 (5200014)")
            version.text = text

            binding.listView.addFooterView(wrapper) //add footer
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        // Each row whose view holder is created afterwards receives this same drawable instance,
        // so the color filter set in onResume applies to it.
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
    }

    override fun onStart() {
        super.onStart()
        Analytics.logView_help(ESApp.instance.selectedOrg, ESApp.instance.selectedEvent)
        binding.progress.indeterminateTintList = ColorStateList.valueOf(brandingColor)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the disclosure drawable follows the current branding color.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        if (fetchTips) {
            fetchAppTipsFromAPI()
            fetchTips = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Hides the list and the spinner and shows the empty-state view. AppTipsLoadResult calls it on
     * each of its failure paths.
     */
    internal fun showFailed() {
        Extensions.hide(binding.listView)
        Extensions.hide(binding.progress)
        Extensions.show(binding.noItems)
    }

    private fun fetchAppTipsFromAPI() {
        val activity = activity ?: return
        // This scope is new and not tied to the fragment's lifecycle. loadAppTips receives the
        // activity captured here and the fragment itself.
        CoroutineScope(Dispatchers.IO).launch {
            loadAppTips(activity, this@HelpFragment)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.help, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val ctx = activity ?: return super.onOptionsItemSelected(item)

        if (item.itemId == R.id.diagnostics) {
            val intent = Intent(ctx, ExportDiagnosticsActivity::class.java)
            startActivity(intent)
        }

        // The diagnostics item starts its activity but still returns the superclass result rather
        // than true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * An inner class, so rows can use the fragment's disclosureDrawable and categoryNames.
     */
    internal inner class HelpAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<GroupedListItem<AppTip>>
    ) : ArrayAdapter<GroupedListItem<AppTip>>(ctx, resource, items) {
        private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A missing item yields an empty placeholder view.
            val item = getItem(position) ?: return RelativeLayout(ctx)
            val tip = item.item

            // Rows are inflated into a RelativeLayout wrapper, so a recycled view is expected to
            // be one as well.
            val retVal = if (convertView == null) {
                val retVal = RelativeLayout(ctx)
                inflater.inflate(resource, retVal, true)
                retVal
            } else {
                convertView as? RelativeLayout ?: RelativeLayout(ctx)
            }

            val title: TextView
            val disclosure: ImageView
            val backgroundTop: View
            val backgroundBottom: View
            val divider: View
            val section: TextView
            val paddingTop: View

            // The view holder tag caches the child lookups. The drawable is set only when the
            // holder is created, because a recycled row already carries it.
            if (retVal.getTag(R.id.viewHolder) != null) {
                val viewHolder = retVal.getTag(R.id.viewHolder) as HelpViewHolder
                title = viewHolder.title
                disclosure = viewHolder.disclosure
                backgroundTop = viewHolder.backgroundTop
                backgroundBottom = viewHolder.backgroundBottom
                divider = viewHolder.divider
                section = viewHolder.sectionHeader
                paddingTop = viewHolder.topPadding
            } else {
                title = retVal.findViewById(R.id.title)!!
                disclosure = retVal.findViewById(R.id.disclosure)!!
                disclosure.setImageDrawable(disclosureDrawable)
                backgroundTop = retVal.findViewById(R.id.backgroundTop)!!
                backgroundBottom = retVal.findViewById(R.id.backgroundBottom)!!
                divider = retVal.findViewById(R.id.divider)!!
                section = retVal.findViewById(R.id.sectionHeader)!!
                paddingTop = retVal.findViewById(R.id.topPadding)!!

                //Set a view holder for this row
                retVal.setTag(R.id.viewHolder, HelpViewHolder(title, disclosure, backgroundTop,
                        backgroundBottom, divider, section, paddingTop))
            }

            // Background, divider and padding depend on the row's position within its group.
            Tools.setGroupedListItemViews(item.type, backgroundTop, backgroundBottom, divider, paddingTop)

            if (item.type == GroupedListItemType.FIRST_IN_GROUP || item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                // The header text is looked up by tip id in categoryNames, which AppTipsLoadResult
                // fills before it sets this adapter.
                Extensions.showText(section, categoryNames[tip.id])
            } else {
                //A recycled row may still show the section header from its previous use, so it
                //has to be hidden explicitly on rows that don't start a group.
                Extensions.hide(section)
            }

            Extensions.showText(title, tip.name)

            // Tags are rewritten on every bind, so a recycled row always reports its current tip
            // to the click listener.
            retVal.setTag(R.id.itemId, tip.id)
            retVal.setTag(R.id.name, tip.name)
            retVal.setTag(R.id.number, tip.number)
            retVal.setTag(R.id.url, tip.publicUrl)

            return retVal
        }
    }

    /**
     * Holds one row's child views under the R.id.viewHolder tag, so findViewById runs only once
     * per row view.
     */
    private class HelpViewHolder(
        val title: TextView,
        val disclosure: ImageView,
        val backgroundTop: View,
        val backgroundBottom: View,
        val divider: View,
        val sectionHeader: TextView,
        val topPadding: View
    )
}
