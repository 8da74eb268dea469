/*
 * Row holder for a navigation feature: bind shows the title and either a remote icon through Glide
 * or a local resource icon, and remembers the feature so that a tap can act on it. On a tap, the
 * feature code decides the action inside MainActivity. DISC closes the drawer, RGST opens
 * registration with the current account, and the codes in resolveTargetActivity open their
 * activities with a plain intent. getImageUrl and getFallbackIconRes are hooks that
 * PromotedFeatureHolder overrides to use promoted icons.
 */
package com.teltarel.rxpharmacy.landing;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.coupon.CouponActivity;
import com.teltarel.rxpharmacy.db.GlideProvider;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.model.Feature;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

public class SidebarFeatureHolder extends RecyclerView.ViewHolder {
    private Context appContext;

    private TextView titleView;
    private ImageView iconView;
    private ImageView vectorIconView;

    /**
     * The feature from the last non-null bind; taps before any bind do nothing.
     */
    private Feature item;

    public SidebarFeatureHolder(View view) {
        super(view);

        appContext = view.getContext().getApplicationContext();

        iconView = (ImageView) view.findViewById(R.id.icon);
        vectorIconView = (ImageView) view.findViewById(R.id.vector_icon);
        titleView = (TextView) view.findViewById(R.id.title);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item == null) {
                    return;
                }

                Context context = view.getContext();
                // Only MainActivity provides the drawer and the account that the codes below
                // need.
                if (! (context instanceof MainActivity)) {
                    return;
                }

                MainActivity activity = (MainActivity) context;
                if (activity.isFinishing()) {
                    return;
                }
                
                // DISC goes on past this point, but it has no case in resolveTargetActivity, so
                // closing the drawer is all it does.
                if (item.getCode().equals("DISC")) {
                    activity.closeDrawer();
                }

                // Registration is started with the account, so it skips the plain intent path
                // below.
                if (item.getCode().equals("RGST")) {
                    RegistrationActivity.startWithAccount(activity, activity.getAccount());
                    return;
                }

                Class<?> targetClass = resolveTargetActivity();
                if (targetClass == null) {
                    return;
                }
                
                Intent intent = new Intent(activity, targetClass);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Maps a feature code to its screen by string comparison; any code not listed returns null,
     * and the tap then starts nothing.
     */
    private Class<?> resolveTargetActivity() {
        switch (item.getCode()) {
            case "PROF": 
                return ProfileActivity.class;
                
            case "FILL":
                return RefillActivity.class;
                
            case "CUPN":
                return CouponActivity.class;
                
            case "RMDR":
                return ReminderActivity.class;
                
            case "NEWS":
                return NewsActivity.class;
                
            case "LOCX":
                return LocationActivity.class;
                
            case "MEDI":
                return MedicationActivity.class;
                
            case "LOCAL_ADDR":
                return AddressActivity.class;
                
            case "STNG":
                return SettingsActivity.class;
        }

        return null;
    }

    public void bind(Feature item, Integer color) {
        // A null feature is ignored, leaving the previous binding and click target in place.
        if (item == null) {
            return;
        }

        this.item = item;

        // Backgrounds are cleared on every bind, since the holder may be recycled from another
        // feature.
        iconView.setBackground(null);
        vectorIconView.setBackground(null);
        titleView.setText(item.getTitleResId());
        

        // A null color skips tinting, so any filter from an earlier bind stays on both views.
        if (color != null) {
            iconView.setColorFilter(color);
            vectorIconView.setColorFilter(color);
        }

        String iconUrl = getImageUrl(item);
        int iconResId = getFallbackIconRes(item);

        boolean hasIconUrl = ! TextUtils.isEmpty(iconUrl);
        boolean hasIconResId = iconResId > 0;

        // Example: with a URL, the remote icon shows and the vector view is gone; with no URL but
        // a resource id above 0, the vector view shows that resource; with neither, the case below
        // applies.
        int iconVisibility = hasIconUrl ? View.VISIBLE : View.GONE;
        int vectorIconVisibility = hasIconUrl ? View.GONE : View.VISIBLE;

        // Without any icon the vector view keeps its space so titles stay aligned
        if (! hasIconUrl && ! hasIconResId) {
            vectorIconVisibility = View.INVISIBLE;
        }

        if (hasIconUrl) {
            // Both listener methods return false, so Glide itself puts the result, or its failure
            // handling, into the icon view.
            GlideProvider.getRequests(appContext)
                    .load(iconUrl)
                    .override(Target.SIZE_ORIGINAL)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(iconView);
            
        } else {
            if (hasIconResId) {
                // Without a resource id the vector view keeps its previous image, but it is made
                // invisible below.
                vectorIconView.setImageResource(iconResId);
            }
        }

        iconView.setVisibility(iconVisibility);
        vectorIconView.setVisibility(vectorIconVisibility);
    }
    
    /**
     * Sidebar rows use the plain icon resource; the promoted row overrides this.
     */
    protected int getFallbackIconRes(Feature item) {
        return item.getIconResId();
    }
    
    /**
     * Likewise the plain icon URL, overridden for promoted rows.
     */
    protected String getImageUrl(Feature item) {
        return item.getIconUrl();
    }
}
