/*
 * Hosts the news screen, giving activity_news as its layout id and setting the toolbar title to
 * the health news string after the base onCreate.
 */
package com.teltarel.rxpharmacy.news;

import android.os.Bundle;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.BaseActivity;

public class NewsActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.health_news_title);
    }




    @Override
    protected int getLayoutId() {
        return R.layout.activity_news;
    }
}
