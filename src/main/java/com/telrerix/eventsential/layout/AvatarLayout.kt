package com.telrerix.eventsential.layout

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.withScaleFactor
import com.telrerix.eventsential.util.PicassoHttp

import timber.log.Timber

// Expects child views with the avatar_layout_* ids for the initials, photo and favorite indicator.
class AvatarLayout : FrameLayout {

    /**
     * Kept for the image loader and drawable lookups.
     */
    private val ctx: Context

    private var initials: TextView? = null
    private var photo: ImageView? = null
    private var favoriteContainer: FrameLayout? = null
    private var favorite: ImageView? = null
    private var defaultTextSize: Int = 0
    /**
     * Until setAvatar supplies a branding color, a direct setIsFavorite(true) tints with black.
     */
    private var favoriteTint: Int = Color.BLACK
    private var currentPhotoUrl: String? = null
    private var debug: Boolean = false

    constructor(context: Context) : super(context) {
        this.ctx = context
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.ctx = context
        prepare()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.ctx = context
        prepare()
    }

    /**
     * Gets a reference to the photo view in the avatar layout for loading without the layout itself setting the photo.
     * Will automatically set up the layout to hide the initials and show the photo so don't call this unless you're
     * ready to setup the image.
     */
    fun getImageViewReference(): ImageView? {
        // Views inflated from XML get their children only after the constructor runs, so the
        // lookup is retried here. Only the initials and photo are required; the favorite views may
        // stay null.
        if (initials == null || photo == null) {
            // Maybe the child views didn't exist when the constructor fired, so try again.
            prepare()
            if (initials == null || photo == null) {
                Timber.e("One or more expected child views weren't found in this AvatarLayout.")
                return null
            }
        }

        // Hide the initials and show the photo.
        photo?.run { show() }
        initials?.run { hide() }

        // Reset the current URL so the next setAvatar call will load the photo properly
        currentPhotoUrl = null

        return photo
    }

    /**
     * Get a reference to the variable child views.
     */
    private fun prepare() {
        initials = findViewById(R.id.avatar_layout_initials)
        photo = findViewById(R.id.avatar_layout_photo)
        favoriteContainer = findViewById(R.id.avatar_layout_favorite_container)
        favorite = findViewById(R.id.avatar_layout_favorite)

        // prepare() can run more than once; the dimension is read only while the size is still 0
        // and is truncated to whole pixels.
        if (defaultTextSize == 0)
            defaultTextSize = resources.getDimension(R.dimen.default_initials_text_size).toInt()
    }

    /**
     * Set the avatar using the given resources, initials size is set by the special defined value.
     */
    fun setAvatar(photoUrl: String?, firstName: String?, lastName: String?, brandingColor: Int, isFavorite: Boolean = false) {
        setAvatar(photoUrl, firstName, lastName, DEFAULT_TEXT_SIZE, brandingColor, isFavorite)
    }

    // The parameter names QRScanConfirmActivity calls with; the JVM name keeps it apart from the
    // @JvmOverloads form below.
    @JvmName("setAvatarNamed")
    fun setAvatar(url: String?, givenName: String?, familyName: String?, brandingColor: Int) = setAvatar(url, givenName, familyName, brandingColor, false)

    /**
     * Set the avatar to this view. This loads the given photo URL if there is one, otherwise it falls back to a text view with initials.
     */
    @JvmOverloads
    fun setAvatar(photoUrl: String?, firstName: String?, lastName: String?, initialsTextSize: Int = DEFAULT_TEXT_SIZE, brandingColor: Int, isFavorite: Boolean = false) {
        // Store the branding color for later use when setting state.
        favoriteTint = brandingColor

        if (initials == null || photo == null) {
            // Maybe the child views didn't exist when the constructor fired, so try again.
            prepare()
            if (initials == null || photo == null) {
                Timber.e("One or more expected child views weren't found in this AvatarLayout.")
                return
            }
        }

        // The -1 sentinel maps to the dimension read in prepare(), which is in pixels, matching
        // the COMPLEX_UNIT_PX used below.
        val textSize: Int = if (initialsTextSize == DEFAULT_TEXT_SIZE) defaultTextSize else initialsTextSize

        try {
            // If there's a photo URL specified, build the view with that.
            if (!photoUrl.isNullOrBlank() && photoUrl != "null") {
                photo?.run { show() }
                initials?.run { hide() }

                // Check if we're already loading this photo URL
                if (currentPhotoUrl.isNullOrEmpty() || currentPhotoUrl != photoUrl) {
                    // Do the photo stuff here.
                    val modifiedUrl = photoUrl.withScaleFactor()
                    if (debug)
                        Timber.d("Loading photo: $modifiedUrl")
                    // The raw URL is stored, not the scaled one, so it compares against the next
                    // caller's unmodified argument.
                    currentPhotoUrl = photoUrl
                    PicassoHttp.getInstance(ctx)
                        ?.load(modifiedUrl)
                        ?.into(photo)
                } else {
                    if (debug)
                        Timber.v("Photo URL is the same as current URL, skipping")
                    // The favorite indicator and its tint are still applied before returning.
                    setIsFavorite(isFavorite)
                    return
                }
            } else if (!firstName.isNullOrBlank() && firstName != "null" || !lastName.isNullOrBlank() && lastName != "null") {
                // Show the initials text
                initials?.run { show() }
                photo?.run { hide() }
                currentPhotoUrl = null

                // Set the initials text
                var initialsStr: String = ""
                if (!firstName.isNullOrBlank() && firstName != "null") {
                    // The blank check guarantees a non-whitespace character, so first() cannot
                    // throw. For example " ada" and "lovelace" give "al", with case kept as given.
                    initialsStr = firstName.trimStart().first().toString()
                }
                if (!lastName.isNullOrBlank() && lastName != "null") {
                    initialsStr += lastName.trimStart().first()
                }
                initials?.text = initialsStr

                // Set the initials text size
                initials?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            } else {
                // Hide both text and photo so the background can show through.
                initials?.run { hide() }
                photo?.run { hide() }
                currentPhotoUrl = null
                if (debug)
                    Timber.w("No valid photo URL or name found for avatar")
            }

            // Set the associated favorite state here too.
            setIsFavorite(isFavorite)
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so the views can be left partly updated.
            Timber.e(e, "Exception while setting up avatar (url: $photoUrl, name: $firstName $lastName)")
        }
    }

    /**
     * Set the avatar to just a drawable.
     */
    fun setAvatar(d: Drawable?) {
        if (initials == null || photo == null) {
            // Maybe the child views didn't exist when the constructor fired, so try again.
            prepare()
            if (initials == null || photo == null) {
                Timber.e("One or more expected child views weren't found in this AvatarLayout.")
                return
            }
        }

        photo?.run { show() }
        initials?.run { hide() }

        // A null drawable clears the photo while still leaving it visible and the initials hidden.
        this.photo?.setImageDrawable(d)

        // Clear favorite state.
        setIsFavorite(false)

        // Reset the current URL so the next setAvatar call will load the photo properly
        currentPhotoUrl = null
    }

    /**
     * Set the avatar image to the given drawable resource.
     */
    fun setAvatar(resId: Int) {
        // A resource that cannot be loaded yields null, which clears the photo.
        val d = AppCompatResources.getDrawable(ctx, resId)
        setAvatar(d)
    }

    /**
     * Set the avatar using strictly initials text.
     */
    fun setAvatar(text: String, textSize: Int) {
        if (initials == null || photo == null) {
            // Maybe the child views didn't exist when the constructor fired, so try again.
            prepare()
            if (initials == null || photo == null) {
                Timber.e("One or more expected child views weren't found in this AvatarLayout.")
                return
            }
        }

        // Any negative size, not only DEFAULT_TEXT_SIZE, falls back to the default.
        val s = if (textSize < 0) defaultTextSize else textSize

        try {
            photo?.run { hide() }
            initials?.run { show() }

            // Set the initials text
            initials?.text = text

            // Set the initials text size
            initials?.setTextSize(if (s == defaultTextSize) TypedValue.TYPE_NULL else TypedValue.COMPLEX_UNIT_SP, s.toFloat())

            // Clear favorite state.
            setIsFavorite(false)

            // Reset the current URL so the next setAvatar call will load the photo properly
            currentPhotoUrl = null
        } catch (e: Exception) {
            Timber.e(e, "Exception while setting up avatar (text: $text)")
        }
    }

    /**
     * Show or hide the "is favorite" portion of this avatar.
     */
    fun setIsFavorite(isFavorite: Boolean) {
        favoriteContainer?.showIf(isFavorite)

        if (isFavorite) {
            // The filter is set only when showing; hiding the container keeps the last filter on
            // the icon.
            favorite?.setColorFilter(favoriteTint, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Enable debug logging for this specific AvatarLayout instance.
     */
    fun setDebug(enabled: Boolean) {
        debug = enabled
    }

    companion object {
        // Special value to indicate that no initials font size was given and we should use the default value.
        const val DEFAULT_TEXT_SIZE: Int = -1
    }

}
