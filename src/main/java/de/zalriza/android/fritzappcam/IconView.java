/*
 * Displays icon glyphs by rendering text in a bundled icon font, with an optional rotation
 * animation. The XML constructor reads the icon text and animate flag from styled attributes, then
 * applies the font, sets the text and starts the animation. The font is loaded once and cached in
 * a static field for all instances. Icons can later be swapped by string or string resource.
 */
package de.zalriza.android.fritzappcam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.zalriza.fundamentals.logger.Logger;

public class IconView extends TextView {
    /**
     * Shared by all instances; if loading failed it stays null, so the next lookup tries again.
     */
    private static Typeface iconFont;
    private String iconText = "";
    private boolean animate;

    public IconView(Context context) {
        super(context);
        setTypeface(loadIconFont(context));
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before setText and the animate check, since both use the values it reads.
        readAttributes(context, attrs);
        setTypeface(loadIconFont(context));
        setText(iconText);
        if( animate ) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation));
        }
    }

    private Typeface loadIconFont(Context context) {
        if( iconFont == null ) {
            try {
                iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/avm_icon_font.ttf");
            }
            catch (Exception e) {
                Logger.error("IconView", "could not find icon font file, reason: " + e.getMessage());
            }
        }
        return iconFont;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconView, 0, 0);
        try {
            iconText = a.getString(R.styleable.IconView_text);
            animate = a.getBoolean(R.styleable.IconView_animate, false);
        }
        finally {
            // Done in finally so the array is released even if reading an attribute throws.
            a.recycle();
        }
    }

    public void setIcon(String icon) {
        setText(icon);
    }

    public void setIcon(int resId) {
        setText(getContext().getString(resId));
    }
}
