package com.teltarel.rxpharmacy.common;

/**
 * Holds the pharmacy's theme colours; each is null until a pharmacy is loaded. The other getters
 * are the two colours under the names their screens use.
 */
public class ThemeManager {

    private static ThemeManager instance;

    /**
     * Lazily made, once per process.
     */
    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * Held only in memory; both are null until a pharmacy's colours are set.
     */
    private Integer primaryColor;
    private Integer secondaryColor;

    public Integer getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(Integer primaryColor) {
        this.primaryColor = primaryColor;
    }

    public Integer getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(Integer secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    /**
     * Aliases share one field, so changing a colour changes every screen that reads it under these
     * names.
     */
    public Integer getAccentColor() {
        return secondaryColor;
    }

    public Integer getTabBackgroundColor() {
        return secondaryColor;
    }

    public Integer getBarColor() {
        return primaryColor;
    }

    public Integer getButtonColor() {
        return primaryColor;
    }

    public Integer getThemeColor() {
        return primaryColor;
    }

    public Integer getIconColor() {
        return primaryColor;
    }
}
