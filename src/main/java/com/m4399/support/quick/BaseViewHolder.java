/*
 * Base ViewHolder for RecyclerView items that caches child views by id, keeps the bound data
 * object and click listeners, and gives chainable setters for text, images, colors, alpha and
 * visibility. The constructor installs a touch listener that swallows the release of a rightward
 * horizontal swipe, then calls the subclass's initView. Id-based setters look the view up through
 * findViewById, which fills the cache, and hand off to View-based overloads that do nothing when
 * the view is missing. Image URLs are loaded through ImageProvide with a placeholder resource. The
 * empty hooks such as onBindViewHolder and onViewRecycled are for subclasses to override.
 */
package com.m4399.support.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.framework.utils.DensityUtils;
import com.m4399.support.utils.ImageProvide;

/**
 * RecyclerView Adapter通用ViewHolder
 */
 public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    // 数据源
    private Object data;
    // click事件
    private View.OnClickListener clickListener;
    // longClick事件
    private View.OnLongClickListener longClickListener;

    // 上下文
    private Context context;

    /**
     * X coordinate of the most recent ACTION_DOWN, relative to the item view; ACTION_UP subtracts
     * it to measure horizontal travel.
     */
    private float downX = 0;

    /**
     * Lazily filled map from view id to found view; only successful lookups are stored, and
     * onDestroy empties it.
     */
    private SparseArray<View> viewCache = new SparseArray<View>();

    /**
     * 初始化逻辑
     */
    protected abstract void initView();

    /**
     * BindView的时候会触发此回调
     */
    protected void onBindViewHolder() {
    }

    /**
     * View点击事件
     */
    protected void onViewClick() {
    }

    /**
     * 用户是否可见
     */
    public void onUserVisible(boolean visible) {

    }

    /**
     * ViewHolder在窗口上显示的时候会触发此回调
     */
    public void onViewAttachedToWindow() {
    }

    /**
     * ViewHolder离开窗口显示的时候会触发此回调
     */
    public void onViewDetachedFromWindow() {
    }

    /**
     * ViewHolder的View被回收的时候会触发此回调
     */
    public void onViewRecycled() {

    }

    /**
     * 设置ViewHolder的上下文
     */
    public BaseViewHolder(Context context, final View itemView) {
        super(itemView);
        this.context = context;
        // Distinguishes a horizontal swipe from a tap, so that releasing a swipe does not count as
        // a click on the item.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case  MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only rightward travel can pass, because a leftward swipe makes xDis
                        // negative; for example, with a 100 px threshold, down at x=30 and up at
                        // x=150 gives 120 > 100 and the release is swallowed.
                        int touchFlag = DensityUtils.dip2px(getContext(), 50);
                        float xDis = event.getX() - downX;
                        if (xDis > touchFlag){
                            // Returning true keeps the view's own onTouchEvent from seeing
                            // ACTION_UP, so its pressed state is never cleared there; it is
                            // cleared by hand after the standard pressed-state duration.
                            itemView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    itemView.setPressed(false);
                                }
                            }, ViewConfiguration.getPressedStateDuration());
                            // Consuming ACTION_UP stops the normal click dispatch for this
                            // gesture.
                            return true;
                        }
                        break;
                }
                // Every other event, and any release with less travel, goes on to the view's
                // default handling, so taps and long presses work as usual.
                return false;
            }
        });
        // Runs while the subclass constructor body and field initializers have not run yet, so
        // initView must not depend on subclass fields; context and the touch listener are already
        // set.
        initView();
    }

    /**
     * {@link View#findViewById(int)}
     */
    protected <T extends View> T findViewById(int viewId) {
        // A cache miss falls back to itemView.findViewById; a null result is not cached, so an
        // absent id is searched for again on every call.
        View viewCache = this.viewCache.get(viewId);
        if (viewCache == null) {
            viewCache = itemView.findViewById(viewId);
            if (viewCache != null) {
                this.viewCache.put(viewId, viewCache);
            }
        }
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
        // here.
        return (T) viewCache;
    }

    public Context getContext() {
        return context;
    }

    public Object getData() {
        return data;
    }

    public View.OnClickListener getOnClickListener() {
        return clickListener;
    }

    public View.OnLongClickListener getOnLongClickListener() {
        return longClickListener;
    }

    public <T extends View> T getView(int viewId) {
        return findViewById(viewId);
    }

    /**
     * After clearing, later lookups search itemView again and fill the cache anew.
     */
    public void onDestroy() {
        if(viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Id-based setters resolve the view through the cache and defer to the View overloads; a
     * missing id returns this silently, so chained calls continue.
     */
    public BaseViewHolder setAlpha(int viewId, float value) {
        View view = findViewById(viewId);
        return setAlpha(view, value);
    }

    public BaseViewHolder setBackgroundColor(int viewId, int color) {
        View view = findViewById(viewId);
        return setBackgroundColor(view, color);
    }

    public BaseViewHolder setBackgroundResource(int viewId, int resource) {
        View view = findViewById(viewId);
        return setBackgroundResource(view, resource);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public BaseViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ImageView imageView = findViewById(viewId);
        return setImageBitmap(imageView, bitmap);
    }

    public BaseViewHolder setImageDrawable(int viewId, Drawable drawable) {
        ImageView imageView = findViewById(viewId);
        return setImageDrawable(imageView, drawable);
    }

    public BaseViewHolder setImageResource(int viewId, int resource) {
        ImageView imageView = findViewById(viewId);
        return setImageResource(imageView, resource);
    }

    /**
     *  缺省使用ImageProvide实现，可override实现自定义处理该方法
     */
    public BaseViewHolder setImageUrl(int viewId, String url, int defaultResource) {
        // This overload and the other two without wifiLoad end in the four-argument ImageView
        // version, so overriding that one method changes all three.
        return setImageUrl(viewId, url, defaultResource, false);
    }

    /**
     * 缺省使用ImageProvide实现，可override实现自定义处理该方法
     */
    public BaseViewHolder setImageUrl(ImageView imageView, String url, int defaultResource) {
        return setImageUrl(imageView, url, defaultResource, false);
    }

    /**
     *  缺省使用ImageProvide实现，可override实现自定义处理该方法
     */
    public BaseViewHolder setImageUrl(int viewId, String url, int defaultResource, boolean crossfade) {
        ImageView imageView = findViewById(viewId);
        return setImageUrl(imageView, url, defaultResource, crossfade);
    }

    /**
     * 缺省使用ImageProvide实现，可override实现自定义处理该方法
     */
    public BaseViewHolder setImageUrl(ImageView view, String url, int defaultResource, boolean crossfade) {
        ImageProvide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(defaultResource)
                .into(view);
        return this;
    }

    /**
     * 是否仅wifi加载view
     */
    public BaseViewHolder setImageUrl(ImageView view, String url, int defaultResource, boolean crossfade, boolean wifiLoad) {
        // Same load chain plus the wifiLoad flag; none of the other setImageUrl overloads reach
        // this method.
        ImageProvide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(defaultResource)
                .wifiLoad(wifiLoad)
                .into(view);
        return this;
    }

    /**
     * Stored so getOnClickListener can return it and also attached to itemView; releases swallowed
     * by the swipe check never reach it.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        clickListener = onClickListener;
        itemView.setOnClickListener(onClickListener);
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        longClickListener = onLongClickListener;
        itemView.setOnLongClickListener(onLongClickListener);
    }

    public BaseViewHolder setText(int viewId, int value) {
        TextView view = findViewById(viewId);
        return setText(view, value);
    }

    public BaseViewHolder setTextColor(int viewId, int textColor) {
        TextView view = findViewById(viewId);
        return setTextColor(view, textColor);
    }

    public BaseViewHolder setVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        return setVisible(view, visible);
    }

    public BaseViewHolder setAlpha(View view, float value) {
        if (view == null) {
            return this;
        }
        // API 11 and up sets alpha directly; older versions use a zero-duration AlphaAnimation
        // whose fillAfter keeps the final alpha showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(value);
        } else {
            AlphaAnimation alpha = new AlphaAnimation(value, value);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            view.startAnimation(alpha);
        }
        return  this;
    }

    public BaseViewHolder setBackgroundColor(View view, int color) {
        if (view == null) {
            return this;
        }
        // The int is taken as a color resource id and resolved through the context's resources,
        // not as an ARGB value.
        view.setBackgroundColor(context.getResources().getColor(color));
        return this;
    }

    public BaseViewHolder setBackgroundResource(View view, int resource) {
        if (view == null) {
            return this;
        }
        view.setBackgroundResource(resource);
        return this;
    }

    public BaseViewHolder setImageBitmap(ImageView view, Bitmap bitmap) {
        if (view == null) {
            return this;
        }
        view.setImageBitmap(bitmap);
        return this;
    }

    public BaseViewHolder setImageDrawable(ImageView view, Drawable drawable) {
        if (view == null) {
            return this;
        }
        view.setImageDrawable(drawable);
        return this;
    }

    public BaseViewHolder setImageResource(ImageView view, int resource) {
        if (view == null) {
            return this;
        }
        view.setImageResource(resource);
        return this;
    }

    public BaseViewHolder setText(TextView view, int value) {
        if (view == null) {
            return this;
        }
        // The int is taken as a string resource id; the CharSequence overload sets text verbatim.
        view.setText(getContext().getString(value));
        return this;
    }

    public BaseViewHolder setTextColor(TextView view, int textColor) {
        if (view == null) {
            return this;
        }
        view.setTextColor(textColor);
        return this;
    }

    public BaseViewHolder setVisible(View view, boolean visible) {
        if (view == null) {
            return this;
        }
        // false uses GONE, so a hidden view also gives up its layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = findViewById(viewId);
        return setText(view, value);
    }

    public BaseViewHolder setText(TextView view, CharSequence value) {
        if (view == null) {
            return this;
        }
        view.setText(value);
        return this;
    }
}
