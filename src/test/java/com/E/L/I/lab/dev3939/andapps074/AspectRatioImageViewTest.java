/*
 * Robolectric tests of AspectRatioImageView's measuring, each with a 600×400 drawable measured at
 * an exact width of 300 and an unconstrained height. With aspectAdjust "width" the height is 300 ×
 * 400 / 600 = 200. The second test adds a parentViewId that no view in the window has, plus
 * widthRatio 0.5. It checks that the missing ancestor leaves the height at that same 200.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void widthDrivenViewTakesTheDrawablesRatioForItsHeight() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "width").build());
        GradientDrawable drawable = new GradientDrawable();
        // Gives the drawable an intrinsic size of 600×400, a 3:2 ratio.
        drawable.setSize(600, 400);
        view.setImageDrawable(drawable);

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void ancestorIdMissingFromTheWindowLeavesTheSpaceUncapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width").addAttribute(R.attr.parentViewId, "@id/scrollview")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(600, 400);
        view.setImageDrawable(drawable);
        // The view is placed in a real window so an ancestor lookup has a tree to search; no view
        // there has the scrollview id.
        activity.setContentView(view);

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(200, view.getMeasuredHeight());
    }
}
