package com.teltarel.rxpharmacy.common;

/**
 * The current session's values for new records. A new reminder takes the pharmacy's primary
 * colour, as the reminder screen and the reminder DAO set it.
 */
public class AppSession {

    private static AppSession instance;

    /**
     * Lazily made, once per process.
     */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public Integer getPrimaryColor() {
        // Read live, so this is null until a pharmacy's colours are set.
        return ThemeManager.getInstance().getPrimaryColor();
    }
}
