/*
 * Feeds a pager with fresh page fragments that cycle through three home layouts, so swiping
 * repeats face, body and hair; each fragment gets its layout id under the "position" argument key.
 */
package com.melnerex.reshapeme.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melnerex.reshapeme.R;

public class HomePagerAdapter extends FragmentStatePagerAdapter {
    private int[] layoutIds = { R.layout.home_face, R.layout.home_body, R.layout.home_hair };

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Keeps any index in 0..imageCount-1, negatives included: -1 % 3 is -1 in Java, so 3 is added
     * to give 2.
     */
    private int wrapIndex(int i, int imageCount) {
        int index = i % imageCount;
        return index < 0 ? index + imageCount : index;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new HomeFragment.PageFragment();
        Bundle args = new Bundle();
        args.putInt("position", layoutIds[wrapIndex(position, layoutIds.length)]);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 99; // a multiple of the number of layouts
    }
}
