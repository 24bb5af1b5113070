package com.tornelia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.FontCacheKt;

/**
 * Extended check box to use custom font.
 * <pre>
 * 1. Add a string attr called custom_font to the attrs.xml file (this file should already exist).
 * {@code
 * <resources>
 *     ...
 *     <attr name="custom_font" format="string"/>
 * </resources>}
 * </pre>
 * <pre>
 * 2. Then apply the font to any CheckBox plus with the custom font attribute set the value of the path to a custom ttf asset.
 * {@code
 * <com.tornelia.android.widget.CheckBoxPlus
 *     android:layout_width="match_parent"
 *     android:layout_height="wrap_content"
 *     android:checked="true"
 *     android:text="@string/checkbox_plus_text"
 *     app:custom_font="fonts/Raleway-Regular.ttf"/>}
 * </pre>
 * Check out the mapping to the xml element to ensure any xml snippet is properly named.  Below is a list of name mappings.  This is important to get
 * the XML reflected correctly.
 * <pre>
 * {@code
 * Check out both the <declare-styleable/> tag and the method setCustomFont() for the mapping of the attrs.xml and this class.
 * If you do change a name of an attribute within these files, then you must reflect the change in other files
 *
 * R.attr: custom_attributes
 * R.styleable: custom_attributes
 *              custom_attributes_custom_font
 * }</pre>
 * @see com.tornelia.android.widget.CheckBoxPlus
 * @see com.tornelia.android.widget.CheckedTextViewPlus
 */

public class CheckBoxPlus extends CheckBox {

    /**
     * CheckBox that applies the asset font named by the custom_font attribute.
     */
    public static final String TAG = "TextViewPlus";

    /**
     * Creates a new {@link CheckBoxPlus}.
     */
    public CheckBoxPlus(Context context) {
        super(context);
    }

    public CheckBoxPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CheckBoxPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * The TypedArray is recycled only after the font string has been read from it.
     */
    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom_attributes);
        String customFont = typedArray.getString(R.styleable.custom_attributes_custom_font);
        setCustomFont(context, customFont);
        typedArray.recycle();
    }

    /**
     * Applies custom font properties to the {@link CheckBoxPlus} widget.  Use path to access assets.
     * @param context Argument to get assets
     * @param asset Path to custom font path.  Use <em>fonts/shopping_font.ttf</em> for reference.
     * @return Whether the font was loaded
     */
    public boolean setCustomFont(Context context, String asset) {
        Typeface customTypeFace = FontCacheKt.getFontFromAssets(asset, context);
        setTypeface(customTypeFace);
        return customTypeFace != null;
    }

}
