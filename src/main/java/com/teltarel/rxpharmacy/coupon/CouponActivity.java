/*
 * Screen built from the coupon layout, with the coupons title on its toolbar, both handed to the
 * base activity.
 */
package com.teltarel.rxpharmacy.coupon;

import android.os.Bundle;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.BaseActivity;

public class CouponActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.coupons_title);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_coupon;
  }
}
