/*
 * Shows a horizontally paging carousel built on a ViewPager. In loop mode the adapter reports
 * 86400 pages, maps each page to a data item by position % dataSetCount, and starts near the
 * middle so the user can swipe both ways. The default style binds an image from
 * OnCarouseGetDataDelegate and shows a page indicator; setItemProxy switches to a custom style
 * with caller-supplied layouts, partial page widths and slowed automatic page turns. Auto-scroll
 * is a Runnable that reposts itself while the view is attached, autoplay is on and there are at
 * least two items. updateDataSetCount applies the data and the earlier settings to the pager.
 */
package com.m4399.support.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.framework.utils.DensityUtils;
import com.framework.utils.DeviceUtils;
import com.m4399.support.R;
import com.m4399.support.utils.ImageProvide;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class CarouseView extends RelativeLayout {

    public static final int CAROUSE_VIEW_STYLE_DEFAULT = 1;
    public static final int CAROUSE_VIEW_STYLE_CUSTOM = 2;
    private int carouselStyle = CAROUSE_VIEW_STYLE_DEFAULT;
    /**
     * Page count reported in loop mode with more than one item; half of it, 43200, is where paging
     * starts.
     */
    public static final int MAX_PAGE_COUNT = 86400;
    /**
     * The pager height is the screen width times this ratio, e.g. 1080 px wide gives 462 px.
     */
    public static final double WIDTH_HEIGHT_RATIO = 0.428;

    private MyViewPager viewPager;
    private IndicatorView indicator;
    private CarouselAdapter adapter;
    private OnCarouseItemClickListener itemClickListener;
    private OnCarouseGetDataDelegate carouseGetDataDelegate;
    /**
     * Milliseconds before the first automatic page turn and between each later one.
     */
    private int intervalTime = 5000;
    private AutoScrollTask autoScrollTask;
    /**
     * Per instance, so each CarouseView runs its own auto-scroll loop.
     */
    private volatile boolean autoScrollRunning;
    private boolean scaleHeightEnabled = true;
    private boolean autoPlay = false;
    private boolean attachedToWindow = false;
    /**
     * False while a finger is down on the pager; the auto-scroll task skips page turns until it is
     * true again.
     */
    private volatile boolean touchIdle = true;
    /**
     * True except while dragging; only then does the replaced scroller stretch page animations.
     */
    private boolean normalScrollSpeed = true;
    /**
     * Stays at least 1 because updateDataSetCount ignores counts of zero or less, which keeps the
     * modulo operations valid.
     */
    private int dataSetCount = 1;
    private int scrollTimeMultiple = 7;
    /**
     * Height in pixels used in the custom style when height scaling is off.
     */
    private int fixedHeight;
    //当存在多个组件时 page width 不为1
    private float itemPageWidth = 0.90f;
    /**
     * Mirrored into the adapter by setNeedLoop. This copy decides the start and wrap positions;
     * the adapter's copy decides the page count.
     */
    private boolean needLoop = true;

    public CarouseView(Context context) {
        super(context);
        initView();
    }

    public CarouseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CarouseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CarouseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Returns the largest multiple of dataSetCount not above 43200, so that page shows data item
     * 0. The loop tests the remainder before decrementing and overshoots by one, which the final
     * +1 undoes. For 7 items it tests 43200 (remainder 3) down to 43197 (remainder 0) and returns
     * 43197.
     */
    private int getFirstPagePosNearMiddle() {
        int middleNum = MAX_PAGE_COUNT / 2;
        int firstPos = middleNum;
        int remainder;
        do {
            remainder = firstPos % dataSetCount;
            firstPos--;
        } while (remainder != 0);
        firstPos += 1;
        return firstPos;
    }

    /**
     * Clears the pending post and the running flag under the same lock that startAutoScroll uses.
     * The task is dropped, so the next start builds a new one.
     */
    private void stopAutoScroll() {
        synchronized (this) {
            removeCallbacks(autoScrollTask);
            autoScrollRunning = false;
        }
        autoScrollTask = null;
    }


    public CarouselAdapter getAdapter() {
        return adapter;
    }

    public OnCarouseGetDataDelegate getCarouseGetDataDelegate() {
        return carouseGetDataDelegate;
    }

    public IndicatorView getIndicator() {
        return indicator;
    }

    public OnCarouseItemClickListener getOnCarouseItemClickListener() {
        return itemClickListener;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        refreshAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        stopAutoScroll();
    }


    /**
     * Hidden detaches the adapter; shown reattaches and notifies it, and since getItemPosition
     * returns POSITION_NONE every page is rebuilt.
     */
    public void onVisible(boolean visible) {
        if (visible) {
            viewPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            viewPager.setAdapter(null);
        }
    }


    /**
     * 是否循环播放ViewPager
     */
    public void setAutoPlay(boolean autoRun) {
        this.autoPlay = autoRun;
        // Starting still waits for the view to be attached and for more than one item, so this may
        // be set before either.
        refreshAutoScroll();
    }


    public void setCarouseGetDataDelegate(OnCarouseGetDataDelegate n) {
        this.carouseGetDataDelegate = n;
    }


    public void setCarouseItemClickListener(OnCarouseItemClickListener m) {
        this.itemClickListener = m;
    }

    /**
     * 允许ViewPager和内部的Scroll View同时滑动
     */
    public void setEnableHScrollDispatch(boolean enableHScrollDispatch) {
        if (viewPager != null) {
            viewPager.mEnableHScrollDispatch = enableHScrollDispatch;
        }
    }

    public void setInternalHeight(int heightDp) {
        // Converts dp to pixels; the next updateDataSetCount recomputes the height in updateHeight
        // and replaces this value.
        viewPager.getLayoutParams().height = DensityUtils.dip2px(getContext(), heightDp);
    }

    public void setIntervalTime(int millis) {
        this.intervalTime = millis;
    }

    /**
     * 每个选项所占有的宽度比例
     */
    public void setItemPageWidth(float itemPageWidth) {
        // Read when setItemProxy passes it to the adapter and when updateHeight scales the height,
        // so set it before those calls.
        this.itemPageWidth = itemPageWidth;
    }


    /**
     * Switches to the custom style: hides the indicator, slows automatic turns through
     * replaceScroller, and gives the adapter the proxy and the page width. Call it before
     * updateDataSetCount so the pages are built with the proxy's layout and height.
     */
    public void setItemProxy(CarouseView.OnCarouseItemProxy proxy) {
        carouselStyle = CarouseView.CAROUSE_VIEW_STYLE_CUSTOM;
        indicator.setVisibility(GONE);
        replaceScroller();
        if (adapter != null) {
            adapter.setItemProxy(proxy);
            adapter.setPageWidth(itemPageWidth);
        }
    }

    public void setNeedLoop(boolean needLoop) {
        this.needLoop = needLoop;
        if (adapter != null) {
            adapter.setNeedLoop(needLoop);
        }
    }

    public void setNeedScaleHeight(boolean isNeed, int fixedHeight) {
        // Read only by updateHeight in the custom style, so it takes effect at the next
        // updateDataSetCount.
        this.scaleHeightEnabled = isNeed;
        this.fixedHeight = fixedHeight;
    }

    public void setScrollTimeMultiple(int timeMultiple) {
        this.scrollTimeMultiple = timeMultiple;
    }


    /**
     * Applies a new count in this order: reattach and notify the adapter so every page is rebuilt,
     * size the pager, jump to the start page, refresh the indicator (default style only), start or
     * stop auto-scroll, and disable swiping for a single item. A count of zero or less removes
     * every child view, pager and indicator included, and leaves dataSetCount unchanged.
     */
    public void updateDataSetCount(int count) {
        if (count <= 0) {
            removeAllViews();
            return;
        }
        this.dataSetCount = count;
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        updateHeight();
        resetPosition();
        if (carouselStyle == CAROUSE_VIEW_STYLE_DEFAULT) {
            updateIndicator();
        }
        refreshAutoScroll();
        viewPager.setScrollable(!(count <= 1));
    }

    /**
     * Reaches the carousel only through a WeakReference, so the posted task holds no strong
     * reference to it.
     */
    private static class AutoScrollTask implements Runnable {

        private WeakReference<CarouseView> carouseRef;

        public void attach(CarouseView viewPager) {
            this.carouseRef = new WeakReference<>(viewPager);
        }

        /**
         * Stops rescheduling once the carousel is gone or autoScrollRunning is cleared. Otherwise
         * it turns a page only when no touch is in progress and posts itself again after
         * intervalTime, so a touch postpones the turn by whole intervals.
         */
        @Override
        public void run() {
            if (carouseRef == null || carouseRef.get() == null) {
                return;
            }
            if (!carouseRef.get().autoScrollRunning) {
                return;
            }
            if (carouseRef.get().touchIdle) {
                carouseRef.get().scrollToNextPage();
            }
            carouseRef.get().postDelayed(this, carouseRef.get().intervalTime);
        }
    }

    private void setupListeners() {
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The indicator shows the data index, e.g. page 43199 with 7 items marks dot 2
                // (43199 % 7).
                if (carouselStyle == CAROUSE_VIEW_STYLE_DEFAULT && dataSetCount > 0) {
                    indicator.setIndicatorPosition(position % dataSetCount);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchIdle = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchIdle = false;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touchIdle = true;
                        break;
                }
                // Returning false leaves the event to the pager, which still handles swipes; this
                // listener only tracks whether a finger is down.
                return false;
            }
        });
    }

    /**
     * Starts only with autoplay on, at least two items and no loop already running; with autoplay
     * off it always stops.
     */
    private void refreshAutoScroll() {
        if (autoPlay) {
            if (dataSetCount > 1 && !autoScrollRunning) {
                startAutoScroll();
            }
        } else {
            stopAutoScroll();
        }
    }

    /**
     * In loop mode, page 0 jumps without animation to the aligned middle page. Page 86399 jumps to
     * the page before that, 43196 for 7 items. Any other page animates to the next one.
     */
    private void scrollToNextPage() {
        int currentItem = viewPager.getCurrentItem();
        if (needLoop && currentItem == 0) {
            currentItem = getFirstPagePosNearMiddle();
            viewPager.setCurrentItem(currentItem);
        } else if (currentItem == MAX_PAGE_COUNT - 1) {
            currentItem = getFirstPagePosNearMiddle() - 1;
            viewPager.setCurrentItem(currentItem);
        } else {
            viewPager.setCurrentItem(currentItem + 1, true);
        }
    }


    /**
     * Uses the full screen width, not this view's width. The default style gives width × 0.428
     * (1080 px gives 462). The custom style with scaling gives width × 0.428 × itemPageWidth (1080
     * px at 0.9 gives 416). Without scaling it uses fixedHeight.
     */
    private void updateHeight() {
        int screenWidth = DeviceUtils.getDeviceWidthPixelsAbs(getContext());
        ViewGroup.LayoutParams param = viewPager.getLayoutParams();
        if (carouselStyle == CAROUSE_VIEW_STYLE_CUSTOM) {
            if (scaleHeightEnabled) {
                param.height = (int) (screenWidth * WIDTH_HEIGHT_RATIO * itemPageWidth);
            } else {
                param.height = fixedHeight;
            }
        } else {
            param.height = (int) (screenWidth * WIDTH_HEIGHT_RATIO);
        }
    }

    /**
     * Replaces the pager's private mScroller by reflection with a Scroller on ViewPager's own
     * interpolator, which multiplies each duration by scrollTimeMultiple while normalScrollSpeed
     * is true. If either field is missing, the default scroller stays and the listener is still
     * added.
     */
    private void replaceScroller() {
        try {
            // 通过反射替换 ViewPager 的 Scroller，以放慢自动翻页的速度
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            Scroller scroller = new Scroller(getContext(), (Interpolator) interpolator.get(null)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, normalScrollSpeed ? duration * scrollTimeMultiple : duration);
                }
            };

            scrollerField.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            // Dragging clears normalScrollSpeed, and only idle sets it again, so the settle after
            // a release also runs at normal speed; only scrolls started from idle, such as
            // auto-scroll, are stretched.
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        normalScrollSpeed = true;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        normalScrollSpeed = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });
    }

    private void updateIndicator() {
        if (dataSetCount <= 1) {
            indicator.setVisibility(GONE);
        } else {
            indicator.setVisibility(VISIBLE);
            indicator.setCount(dataSetCount);
        }
    }

    /**
     * In loop mode with several items it starts at the aligned middle page so both directions can
     * be swiped; otherwise it starts at page 0.
     */
    private void resetPosition() {
        int targetPos = 0;
        if (needLoop && dataSetCount > 1) {
            targetPos = getFirstPagePosNearMiddle();
        }
        viewPager.setCurrentItem(targetPos);
    }

    /**
     * Returns early while detached; onAttachedToWindow calls refreshAutoScroll, which retries. The
     * flag is checked and set under the lock, and any earlier post is removed first, so the task
     * is not posted twice.
     */
    private void startAutoScroll() {
        if (!attachedToWindow) {
            return;
        }
        if (autoScrollTask == null) {
            autoScrollTask = new AutoScrollTask();
        }
        autoScrollTask.attach(this);
        synchronized (this) {
            if (autoScrollRunning) {
                return;
            }
            removeCallbacks(autoScrollTask);
            postDelayed(autoScrollTask, intervalTime);
            autoScrollRunning = true;
        }
    }

    private void initView() {
        // The casts below rely on the layout holding a MyViewPager with id pager_head_poster and
        // an IndicatorView with id rg_game_groupPoint.
        inflate(getContext(), R.layout.m4399_view_carouse, this);
        viewPager = (MyViewPager) findViewById(R.id.pager_head_poster);
        indicator = (IndicatorView) findViewById(R.id.rg_game_groupPoint);
        indicator.setIndicatorMargin(3);
        adapter = new CarouselAdapter();
        setupListeners();
    }

    /**
     * In the custom style getItemLayoutID is inflated for every page, and initAndBindView receives
     * the data index, not the pager position.
     */
    public interface OnCarouseItemProxy {
        int getItemLayoutID();

        void initAndBindView(Context context, View itemView, int pos);
    }

    /**
     * The argument is the data index the page was bound with, the pager position modulo the item
     * count.
     */
    public interface OnCarouseItemClickListener {
        void onCarouseItemClick(int pagePosition);
    }

    public interface OnCarouseGetDataDelegate {
        String getCarouseImageUrl(int pos);
    }

    /**
     * Inflates a new view for every page and keeps it in mItemViews keyed by pager position so
     * that destroyItem can remove it; views are not reused.
     */
    public final class CarouselAdapter extends PagerAdapter {
        protected SparseArray<View> mItemViews = new SparseArray<>(4);
        private OnCarouseItemProxy itemProxy;
        private float pageWidth;
        private boolean needLoop = true;

        private int getItemLayoutId() {
            if (carouselStyle == CAROUSE_VIEW_STYLE_CUSTOM && itemProxy != null) {
                return itemProxy.getItemLayoutID();
            }
            return R.layout.m4399_cell_carouse_pager;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mItemViews.get(position));
            mItemViews.remove(position);
        }

        @Override
        public int getCount() {
            if (needLoop) {
                // Loop mode with one item reports a single page, so nothing loops.
                return dataSetCount > 1 ? MAX_PAGE_COUNT : 1;
            } else {
                return dataSetCount;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild the live pages,
            // which is how new data reaches pages already shown.
            return POSITION_NONE;
        }

        @Override
        public float getPageWidth(int i) {
            if (carouselStyle == CAROUSE_VIEW_STYLE_CUSTOM) {
                // pageWidth is set only by setItemProxy, the same call that selects the custom
                // style.
                return pageWidth;
            }
            return super.getPageWidth(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // e.g. page 43198 with 7 items binds item 1.
            final int dataPosition = position % dataSetCount;
            View itemView = LayoutInflater.from(getContext()).inflate(getItemLayoutId(), container, false);
            mItemViews.put(position, itemView);
            container.addView(itemView);
            bindItem(getContext(), itemView, dataPosition);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return arg0 == arg1;
        }

        public void setItemProxy(OnCarouseItemProxy proxy) {
            itemProxy = proxy;
        }

        public void setNeedLoop(boolean needLoop) {
            this.needLoop = needLoop;
        }

        public void setPageWidth(float ratio) {
            pageWidth = ratio;
        }

        private void bindItem(Context context, View itemView, final int position) {
            if (carouselStyle == CAROUSE_VIEW_STYLE_CUSTOM) {
                if (itemProxy != null) {
                    itemProxy.initAndBindView(context, itemView, position);
                }

            } else {
                // The default style needs the delegate for image URLs; without it the first page
                // bind throws.
                if (carouseGetDataDelegate == null) {
                    throw new IllegalArgumentException("CarouseGetDataDelegate should not be null");
                }
                ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_picture);
                ImageProvide.with(context).load(carouseGetDataDelegate.getCarouseImageUrl(position)).placeholder(R.drawable.m4399_patch9_common_image_loader_blank_default).wifiLoad(true).into(imageView);
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onCarouseItemClick(position);
                    }
                }
            });
        }
    }
}
