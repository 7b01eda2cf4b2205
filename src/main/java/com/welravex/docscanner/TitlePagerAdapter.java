/*
 * Supplies ViewPager pages, one per entry in the given id list, each inflated from the same
 * camera-view layout. instantiateItem adds the inflated view to the container and returns that
 * view as the page key, which is why isViewFromObject compares by identity and destroyItem removes
 * the key as a view.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TitlePagerAdapter extends PagerAdapter {
    /**
     * Only two titles exist, so getPageTitle works for positions 0 and 1; with more page ids, a
     * later position throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] titles = new String[]{"文档识别", "表格识别"};

    private ArrayList<Integer> pageIds = new ArrayList<>();

    public TitlePagerAdapter(ArrayList<Integer> pageIds) {
        this.pageIds.addAll(pageIds);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.page_cameraview, container, false);
        container.addView(layout);
        return layout;
    }

    @Override
    public int getCount() {
        return pageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
