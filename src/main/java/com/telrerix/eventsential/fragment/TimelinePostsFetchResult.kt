/*
 * Applies a timeline fetch response to a TimelineFragment. It always stops the refresh spinner
 * first. On a successful PackedTimelinePostSet it rebuilds from a snapshot, appends older posts
 * and updates paging, or shows the new-activity button, depending on list state and loadType.
 * Exceptions on this path are logged and swallowed.
 */
package com.telrerix.eventsential.fragment

import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.fragment.TimelineFragment.LoadType
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost

import timber.log.Timber

class TimelinePostsFetchResult(
        private val fragment: TimelineFragment,
        private val resp: NetworkResponse,
        private val event: Event,
        private val loadType: LoadType?
) {
    fun handle() {
        try {
            // disable refresh icon
            fragment.refresh.isRefreshing = false
            val resp = resp
            if (!resp.success) {
                Timber.e("FetchTimelinePostsTask failed")
            } else {
                // Data of any other type ends handling silently once the spinner is off.
                val fetchResult = resp.data as? PackedTimelinePostSet?: return
                // A null pageSize counts as 0; when positive, the page size is taken from the
                // event, not from the response.
                if(fetchResult.pageSize?:0 > 0) {
                    fragment.pageSize = event.socialTimelinePageSize
                }
                // An empty list always gets a full snapshot, even for LOAD_MORE; a null loadType
                // on a non-empty list changes nothing.
                if (fragment.listItems.isEmpty() || loadType == LoadType.FULL_REFRESH) {
                    fragment.createAndLoadSnapshot(true)
                } else {
                    if (loadType == LoadType.LOAD_MORE) {
                        // Cleared first so a blank nextPageUrl leaves no next page to load.
                        fragment.loadMoreNextPageUrl = null
                        if(!fetchResult.nextPageUrl.isNullOrBlank()) {
                            fragment.loadMoreNextPageUrl = fetchResult.nextPageUrl
                        }
                        if(fetchResult.posts.isNullOrEmpty()) {
                            fragment.showLoadMoreIndicator = false
                            if(fragment.listItems.isNotEmpty()) {
                                // The last item must be a PackedTimelineSnapshotPost; any other
                                // type throws here and is caught below.
                                val post = fragment.listItems[fragment
                                        .listItems.size- 1] as PackedTimelineSnapshotPost
                                // Removes the trailing load-more placeholder once no older posts
                                // remain.
                                if(post.post?.postId == "__ID_LOAD_MORE") {
                                    fragment.listItems.removeAt(
                                            fragment.listItems.size - 1)
                                    fragment
                                            .adapter?.notifyDataSetChanged()
                                }
                            }
                        } else {
                            fragment.insertOlderActivity(fetchResult.posts!!)
                        }
                    } else if (loadType == LoadType.NEW_ACTIVITY) {
                        // The button appears only when newActivityAvailable reports something new.
                        if (fragment.newActivityAvailable()) {
                            fragment.showNewActivityButton()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in FetchTimelinePostsTask.onPostExecute()")
        }
    }
}
