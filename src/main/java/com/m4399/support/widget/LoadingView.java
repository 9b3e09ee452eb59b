/*
 * Shows an in-page placeholder that switches among a looping loading animation, several error
 * states (network, login, generic, service maintenance) and their action buttons. Callers call
 * setLoadingStyle to start the frame loop, then setErrorStyle to stop it and pick an error layout
 * from the exception and code. Each state sets mButtonStatus, which onClick reports to the
 * registered PageReloadClickListener. LoadingAnimHandler drives the image on its looper and holds
 * the view only weakly, and every image change goes through its message queue. dismiss or
 * releaseResourse stops the frame loop.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import common.log.Logger;

import com.framework.manager.network.NetworkStatusManager;
import com.framework.utils.DensityUtils;
import com.m4399.support.R;

import java.lang.ref.WeakReference;

/**
 * 描述：页内等待视图
 */
public class LoadingView extends RelativeLayout implements View.OnClickListener {

    /**
     * Status values kept in mButtonStatus and passed to PageReloadClickListener.onViewClick;
     * LOADING is 0 and the other three are distinct nonzero codes.
     */
    public static final int LOADING = 0, RELOAD = 0x101, UNLOGIN = 0x102, NET_ERROR = 0x103;

    public LoadingView(Context context) {
        super(context);
        initView(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Created in initView around the view from getAnimView; all image changes are posted to it, so
     * they run in queue order after any message already queued.
     */
    protected LoadingAnimHandler mLoadingHandler;
    protected PageReloadClickListener mReloadListener;

    /**
     * Last state shown; onClick reads it to decide what to report.
     */
    protected int mButtonStatus = LOADING;

    protected int getDefaultBtnRes() {
        return R.drawable.m4399_xml_selector_btn_green;
    }

    protected String getLoadingTip() {
        return getResources().getString(R.string.loading);
    }

    protected String getOfflineTip() {
        return getResources().getString(R.string.network_error_page_loading);
    }

    protected String getUnloginTip() {
        return getResources().getString(R.string.unlogin);
    }

    /**
     * Plays the loading frames by reposting ANIMATION_START to itself every frameDelay
     * milliseconds, and swaps in still images for the error states. Because it is static and
     * reaches the ImageView through a WeakReference, pending messages do not hold the view; once
     * the view is collected each message returns without acting and the frame loop ends.
     */
    protected static class LoadingAnimHandler extends Handler {
        private static final int ANIMATION_START = 1;
        private static final int ANIMATION_FINISH = 2;
        private static final int ANIMATION_NO_DATA = 3;
        private static final int ANIMATION_REQUEST_ERROR = 4;
        private static final int ANIMATION_SERVICE_MAINTAIN = 5;

        public static final int[] RES_IDS = {R.mipmap.m4399_png_loading_view_001, R.mipmap.m4399_png_loading_view_002, R.mipmap.m4399_png_loading_view_003, R.mipmap.m4399_png_loading_view_004,
                R.mipmap.m4399_png_loading_view_005, R.mipmap.m4399_png_loading_view_006, R.mipmap.m4399_png_loading_view_007, R.mipmap.m4399_png_loading_view_008,
                R.mipmap.m4399_png_loading_view_009, R.mipmap.m4399_png_loading_view_010, R.mipmap.m4399_png_loading_view_011, R.mipmap.m4399_png_loading_view_012};
        private final WeakReference<ImageView> imageRef;
        private int frameIndex;
        /**
         * With 12 frames at 60 ms each, one full cycle of the animation takes 720 ms.
         */
        private int frameDelay = 60;

        public LoadingAnimHandler(ImageView imageView) {
            this.imageRef = new WeakReference<>(imageView);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
                case ANIMATION_START:
                    ImageView imageView = this.imageRef.get();
                    if (imageView == null) {
                        return;
                    }
                    // The index is advanced before drawing, so after a reset to 0 the first frame
                    // shown is RES_IDS[1]; after index 11 it wraps to 0.
                    this.frameIndex = (1 + this.frameIndex);
                    if (this.frameIndex >= RES_IDS.length) {
                        this.frameIndex = 0;
                    }
                    try {
                        imageView.setImageResource(RES_IDS[this.frameIndex]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("handleMessage=Exception=" + e);
                    } catch (OutOfMemoryError out) {
                        Logger.e("handleMessage=OutOfMemoryError=" + out.getMessage());
                    }
                    sendEmptyMessageDelayed(ANIMATION_START, this.frameDelay);
                    break;
                case ANIMATION_FINISH:
                    // Removing the pending START messages is what ends the loop, and the index
                    // reset makes the next run start from the same frame.
                    removeMessages(ANIMATION_START);
                    this.frameIndex = 0;
                    break;
                case ANIMATION_NO_DATA:
                    ImageView noDataView = this.imageRef.get();
                    if (noDataView == null) {
                        return;
                    }
                    noDataView.setImageResource(R.mipmap.m4399_png_douwa_no_data);
                    break;
                case ANIMATION_REQUEST_ERROR:
                    ImageView netErrorView = this.imageRef.get();
                    if (netErrorView == null) {
                        return;
                    }
                    netErrorView.setImageResource(R.mipmap.m4399_png_request_error);
                    break;
                case ANIMATION_SERVICE_MAINTAIN:
                    ImageView serviceMaintainView = this.imageRef.get();
                    if (serviceMaintainView == null) {
                        return;
                    }
                    serviceMaintainView.setImageResource(R.mipmap.m4399_png_default_pic_breakdown);
                    break;
            }
        }
    }


    /**
     * Because this runs from the constructors, subclass overrides of getLayoutId, getAnimView and
     * getRefreshButton are called before the subclass's own fields are initialised. Both the
     * action button and the whole loading area route clicks to onClick; the refresh button starts
     * hidden and is shown only by showServiceMaintain.
     */
    public void initView(Context context) {
        inflate(context, getLayoutId(), this);

        View loadingSuccess = findViewById(R.id.btn_result_execute);
        View loadingRefresh = findViewById(R.id.layout_loading);

        if (loadingSuccess != null) {
            loadingSuccess.setOnClickListener(this);
        }

        if (loadingRefresh != null) {
            loadingRefresh.setOnClickListener(this);
            // Enables nested scrolling when the loading area sits directly inside a
            // NestedScrollView.
            if(loadingRefresh.getParent()!=null && loadingRefresh.getParent() instanceof NestedScrollView){
                ((NestedScrollView)loadingRefresh.getParent()).setNestedScrollingEnabled(true);
            }
        }
        View refreshBtn = getRefreshButton();
        if(refreshBtn != null){
            refreshBtn.setVisibility(GONE);
            refreshBtn.setOnClickListener(this);
        }
        // If getAnimView returns null the handler holds an empty reference and every image message
        // returns early.
        mLoadingHandler = new LoadingAnimHandler(getAnimView());
    }

    protected int getLayoutId() {
        return R.layout.m4399_view_request_loading;
    }

    protected TextView getTipView() {
        return (TextView) findViewById(R.id.tv_load_tip);
    }

    protected Button getHandleButton() {
        return (Button) findViewById(R.id.btn_result_execute);
    }

    protected View getRefreshButton() {
        return findViewById(R.id.btn_result_refresh);
    }

    protected ImageView getAnimView() {
        return (ImageView) findViewById(R.id.iv_loading);
    }

    /**
     * Restores the loading look, including the background, tip colour, size and 14 dp margin that
     * showServiceMaintain changes, and hides both buttons. The tip view's layout params must be
     * LinearLayout.LayoutParams or the cast throws. Any running frame chain is removed before a
     * new START is sent, so repeated calls keep one 60 ms loop instead of stacking several.
     */
    public void setLoadingStyle() {
        Resources resources = getResources();
        View rootView = findViewById(R.id.layout_loading);
        if (rootView != null) {
            rootView.setBackgroundColor(resources.getColor(R.color.window_background));
        }
        getAnimView().setVisibility(VISIBLE);

        getTipView().setVisibility(VISIBLE);
        ((LinearLayout.LayoutParams) getTipView().getLayoutParams()).setMargins(0, DensityUtils.dip2px(getContext(), 14), 0, 0);
        getTipView().setText(getLoadingTip());
        getTipView().setTextColor(resources.getColor(R.color.hui_666666));
        getTipView().setTextSize(16);

        getHandleButton().setVisibility(GONE);
        View butRefresh = getRefreshButton();
        if(butRefresh != null){
            butRefresh.setVisibility(GONE);
        }
        mLoadingHandler.removeMessages(LoadingAnimHandler.ANIMATION_START);
        mLoadingHandler.sendEmptyMessage(LoadingAnimHandler.ANIMATION_START);
        mButtonStatus = LOADING;
    }

    /**
     * Hides the login button when the result is the not-logged-in state.
     */
    public void setErrorStyle(Throwable e, int code, String tips) {
        setErrorStyle(e, code, tips, true);
    }

    /**
     * ANIMATION_FINISH is queued before the still image that the chosen show method posts, so the
     * frame loop is stopped first and no pending frame overwrites the error image. With an
     * exception, code -104 shows the network error only when NetworkStatusManager reports no
     * connection, and code 0 always does; without one, 799 selects the login state and 403007 the
     * maintenance state. For example, e != null, code -104 and a working network end in
     * showOtherError(tips), as does every other combination.
     */
    public void setErrorStyle(Throwable e, int code, String tips, boolean hideLoginButton) {
        ((LinearLayout.LayoutParams) getTipView().getLayoutParams()).setMargins(0, DensityUtils.dip2px(getContext(), 20), 0, 0);
        mLoadingHandler.sendEmptyMessage(LoadingAnimHandler.ANIMATION_FINISH);

        if (e != null) {
            if (code == -104) {
                if (!NetworkStatusManager.checkIsAvalible()) {
                    showNetworkError();
                } else {
                    showOtherError(tips);
                }
            } else if (code == 0) {
                showNetworkError();
            } else {
                showOtherError(tips);
            }
        } else {
            if (code == 799) {
                showNoLoginError(hideLoginButton);
            } else if (code == 403007) {
                showServiceMaintain(tips);
            } else {
                showOtherError(tips);
            }
        }
    }

    /**
     * Uses the same still image as the generic error; a click on the button reports UNLOGIN, while
     * clicks on the surrounding area are ignored in this state.
     */
    protected void showNoLoginError(boolean hideLoginButton) {
        mButtonStatus = UNLOGIN;
        mLoadingHandler.sendEmptyMessage(LoadingAnimHandler.ANIMATION_NO_DATA);
        getTipView().setVisibility(VISIBLE);
        getTipView().setText(getUnloginTip());
        getHandleButton().setText(R.string.login_or_register);
        // The button is hidden when hideLoginButton is true and shown when it is false.
        getHandleButton().setVisibility(hideLoginButton ? GONE : VISIBLE);
    }

    /**
     * Clicks on the button report NET_ERROR, while clicks on the surrounding area report RELOAD.
     */
    protected void showNetworkError() {
        mButtonStatus = NET_ERROR;
        mLoadingHandler.sendEmptyMessage(LoadingAnimHandler.ANIMATION_REQUEST_ERROR);
        getTipView().setVisibility(VISIBLE);
        getTipView().setText(getOfflineTip());
        getHandleButton().setBackgroundResource(getDefaultBtnRes());
        getHandleButton().setVisibility(VISIBLE);
        getHandleButton().setText(R.string.check_network);
    }

    /**
     * Shows the caller's tips text as given; both the button and the surrounding area report
     * RELOAD on click.
     */
    protected void showOtherError(String tips) {
        mButtonStatus = RELOAD;
        mLoadingHandler.sendEmptyMessage(LoadingAnimHandler.ANIMATION_NO_DATA);
        getTipView().setVisibility(VISIBLE);
        getTipView().setText(tips);
        getHandleButton().setBackgroundResource(getDefaultBtnRes());
        getHandleButton().setVisibility(VISIBLE);
        getHandleButton().setText(R.string.refresh);
    }

    /**
     * Switches to a white background with its own tip styling and a 16 dp margin that overrides
     * the 20 dp set in setErrorStyle. It replaces the action button with the refresh button when
     * the layout has one. The status is RELOAD, so both the refresh button and the surrounding
     * area report RELOAD.
     */
    protected void showServiceMaintain(String tips) {
        View root = findViewById(R.id.layout_loading);
        if (root != null) {
            root.setBackgroundColor(getResources().getColor(R.color.bai_ffffff));
        }
        mButtonStatus = RELOAD;
        mLoadingHandler.sendEmptyMessage(LoadingAnimHandler.ANIMATION_SERVICE_MAINTAIN);
        Resources resources = getResources();
        TextView tipView = getTipView();
        tipView.setVisibility(VISIBLE);
        tipView.setText(tips);
        tipView.setIncludeFontPadding(false);
        tipView.setTextColor(resources.getColor(R.color.hei_de000000));
        tipView.setTextSize(15);
        ((LinearLayout.LayoutParams) tipView.getLayoutParams()).setMargins(0, DensityUtils.dip2px(getContext(), 16), 0, 0);
        getHandleButton().setVisibility(GONE);
        if (getRefreshButton() != null) {
            getRefreshButton().setVisibility(VISIBLE);
        }
    }

    /**
     * The action and refresh buttons forward the current status as is, LOADING included. A click
     * on the loading area forwards RELOAD only in the RELOAD and NET_ERROR states and is ignored
     * otherwise. Nothing is sent while no listener is set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_result_execute || v.getId() == R.id.btn_result_refresh) {
            if(mReloadListener != null){
                mReloadListener.onViewClick(this.mButtonStatus);
            }
        } else if (v.getId() == R.id.layout_loading) {
            if (mButtonStatus == RELOAD || mButtonStatus == NET_ERROR) {
                if (mReloadListener != null) {
                    mReloadListener.onViewClick(RELOAD);
                }
            }
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one, and null turns click reports
     * off.
     */
    public void onViewClickListener(PageReloadClickListener listener) {
        mReloadListener = listener;
    }

    /**
     * 释放加载动画及资源
     */
    public void releaseResourse() {
        // Stops the frame loop by queueing ANIMATION_FINISH, so the stop takes effect when the
        // queue reaches it, not during this call.
        if (mLoadingHandler != null) {
            mLoadingHandler.sendEmptyMessage(LoadingAnimHandler.ANIMATION_FINISH);
        }
    }

    public interface PageReloadClickListener {
        void onViewClick(int status);
    }

    /**
     * Detaches the view from its parent, if it has one, and then stops the animation loop.
     */
    public void dismiss() {
        if(getParent()!=null){
            ((ViewGroup)getParent()).removeView(this);
        }
        releaseResourse();
    }
}
