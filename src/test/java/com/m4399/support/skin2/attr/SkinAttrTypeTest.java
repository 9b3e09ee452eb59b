/*
 * Builds a page whose views carry skin tags and checks what SkinAttrType applies. SkinnedActivity
 * reads the static supportSkin in isSupportChangeSkin, so open sets it before creating the
 * activity. Because the static outlives a single test, every test goes through open. The cases
 * cover tags applied on creation with skins on, untouched views with skins off, BACKGROUND with a
 * drawable, an unknown name and a colour, and the tab and progress-wheel colour types.
 */
package com.m4399.support.skin2.attr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.SlidingTabLayout;
import com.m4399.support.R;
import com.m4399.support.controllers.BaseActivity;
import com.m4399.support.example.ExampleApplication;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Skin attributes, named by the views' "skin:" tags, applied to the views of a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SkinAttrTypeTest {

    public static class SkinnedActivity extends BaseActivity {
        /**
         * Static because it must be set before the activity exists; each instance reads it when
         * asked whether it supports skins.
         */
        static boolean supportSkin = true;
        TextView title;
        ImageView icon;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected int getLayoutID() {
            return 0;
        }

        @Override
        protected boolean isSupportChangeSkin() {
            return supportSkin;
        }

        @Override
        protected void initView(Bundle savedInstanceState) {
            LinearLayout root = new LinearLayout(this);
            title = new TextView(this);
            // Entries are separated by "|", each in the form skin:<resource name>:<attribute>: the
            // text colour comes from hui_666666 and the background from colorPrimary.
            title.setTag("skin:hui_666666:textColor|skin:colorPrimary:background");
            icon = new ImageView(this);
            icon.setTag("skin:m4399_png_request_error:src");
            root.addView(title);
            root.addView(icon);
            setContentView(root);
        }
    }

    private SkinnedActivity open(boolean supportSkin) {
        // This must come before setupActivity, since the activity reads the flag while it is
        // created.
        SkinnedActivity.supportSkin = supportSkin;
        return Robolectric.setupActivity(SkinnedActivity.class);
    }

    @Test
    public void aPageTakesTheAttributesItsTagsName() {
        SkinnedActivity page = open(true);
        // The text colour and background must equal the colours the tag names, resolved through
        // the same resources.
        assertEquals(page.getColor(R.color.hui_666666), page.title.getCurrentTextColor());
        assertEquals(page.getColor(R.color.colorPrimary), ((ColorDrawable) page.title.getBackground()).getColor());
        assertNotNull(page.icon.getDrawable());
    }

    @Test
    public void aPageWithoutSkinsKeepsItsViews() {
        SkinnedActivity page = open(false);
        // With skins off, the views stay as initView made them: no background and no image.
        assertNull(page.title.getBackground());
        assertNull(page.icon.getDrawable());
    }

    @Test
    public void backgroundTakesADrawableThenAColourKeepingPaddingAndIgnoresUnknownNames() {
        SkinnedActivity page = open(true);
        View view = new View(page);
        view.setPadding(1, 2, 3, 4);
        // A drawable resource name gives a background that is not a ColorDrawable, and the earlier
        // padding survives (top 2).
        SkinAttrType.BACKGROUND.apply(view, "m4399_shape_snack_bar_text_bg");
        Drawable drawable = view.getBackground();
        assertEquals(false, drawable instanceof ColorDrawable);
        assertEquals(2, view.getPaddingTop());
        // An unknown name leaves the previous background in place, as the same instance.
        SkinAttrType.BACKGROUND.apply(view, "no_such_resource");
        assertSame(drawable, view.getBackground());
        // A colour name then replaces it with a ColorDrawable, and the padding still survives
        // (bottom 4).
        SkinAttrType.BACKGROUND.apply(view, "hui_666666");
        assertEquals(page.getColor(R.color.hui_666666), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(4, view.getPaddingBottom());
    }

    @Test
    public void tabsAndProgressWheelsTakeSkinColours() {
        SkinnedActivity page = open(true);
        int green = page.getColor(R.color.colorPrimary);
        // One attribute set giving a 48dp height is shared by both tab layout constructors.
        AttributeSet tabAttrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_height, "48dp").build();
        SlidingTabLayout slidingTabs = new SlidingTabLayout(page, tabAttrs);
        // Each type resolves the resource name "colorPrimary" and sets it on the view, read back
        // through the view's own getter.
        SkinAttrType.FLYCO_TL_INDICATOR_COLOR.apply(slidingTabs, "colorPrimary");
        SkinAttrType.FLYCO_TL_TEXT_SELECT_COLOR.apply(slidingTabs, "colorPrimary");
        assertEquals(green, slidingTabs.getIndicatorColor());
        assertEquals(green, slidingTabs.getTextSelectColor());
        CommonTabLayout commonTabs = new CommonTabLayout(page, tabAttrs);
        SkinAttrType.FLYCO_TL_TEXT_UNSELECT_COLOR.apply(commonTabs, "colorPrimary");
        assertEquals(green, commonTabs.getTextUnselectColor());
        ProgressWheel wheel = new ProgressWheel(page);
        SkinAttrType.MAT_PROGRESS_BAR_COLOR.apply(wheel, "colorPrimary");
        assertEquals(green, wheel.getBarColor());
    }
}
