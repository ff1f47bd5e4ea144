package com.telnedor.prtgandroid.fonthandling;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages fonts for TextViews.
 */
public class FontManager {
    /**
     * Created on the first getInstance call and then reused, so there is one shared cache.
     */
    private static FontManager mFontManager;

    // Loaded typefaces, keyed by their asset file name
    private Map<String, Typeface> mCache = new HashMap<String, Typeface>();

    private FontManager() {
    }

    /**
     * Returns the filename of the font that can be found inside the
     * XML attributes.
     *
     * @param context the current context
     * @param attrs the XML attributes in which the name of the font is stored
     * @return the name of the font file
     */
    public static String getFontName(Context context, AttributeSet attrs) {
        // Only the CustomFonts styleable is requested, so index 0 at 291 is its first attribute.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFonts);

        if (typedArray == null) {
            return null;
        }

        String customFontFileName = typedArray.getString(0);
        // The TypedArray must be recycled after use, so the value is read first.
        typedArray.recycle();

        return customFontFileName;
    }

    /**
     * Returns the singleton object from this class.
     *
     * @return the singleton object
     */
    public static FontManager getInstance() {
        if (mFontManager == null) {
            mFontManager = new FontManager();
        }

        return mFontManager;
    }

    /**
     * Sets the font of the provided TextView.
     *
     * @param textView the TextView for which the font is set
     * @param attrs the XML attributes in which the name of the font is stored
     */
    public void setFont(TextView textView, AttributeSet attrs) {
        String customFontFileName = getFontName(textView.getContext(), attrs);
        setFont(textView, customFontFileName);
    }

    /**
     * Sets the font of the provided TextView.
     *
     * @param textView the TextView for which the font is set
     * @param customFontFileName the asset file name of the font
     */
    public void setFont(TextView textView, String customFontFileName) {
        // With no font attribute, the TextView keeps its current typeface.
        if (customFontFileName == null) {
            return;
        }

        // Typefaces are cached by file name, so repeat calls reuse the loaded font and do not read
        // the asset again.
        Typeface customFont = mCache.get(customFontFileName);

        if (customFont == null) {
            // createFromAsset throws if the file is not in the assets.
            customFont = Typeface.createFromAsset(textView.getContext().getAssets(), customFontFileName);
            mCache.put(customFontFileName, customFont);
        }

        textView.setTypeface(customFont);
    }
}
