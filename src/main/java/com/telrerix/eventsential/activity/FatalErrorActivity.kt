/*
 * Shows a static, branded error screen. The layout is inflated through view binding, and the
 * status bar and logo take the product's colors. The Error extra chooses which title and message
 * strings fill the screen. Only the TLS-unsupported key has its own text; any other key, including
 * a missing extra, gets the generic pair.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityErrorFatalBinding
import com.telrerix.eventsential.util.ProductBranding
import timber.log.Timber

/**
 * Explains an error the app can't recover from, named by the "Error" extra. OK closes the screen.
 */
class FatalErrorActivity : BaseActivity() {

    private lateinit var binding: ActivityErrorFatalBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityErrorFatalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))
        binding.productLogo.setImageResource(ProductBranding.productLogoResId)

        val error = intent.getStringExtra("Error")
        when (error) {
            "FatalErrorTLSUnsupported" -> {
                binding.title.setText(R.string.FatalErrorTLSUnsupportedTitle)
                binding.body.setText(R.string.FatalErrorTLSUnsupportedMessage)
            }
            else -> {
                // Unknown errors still get a screen, with the generic message.
                Timber.e("Unrecognized fatal error: $error")
                binding.title.setText(R.string.FatalErrorTitle)
                binding.body.setText(R.string.ErrorUnableToLoadNonspecific)
            }
        }

        // OK does nothing but close this screen; no other screen is started and nothing is
        // retried.
        binding.okButton.setOnClickListener { finish() }
    }
}
