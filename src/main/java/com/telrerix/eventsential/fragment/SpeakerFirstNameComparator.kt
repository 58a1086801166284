/*
 * Orders speaker items by the supplied base comparator. Only when the base reports a tie does it
 * compare speaker first names, where compareValues puts a null name before any non-null one.
 */
package com.telrerix.eventsential.fragment

import com.telrerix.eventsential.fragment.SessionDetailFragment.SpeakerItem

/**
 * Compares [SpeakerItem] objects by [base], then by their [Speaker.getFirstName]
 */
class SpeakerFirstNameComparator(private val base: Comparator<SpeakerItem>) : Comparator<SpeakerItem> {
  override fun compare(o1: SpeakerItem, o2: SpeakerItem): Int {
    val comparison = base.compare(o1, o2)
    return if (comparison == 0) {
      compareValues(o1.speaker.firstName, o2.speaker.firstName)
    } else {
      comparison
    }
  }
}
