/*
 * A mutable bag of nullable profile fields that a parser sets one at a time; any field the JSON
 * lacks stays null. Phone numbers and demographics are inner classes, so creating one needs an
 * HLPerson instance. A parser must therefore create the person first and then build its phone
 * numbers and demographics from it.
 */
package com.telrerix.eventsential.model

/**
 * A community (HL) member profile, filled field by field from the contact JSON.
 */
class HLPerson {
    var displayName: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var title: String? = null
    var companyName: String? = null
    var primaryEmail: String? = null
    var emailAddresses: List<String>? = null
    var website: String? = null
    var phoneNumbers: List<PhoneNumber>? = null
    var address1: String? = null
    var address2: String? = null
    var address3: String? = null
    var city: String? = null
    var state: String? = null
    var postalCode: String? = null
    var country: String? = null
    var bio: String? = null
    var education: String? = null
    var jobHistory: String? = null
    var photoUrl: String? = null
    var demographics: List<Demographic>? = null

    /**
     * Each phone number keeps an optional label beside the number.
     */
    inner class PhoneNumber(val number: String?, val label: String?)

    inner class Demographic(val label: String, val content: String?)
}
