// Stand-in for VerticalViewPager (me.kaelaela.verticalviewpager.transforms), not the real one: the
// page transformer that undoes ViewPager's horizontal offset of each page and moves it vertically
// instead, so the pages stack one above the other.
package me.kaelaela.verticalviewpager.transforms;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class DefaultTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View page, float position) {
        page.setTranslationX(page.getWidth() * -position);
        page.setTranslationY(position * page.getHeight());
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
    }
}
