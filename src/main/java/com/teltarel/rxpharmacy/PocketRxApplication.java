package com.teltarel.rxpharmacy;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.db.async.ForceUpdateTask;
import com.teltarel.rxpharmacy.db.async.MigrateLegacyDataTask;

import io.branch.referral.Branch;
import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;

public class PocketRxApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Error reporting starts only when a URL is set in resources; an empty value leaves Sentry
        // off.
        String url = getString(R.string.sentry_url);

        if (!TextUtils.isEmpty(url))
        {
            SentryClient client = Sentry.init(url, new AndroidSentryClientFactory(getApplicationContext()));
            client.addExtra("Build Flavor", "dynamic");
            client.addExtra("Build Type", "release");
        }

        // Logger, DeviceInfo and Analytics are set up before any task or Branch call below that
        // might use them.
        Logger.getInstance().init( this );

        Context context = getApplicationContext();

        // Initialize DeviceInfo so that it is accessible from other areas of the app.
        DeviceInfo.getInstance().init( context );

        // Initialize the Analytics class so that it is accessible from other areas of the app.
        Analytics.getInstance().init( this );

        // Runs on every process start, in the background, alongside the rest of startup.
        ForceUpdateTask task = new ForceUpdateTask( context );
        task.execute();

        // On the first run, data left by the legacy app (pharmacy.json, reminders.json) is
        // imported.
        if ( DeviceInfo.getInstance().isFirstRun() )
        {
            new MigrateLegacyDataTask( context ).execute();
        }

        // If we're running on a version of Android that requires notification
        // channels, create them.
        createNotificationChannels();

        // Initialize Branch
        Branch.getAutoInstance( this );

        // Track the app start event.
        Analytics.getInstance().logSystemEvent( "App Start" );

        // The app open has not been tracked yet.
        Analytics.getInstance().setAppOpenPending( true );
    }

    private void createNotificationChannels()
    {
        // Notification channels exist only on API 26 (O) and above. Older versions post without
        // them.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
        {
            return;
        }

        NotificationManager manager = getSystemService( NotificationManager.class );

        if ( manager == null )
        {
            return;
        }

        // Create notification channel for dose reminders
        String name = getApplicationContext().getString( R.string.dose_reminder_notification_channel_name );
        // These id strings must match the ones used when notifications are posted. Creating a
        // channel that already exists only updates its name, so running this on every start is
        // harmless.
        NotificationChannel channel = new NotificationChannel( "rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID", name, NotificationManager.IMPORTANCE_DEFAULT );
        manager.createNotificationChannel( channel);

        // Create notification channel for refill reminders
        name = getApplicationContext().getString( R.string.refill_reminder_notification_channel_name );
        channel = new NotificationChannel( "rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID", name, NotificationManager.IMPORTANCE_DEFAULT );
        manager.createNotificationChannel( channel);
    }
}
