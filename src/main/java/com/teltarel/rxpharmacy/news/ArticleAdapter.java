/*
 * Feeds articles into a RecyclerView: setArticles stores the list and redraws every row,
 * getItemCount reports its size, each row is inflated from news_article_item into an
 * ArticleViewHolder, and binding hands the article at that position to the holder.
 */
package com.teltarel.rxpharmacy.news;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Article;

import java.util.ArrayList;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Article> articles;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(R.layout.news_article_item, parent, false);
        return new ArticleViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder made in onCreateViewHolder is an ArticleViewHolder, so this check never
        // skips a row.
        if (holder instanceof ArticleViewHolder) {
            bindArticle((ArticleViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind runs before setArticles gets a list.
        return articles == null ? 0 : articles.size();
    }

    private void bindArticle(ArticleViewHolder holder, int position) {
        Article article = articles.get(position);
        holder.bind(article);
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }
}
