/*
 * Orders speaker items by the supplied base comparator and breaks any tie on speaker last name.
 * compareValues places a null last name before a non-null one.
 */
package com.telrerix.eventsential.fragment

import com.telrerix.eventsential.fragment.SessionDetailFragment.SpeakerItem

/**
 * Compares [SpeakerItem] objects by [base], then by their [Speaker.getLastName]
 */
class SpeakerLastNameComparator(private val base: Comparator<SpeakerItem>) : Comparator<SpeakerItem> {
  override fun compare(o1: SpeakerItem, o2: SpeakerItem): Int {
    val comparison = base.compare(o1, o2)
    return if (comparison == 0) {
      compareValues(o1.speaker.lastName, o2.speaker.lastName)
    } else {
      comparison
    }
  }
}
