package com.telrerix.eventsential.activity

/**
 * Base for activities that work within the selected organization. Its subclasses use only what
 * [BaseActivity] offers; the organization context is checked there from the "ContextTenantID"
 * extra.
 */
open class OrgBaseActivity : BaseActivity()
