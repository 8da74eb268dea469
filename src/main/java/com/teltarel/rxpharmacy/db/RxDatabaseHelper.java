/*
 * Creates and hands out the app's single SQLite database, and defines the table and column names
 * for it. getInstance lazily builds one shared helper from the application context;
 * SQLiteOpenHelper then opens the file on demand and calls onCreate only for a new database.
 * onCreate builds fifteen tables in three groups: pharmacy configuration, account and patient
 * data, and news. Most tables pair a rowid _ID with a unique text ID column that the DAOs use as
 * their upsert key. onUpgrade is empty, so existing databases keep the schema they were first
 * created with. The DAOs spell column names as literals such as "PharmacyId", so changing a
 * constant's value here does not change their queries.
 */
package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class RxDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Shared helper, created on the first getInstance call and kept for the life of the process.
	 */
	private static RxDatabaseHelper instance;
	
	/**
	 * synchronized so two threads calling at once cannot each construct a helper; the application
	 * context is stored instead of the caller's, so the cached helper does not keep the caller's
	 * context alive.
	 */
	public static synchronized RxDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new RxDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	// Database Info
    private static final String DATABASE_NAME = "RxDatabase.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a new database runs
     * onCreate, and a lower stored version runs onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Private, so instances come only from getInstance; the null factory selects the default
     * cursor factory.
     */
    private RxDatabaseHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
	// TYPE REFERENCE
	// OFF = 0, ON = 1
	
	
	//---------------------------------------------------------------------------
	// PHARMACY-BASED TABLES
	//---------------------------------------------------------------------------
    
    // PHARMACY
    public static final String TABLE_PHARMACY = "Pharmacy";
    public static final String PHARMACY_PHARMACY_ID = "PharmacyId";			// Unique ID for the whole pharmacy
    public static final String PHARMACY_PHARMACY_NAME = "PharmacyName";		
    public static final String PHARMACY_DEFAULT_LOCATION_ID = "DefaultLocationId";	// Unique ID for a specific branch
    /**
     * Held in an INTEGER column; NewsReminderDao copies this value onto every reminder it reads.
     */
    public static final String PHARMACY_PRIMARY_COLOR = "PrimaryColor";		// ARGB
    public static final String PHARMACY_SECONDARY_COLOR = "SecondaryColor";	// ARGB 
    public static final String PHARMACY_FOCUS_COLOR = "FocusColor";			// ARGB 
    public static final String PHARMACY_TITLE_COLOR = "TitleColor";			// ARGB 
    public static final String PHARMACY_LOGO_URL = "LogoUrl";					// Remote URL of the logo
    public static final String PHARMACY_ACCEPTED_TERMS_OF_SERVICE = "AcceptedTermsOfService"; // Tells if TOS are accepted (1)
    /**
     * PharmacyDao writes it as 1 or 0 through setForceUpdate, and savePharmacyAndMarkUpdated
     * resets it to 0.
     */
    public static final String PHARMACY_FORCE_UPDATE = "ForceUpdate";		// Set when the pharmacy configuration needs an update
    /**
     * Milliseconds from System.currentTimeMillis, written by savePharmacyAndMarkUpdated; it
     * defaults to 0 when never set.
     */
    public static final String PHARMACY_LAST_UPDATE = "LastUpdatedMillis";	// The timestamp when the config was last updated


    // LOCATION INFO
    public static final String TABLE_LOCATION = "Location";
    /**
     * Links a location to its pharmacy; the DAO's location lists, first-location lookup and
     * deletes filter on it.
     */
    public static final String LOCATION_PHARMACY_ID = "PharmacyId";
    /**
     * UNIQUE across the whole table, so lookups by this ID alone need no pharmacy filter.
     */
    public static final String LOCATION_ID = "LocationId";					// Unique ID for a specific branch
    public static final String LOCATION_NAME = "LocationName";
    public static final String LOCATION_PHONE_NUMBER = "PhoneNumber";
    public static final String LOCATION_EMAIL = "Email";
    public static final String LOCATION_FAX = "Fax";
    public static final String LOCATION_ADDRESS_LINE_1 = "AddressLine1";
    public static final String LOCATION_ADDRESS_LINE_2 = "AddressLine2";
    public static final String LOCATION_CITY = "City";
    public static final String LOCATION_STATE = "State";
    public static final String LOCATION_ZIP = "ZipCode";
    public static final String LOCATION_COUNTRY = "Country";
    public static final String LOCATION_LATITUDE = "Latitude"; 				// double
    public static final String LOCATION_LONGITUDE = "Longitude";			// double
    public static final String LOCATION_TIME_ZONE_ID = "TimeZoneId";		// From java.util.TimeZone
    
    // HOURS
    public static final String TABLE_HOURS = "Hours";
    /**
     * The schema has no REFERENCES clause, so SQLite enforces nothing; the link holds only because
     * the DAO matches on this column.
     */
    public static final String HOURS_LOCATION_ID = "LocationId";
    /**
     * Primary sort key in getHours, ahead of the opening time.
     */
    public static final String HOURS_DAY_OF_WEEK = "DayOfWeek";
    /**
     * For example, 09:30 is 9 * 3600 + 30 * 60 = 34200.
     */
    public static final String HOURS_OPEN_SECONDS_FROM_MIDNIGHT = "OpenSecondsFromMidnight"; // Seconds from midnight
    public static final String HOURS_CLOSE_SECONDS_FROM_MIDNIGHT = "CloseSecondsFromMidnight"; // Seconds from midnight
    
	// FEATURES (Menu Items)
    public static final String TABLE_FEATURE = "Feature";
    public static final String FEATURE_PHARMACY_ID = "PharmacyId";
    public static final String FEATURE_CODE = "Code";
    /**
     * Used as the ORDER BY of getFeatures.
     */
    public static final String FEATURE_SORT_ORDER = "SortOrder";			// Order to display in the list
    public static final String FEATURE_IS_PROMOTED = "IsPromoted";
    /**
     * Stored as 0 or 1 with a default of 0, so getFeatures, which asks for 1, skips features saved
     * without the flag.
     */
    public static final String FEATURE_IS_VISIBLE = "IsVisible";			// Whether the option should be shown
    public static final String FEATURE_ICON_URL = "IconUrl";
    public static final String FEATURE_SELECTED_ICON_URL = "SelectedIconUrl";
    public static final String FEATURE_PROMOTED_ICON_URL = "PromotedIconUrl";
    
	// PROMOTIONS (Announcements)
    public static final String TABLE_PROMOTION = "Promotion";
    public static final String PROMOTION_RECORD_ID = "RecordId";
    public static final String PROMOTION_PHARMACY_ID = "PharmacyId";
    public static final String PROMOTION_ICON_URL = "IconUrl";
    public static final String PROMOTION_DISPLAY_HTML = "DisplayHtml";
    /**
     * getPromotions returns a promotion only once this value is strictly below the current time.
     */
    public static final String PROMOTION_START_MILLIS = "StartMillis"; 			// Timestamp when the promotion becomes active
    /**
     * Purged once strictly below the current time; NULL rows are never purged, since a comparison
     * with NULL is not true.
     */
    public static final String PROMOTION_EXPIRATION_MILLIS = "ExpirationMillis"; // Timestamp after which the promotion deactivates (NULL = never)
    /**
     * Defaults to 1; getPromotions returns only rows where it is 1.
     */
    public static final String PROMOTION_IS_ACTIVE = "IsActive";				// Whether or not to show the promotion
    

    // PHARMACY (APP) PROPERTIES
    public static final String TABLE_COUPON = "PharmacyProperties";
    public static final String COUPON_PHARMACY_ID = "PharmacyId";
    /**
     * One URL per pharmacy, since the PharmacyId column of this table is UNIQUE.
     */
    public static final String COUPON_URL = "CouponUrl";

    // LOCATION PROPERTIES (ordering and display functionality)
    public static final String TABLE_LOCATION_PROPERTIES = "LocationProperties";
    public static final String LOCATION_PROPERTIES_PHARMACY_ID = "PharmacyId";
    /**
     * UNIQUE, and the key both for saveLocationProperties and for the map built by
     * getLocationPropertiesMap.
     */
    public static final String LOCATION_PROPERTIES_LOCATION_ID = "LocationId";
    
    // Scanning
    public static final String LOCATION_PROPERTIES_ENABLE_SCANNING = "EnableScanning";
    /**
     * Kept as TEXT; its format is left to the LocationProperties model.
     */
    public static final String LOCATION_PROPERTIES_BARCODE_SCAN_MAP = "BarcodeScanMap";

    // First Name Visibility
    public static final String LOCATION_PROPERTIES_FIRST_NAME_REQUIRED = "FirstNameRequired";

    // Delivery Type Visibility
    public static final String LOCATION_PROPERTIES_ALLOWS_DELIVERY = "AllowsDelivery";
    public static final String LOCATION_PROPERTIES_ALLOWS_MAIL = "AllowsMail";
    public static final String LOCATION_PROPERTIES_ALLOWS_PICKUP = "AllowsPickup";

    // Comments
    public static final String LOCATION_PROPERTIES_ALLOWS_COMMENTS = "AllowsComments";
    /**
     * Has no default, like BarcodeScanMap, so rows inserted without it hold NULL.
     */
    public static final String LOCATION_PROPERTIES_COMMENT_CHAR_LIMIT = "CommentCharLimit";
    
	
	//---------------------------------------------------------------------------
	// PROFILE / PATIENT-BASED TABLES
	//---------------------------------------------------------------------------
    
    // ACCOUNT
    public static final String TABLE_ACCOUNT = "Account";
    public static final String ACCOUNT_PHARMACY_ID = "PharmacyId";
    public static final String ACCOUNT_ACCOUNT_ID = "AccountId";			// Unique ID in the remote database
    public static final String ACCOUNT_USER_TOKEN = "UserToken";			// Remote token for this account
    public static final String ACCOUNT_EMAIL = "Email";
    public static final String ACCOUNT_EMAIL_VERIFIED = "EmailVerified";
    public static final String ACCOUNT_PROMPT_HIPAA_CONSENT = "PromptHipaaConsent";
    
    
    // PROFILE
    public static final String TABLE_PROFILE = "Profile";
    public static final String PROFILE_ACCOUNT_ID = "AccountId";
    public static final String PROFILE_PROFILE_ID = "ProfileId";
    public static final String PROFILE_FIRST_NAME = "FirstName";
    public static final String PROFILE_LAST_NAME = "LastName";
    /**
     * Stored as TEXT, not as a millisecond timestamp like the *Millis columns.
     */
    public static final String PROFILE_DOB = "DateOfBirth";
    public static final String PROFILE_DEFAULT_DELIVERY_TYPE = "DefaultDeliveryType";
    public static final String PROFILE_DEFAULT_LOCATION_ID = "DefaultLocationId";
    public static final String PROFILE_DEFAULT_ADDRESS_ID = "DefaultAddressId";
    
    // MEDICATIONS
    public static final String TABLE_MEDICATION = "Medication";
    public static final String MEDICATION_ACCOUNT_ID = "AccountId";
    public static final String MEDICATION_PROFILE_ID = "ProfileId";
    public static final String MEDICATION_ID = "MedicationId";			// Unique ID in the remote database
    public static final String MEDICATION_RX_NUMBER = "RxNumber";
    public static final String MEDICATION_RX_NAME = "RxName";
    /**
     * INTEGER milliseconds, defaulting to 0 when unset.
     */
    public static final String MEDICATION_LAST_REFILL_MILLIS = "LastRefilledMillis";
    
    // ADDRESSES
    public static final String TABLE_ADDRESS = "Address";
    public static final String ADDRESS_ACCOUNT_ID = "AccountId";
    public static final String ADDRESS_ADDRESS_ID = "AddressId";	// Unique ID in the remote database
    public static final String ADDRESS_ADDRESS_NAME = "AddressName";
    public static final String ADDRESS_ADDRESS_LINE_1 = "AddressLine1";
    public static final String ADDRESS_ADDRESS_LINE_2 = "AddressLine2";
    public static final String ADDRESS_CITY = "City";
    public static final String ADDRESS_STATE = "State";
    public static final String ADDRESS_ZIP = "ZipCode";
    
    
    // REMINDERS
    public static final String TABLE_REMINDER = "Reminder";
    public static final String REMINDER_REMINDER_ID = "ReminderId"; 					// Local ID tying a reminder to its triggers
    public static final String REMINDER_DOSE_MESSAGE = "DoseMessage";
    /**
     * Defaults to 1 in onCreate, meaning a single bit set.
     */
    public static final String REMINDER_DAY_OF_WEEK_FLAGS = "DayOfWeekFlags"; 			// Binary flags representing days of the week
    public static final String REMINDER_REFILL_MESSAGE = "RefillMessage";
    public static final String REMINDER_DOSE_PER_REFILL = "DosePerRefill";
    public static final String REMINDER_REFILL_START_TIME_MILLIS = "RefillStartTimeMillis";
    public static final String REMINDER_REMIND_DAYS_BEFORE_REFILL = "RemindDaysBeforeRefill";
    /**
     * For example, 18:00 is stored as 64800.
     */
    public static final String REMINDER_REFILL_TRIGGER_SECONDS_FROM_MIDNIGHT = "RefillTriggerSecondsFromMidnight"; // Seconds from midnight
    public static final String REMINDER_IS_REFILL_ACTIVE = "IsRefillActive"; // Whether or not to show refill reminders
    
    // DOSE REMINDERS
    public static final String TABLE_DOSE_REMINDER = "DoseReminderTrigger";
    /**
     * Matched to the Reminder table's ReminderId by NewsReminderDao, which deletes and reinserts a
     * reminder's triggers on every save.
     */
    public static final String DOSE_REMINDER_REMINDER_ID = "ReminderId";
    /**
     * Read in ascending order, so a reminder's triggers come back earliest first, e.g. 25200
     * (07:00) before 79200 (22:00).
     */
    public static final String DOSE_REMINDER_TRIGGER_SECONDS_FROM_MIDNIGHT = "TriggerSecondsFromMidnight";
    
    
	//---------------------------------------------------------------------------
	// NEWS RELATED TABLES
	//---------------------------------------------------------------------------
    
    // CATEGORIES
    public static final String TABLE_CATEGORY = "NewsCategory";
    public static final String CATEGORY_CATEGORY_ID = "CategoryId";
    /**
     * getCategories sorts on this column.
     */
    public static final String CATEGORY_NAME = "Name";
    
    
    // ARTICLES
    public static final String TABLE_ARTICLE = "NewsArticle";
    public static final String ARTICLE_ARTICLE_ID = "ArticleId";
    /**
     * getArticles filters on this column when given a non-empty category ID.
     */
    public static final String ARTICLE_CATEGORY_ID = "CategoryId";
    public static final String ARTICLE_TITLE = "Title";
    public static final String ARTICLE_SUBTITLE = "Subtitle";
    public static final String ARTICLE_URL_PATH = "ArticleUrlPath";
    public static final String ARTICLE_THUMB_ICON_URL = "ThumbIconUrl";
    public static final String ARTICLE_TYPE = "Type";
    /**
     * Defaults to 0; deleteOldArticles removes rows at or below now minus 30 days, so an article
     * stored with 0 goes on the next purge.
     */
    public static final String ARTICLE_CREATED_MILLIS = "CreatedMillis"; 	// Creation timestamp
    
	/**
	 * Called for a new database inside the transaction SQLiteOpenHelper opens around it, so if any
	 * statement throws, none of the tables are kept; the statements below use plain CREATE TABLE
	 * and would fail on a table that already exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// MASTER RECORD TABLES
		String sql = "CREATE TABLE " + TABLE_PHARMACY + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				PHARMACY_PHARMACY_ID + " TEXT UNIQUE," +
				PHARMACY_PHARMACY_NAME + " TEXT," +
				PHARMACY_DEFAULT_LOCATION_ID + " TEXT," +
				PHARMACY_PRIMARY_COLOR + " INTEGER," +
				PHARMACY_SECONDARY_COLOR + " INTEGER," +
				PHARMACY_FOCUS_COLOR + " INTEGER," +
				PHARMACY_TITLE_COLOR + " INTEGER," +
				PHARMACY_LOGO_URL + " TEXT," +
				PHARMACY_ACCEPTED_TERMS_OF_SERVICE + " INTEGER DEFAULT 0," +
				PHARMACY_FORCE_UPDATE + " INTEGER DEFAULT 0," +
				PHARMACY_LAST_UPDATE + " INTEGER DEFAULT 0" +
	    		")";
	    // PharmacyId is UNIQUE: it is the key of every pharmacy upsert and of the delete that
	    // keeps a single pharmacy.
	    db.execSQL(sql);
	    
	    // LocationId is UNIQUE over all pharmacies, not per pharmacy; Latitude and Longitude get
	    // REAL affinity from the DOUBLE type name.
	    sql = "CREATE TABLE " + TABLE_LOCATION + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				LOCATION_PHARMACY_ID + " TEXT," +
				LOCATION_ID + " TEXT UNIQUE," +
				LOCATION_NAME + " TEXT," +
				LOCATION_PHONE_NUMBER + " TEXT," +
				LOCATION_EMAIL + " TEXT," +
				LOCATION_FAX + " TEXT," +
				LOCATION_ADDRESS_LINE_1 + " TEXT," +
				LOCATION_ADDRESS_LINE_2 + " TEXT," +
				LOCATION_CITY + " TEXT," +
				LOCATION_STATE + " TEXT," +
				LOCATION_ZIP + " TEXT," +
				LOCATION_COUNTRY + " TEXT," +
				LOCATION_LATITUDE + " DOUBLE," +
				LOCATION_LONGITUDE + " DOUBLE," +
				LOCATION_TIME_ZONE_ID + " TEXT" +
	    		")";
	    db.execSQL(sql);
	    
	    // No column but _ID is unique, so the same interval can be stored twice; PharmacyDao
	    // replaces a location's hours by deleting its rows before inserting.
	    sql = "CREATE TABLE " + TABLE_HOURS + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				HOURS_LOCATION_ID + " TEXT," +		// Foreign key to the location table
				HOURS_DAY_OF_WEEK + " INTEGER," +
				HOURS_OPEN_SECONDS_FROM_MIDNIGHT + " INTEGER," +
				HOURS_CLOSE_SECONDS_FROM_MIDNIGHT + " INTEGER" +
	    		")";
	    db.execSQL(sql);
	    
	    // The closing UC_Feature constraint makes a feature unique per pharmacy and Code, matching
	    // the selection saveFeature uses.
	    sql = "CREATE TABLE " + TABLE_FEATURE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				FEATURE_PHARMACY_ID + " TEXT," +
				FEATURE_CODE + " TEXT," +
				FEATURE_SORT_ORDER + " INTEGER," +
				FEATURE_IS_PROMOTED + " INTEGER DEFAULT 0," +
				FEATURE_IS_VISIBLE + " INTEGER DEFAULT 0," +
				FEATURE_ICON_URL + " TEXT," +
				FEATURE_SELECTED_ICON_URL + " TEXT," +
				FEATURE_PROMOTED_ICON_URL + " TEXT," +
	    		"CONSTRAINT UC_Feature UNIQUE (" + FEATURE_PHARMACY_ID + "," + FEATURE_CODE + ")" + 
	    		")";
	    db.execSQL(sql);
	    
	    // StartMillis defaults to 0, so a promotion with no start is live at once;
	    // ExpirationMillis defaults to NULL, so one with no end is never purged.
	    sql = "CREATE TABLE " + TABLE_PROMOTION + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				PROMOTION_RECORD_ID + " TEXT UNIQUE," +
				PROMOTION_PHARMACY_ID + " TEXT," +
				PROMOTION_ICON_URL + " TEXT," +
				PROMOTION_DISPLAY_HTML + " TEXT," +
				PROMOTION_START_MILLIS + " INTEGER DEFAULT 0," +
				PROMOTION_EXPIRATION_MILLIS + " INTEGER DEFAULT NULL," +
				PROMOTION_IS_ACTIVE + " INTEGER DEFAULT 1" +
	    		")";
	    db.execSQL(sql);

	    // One row per pharmacy through the UNIQUE PharmacyId.
	    sql = "CREATE TABLE " + TABLE_COUPON + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				COUPON_PHARMACY_ID + " TEXT UNIQUE," +
				COUPON_URL + " TEXT" +
	    		")";
	    db.execSQL(sql);

	    // For rows that omit them, the defaults turn on scanning, the first-name requirement and
	    // pickup, and turn off delivery, mail and comments.
	    sql = "CREATE TABLE " + TABLE_LOCATION_PROPERTIES + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				LOCATION_PROPERTIES_PHARMACY_ID + " TEXT," +
				LOCATION_PROPERTIES_LOCATION_ID + " TEXT UNIQUE," +
				// -- Barcode / Scanning --
				LOCATION_PROPERTIES_ENABLE_SCANNING + " INTEGER DEFAULT 1," +
				LOCATION_PROPERTIES_BARCODE_SCAN_MAP + " TEXT," +
				// -- Account Registration Settings --
				LOCATION_PROPERTIES_FIRST_NAME_REQUIRED + " INTEGER DEFAULT 1," +
				LOCATION_PROPERTIES_ALLOWS_DELIVERY + " INTEGER DEFAULT 0," +
				LOCATION_PROPERTIES_ALLOWS_MAIL + " INTEGER DEFAULT 0," +
				LOCATION_PROPERTIES_ALLOWS_PICKUP + " INTEGER DEFAULT 1," +
				LOCATION_PROPERTIES_ALLOWS_COMMENTS + " INTEGER DEFAULT 0," +
				LOCATION_PROPERTIES_COMMENT_CHAR_LIMIT + " INTEGER" + 
	    		")";
	    db.execSQL(sql);
	    
	    // PROFILE-BASED TABLES
	    
	    sql = "CREATE TABLE " + TABLE_ACCOUNT + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				ACCOUNT_PHARMACY_ID + " TEXT," +
				ACCOUNT_ACCOUNT_ID + " TEXT UNIQUE," +
				ACCOUNT_USER_TOKEN + " TEXT," +
				ACCOUNT_EMAIL + " TEXT," +
				ACCOUNT_EMAIL_VERIFIED + " INTEGER DEFAULT 0," +
				ACCOUNT_PROMPT_HIPAA_CONSENT + " INTEGER DEFAULT 1" +
	    		")";
	    // Account rows are keyed by the UNIQUE AccountId; EmailVerified defaults to 0 and
	    // PromptHipaaConsent to 1.
	    db.execSQL(sql);
	    
	    sql = "CREATE TABLE " + TABLE_PROFILE + " (" +
	    		BaseColumns._ID + " INTEGER PRIMARY KEY," +
	    		PROFILE_ACCOUNT_ID + " TEXT," +
	    		PROFILE_PROFILE_ID + " TEXT UNIQUE," +
	    		PROFILE_FIRST_NAME + " TEXT," +
	    		PROFILE_LAST_NAME + " TEXT," +
	    		PROFILE_DOB + " TEXT," +
	    		PROFILE_DEFAULT_DELIVERY_TYPE + " TEXT," +
	    		PROFILE_DEFAULT_LOCATION_ID + " TEXT," +
	    		PROFILE_DEFAULT_ADDRESS_ID + " TEXT" +
	    		")";
	    // Profiles link to accounts through AccountId and are keyed by the UNIQUE ProfileId.
	    db.execSQL(sql);
	    
	    sql = "CREATE TABLE " + TABLE_MEDICATION + " (" +
	    		BaseColumns._ID + " INTEGER PRIMARY KEY," +
	    		MEDICATION_ACCOUNT_ID + " TEXT," +
	    		MEDICATION_PROFILE_ID + " TEXT," +
	    		MEDICATION_ID + " TEXT UNIQUE," +
	    		MEDICATION_RX_NUMBER + " TEXT," +
	    		MEDICATION_RX_NAME + " TEXT," +
	    		MEDICATION_LAST_REFILL_MILLIS + " INTEGER DEFAULT 0" +
	    		")";
	    // Medications carry both AccountId and ProfileId and are keyed by the UNIQUE MedicationId;
	    // LastRefilledMillis starts at 0.
	    db.execSQL(sql);
	    
	    sql = "CREATE TABLE " + TABLE_ADDRESS + " (" +
	    		BaseColumns._ID + " INTEGER PRIMARY KEY," +
	    		ADDRESS_ACCOUNT_ID + " TEXT," +
	    		ADDRESS_ADDRESS_ID + " TEXT UNIQUE," +
	    		ADDRESS_ADDRESS_NAME + " TEXT," +
	    		ADDRESS_ADDRESS_LINE_1 + " TEXT," +
	    		ADDRESS_ADDRESS_LINE_2 + " TEXT," +
	    		ADDRESS_CITY + " TEXT," +
	    		ADDRESS_STATE + " TEXT," +
	    		ADDRESS_ZIP + " TEXT" +
	    		")";
	    // Addresses are keyed by the UNIQUE AddressId; a profile's DefaultAddressId can name one,
	    // though no constraint links the two.
	    db.execSQL(sql);
	    
	    sql = "CREATE TABLE " + TABLE_REMINDER + " (" +
	    		BaseColumns._ID + " INTEGER PRIMARY KEY," +
	    		REMINDER_REMINDER_ID + " TEXT UNIQUE," +								  
	    		REMINDER_DOSE_MESSAGE + " TEXT," +
	    		REMINDER_DAY_OF_WEEK_FLAGS + " INTEGER DEFAULT 1," +
	    		REMINDER_REFILL_MESSAGE + " TEXT," +
	    		REMINDER_DOSE_PER_REFILL + " INTEGER," +
	    		REMINDER_REFILL_START_TIME_MILLIS + " INTEGER DEFAULT 0," +
	    		REMINDER_REMIND_DAYS_BEFORE_REFILL + " INTEGER," +
	    		REMINDER_REFILL_TRIGGER_SECONDS_FROM_MIDNIGHT + " INTEGER," +
	    		REMINDER_IS_REFILL_ACTIVE + " INTEGER DEFAULT 0" +
	    		")";
	    // ReminderId is UNIQUE; refill reminders are off by default (IsRefillActive 0),
	    // RefillStartTimeMillis starts at 0 and DayOfWeekFlags at 1.
	    db.execSQL(sql);
	    
		sql = "CREATE TABLE " + TABLE_DOSE_REMINDER + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				DOSE_REMINDER_REMINDER_ID + " TEXT," +	// Foreign key to the reminder table
				DOSE_REMINDER_TRIGGER_SECONDS_FROM_MIDNIGHT + " INTEGER" +
	    		")";
	    // No unique column beyond _ID and no REFERENCES clause, so removing a reminder's triggers
	    // is left to NewsReminderDao.
	    db.execSQL(sql);
	    
	    // NEWS
	    
	    sql = "CREATE TABLE " + TABLE_CATEGORY + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				CATEGORY_CATEGORY_ID + " TEXT UNIQUE," +
				CATEGORY_NAME + " TEXT" +
	    		")";
	    // CategoryId is UNIQUE, the key saveCategory upserts on.
	    db.execSQL(sql);
	    
	    sql = "CREATE TABLE " + TABLE_ARTICLE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				ARTICLE_ARTICLE_ID + " TEXT UNIQUE," +
				ARTICLE_CATEGORY_ID + " TEXT," +
				ARTICLE_TITLE + " TEXT," +
				ARTICLE_SUBTITLE + " TEXT," +
				ARTICLE_URL_PATH + " TEXT," +
				ARTICLE_THUMB_ICON_URL + " TEXT," +
				ARTICLE_TYPE + " TEXT," +
				ARTICLE_CREATED_MILLIS + " INTEGER DEFAULT 0" +
	    		")";
	    // ArticleId is UNIQUE; CreatedMillis defaults to 0, the value deleteOldArticles compares
	    // against its cutoff.
	    db.execSQL(sql);
	    
	}

	/**
	 * Empty body: when DATABASE_VERSION is raised, existing databases keep their current tables
	 * and only the stored version number moves up, so new tables or columns added in onCreate
	 * appear only in newly created databases.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do nothing!
	}

}
