package com.telrerix.eventsential.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R

open class BaseFragment : Fragment() {

    // Resolved once, on first use
    protected val brandingColor: Int by lazy { ContextCompat.getColor(ESApp.instance, R.color.rdBlue) }

    // Getter form some subclasses call; renamed on the JVM so it doesn't clash with the getter.
    @JvmName("brandingColorValue")
    protected fun getBrandingColor() = brandingColor

    /**
     * Default blank layout; subclasses replace it with their own.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.blank, container, false)
    }

    /**
     * No-op hooks for subclasses to override; deleteAppointment calls ScheduleFragment's loadData
     * through this.
     */
    open fun loadData() {
    }

    open fun onSearchPressed() {
    }
}
