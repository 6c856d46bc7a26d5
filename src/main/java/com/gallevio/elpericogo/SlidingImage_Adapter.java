/*
 * Supplies seven tutorial pages to a ViewPager. Each page is inflated from slidingimages_layout,
 * gets its picture from getImageAt, is added to the container and is returned as the page key, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.gallevio.elpericogo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class SlidingImage_Adapter extends PagerAdapter {


    private Context context;

    public SlidingImage_Adapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 7;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view ;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, then attached by addView below.
        View layout = inflater.inflate(R.layout.slidingimages_layout, null);
        final ImageView imageView = layout.findViewById(R.id.image);

        imageView.setImageDrawable(context.getResources().getDrawable(getImageAt(position)));

        container.addView(layout);

        return layout;
    }

    /**
     * Positions 0 to 5 map to tuto01 to tuto06; position 6, the last of the seven pages, and any
     * other value fall through to tuto09.
     */
    private int getImageAt(int i){
        switch (i){
            case 0:{
                return R.drawable.tuto01;}
            case 1:{
                return R.drawable.tuto02;}
            case 2:{
                return R.drawable.tuto03;}
            case 3:{
                return R.drawable.tuto04;}
            case 4:{
                return R.drawable.tuto05;}
            case 5:{
                return R.drawable.tuto06;}

            default:{
                return R.drawable.tuto09;}
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
