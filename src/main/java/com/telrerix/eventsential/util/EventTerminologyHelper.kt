/*
 * Resolves the display labels for event concepts (sessions, sub-sessions, speakers, exhibitors,
 * resources) from the terminology of the event currently selected in ESApp, falling back to a
 * localized string resource. Each public getter passes one nullable terminology field and its
 * default resource string to getProperty, which picks between them. Nothing is cached here, so
 * results follow whichever event is selected at call time.
 */
package com.telrerix.eventsential.util

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.EventTerminology

/**
 * Provides helper functions for event related terminology translation such as a conference related
 * terms.
 *
 */
object EventTerminologyHelper {
    /**
     * SINGULAR selects the label for one item and COLLECTIVE the label for a group; each two-form
     * getter switches on it.
     */
    enum class TerminologyStyle {
        SINGULAR, COLLECTIVE
    }

    /**
     * In both branches, ctx.getString runs for the default even when the event supplies its own
     * value, so the Context must always be able to resolve these resources.
     */
    fun getSessionName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(
                terminology?.sessionNameSingular,
                ctx.getString(R.string.DefaultSessionNameSingular)
            )
            EventTerminologyHelper.TerminologyStyle.COLLECTIVE -> getProperty(
                terminology?.sessionNameCollective,
                ctx.getString(R.string.DefaultSessionNameCollective)
            )
        }
    }

    fun getSubSessionNameCollective(ctx: Context): String {
        return getProperty(
            terminology?.subSessionNameCollective,
            ctx.getString(R.string.DefaultSubSessionNameCollective)
        )
    }

    fun getSpeakerName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(
                terminology?.speakerNameSingular,
                ctx.getString(R.string.DefaultSpeakerNameSingular)
            )
            EventTerminologyHelper.TerminologyStyle.COLLECTIVE -> getProperty(
                terminology?.speakerNameCollective,
                ctx.getString(R.string.DefaultSpeakerNameCollective)
            )
        }
    }

    fun getSpeakerPropertyOrganization(ctx: Context): String {
        return getProperty(
            terminology?.speakerPropertyOrganization,
            ctx.getString(R.string.DefaultSpeakerPropertyOrganization)
        )
    }

    fun getExhibitorName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(
                terminology?.exhibitorNameSingular,
                ctx.getString(R.string.DefaultExhibitorNameSingular)
            )
            EventTerminologyHelper.TerminologyStyle.COLLECTIVE -> getProperty(
                terminology?.exhibitorNameCollective,
                ctx.getString(R.string.DefaultExhibitorNameCollective)
            )
        }
    }

    fun getExhibitorPropertyBooth(ctx: Context): String {
        return getProperty(
            terminology?.exhibitorPropertyBooth,
            ctx.getString(R.string.DefaultExhibitorPropertyBooth)
        )
    }

    fun getExhibitorPropertyContactLabel(ctx: Context): String {
        return getProperty(
            terminology?.exhibitorPropertyContact,
            ctx.getString(R.string.DefaultExhibitorPropertyContact)
        )
    }

    fun getResourceName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(
                terminology?.resourceNameSingular,
                ctx.getString(R.string.DefaultResourceNameSingular)
            )
            EventTerminologyHelper.TerminologyStyle.COLLECTIVE -> getProperty(
                terminology?.resourceNameCollective,
                ctx.getString(R.string.DefaultResourceNameCollective)
            )
        }
    }

    /**
     * Returns the event value unless it is null, empty or whitespace only; for example "  " yields
     * propDefault, while " Talk " is returned as is, without trimming.
     */
    private fun getProperty(property: String?, propDefault: String): String {
        return if (property == null || property.isBlank()) {
            propDefault
        } else {
            property
        }
    }

    /**
     * This getter has no backing field, so every read calls ESApp.getInstance() again; when
     * selectedEventTerminology is null, the safe calls pass null on and every getter returns its
     * default.
     */
    private val terminology: EventTerminology?
        get() = ESApp.getInstance()
            .selectedEventTerminology
}
