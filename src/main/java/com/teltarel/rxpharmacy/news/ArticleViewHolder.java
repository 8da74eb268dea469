/*
 * Shows one article row and opens it on tap. bind copies title, subtitle, type label and date into
 * the text views, hides the type when empty and loads or clears the thumbnail; the click listener,
 * set once in the constructor, reads the article field, so it opens whatever was bound last.
 */
package com.teltarel.rxpharmacy.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.GlideProvider;
import com.teltarel.rxpharmacy.model.Article;

public class ArticleViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private Article article;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView thumbnailView;
    private TextView typeView;
    private TextView dateView;

    public ArticleViewHolder(View itemView) {
        super(itemView);
        // The application context outlives the row and is used for the type label and image
        // loading; it is not an Activity, so the click handler takes the view's own context
        // instead.
        context = itemView.getContext().getApplicationContext();

        titleView = (TextView) itemView.findViewById(R.id.title);
        subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
        thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
        typeView = (TextView) itemView.findViewById(R.id.type);
        dateView = (TextView) itemView.findViewById(R.id.date);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (article == null) {
                    // Not ready to open a link.
                    return;
                }
                Context context = v.getContext();
                // Starting the article screen needs an Activity; a click from any other context or
                // from a finishing activity is ignored.
                if (!(context instanceof Activity)) {
                    return;
                }
                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }
                NewsArticleActivity.start(activity, article.getArticleUrlPath());
            }
        });
    }

    public void bind(Article article) {
        // Kept for the click listener; a null article leaves every local null, so the texts are
        // emptied and the type is hidden.
        this.article = article;

        String title = null;
        String subtitle = null;
        String thumbUrl = null;
        String typeText = null;
        String dateText = null;

        if (article != null) {
            title = article.getTitle();
            subtitle = article.getSubtitle();
            thumbUrl = article.getThumbIconUrl();
            typeText = article.getTypeLabel(context);
            dateText = article.getCreatedDateText();
        }

        titleView.setText(title);
        subtitleView.setText(subtitle);
        typeView.setText(typeText);
        dateView.setText(dateText);

        // Reset on each bind so a reused row does not keep a background from the previous article.
        thumbnailView.setBackground(null);
        typeView.setVisibility(TextUtils.isEmpty(typeText) ? View.GONE : View.VISIBLE);

        // With no thumbnail URL no request is made, and whatever a previous bind loaded or is
        // still loading is cleared.
        if (!TextUtils.isEmpty(thumbUrl)) {
            // Loading into the same view lets Glide replace any older request for a recycled row;
            // override(SIZE_ORIGINAL) keeps the image at its source size.
            GlideProvider.getRequests(context)
                    .load(thumbUrl)
                    .override(Target.SIZE_ORIGINAL)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            thumbnailView.setBackground(null);
                            // Returning false lets Glide finish its usual failure handling; only
                            // the background is reset here.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(thumbnailView);
        } else {
            GlideProvider.getRequests(context).clear(thumbnailView);
        }

    }
}
