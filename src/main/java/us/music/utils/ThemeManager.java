/*
 * One shared instance holds the theme state. getInstance overwrites its fields from Preferences on
 * every call and then returns it, so callers should fetch it again rather than keep its values.
 */
package us.music.utils;

/**
 * The current theme's colours and dark flag, read from Preferences each time the instance is
 * fetched, so a theme or colour change shows on the next fetch.
 */
public class ThemeManager {

    private static final ThemeManager INSTANCE = new ThemeManager();

    /** True when the base theme ("base_theme") is the dark one, index 1. */
    public boolean dark = true;

    /** True when the base theme is the transparent one, index 2. */
    public boolean transparent;

    private int primaryColor = Preferences.DEFAULT_THEME_COLOR;
    private int accentColor = Preferences.DEFAULT_ACCENT_COLOR;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        Preferences preferences = Preferences.instance;
        // Until Preferences.instance exists the earlier values stay, which at first means dark
        // with the default colours.
        if (preferences != null) {
            // Both flags come from the same index, so at most one is true, and any other index
            // leaves both false.
            INSTANCE.dark = preferences.getThemeIndex("1") == 1;
            INSTANCE.transparent = preferences.getThemeIndex("1") == 2;
            INSTANCE.primaryColor = preferences.getThemeColor();
            INSTANCE.accentColor = preferences.getAccentColor();
        }
        return INSTANCE;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    /** Text colour that reads on the theme's own background: white when dark, black when light. */
    public int getTextColor() {
        return dark ? 0xFFFFFFFF : 0xDE000000;
    }
}
