package com.tornelia.icedroidplus.core.global.utility

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.tornelia.icedroidplus.core.R

/**
 * Loaded fonts keyed by asset path. Every access is guarded by synchronized(fonts).
 */
private val fonts = HashMap<String, Typeface?>()

/** The asset font at [path] (e.g. "fonts/Raleway-Regular.ttf"), loaded once; null if no path or no such asset. */
fun getFontFromAssets(path: String?, context: Context): Typeface? {
    if (path.isNullOrEmpty()) return null
    // getOrPut treats a stored null as absent, so a path whose asset failed to load is tried again
    // on every call.
    return synchronized(fonts) {
        fonts.getOrPut(path) {
            try {
                Typeface.createFromAsset(context.assets, path)
            } catch (e: RuntimeException) {
                null
            }
        }
    }
}

/** Applies the font named by the view's `custom_font` attribute, if any. */
fun applyCustomFont(view: TextView, attrs: AttributeSet?) {
    val a = view.context.obtainStyledAttributes(attrs, R.styleable.custom_attributes)
    val font = a.getString(R.styleable.custom_attributes_custom_font)
    // Recycled once the string is read; the TypedArray must not be used after this.
    a.recycle()
    getFontFromAssets(font, view.context)?.let { view.typeface = it }
}
