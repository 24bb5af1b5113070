package com.tornelia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.FontCacheKt;

/**
 * Extended checked text view to use custom font.
 * <pre>
 * 1. Add a string attr called custom_font to the attrs.xml file (this file should already exist).
 * {@code
 * <resources>
 *     ...
 *     <attr name="custom_font" format="string"/>
 * </resources>}
 * </pre>
 * <pre>
 * 2. Then apply the font to any CheckedTextViewPlus with the custom font attribute set the value of the path to a custom ttf asset.
 * <com.tornelia.android.widget.CheckedTextViewPlus
 *     android:id="@+id/checked_text_view"
 *     android:layout_width="wrap_content"
 *     android:layout_height="wrap_content"
 *     android:checked="false"
 *     android:text="@string/checked_text_view_plus_text"
 *     app:custom_font="fonts/Raleway-Regular.ttf"
 *     style="@android:style/Widget.Material.Light.CheckedTextView"/>
 * }
 * </pre>
 * Check out the mapping to the xml element to ensure any xml snippet is properly named.  Below is a list of name mappings.  This is important to get
 * the XML reflected correctly.
 * <pre>
 * {@code Check out both the <declare-styleable/> tag and the method setCustomFont() for the mapping of the attrs.xml and this class.
 * If you do change a name of an attribute within these files, then you must reflect the change in other files
 *
 * R.attr: custom_attributes
 * R.styleable: custom_attributes
 *              custom_attributes_custom_font}
 * </pre>
 * @see com.tornelia.android.widget.CheckBoxPlus
 * @see com.tornelia.android.widget.CheckedTextViewPlus
 */
public class CheckedTextViewPlus extends CheckedTextView {

    public static final String TAG = "TextViewPlus";

    /**
     * Creates a new {@link com.tornelia.android.widget.CheckedTextViewPlus}.
     */
    public CheckedTextViewPlus(Context context) {
        super(context);
    }

    /**
     * Creates a new {@link com.tornelia.android.widget.CheckedTextViewPlus}.
     */
    public CheckedTextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    /**
     * Creates a new {@link com.tornelia.android.widget.CheckedTextViewPlus}.
     */
    public CheckedTextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * Reads the custom font attribute and applies that font to this view
     * @param context Argument to get {@link R.styleable#custom_attributes}
     * @param attrs Runtime attributes parsed from XML
     */
    private void setCustomFont(Context context, AttributeSet attrs) {
        // Reads custom_font from the XML attributes. The TypedArray must be recycled only after
        // the value has been read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom_attributes);
        String customFont = typedArray.getString(R.styleable.custom_attributes_custom_font);
        setCustomFont(context, customFont);
        typedArray.recycle();
    }

    /**
     * Applies custom font properties to the {@link CheckedTextViewPlus} widget.  Use path to access assets.
     * @param context Argument to get assets
     * @param path Path to custom font path.  Use <em>fonts/shopping_font.ttf</em> for reference.
     * @return Whether the font was loaded
     */
    public boolean setCustomFont(Context context, String path) {
        Typeface customTypeFace = FontCacheKt.getFontFromAssets(path, context);
        setTypeface(customTypeFace);
        return customTypeFace != null;
    }

}
