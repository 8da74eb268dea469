/*
 * Feeds a ViewPager with fragments that a subclass builds in createItem, tagging each one with a
 * name derived from getItemId so that a page scrolled away and back reuses the same fragment.
 * Between startUpdate and finishUpdate, the pager's calls pile attach, add and detach operations
 * into one shared transaction, which finishUpdate commits and clears. setPrimaryItem tracks the
 * page on screen and is the only place that turns a fragment's menu and user-visible hint on;
 * every other page has them off.
 */
package com.teltarel.rxpharmacy.common;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

// Pager adapter that attaches and detaches fragments by tag and keeps no saved state.
public abstract class FragmentTabPagerAdapter extends PagerAdapter {
  private final FragmentManager fragmentManager;
  /**
   * Open from the first instantiateItem or destroyItem of a pager update until finishUpdate, and
   * null otherwise.
   */
  private FragmentTransaction currentTransaction = null;
  private Fragment currentPrimaryItem = null;

  public FragmentTabPagerAdapter(FragmentManager fragmentManager) {
    this.fragmentManager = fragmentManager;
  }

  @Override
  public void startUpdate(ViewGroup container) {
    // Fragments are added into the container by its id, so a pager without an id cannot host them.
    if (container.getId() == View.NO_ID) {
      throw new IllegalStateException("ViewPager with adapter " + this
          + " requires a view id");
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    if (currentTransaction == null) {
      currentTransaction = fragmentManager.beginTransaction();
    }

    final String name = makeItemName(position);
    // A detached fragment stays in the manager under its tag, so a page that was shown before is
    // reattached instead of rebuilt.
    Fragment fragment = fragmentManager.findFragmentByTag(name);
    if (fragment != null) {
      currentTransaction.attach(fragment);
    } else {
      fragment = createItem(position);
      currentTransaction.add(container.getId(), fragment, name);
    }

    if (fragment != currentPrimaryItem) {
      fragment.setMenuVisibility(false);
      fragment.setUserVisibleHint(false);
    }

    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position,
                Object object) {
    if (currentTransaction == null) {
      currentTransaction = fragmentManager.beginTransaction();
    }
    currentTransaction.detach((Fragment) object);
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position,
                Object object) {
    Fragment fragment = (Fragment) object;
    if (fragment != currentPrimaryItem) {
      if (currentPrimaryItem != null) {
        currentPrimaryItem.setMenuVisibility(false);
        currentPrimaryItem.setUserVisibleHint(false);
      }
      if (fragment != null) {
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
      }
      currentPrimaryItem = fragment;
    }
  }

  @Override
  public void finishUpdate(ViewGroup container) {
    if (currentTransaction != null) {
      // Committing now rather than later means the fragments' views exist before the pager calls
      // isViewFromObject.
      currentTransaction.commitNowAllowingStateLoss();
      currentTransaction = null;
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
  }

  @Override
  public Parcelable saveState() {
    return null;
  }

  public abstract Fragment createItem(int position);

  protected String makeItemName(int position) {
    // With the default getItemId, position 3 gives the tag rxpharmacy.common:3. Ids must stay
    // stable, or a reused tag brings back another page's fragment.
    return "rxpharmacy.common:" + getItemId(position);
  }

  public long getItemId(int position) {
    // Default implementation; sub-classes can override to provide unique and stable ID
    // identifiers for each item in the adapter
    return position;
  }
}
