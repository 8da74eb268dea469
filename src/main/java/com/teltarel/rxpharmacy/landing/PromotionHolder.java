/*
 * Shows one promotion as HTML text beside an icon loaded with Glide. The two-argument constructor
 * chooses the mode: with a listener, taps on the row, text or image open PromotionsActivity;
 * without one, as PromotionsAdapter builds it, the text view loses its background and taps open
 * nothing. Links inside the text respond to taps in both modes. bind may run again on a recycled
 * holder and replaces the text and the image each time.
 */
package com.teltarel.rxpharmacy.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.GlideProvider;
import com.teltarel.rxpharmacy.model.Promotion;

public class PromotionHolder extends RecyclerView.ViewHolder {
    private Context appContext;

    private ImageView imageView;
    private TextView textView;
    
    public PromotionHolder(View view) {
        // The landing list uses this form, so its promotion row opens the full promotions screen.
        this(view, true);
    }

    public PromotionHolder(View view, boolean withListener) {
        super(view);

        appContext = view.getContext().getApplicationContext();

        imageView = (ImageView) view.findViewById(R.id.promotion_image);
        textView = (TextView) view.findViewById(R.id.display_text);

        if (withListener) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    // Taps are ignored unless the view sits in an Activity that is not finishing.
                    if (!(context instanceof Activity)) {
                        return;
                    }

                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) {
                        return;
                    }
                    
                    Intent intent = new Intent(activity, PromotionsActivity.class);
                    activity.startActivity(intent);
                }
            };

            view.setOnClickListener(listener);
            // The child views get the same listener as the row, so a tap leads to the same action
            // whichever view receives it.
            textView.setOnClickListener(listener);
            imageView.setOnClickListener(listener);

        } else {
            textView.setBackground(null);
        }

        // LinkMovementMethod makes links in the HTML text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    public void bind(Promotion promotion) {
        // A null promotion leaves whatever the holder showed before.
        if (promotion == null) {
            return;
        }
        
        String displayHtml = promotion.getDisplayHtml();
        // A null or empty HTML string becomes null text, which clears the view.
        Spanned displayText = TextUtils.isEmpty(displayHtml) ? null : Html.fromHtml(displayHtml);
        textView.setText(displayText);
        imageView.setBackground(null);

        String iconUrl = promotion.getIconUrl();
        // With no icon URL, the image an earlier promotion loaded or is still loading is cleared.
        if (!TextUtils.isEmpty(iconUrl)) {
            GlideProvider.getRequests(appContext)
                    .load(iconUrl)
                    .override(Target.SIZE_ORIGINAL)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // A failed load leaves the view with no background; returning false
                            // lets Glide carry out its own failure handling.
                            imageView.setBackground(null);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageView);
        } else {
            GlideProvider.getRequests(appContext).clear(imageView);
        }
    }
}
