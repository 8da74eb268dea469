/*
 * Row holder for the landing logo: it finds the logo ImageView and hands it, with the application
 * context, to a LogoLoader. Binding, state saving and state restoring are all forwarded to that
 * loader unchanged.
 */
package com.teltarel.rxpharmacy.landing;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class LogoHolder extends RecyclerView.ViewHolder {
    private ImageView logoView;
    private LogoLoader logoLoader;

    public LogoHolder(View view) {
        super(view);

        logoView = (ImageView) view.findViewById(R.id.logo);

        Context appContext = view.getContext().getApplicationContext();
        logoLoader = new LogoLoader(appContext, logoView);
    }

    /**
     * A null pharmacy clears the logo.
     */
    public void bindLogo(Pharmacy pharmacy) {
        logoLoader.loadLogo(pharmacy);
    }

    public void restoreState(Bundle savedInstanceState) {
        logoLoader.restoreState(savedInstanceState);
    }

    public void saveState(Bundle outState) {
        logoLoader.saveState(outState);
    }
}
