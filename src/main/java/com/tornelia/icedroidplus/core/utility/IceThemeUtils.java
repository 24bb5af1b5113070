/*
 * Builds drawables and colour lists in code from the colours of the property theme, so buttons,
 * lists, icons and text follow the property's palette. getStyleColor reads one attribute from the
 * style resource in the static propertyTheme, and color() supplies either the passed Context or
 * the one given to the constructor. Private builders make gradients, rounded rectangles and
 * 48-pixel ovals; states() and textStates() wrap them into pressed, checked, activated or selected
 * variants that turn grey when disabled. Each public method returns a new object, so a caller can
 * tint or change it without touching other views.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import com.tornelia.icedroidplus.core.R;

/**
 * Builds the themed drawables and colour lists of the screens from the colours of the property theme
 * ({@link #propertyTheme}, a style resource with the attributes of values/base_attrs.xml).
 */
public class IceThemeUtils {

    /** Style resource of the property theme; set at start-up from the launch extra or the cache. */
    public static int propertyTheme = R.style.IceTheme;
    /** Style resource of the modern dialogs. */
    public static int modernPropertyTheme = R.style.IceTheme;

    /**
     * Fixed ARGB colours: the 0xFF alpha makes the first five opaque, while SHADE (alpha 0x99,
     * about 60%) and SHADOW (alpha 0x33, about 20%) are translucent black for overlays and
     * shadows.
     */
    private static final int RED = 0xFFC0392B, RED_PRESSED = 0xFF922B21, LIGHT = 0xFFE6E6E6, GRAY = 0xFF9E9E9E,
            DISABLED = 0xFFBDBDBD, SHADE = 0x99000000, SHADOW = 0x33000000;
    /**
     * Corner radius in pixels, as setCornerRadius takes it, so it does not scale with screen
     * density.
     */
    private static final float RADIUS = 12f;

    /**
     * Fallback context for color(); it stays null with the no-argument constructor, so the three
     * get...Color methods, and any builder passed a null Context, need the other constructor.
     */
    private Context themeContext;

    public IceThemeUtils() {
    }

    public IceThemeUtils(Context context) {
        this.themeContext = context;
    }

    /** Colour of the given theme attribute in the property theme. */
    public int getStyleColor(Context context, int attrResId) {
        // Reads the attribute from the style resource itself, not from the context's current
        // theme, so changing propertyTheme affects every colour built afterwards.
        TypedArray a = context.obtainStyledAttributes(propertyTheme, new int[]{attrResId});
        try {
            // An attribute that the style lacks falls back to grey.
            return a.getColor(0, Color.GRAY);
        } finally {
            // Recycled in finally, so the TypedArray goes back to the pool even when getColor
            // throws.
            a.recycle();
        }
    }

    private int color(Context context, int attr) {
        return getStyleColor(context != null ? context : themeContext, attr);
    }

    public int getPressedActiveBgColor() {
        return color(themeContext, R.attr.active_bg_top);
    }

    public int getContentBgFontColor() {
        return color(themeContext, R.attr.content_bg_font);
    }

    public int getActiveBgFontColor() {
        return color(themeContext, R.attr.active_bg_font);
    }

    // building blocks

    private static GradientDrawable gradient(GradientDrawable.Orientation o, int from, int to, float radius) {
        // The first colour sits at the start of the orientation: at the top for TOP_BOTTOM and at
        // the left for LEFT_RIGHT.
        GradientDrawable d = new GradientDrawable(o, new int[]{from, to});
        d.setCornerRadius(radius);
        return d;
    }

    private static GradientDrawable solid(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable d = solid(color, 0);
        d.setShape(GradientDrawable.OVAL);
        // 48 × 48 px is only the intrinsic size; the view's bounds still decide the drawn size.
        d.setSize(48, 48);
        return d;
    }

    /** A two-state drawable: {@code on} in the given state, {@code off} otherwise; grey when disabled. */
    private static StateListDrawable states(int state, Drawable on, Drawable off) {
        StateListDrawable s = new StateListDrawable();
        // StateListDrawable draws the first entry whose states match. Disabled therefore comes
        // first and wins over the given state, and the empty set, which matches everything, comes
        // last as the default.
        s.addState(new int[]{-android.R.attr.state_enabled}, solid(DISABLED, RADIUS));
        s.addState(new int[]{state}, on);
        s.addState(new int[0], off);
        return s;
    }

    private static ColorStateList textStates(int state, int on, int off) {
        // Same first-match order as states(): disabled grey, then the given state, then the
        // catch-all colour.
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {state}, {}},
                new int[]{GRAY, on, off});
    }

    private Drawable pressed(Context c, float radius) {
        // Pressed shows active_bg_top and the resting state active_bg_bottom, both with the given
        // corner radius.
        return states(android.R.attr.state_pressed, solid(color(c, R.attr.active_bg_top), radius),
                solid(color(c, R.attr.active_bg_bottom), radius));
    }

    private Drawable checked(Context c, int offColor) {
        // Checked uses active_bg_bottom; offColor fills the unchecked state.
        return states(android.R.attr.state_checked, solid(color(c, R.attr.active_bg_bottom), RADIUS), solid(offColor, RADIUS));
    }

    private Drawable pressedIcon(Context c) {
        return states(android.R.attr.state_pressed, oval(color(c, R.attr.active_bg_top)), oval(GRAY));
    }

    private Drawable checkedIcon(Context c) {
        return states(android.R.attr.state_checked, oval(color(c, R.attr.active_bg_bottom)), oval(GRAY));
    }

    // gradients and forms

    public Drawable colorHeaderBgGradient(Context c) {
        // Vertical blend from header_bg_top at the top to header_bg_bottom at the bottom, with
        // square corners.
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, color(c, R.attr.header_bg_top), color(c, R.attr.header_bg_bottom), 0);
    }

    public Drawable colorActiveBgGradient(Context c) {
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, color(c, R.attr.active_bg_top), color(c, R.attr.active_bg_bottom), 0);
    }

    public Drawable colorServicesBgGradient(Context c) {
        // Fades the theme's section colour at the top into the fixed LIGHT colour at the bottom.
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, color(c, R.attr.section_bg), LIGHT, 0);
    }

    public Drawable blackTransGradient(Context c) {
        // Transparent at the top to SHADE at the bottom, darkening the lower edge; the reverse
        // method below swaps the two ends.
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, Color.TRANSPARENT, SHADE, 0);
    }

    public Drawable reverseBlackTransGradient(Context c) {
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, SHADE, Color.TRANSPARENT, 0);
    }

    public Drawable postcardScrollviewGradient(Context c) {
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, Color.TRANSPARENT, color(c, R.attr.section_bg), 0);
    }

    public Drawable dropShadowVertLight(Context c) {
        // Runs left to right, darkest at the left edge; dropShadowHori does the same from top to
        // bottom.
        return gradient(GradientDrawable.Orientation.LEFT_RIGHT, SHADOW, Color.TRANSPARENT, 0);
    }

    public Drawable dropShadowHori(Context c) {
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, SHADOW, Color.TRANSPARENT, 0);
    }

    public Drawable rectGradientForm(Context c) {
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, Color.WHITE, color(c, R.attr.section_bg), 0);
    }

    public Drawable rectRoundCornerGradientForm(Context c) {
        return gradient(GradientDrawable.Orientation.TOP_BOTTOM, Color.WHITE, color(c, R.attr.section_bg), RADIUS);
    }

    public Drawable rectRoundCornerActiveColor(Context c) {
        return solid(color(c, R.attr.active_bg_bottom), RADIUS);
    }

    public Drawable fieldBgSelector(Context c) {
        // Two instances are needed because each gets its own stroke.
        GradientDrawable on = solid(Color.WHITE, RADIUS), off = solid(Color.WHITE, RADIUS);
        on.setStroke(3, color(c, R.attr.active_bg_bottom));
        off.setStroke(2, GRAY);
        StateListDrawable s = new StateListDrawable();
        // Activated is checked before focused, so an activated field shows this fixed fill without
        // a border; textHintSelector turns the hint RED in the same state.
        s.addState(new int[]{android.R.attr.state_activated}, solid(0xFFFDECEA, RADIUS));
        // A focused field gets a 3 px border in the active colour, any other field a 2 px GRAY
        // one.
        s.addState(new int[]{android.R.attr.state_focused}, on);
        s.addState(new int[0], off);
        return s;
    }

    // buttons

    public Drawable buttonBgPressedSelector(Context c) {
        return pressed(c, RADIUS);
    }

    public Drawable buttonRedBgPressedSelector(Context c) {
        // Uses the fixed reds rather than theme colours, so it looks the same under every property
        // theme.
        return states(android.R.attr.state_pressed, solid(RED_PRESSED, RADIUS), solid(RED, RADIUS));
    }

    public Drawable buttonBgPressedFormSelector(Context c) {
        return pressed(c, RADIUS);
    }

    public Drawable buttonBgLeftPressedFormSelector(Context c) {
        return pressed(c, RADIUS);
    }

    public Drawable buttonBgRightPressedFormSelector(Context c) {
        return pressed(c, RADIUS);
    }

    public Drawable buttonBgLeftCheckedSelector(Context c) {
        return checked(c, GRAY);
    }

    public Drawable buttonBgRightCheckedSelector(Context c) {
        return checked(c, GRAY);
    }

    public Drawable buttonBgStraightCheckedSelector(Context c) {
        return checked(c, GRAY);
    }

    public Drawable buttonLightBgLeftCheckedSelector(Context c) {
        return checked(c, LIGHT);
    }

    public Drawable buttonLightBgCenterCheckedSelector(Context c) {
        return checked(c, LIGHT);
    }

    public Drawable buttonLightBgRightCheckedSelector(Context c) {
        return checked(c, LIGHT);
    }

    // icons (plain placeholder shapes that tell their states apart)

    public Drawable closePressedSelector(Context c) {
        return pressedIcon(c);
    }

    public Drawable navBackButtonSelector(Context c) {
        return pressedIcon(c);
    }

    public Drawable mapDirectionsBack(Context c) {
        return pressedIcon(c);
    }

    public Drawable browserShareSelector(Context c) {
        return pressedIcon(c);
    }

    public Drawable radioPlayButtonSelector(Context c) {
        return pressedIcon(c);
    }

    public Drawable radioStopButtonSelector(Context c) {
        // Fixed reds as in buttonRedBgPressedSelector, marking stop apart from the themed play
        // button.
        return states(android.R.attr.state_pressed, oval(RED_PRESSED), oval(RED));
    }

    public Drawable radioVolumeUpIconDashboard(Context c) {
        return pressedIcon(c);
    }

    public Drawable radioVolumeDownIconDashboard(Context c) {
        return pressedIcon(c);
    }

    public Drawable directionsDrivingSelector(Context c) {
        return checkedIcon(c);
    }

    public Drawable directionsBusSelector(Context c) {
        return checkedIcon(c);
    }

    public Drawable directionsWalkingSelector(Context c) {
        return checkedIcon(c);
    }

    public Drawable alarmIconSelector(Context c) {
        // Keyed on state_activated, which the view has to set through setActivated, whereas the
        // framework sets pressed itself on touch.
        return states(android.R.attr.state_activated, oval(color(c, R.attr.active_bg_bottom)), oval(GRAY));
    }

    /** The info-screen icon, tinted with the active colour. */
    public Drawable iconInfoScreen(Context c, int iconRes) {
        // mutate() gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        Drawable d = c.getDrawable(iconRes).mutate();
        d.setTint(color(c, R.attr.active_bg_bottom));
        return d;
    }

    // list items

    public Drawable profileListItemSelector(Context c) {
        // Transparent at rest so the list's own background shows through; pressed rows get square
        // corners.
        return states(android.R.attr.state_pressed, solid(color(c, R.attr.active_bg_top), 0), new ColorDrawable(Color.TRANSPARENT));
    }

    public Drawable pickerItemCheckedBgSelector(Context c) {
        return states(android.R.attr.state_checked, solid(color(c, R.attr.active_bg_bottom), 0), new ColorDrawable(Color.TRANSPARENT));
    }

    public Drawable dateItemBgSelector(Context c) {
        // An activated date shows a filled circle behind its text, which dateItemTextSelector
        // colours for the same state.
        return states(android.R.attr.state_activated, oval(color(c, R.attr.active_bg_bottom)), new ColorDrawable(Color.TRANSPARENT));
    }

    public Drawable dateItemPressedBgSelector(Context c) {
        return states(android.R.attr.state_pressed, oval(color(c, R.attr.active_bg_top)), new ColorDrawable(Color.TRANSPARENT));
    }

    public Drawable seekBarSolidBgStyle(Context c) {
        // The progress layer is clipped horizontally from the start edge, so its filled width
        // grows from the start side.
        LayerDrawable d = new LayerDrawable(new Drawable[]{solid(GRAY, RADIUS),
                new ClipDrawable(solid(color(c, R.attr.active_bg_bottom), RADIUS), Gravity.START, ClipDrawable.HORIZONTAL)});
        // These ids let the bar find the track and the progress layer; it sets the progress
        // layer's level between 0 and 10000, so 25% progress (level 2500) shows the first quarter
        // in the active colour.
        d.setId(0, android.R.id.background);
        d.setId(1, android.R.id.progress);
        return d;
    }

    // text colours

    public ColorStateList textHintSelector(Context c) {
        return textStates(android.R.attr.state_activated, RED, GRAY);
    }

    public ColorStateList buttonTextPressedSelector(Context c) {
        // Pressed text switches to the fixed LIGHT colour; at rest it uses active_bg_font to match
        // the active background from pressed().
        return textStates(android.R.attr.state_pressed, LIGHT, color(c, R.attr.active_bg_font));
    }

    public ColorStateList buttonTextCheckedSelector(Context c) {
        return textStates(android.R.attr.state_checked, color(c, R.attr.active_bg_font), color(c, R.attr.content_bg_font));
    }

    public ColorStateList radioItemTextSelector(Context c) {
        // Shares the checked colours of buttonTextCheckedSelector, but each call still builds a
        // new list.
        return buttonTextCheckedSelector(c);
    }

    public ColorStateList pickerItemCheckedTextSelector(Context c) {
        return buttonTextCheckedSelector(c);
    }

    public ColorStateList pickerItemTextSelector(Context c) {
        // Keyed on state_selected rather than checked, for pickers that mark the current item
        // through selection.
        return textStates(android.R.attr.state_selected, color(c, R.attr.active_bg_bottom), color(c, R.attr.content_bg_font));
    }

    public ColorStateList dateItemTextSelector(Context c) {
        return textStates(android.R.attr.state_activated, color(c, R.attr.active_bg_font), color(c, R.attr.content_bg_font));
    }
}
