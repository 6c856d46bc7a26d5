/*
 * Shows a swipeable series of slides from SlidingImage_Adapter with a circle indicator under them.
 * The skip button opens Pedidos and finishes this activity. init needs mPager to be looked up
 * first, because it attaches the adapter and the indicator to it.
 */
package com.gallevio.elpericogo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jaeger.library.StatusBarUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends AppCompatActivity {

    private SlidingImage_Adapter myPagerAdapter;
    ViewPager mPager;
    /**
     * Static, so the value is shared by every instance and kept across recreations of the
     * activity; the page listener updates it.
     */
    private static int currentPage = 0;
    private static int NUM_PAGES = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mPager = findViewById(R.id.pager);
        StatusBarUtil.setTransparent(this);

        init();
        Button saltar = findViewById(R.id.saltarbtn);
        saltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Pedidos.class);
                startActivity(i);
                // Finishing removes the tutorial from the back stack, so Back from Pedidos does
                // not return to it.
                finish();
            }
        });
    }

    private void init() {
        myPagerAdapter = new SlidingImage_Adapter(TutorialActivity.this);
        // The adapter has to be set before setViewPager so the indicator has pages to draw.
        mPager.setAdapter(myPagerAdapter);
        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        final float density = getResources().getDisplayMetrics().density;
        // The radius is 5 dp converted to pixels; at density 2.0 it is 10 px.
        indicator.setRadius(5 * density);
        NUM_PAGES =myPagerAdapter.getCount();
        // The listener is registered on the indicator, and only a page selection is handled,
        // storing the selected index.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
}
