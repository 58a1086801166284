/*
 * Shows web content in WebViewFragment, taking either a URL or HTML content as chosen by the
 * intent extras. onCreate works out the content type and copies the URL and the "IsLink" and "Fit"
 * flags into the fragment's arguments. It sets the toolbar title only when one is given. Back
 * presses first step back through the fragment's page history, and the activity closes only when
 * there is no page to go back to or the home button is used.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.WebViewFragment
import com.telrerix.eventsential.util.Extensions
import timber.log.Timber

class WebViewActivity : BaseActivity() {

    /**
     * Counts back presses that moved back within the fragment. From the third such press on, each
     * press also shows a long toast.
     */
    private var backPressedCount = 0;
    private lateinit var f: WebViewFragment
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fragmentstub);
        // Created before any early return, so the lateinit field is initialised even when onCreate
        // finishes early.
        f = WebViewFragment()
        
        //Tool bar
        val brandingColor = getBrandingColor();
        val abar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false);
        
        var contentType = getIntent().getStringExtra("ContentType");
        val title = getIntent().getStringExtra("Title");
        
        if (contentType.isNullOrBlank()) {
            // Without an explicit type, a "URL" extra selects "URL", otherwise a "Content" extra
            // selects "HTML", and with neither the type stays null. The URL check wins when both
            // extras are present.
            contentType = if (getIntent().hasExtra("URL")) {"URL"} else { if (getIntent().hasExtra("Content")) { "HTML"} else { null}}
        }
        
        if (contentType.isNullOrBlank()) {
            Timber.e("Empty content type!");
            Extensions.toast(this, R.string.ErrorUnableToLoadItem);
            finish();
            return;
        }

        val args = Bundle()
        args.putString("ContentType", contentType)
        args.putString("URL", getIntent().getStringExtra("URL"))
        args.putBoolean("IsLink", getIntent().getBooleanExtra("IsLink", false))
        args.putBoolean("Fit", getIntent().getBooleanExtra("Fit", false))

        if (abar != null) {
            // The literal text "null" is treated like a missing title, and the title view is
            // hidden instead of being left empty.
            if (!title.isNullOrBlank() && title != "null") {
                abar.setTitle(title);
                abar.setDisplayShowTitleEnabled(true);
            } else {
                abar.setDisplayShowTitleEnabled(false);
            }
        }

        f.setArguments(args);

        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fragmentStub, f, "WebViewFragment").commit();
    }

    override fun onBackPressed() {
        if (f.canGoBack()) {
            // The pre-increment means presses one and two only go back, while press three and
            // later also show the toast.
            if (++backPressedCount >= 3) {
                Extensions.toast(this,
                        this.getString(R.string.WebViewRepeatedBackPresses), Toast.LENGTH_LONG);
            }

            f.goBack()
            return;
        }

        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            finish()
            return true;
        }

        return super.onOptionsItemSelected(item)
    }
}
