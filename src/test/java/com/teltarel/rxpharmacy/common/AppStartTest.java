/*
 * Checks what PocketRxApplication.onCreate sets up on a first start and on a later one.
 * UpgradedApp writes a legacy pharmacy.json and a terms_accepted preference before calling
 * super.onCreate, so the first start finds something to import. The second test keeps the default
 * application, marks the device as registered, and calls onCreate again by hand. It then checks
 * that the device id is unchanged and that Analytics no longer reports install or registration as
 * pending.
 */
package com.teltarel.rxpharmacy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.teltarel.rxpharmacy.PocketRxApplication;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.model.Pharmacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The app as first started after the legacy app left its pharmacy.json behind. */
    public static class UpgradedApp extends PocketRxApplication {
        @Override
        public void onCreate() {
            // The file has to exist before super.onCreate runs, because the import happens during
            // that call.
            try (FileWriter writer = new FileWriter(new File(getCacheDir(), "pharmacy.json"))) {
                writer.write("{\"identifier\":\"legacy-pharmacy\"}");
            } catch (IOException e) {
                // A write failure turns into a test failure instead of a start with nothing to
                // import.
                throw new AssertionError(e);
            }
            // commit writes synchronously, so the preference is stored before super.onCreate reads
            // it.
            getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("terms_accepted", true).commit();
            super.onCreate();
        }
    }

    // The first start creates the reminder channels, marks install and registration as
    // pending, and imports the legacy pharmacy.
    @Test
    @Config(application = UpgradedApp.class)
    public void firstStartSetsUpTheAppAndImportsLegacyData() {
        NotificationManager manager = TestSupport.app().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID"));
        assertNotNull(manager.getNotificationChannel("rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID"));
        assertTrue(Analytics.getInstance().isAppOpenPending());
        assertTrue(Analytics.getInstance().isAppInstallPending());
        assertTrue(Analytics.getInstance().isRegistrationPending());

        // The import runs asynchronously, so the test waits until a pharmacy row exists.
        TestSupport.idleUntil(() -> PharmacyDao.getPharmacy(TestSupport.db()) != null);
        Pharmacy pharmacy = PharmacyDao.getPharmacy(TestSupport.db());
        assertEquals("legacy-pharmacy", pharmacy.getPharmacyId());
        // The legacy terms_accepted preference becomes hasAgreedToTerms on the imported pharmacy.
        assertTrue(pharmacy.hasAgreedToTerms());
    }

    // The install id survives a restart; a registered install is no longer pending.
    @Test
    public void laterStartKeepsTheInstallIdAndRegistration() {
        Context app = TestSupport.app();
        String deviceId = DeviceInfo.getInstance().getDeviceId();
        // Registration is marked before the restart, so the next onCreate sees a registered
        // install.
        DeviceInfo.getInstance().markRegistered(app);

        ((PocketRxApplication) app).onCreate();

        // The same id after onCreate shows that the install id is stored and reused rather than
        // made again.
        assertEquals(deviceId, DeviceInfo.getInstance().getDeviceId());
        assertFalse(Analytics.getInstance().isAppInstallPending());
        assertFalse(Analytics.getInstance().isRegistrationPending());
    }
}
