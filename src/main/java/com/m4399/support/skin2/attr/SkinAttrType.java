/*
 * Enum that maps skin attribute names to code that re-applies one resource to a live view, such as
 * a background, text color, image, list divider, tab layout indicator or text colors, progress
 * wheel bar color, or refresh spinner color. Each constant keeps its attribute name in attrType
 * and overrides apply, which resolves the resource name through the ResourceManager of the
 * SkinManager singleton at call time. A lookup that gives null, or -1 for colors, leaves the view
 * unchanged, and so does a view of the wrong class. Every apply body catches Throwable, so a bad
 * resource name or an unexpected view type is silently ignored and never reaches the caller.
 */
package com.m4399.support.skin2.attr;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.SlidingTabLayout;
import com.m4399.support.skin.ResourceManager;
import com.m4399.support.skin.SkinManager;
import com.m4399.support.widget.MySwipeRefreshLayout;
import com.m4399.support.widget.PtrSwipeRefreshLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

/**
 * 属性类型
 */
public enum SkinAttrType {


    /**
     * View的背景
     */
    BACKGROUND("background") {
        // Tries the name as a drawable first, then as a color, so one attribute covers both kinds
        // of background.
        @SuppressWarnings("deprecation")
        @Override
        public void apply(View view, String resName) {
            try {
                Drawable bg;
                //先尝试获取是否是资源文件
                bg = getResourceManager().getDrawableByName(resName);
                if (bg != null) {
                    // Padding is saved before and restored after, because replacing a background
                    // can reset the view's padding to the drawable's own.
                    int pLeft = view.getPaddingLeft(),
                            pTop = view.getPaddingTop(),
                            pRight = view.getPaddingRight(),
                            pBottom = view.getPaddingBottom();

                    // Below API 16 only the deprecated setBackgroundDrawable exists; both branches
                    // put the same padding back.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackgroundDrawable(bg);
                        view.setPadding(pLeft, pTop, pRight, pBottom);
                    } else {
                        view.setBackground(bg);
                        view.setPadding(pLeft, pTop, pRight, pBottom);
                    }

                } else { //这里尝试用颜色解析下
                    // -1 is read as "no such color", in which case the background stays as it was.
                    int color = getResourceManager().getColor(resName);
                    if (color != -1) {
                        int pLeft = view.getPaddingLeft(),
                                pTop = view.getPaddingTop(),
                                pRight = view.getPaddingRight(),
                                pBottom = view.getPaddingBottom();

                        view.setBackgroundColor(color);
                        view.setPadding(pLeft, pTop, pRight, pBottom);
                    }
                }
            } catch (Throwable e) {
                //this is maybe caused by the wrong definition, e.g.,
                //using non-exist resource name
            }
        }
    },

    /**
     * 用于修改TextView或者其子控制器颜色
     */
    COLOR("textColor") {
        @SuppressWarnings("deprecation")
        @Override
        public void apply(View view, String resName) {
            try {
                ColorStateList color;
                //先尝试获取是否是资源文件
                color = getResourceManager().getColorStateList(resName);

                // The cast that follows has no type check; on a view that is not a TextView it
                // throws ClassCastException, which the catch turns into a no-op.
                if (color == null) {
                    return;
                }
                ((TextView) view).setTextColor(color);
            } catch (Throwable e) {
                //this is maybe caused by the wrong definition, e.g.,
                //using non-exist resource name
            }
        }
    },

    /**
     * ImageView的原图
     */
    SRC("src") {
        @SuppressWarnings("deprecation")
        @Override
        public void apply(View view, String resName) {
            try {
                // Views other than ImageView are skipped.
                if (view instanceof ImageView) {
                    Drawable src = getResourceManager().getDrawableByName(resName);
                    if (src == null) {
                        return;
                    }
                    ((ImageView) view).setImageDrawable(src);
                }
            } catch (Throwable e) {
                //this is maybe caused by the wrong definition, e.g.,
                //using non-exist resource name
            }
        }
    },

    /**
     * ListView的分隔
     */
    DIVIDER("divider") {
        @Override
        public void apply(View view, String resName) {
            try {
                // Only ListView takes a divider drawable; other views are skipped.
                if (view instanceof ListView) {
                    Drawable divider = getResourceManager().getDrawableByName(resName);
                    if(divider == null) {
                        return;
                    }
                    ((ListView) view).setDivider(divider);
                }
            }catch (Throwable e) {

            }
        }
    },



    /**
     * TabLayout下划线颜色
     */
    FLYCO_TL_INDICATOR_COLOR("tl_indicator_color") {
        @Override
        public void apply(View view, String resName) {
            try {
                // SlidingTabLayout and CommonTabLayout are handled separately because they share
                // no common type here; both get the same color lookup.
                if(view instanceof SlidingTabLayout) {
                    SlidingTabLayout tabLayout = (SlidingTabLayout) view;
                    int color = getResourceManager().getColor(resName);
                    if(color != -1) {
                        tabLayout.setIndicatorColor(color);
                    }
                }else if(view instanceof CommonTabLayout) {
                    CommonTabLayout tabLayout = (CommonTabLayout) view;
                    int color = getResourceManager().getColor(resName);
                    if(color != -1) {
                        tabLayout.setIndicatorColor(color);
                    }
                }
            }catch (Throwable e) {

            }
        }
    },

    /**
     * TabLayout文字选中颜色
     */
    FLYCO_TL_TEXT_SELECT_COLOR("tl_textSelectColor") {
        @Override
        public void apply(View view, String resName) {
            try {
                if(view instanceof SlidingTabLayout) {
                    SlidingTabLayout tabLayout = (SlidingTabLayout) view;
                    int color = getResourceManager().getColor(resName);
                    if(color != -1) {
                        tabLayout.setTextSelectColor(color);
                    }
                }else if(view instanceof CommonTabLayout) {
                    CommonTabLayout tabLayout = (CommonTabLayout) view;
                    int color = getResourceManager().getColor(resName);
                    if(color != -1) {
                        tabLayout.setTextSelectColor(color);
                    }
                }
            }catch (Throwable e) {

            }
        }
    },

    /**
     * TabLayout滑动标记样式
     */
    FLYCO_TL_INDICATOR_STYLE("tl_indicator_style") {
        @Override
        public void apply(View view, String resName) {
            try {
                if(view instanceof SlidingTabLayout) {
                    SlidingTabLayout tabLayout = (SlidingTabLayout) view;
                    String style = getResourceManager().getString(resName);
                    // Only the strings "0", "1" and "2" are mapped to integer styles; any other
                    // value, including null, leaves the style unchanged. CommonTabLayout is not
                    // handled.
                    if("0".equals(style)) {
                        tabLayout.setIndicatorStyle(0);
                    }else if("1".equals(style)) {
                        tabLayout.setIndicatorStyle(1);
                    }else if("2".equals(style)) {
                        tabLayout.setIndicatorStyle(2);
                    }
                }
            }catch (Throwable e) {

            }
        }
    },

    /**
     * TabLayout文字未选中颜色
     */
    FLYCO_TL_TEXT_UNSELECT_COLOR("tl_textUnselectColor") {
        @Override
        public void apply(View view, String resName) {
            try {
                if(view instanceof SlidingTabLayout) {
                    SlidingTabLayout tabLayout = (SlidingTabLayout) view;
                    int color = getResourceManager().getColor(resName);
                    if(color != -1) {
                        tabLayout.setTextUnselectColor(color);
                    }
                }else if(view instanceof CommonTabLayout) {
                    CommonTabLayout tabLayout = (CommonTabLayout) view;
                    // Same -1 check as the Sliding branch, with the color looked up once for the
                    // test and again for the setter.
                    if(getResourceManager().getColor(resName) != -1) {
                        tabLayout.setTextUnselectColor(getResourceManager().getColor(resName));
                    }
                }
            }catch (Throwable e) {

            }
        }
    },

    /**
     * 圆环mat_progress_bar_color
     */
    MAT_PROGRESS_BAR_COLOR("matProg_barColor") {
        @Override
        public void apply(View view, String resName) {
            try {
                // Only ProgressWheel has a bar color; other views are skipped.
                if(view instanceof ProgressWheel) {
                    ProgressWheel wheel = (ProgressWheel) view;
                    int color = getResourceManager().getColor(resName);
                    if(color != -1) {
                        wheel.setBarColor(color);
                    }
                }
            }catch (Throwable e) {

            }
        }
    },


    /**
     * 设置旋转圆圈颜色ptr_swipe_refresh_layout_schemeColor
     */
    PTR_SWIPE_REFRESH_LAYOUT_SCHEME_COLOR("ptr_swipe_refresh_layout_schemeColor") {
        @Override
        public void apply(View view, String resName) {
            try {
                if(view instanceof PtrSwipeRefreshLayout) {
                    // Checks for PtrSwipeRefreshLayout but holds it through its
                    // MySwipeRefreshLayout type to call setColorSchemeColors with a single color.
                    MySwipeRefreshLayout ptrSwipeRefreshLayout = (PtrSwipeRefreshLayout)view;
                    int color = getResourceManager().getColor(resName);
                    if(color != -1) {
                        ptrSwipeRefreshLayout.setColorSchemeColors(color);
                    }
                }
            }catch (Throwable e){

            }
        }
    };


    /**
     * Attribute name given to the constructor, such as "background" or "tl_indicator_color";
     * exposed through getAttrType.
     */
    String attrType;

    /**
     * 获取属性的类型
     */
    public String getAttrType() {
        return attrType;
    }

    /**
     * 获取ResourceManager
     */
    public ResourceManager getResourceManager() {
        // Fetched again on every call, so apply always uses whichever ResourceManager SkinManager
        // holds at that moment.
        return SkinManager.getInstance().getResourceManager();
    }

    /**
     * 将view中的属性映射到对应的View对象上进行设置
     * @param view 具体的view属性
     * @param resName 资源引用名
     */
    public abstract void apply(View view, String resName);

    /**
     * Each constant passes the attribute name it handles.
     */
    SkinAttrType(String type) {
        attrType = type;
    }
}
