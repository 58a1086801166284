/*
 * Renders CustomListItem records as text, including the items each record links to, and builds a
 * calendar intent for one item. The single-item export writes the name, dates, two custom fields
 * and the about text. If relatedItemIds holds a "|"-separated id list, it then loads those items
 * and their list definitions through the daoSession from ESApp and writes them grouped by
 * definition. The list export sorts the items by subType, then sortKey, and joins them with two
 * breaks in one shared builder. The output for related items follows each definition's
 * listDisplayFields and dateStyle.
 */
package com.telrerix.eventsential.export

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.appendLinebreak
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.Locale

class CustomListItemExporter(val context: Context)
{
    /**
     * The two formats differ only in the bold name and the dash between times. After that, both
     * formats append custom1, custom2 and the about text as stored, each after a break and only
     * when not blank, and then any related items. It returns the builder it wrote into.
     */
    fun export(
        item : CustomListItem,
        textFormat: TextFormat = TextFormat.PLAINTEXT,
        stringBuilder: StringBuilder? = null,
        inboundDateFormat: DateFormat? = null,
        inboundTimeFormat: DateFormat? = null
    ): StringBuilder
    {
        var carrier = stringBuilder ?: StringBuilder()
        val dateFormat = inboundDateFormat ?: DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = inboundTimeFormat ?: DateFormat.getTimeInstance(DateFormat.SHORT)
        when(textFormat)
        {
            TextFormat.HTML -> carrier.apply {
                append("<b>")
                append(item.name)
                append("</b>")
                if (item.startTime != null)
                {
                    appendLinebreak(textFormat)
                    append(dateFormat.format(item.startTime))
                    append(" ")
                    append(Tools.fromHtml(timeFormat.format(item.startTime)))
                }
                if (item.endTime != null)
                {
                    append(Tools.fromHtml(" &ndash; "))
                    append(timeFormat.format(item.endTime))
                }
            }
            else -> carrier.apply {
                append(item.name)
                if (item.startTime != null)
                {
                    appendLinebreak(textFormat)
                    append(dateFormat.format(item.startTime))
                    append(" ")
                    append(timeFormat.format(item.startTime))
                }
                if (item.endTime != null)
                {
                    append(" -- ")
                    append(timeFormat.format(item.endTime))
                }
            }
        }
        if (!item.custom1.isNullOrBlank())
        {
            carrier.appendLinebreak(textFormat)
            carrier.append(item.custom1)
        }
        if (!item.custom2.isNullOrBlank())
        {
            carrier.appendLinebreak(textFormat)
            carrier.append(item.custom2)
        }
        if (!item.aboutContent.isNullOrBlank())
        {
            carrier.appendLinebreak(textFormat)
            carrier.append(item.aboutContent)
        }
        if (!item.relatedItemIds.isNullOrBlank())
        {
            carrier.appendLinebreak(textFormat)
            // A new exporter with the same context writes into the same carrier through the string
            // overload. Related items are written without their own relatedItemIds, so the output
            // goes only one level deep.
            carrier = CustomListItemExporter(context)
                .exportRelatedItems(item.relatedItemIds, textFormat, carrier)
        }

        return carrier
    }

    /**
     * Works like the single-item export, but over a copy sorted by subType, then sortKey. There
     * are two breaks between items, and an empty list leaves the builder unchanged.
     */
    fun export(
        items: List<CustomListItem>,
        textFormat: TextFormat = TextFormat.PLAINTEXT,
        stringBuilder: StringBuilder? = null,
        inboundDateFormat: DateFormat? = null,
        inboundTimeFormat: DateFormat? = null
    ): StringBuilder
    {
        var carrier = stringBuilder ?: StringBuilder()
        val dateFormat = inboundDateFormat ?: DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = inboundTimeFormat ?: DateFormat.getTimeInstance(DateFormat.SHORT)
        for ((index, item) in items.sortedWith(compareBy<CustomListItem>({ it.subType }, { it.sortKey })).withIndex())
        {
            if (index > 0)
            {
                carrier.appendLinebreak(textFormat)
                carrier.appendLinebreak(textFormat)
            }
            carrier = export(item, textFormat, carrier, dateFormat, timeFormat)
        }
        return carrier
    }

    /**
     * Splits the ids on "|" and drops pieces that are not numbers. For example, "12|x|7" becomes
     * [12, 7], and an empty string gives an empty list, which returns the builder unchanged.
     */
    fun exportRelatedItems(
        relatedItemIdsString: String,
        textFormat: TextFormat = TextFormat.PLAINTEXT,
        stringBuilder: StringBuilder? = null
    ): StringBuilder
    {
        val carrier = stringBuilder ?: StringBuilder()
        return exportRelatedItems(relatedItemIdsString.split("|").mapNotNull { it.toLongOrNull() }, textFormat, carrier)
    }

    private fun exportRelatedItems(
        relatedItemIds: List<Long>,
        textFormat: TextFormat = TextFormat.PLAINTEXT,
        stringBuilder: StringBuilder? = null
    ): StringBuilder
    {
        val carrier = stringBuilder ?: StringBuilder()
        // These are declared outside the definition loop and set only for definitions whose fields
        // include Date. The useDate check before each date line keeps a value left by an earlier
        // definition from being applied.
        var dateStyle = Constants.DateStyle.NONE
        var dateFormat : DateFormat? = null
        if (relatedItemIds.isEmpty())
        {
            return carrier
        }
        // Only active items whose ids match are loaded, so unknown or inactive ids add nothing to
        // the output.
        val relatedItems = ESApp.getInstance().daoSession.customListItemDao.queryBuilder().where(CustomListItemDao.Properties.Id.`in`(relatedItemIds), CustomListItemDao.Properties.IsActive.eq(true)).list()
        if (relatedItems.isNullOrEmpty())
        {
            return carrier
        }
        //Map the items by their list definition ID's
        val groupedRelatedItems = mutableMapOf<String, MutableList<CustomListItem>>()
        for(relatedItem in relatedItems)
        {
            // Groups the items by listDefinitionId, a String, so that definitions can be loaded in
            // one query by those keys.
            var groupedCollection = groupedRelatedItems[relatedItem.listDefinitionId]
            if (groupedCollection == null)
            {
                groupedCollection = mutableListOf()
                groupedRelatedItems[relatedItem.listDefinitionId] = groupedCollection
            }
            groupedCollection.add(relatedItem)
        }
        //Get the defs
        if (groupedRelatedItems.keys.isEmpty())
        {
            return carrier
        }
        val relatedDefinitions = ESApp.getInstance().daoSession.customListDefinitionDao.queryBuilder().where(CustomListDefinitionDao.Properties.Id.`in`(groupedRelatedItems.keys)).list()!!
        // Only definitions the query found are kept, so items whose definition is missing are not
        // written. The HashMap's order does not matter because the loop visits the definitions
        // sorted by name.
        val relatedDefinitionDictionary = HashMap<CustomListDefinition, MutableList<CustomListItem>>()
        for(relatedDefinition in relatedDefinitions)
        {
            groupedRelatedItems[relatedDefinition.id]?.let {
                relatedDefinitionDictionary[relatedDefinition] = it
            }
        }
        //Embed them in the output
        val defsWithItems = relatedDefinitionDictionary.entries
        //Start looping
        for ((definition, items) in defsWithItems.sortedBy { it.key.name })
        {
            if (items.isEmpty())
            {
                continue
            }
            //Generate the list of display fields that are selected
            val fieldSet = definition.listDisplayFields?.split("|")
            // Flags come from exact, case-sensitive matches in listDisplayFields split on "|". For
            // example, "Date|Custom2" shows the date and custom2. A null field list shows only the
            // names.
            var useDate = false
            var useCustom1 = false
            var useCustom2 = false
            if (fieldSet != null)
            {
                useDate = fieldSet.contains("Date")
                useCustom1 = fieldSet.contains("Custom1")
                useCustom2 = fieldSet.contains("Custom2")
            }
            if (useDate)
            {
                // Any unrecognised style maps to NONE, which leaves dateFormat null, and then no
                // date line is written.
                dateStyle = when (definition.dateStyle) {
                    "Date" -> Constants.DateStyle.DATE
                    "DateTime" -> Constants.DateStyle.DATETIME
                    "Span" -> Constants.DateStyle.SPAN
                    else -> Constants.DateStyle.NONE
                }
                dateFormat = when (dateStyle) {
                    Constants.DateStyle.DATE -> {
                        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                    }
                    Constants.DateStyle.DATETIME -> {
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                    }
                    Constants.DateStyle.SPAN -> {
                        // SPAN uses short date and time for both ends so they fit on one line.
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                    }
                    else -> null
                }
            }
            //Write the list name
            if (textFormat == TextFormat.HTML)
            {
                // Each group starts with the definition name, followed by two breaks.
                carrier.apply {
                    append("<b>")
                    append(definition.name)
                    append("</b>")
                }
            }
            else
            {
                carrier.append(definition.name)
            }
            carrier.appendLinebreak(textFormat)
            carrier.appendLinebreak(textFormat)
            //Loop through the items in this def
            for (item in items)
            {
                //Write the item name
                carrier.append(item.name?.trim())
                carrier.appendLinebreak(textFormat)
                if (useDate
                    && dateFormat != null
                    && item.startTime != null)
                {
                    // With SPAN and an end time, the line reads "start - end". With any other
                    // style, or with no end time, it shows the start alone.
                    carrier.append(
                        if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null)
                        {
                            dateFormat.format(item.startTime) + " - " + dateFormat.format(item.endTime)
                        }
                        else
                        {
                            dateFormat.format(item.startTime)
                        }
                    )
                    carrier.appendLinebreak(textFormat)
                }
                if (useCustom1)
                {
                    // A selected custom field is written even when it is null or blank, which
                    // leaves an empty line in its place.
                    carrier.append(item.custom1?.trim().orEmpty())
                    carrier.appendLinebreak(textFormat)
                }
                if (useCustom2)
                {
                    carrier.append(item.custom2?.trim().orEmpty())
                    carrier.appendLinebreak(textFormat)
                }
                // The extra break leaves a blank line after each item.
                carrier.appendLinebreak(textFormat)
            }
        }

        return carrier
    }

    /**
     * Builds the same ACTION_EDIT event intent as for appointments, but with no location. The
     * description is made from custom1, custom2 and the about text.
     */
    fun exportCalendarEvent(item: CustomListItem): Intent
    {
        val intent = Intent()
        intent.action = Intent.ACTION_EDIT
        intent.type = "vnd.android.cursor.item/event"
        if (!item.name.isNullOrBlank() && item.name != "null")
        {
            intent.putExtra(CalendarContract.Events.TITLE, Tools.fromHtml(item.name).toString())
        }
        if (item.startTime != null)
        {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.startTime.time)
        }
        if (item.endTime != null)
        {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.endTime.time)
        }
        // Each part is added after a break, so a description with any content starts with a line
        // break. When every part is skipped, the blank check leaves out the description extra.
        val descriptionBuilder = StringBuilder()
        if (!item.custom1.isNullOrBlank())
        {
            descriptionBuilder.appendLinebreak(TextFormat.PLAINTEXT)
            descriptionBuilder.append(item.custom1)
        }
        if (!item.custom2.isNullOrBlank())
        {
            descriptionBuilder.appendLinebreak(TextFormat.PLAINTEXT)
            descriptionBuilder.append(item.custom2)
        }
        if (!item.aboutContent.isNullOrBlank() && item.aboutContent != "null")
        {
            descriptionBuilder.appendLinebreak(TextFormat.PLAINTEXT)
            descriptionBuilder.append(item.aboutContent)
        }
        val description = descriptionBuilder.toString()
        if (!description.isNullOrBlank())
        {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description)
        }

        return intent
    }
}
