/*
 * Orders speaker items ascending by the sort order of each item's session speaker.
 */
package com.telrerix.eventsential.fragment

import com.telrerix.eventsential.fragment.SessionDetailFragment.SpeakerItem

class SpeakerSortOrderComparator : Comparator<SpeakerItem> {
  override fun compare(o1: SpeakerItem, o2: SpeakerItem): Int {
    return compareValues(o1.sessionSpeaker.sortOrder, o2.sessionSpeaker.sortOrder)
  }
}
