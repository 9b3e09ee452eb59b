/*
 * Wraps every subclass layout in a shared toolbar shell: both setContentView overloads end by
 * setting that shell, placing the subclass view into its root_layout container, and then finding
 * and configuring the toolbar. Because BaseActivity.onCreate calls setContentView before
 * addSkinViews, the toolbar exists by the time the skin hook registers it, and title changes are
 * mirrored onto it once found.
 */
package com.m4399.support.controllers;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.m4399.support.R;
import com.m4399.support.skin.SkinManager;
import com.m4399.support.utils.StatusBarUtils;

public abstract class BaseToolBarActivity extends BaseActivity {

    private Toolbar toolBar;
    private LinearLayout contentLayout;

    @Override
    protected void addSkinViews() {
        // toolBar is still null here if no positive layout ID was set or the shell has no toolbar.
        SkinManager.getInstance().addSkinViewByActivity(this, toolBar);
    }

    protected TextView getMiddleToolBar() {
        return (TextView) findViewById(R.id.toolbar_middle_title);
    }

    /**
     * The default -1, like any non-positive ID, means no menu is inflated.
     */
    protected int getMenuID() {
        return -1;
    }

    public Toolbar getToolBar() {
        return toolBar;
    }

    /**
     * Runs from setContentView and does nothing without an R.id.toolbar view; a failing menu
     * inflation is caught, so status-bar fitting and the click listener are still applied.
     */
    protected void initToolBar() {
        this.toolBar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolBar != null) {
            this.setupNavigationToolBar();
            try {
                if (getMenuID() > 0) {
                    toolBar.inflateMenu(getMenuID());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            StatusBarUtils.fitsToolbarOnBackgroundImage(toolBar);
            if (isSupportScrollToTop()) {
                //双击滚动到顶部
                toolBar.setOnClickListener(new DoubleClickListener() {
                    @Override
                    protected void onDoubleClick(View v) {
                        // A double tap scrolls only when the current fragment is a
                        // PullToRefreshRecyclerFragment; for other fragments it does nothing.
                        if (BaseToolBarActivity.this.getCurrentFragment() != null
                                && BaseToolBarActivity.this.getCurrentFragment() instanceof PullToRefreshRecyclerFragment) {
                            ((PullToRefreshRecyclerFragment) BaseToolBarActivity.this.getCurrentFragment()).scrollToTop();
                        }
                    }
                });
            }
        }
    }

    protected boolean isSupportScrollToTop() {
        return true;
    }

    public void setContentView(int layoutResID) {
        // Inflated without a parent so it can be added to root_layout at full match_parent size.
        View contentView = View.inflate(this, layoutResID, null);
        setContentView(contentView);
    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The toolbar is null during the setTitle("") call in BaseActivity.onCreate, which
        // precedes setContentView, so only the activity title is set then.
        if (getToolBar() != null) {
            getToolBar().setTitle(title);
        }
    }

    protected void setToolBarMiddleTitle(String title) {
        TextView tvTitle = getMiddleToolBar();
        if (tvTitle == null) {
            return;
        }
        // An empty or null title hides the middle title view rather than showing blank text.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
        }
        tvTitle.setText(title);
    }

    protected void setupNavigationToolBar() {
        this.toolBar.setNavigationIcon(R.mipmap.m4399_png_actionbar_item_back);
        this.toolBar.setTitleTextColor(getResources().getColor(R.color.transparent_alpha_de));
        this.toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through BaseActivity.finish, so the finish transition applies.
                BaseToolBarActivity.this.finish();
            }
        });
    }

    @Override
    public void setContentView(View view) {
        // If the shell has no root_layout, the passed view is dropped and the toolbar is not set
        // up.
        super.setContentView(R.layout.m4399_layout_support_toolbar);
        contentLayout = (LinearLayout) findViewById(R.id.root_layout);
        if (contentLayout == null) {
            return;
        }
        contentLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initToolBar();
    }
}
