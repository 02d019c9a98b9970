/*
 * Loads five typefaces from assets, each named by a string resource, and sets the Calligraphy
 * library's default font to the default one. createInstance must run before getInstance, which
 * otherwise returns null. Each later call to createInstance replaces the shared instance and loads
 * every typeface again.
 */
package com.drarovex.rubato.client.ui;

import android.content.Context;
import android.graphics.Typeface;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * <p>
 * Utilities to get fonts
 * </p>
 *
 */
public class RubatoFontUtility {
    /**
     * Not final: it is set only by createInstance and read by getInstance.
     */
    private static RubatoFontUtility INSTANCE;
    private final Typeface defaultTypeface;    
    private static final int DEFAULT_TYPE_FACE = R.string.rubato_default_font;
    private final Typeface boldTypeface;
    private static final int BOLD_TYPE_FACE = R.string.rubato_bold_font;
    private final Typeface italicTypeface;
    private static final int ITALIC_TYPE_FACE = R.string.rubato_italic_font;
    private final Typeface boldItalicTypeface;
    private static final int BOLD_ITALIC_TYPE_FACE = R.string.rubato_bold_italic_font;
    private final Typeface tutorialTypeface;
    private static final int TUTORIAL_TYPE_FACE = R.string.rubato_tutorial_font;
    
    /**
     * Each string resource holds an asset path. Because getText returns a CharSequence, the cast
     * to String assumes plain, unstyled resource text.
     */
    private RubatoFontUtility (Context cxt) {
        // Configure the default font in Rubato
        CalligraphyConfig.initDefault(cxt.getResources().getString(R.string.rubato_default_font), R.attr.fontPath);
        
        // Initialize default typefaces
        defaultTypeface = Typeface.createFromAsset(cxt.getAssets(), 
                (String)cxt.getResources().getText(DEFAULT_TYPE_FACE));
        
        boldTypeface = Typeface.createFromAsset(cxt.getAssets(), 
                (String)cxt.getResources().getText(BOLD_TYPE_FACE));
        
        italicTypeface = Typeface.createFromAsset(cxt.getAssets(), 
                (String)cxt.getResources().getText(ITALIC_TYPE_FACE));
        
        boldItalicTypeface = Typeface.createFromAsset(cxt.getAssets(), 
                (String)cxt.getResources().getText(BOLD_ITALIC_TYPE_FACE));
        
        tutorialTypeface = Typeface.createFromAsset(cxt.getAssets(), 
                (String)cxt.getResources().getText(TUTORIAL_TYPE_FACE));
    }

    /**
     * Nothing guards this, so after a second call earlier callers keep the old instance while
     * getInstance returns the new one.
     */
    public static RubatoFontUtility createInstance(Context cxt) {
        INSTANCE = new RubatoFontUtility(cxt);
        return INSTANCE;
    }
    
    public static RubatoFontUtility getInstance() {
        return INSTANCE;
    }
    
    public Typeface getDefaultTypeface() {
        return defaultTypeface;
    }

    public Typeface getBoldTypeface() {        
        return boldTypeface;
    }

    public Typeface getItalicTypeface() {        
        return italicTypeface;
    }

    public Typeface getBoldItalicTypeface() {        
        return boldItalicTypeface;
    }

    public Typeface getTutorialTypeface() {        
        return tutorialTypeface;
    }
}
