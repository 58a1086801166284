/*
 * A page of leads with its version and next-page URL.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.ExhibitorLead

class PackedExhibitorLeadSet(var leads: List<ExhibitorLead>, var lastVersion: String?, var nextPageUrl: String?)
