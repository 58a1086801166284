/*
 * Shows the organization named by the "TenantID" extra so the user can confirm it before it is
 * loaded. onCreate loads the tenant from the DAO and fills in the logo, name and message. It also
 * tints the OK button and starts a staged fade-in of the views. Confirming passes the same ID to
 * OrgLoaderActivity and clears the task below; changing the organization just closes this screen.
 * orgId is the state shared between onCreate and goNext.
 */
package com.telrerix.eventsential.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityOnboardingConfirmBinding
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.Tools
import timber.log.Timber

class OnboardingConfirmActivity : BaseActivity() {

    private lateinit var binding: ActivityOnboardingConfirmBinding
    /**
     * Set from the intent in onCreate and forwarded unchanged by goNext; it stays 0L when the
     * extra is absent.
     */
    private var orgId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingConfirmBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpStatusBar(Color.WHITE)

        orgId = intent.getLongExtra("TenantID", 0L)

        val tenant = ESApp.getInstance().daoSession.tenantDao.load(orgId)

        // A missing tenant ends the screen before any view is filled, and the return keeps the
        // code below from running with a null tenant.
        if (tenant == null) {
            Timber.e("Unable to load organization, exiting.")
            finish()
            return
        }

        tenant.logoUrl.let {
            // Null, blank and the literal text "null" are all treated as no logo, so the image
            // view is left as the layout defines it.
            if (!it.isNullOrBlank() && it != "null") {
                // The URL is first passed through withMaxSize with the screen width from Tools; if
                // getInstance returns null, no request is made.
                PicassoHttp.getInstance(this)
                    ?.load(with(Extensions) { it.withMaxSize(Tools.getScreenWidth(this@OnboardingConfirmActivity)) })?.into(binding.orgLogo)
            }
        }

        binding.orgName.text = tenant.name
        // Each "[orgName]" placeholder in the string resource is replaced with the tenant name.
        binding.subtext.text = getString(R.string.OnboardingConfirmMessage).replace("[orgName]", tenant.name)
        ViewCompat.setBackgroundTintList(binding.okButton, ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        binding.okButton.setOnClickListener {
            goNext()
        }
        binding.changeOrg.setOnClickListener {
            goBack()
        }

        val logoAnimator = ObjectAnimator.ofFloat(binding.orgLogo, View.ALPHA, 0f, 1f)
        logoAnimator.interpolator = FastOutSlowInInterpolator()
        logoAnimator.duration = 500

        val nameAnimator = ObjectAnimator.ofFloat(binding.orgName, View.ALPHA, 0f, 1f)
        nameAnimator.interpolator = FastOutSlowInInterpolator()
        nameAnimator.duration = 1000

        val subtextAnimator = ObjectAnimator.ofFloat(binding.subtext, View.ALPHA, 0f, 1f)
        subtextAnimator.interpolator = FastOutSlowInInterpolator()
        subtextAnimator.duration = 1000

        val okAnimator = ObjectAnimator.ofFloat(binding.okButton, View.ALPHA, 0f, 1f)
        okAnimator.interpolator = FastOutSlowInInterpolator()
        okAnimator.duration = 500

        val changeOrgAnimator = ObjectAnimator.ofFloat(binding.changeOrg, View.ALPHA, 0f, 1f)
        changeOrgAnimator.interpolator = FastOutSlowInInterpolator()
        changeOrgAnimator.duration = 1250

        // The fade-ins start at these times: logo 0–500 ms, name 800–1800, subtext 1200–2200, OK
        // button 2200–2700 after the subtext ends, and change-org link 2700–3950 after the OK
        // button ends.
        val set = AnimatorSet()
        set.play(logoAnimator)
        set.play(nameAnimator).after(800)
        set.play(subtextAnimator).after(1200)
        set.play(okAnimator).after(subtextAnimator)
        set.play(changeOrgAnimator).after(okAnimator)
        set.start()
    }

    private fun goNext() {
        val intent = Intent(this, OrgLoaderActivity::class.java)
        intent.putExtra("TenantID", orgId)
        startActivity(intent)

        // Finish this and the activities below it in the task
        finishAffinity()
    }

    /**
     * Only finishes this activity, so the user returns to whatever screen launched it.
     */
    private fun goBack() {
        finish()
    }
}
