/*
 * Walks the player through a fixed set of tutorial pages and hands the chosen level back to the
 * caller. The pager adapter and the next button both route taps to onPageClicked. It either
 * advances one page or, on the last page, finishes with the level and mode copied from the
 * launching intent.
 */
package com.welnora.finddifference2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import game.ui.TutorialPagerAdapter;

/**
 * Shows the tutorial pages before the first level ever played. Tapping a page moves on; after the
 * last page the chosen level (LEVEL_SELECTED) goes back to LevelsActivity, which launches it.
 * Backing out returns RESULT_CANCELED.
 */
public class TutorialActivity extends BaseMusicActivity {
    /**
     * The two arrays are read in parallel by the adapter and must have the same length;
     * pageImages.length is also the page count.
     */
    static final int[] pageImages = {R.drawable.tutorial_page_1, R.drawable.tutorial_page_2, R.drawable.tutorial_page_3};
    static final int[] pageTexts = {R.string.tutorial_text_1, R.string.tutorial_text_2, R.string.tutorial_text_3};
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        pager = findViewById(R.id.tutorial_pager);
        pager.setAdapter(new TutorialPagerAdapter(this, pageImages, pageTexts, this::onPageClicked));
        findViewById(R.id.tutorial_button_next).setOnClickListener(this::onPageClicked);
    }

    private void onPageClicked(View view) {
        // With three pages, a tap on index 1 moves to 2; a tap on index 2 gives next = 3, which is
        // not below the length, so the activity finishes.
        int next = pager.getCurrentItem() + 1;
        if (next < pageImages.length) {
            pager.setCurrentItem(next);
            return;
        }
        Intent data = new Intent();
        // Both extras fall back to 0 when the launching intent did not carry them.
        data.putExtra("LEVEL_SELECTED", getIntent().getIntExtra("LEVEL_SELECTED", 0));
        data.putExtra("lv_mode", getIntent().getIntExtra("lv_mode", 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
