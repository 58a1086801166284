/*
 * Shows one photo full screen from the intent's "URL" extra, loaded through the app's Picasso
 * instance into a Target that stores the bitmap and fills the image view. Once photoBitmap is set,
 * the share button writes it to a file in the app's external pictures folder, wraps it in a
 * FileProvider URI and offers it through a send chooser. Load and share failures are logged and
 * reported with a toast.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.core.content.FileProvider
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityPhotoviewerBinding
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import timber.log.Timber

class PhotoViewerActivity : BaseActivity() {

    private lateinit var binding: ActivityPhotoviewerBinding
    /**
     * Null until Picasso delivers the bitmap; share taps before then do nothing.
     */
    private var photoBitmap: Bitmap? = null

    /**
     * Hides the progress view on both outcomes, and only a successful load sets photoBitmap, which
     * is what enables sharing.
     */
    private val target = object : Target {

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            photoBitmap = bitmap
            Extensions.hide(binding.progress)
            binding.photo.setImageBitmap(photoBitmap)
        }

        override fun onBitmapFailed(errorDrawable: Drawable) {
            Timber.e("Failed to load photo")
            Extensions.hide(binding.progress)
            this@PhotoViewerActivity.toast(R.string.ErrorUnableToLoadPhoto)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoviewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(Color.TRANSPARENT)

        // Picasso holds targets only weakly, so storing this one as the view's tag keeps it
        // reachable until the load finishes.
        binding.photo.tag = target

        val url = intent.getStringExtra("URL")
        if (url.isNullOrEmpty())
            toast(R.string.ErrorUnableToLoadPhoto)
        else {
            Timber.v("Loading photo: $url")
            val requestCreator = PicassoHttp.getInstance(this)
                    ?.load(url.withMaxSize(Tools.getScreenWidth(this) * 2))

            requestCreator?.placeholder(R.drawable.photo_loading_placeholder)
                    ?.error(R.drawable.image_loading_failed)
                    ?.into(target)
        }

        binding.close.setOnClickListener { finish() }
        binding.share.setOnClickListener {
            val bitmap = photoBitmap
            if (bitmap != null) {
                val bmpUri = getLocalBitmapUri(bitmap)
                // A null URI means writing or wrapping the file failed, so the user is told and no
                // chooser opens.
                if (bmpUri == null) {
                    toast(getString(R.string.ErrorUnableToShare))
                    return@setOnClickListener
                }
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
                shareIntent.type = "image/*"
                try {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemSharePhoto)))
                } catch (ex: Exception) {
                    Timber.e(ex, "Failed to export photo")
                    toast(R.string.ErrorExportTooLargeFatal)
                }
            }
        }
    }

    private fun getLocalBitmapUri(bmp: Bitmap): Uri? {
        var bmpUri: Uri? = null
        try {
            /*
            try writing to external files dir, which is cleaned up automatically
            by the OS when the app is removed.
             */
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "share_image_" + System.currentTimeMillis() + ".png")
            val out = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.close()
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider" whose paths cover this folder. Otherwise getUriForFile throws, and
            // the catch leaves the result null.
            bmpUri = FileProvider.getUriForFile(this,
                    ESApp.instance.packageName + ".fileprovider", file)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to get URI for bitmap")
        }
        return bmpUri
    }
}
