/*
 * Shows the refills screen, supplying activity_refill through getLayoutId and setting the toolbar
 * title after the base onCreate has run.
 */
package com.teltarel.rxpharmacy.refill;

import android.os.Bundle;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.BaseActivity;

public class RefillActivity extends BaseActivity
{
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.refills_title);
  }

  @Override protected int getLayoutId()
  {
    return R.layout.activity_refill;
  }
}
