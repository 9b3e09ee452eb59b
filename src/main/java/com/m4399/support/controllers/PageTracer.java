/*
 * Builds a dash-separated page path for one BaseFragment from its parent fragment's full path, a
 * prefix, a title and a suffix, and reports it to the hosting BaseActivity's tracer.
 * onFragmentResume refreshes the parent path and title, then rebuilds. Each setter rebuilds only
 * when its value changes. Every rebuild ends in updateCurrentTrace, which hands reporting down to
 * the first visible child BaseFragment, so only the deepest visible tracer reports.
 */
package com.m4399.support.controllers;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * 页面堆栈跟踪器
 */
public class PageTracer {

    private String fullTrace = "";//全路径
    private String parentTrace = "";//父路径
    private String preTrace = "";//前缀路径
    private String traceTitle = "";//路径title
    private String sufTrace = "";//后缀路径
    private String fragmentTitle = "";//fragment的title

    private BaseFragment ownerFragment;

    public PageTracer(BaseFragment ownerFragment) {
        this.ownerFragment = ownerFragment;
    }

    /**
     * Parts are joined in a fixed order. For example, parent "A", prefix "B", title "T" and suffix
     * "S" give "A-B-T-S". With no parent path, each later part still gets a leading dash, so
     * prefix "B" and title "T" give "-B-T".
     */
    private void buildTrace() {
        String tempTrace = "";
        if (!TextUtils.isEmpty(parentTrace)) {
            tempTrace += parentTrace;
        }

        if (!TextUtils.isEmpty(preTrace)) {
            tempTrace += "-" + preTrace;
        }

        Fragment parentFragment = ownerFragment.getParentFragment();
        BaseActivity activity = (BaseActivity) ownerFragment.getActivity();

        String pageFlag = "";
        // The "<P>" marker is appended to the title only for a top-level fragment whose activity
        // tracer has no configured title.
        if (parentFragment == null && activity != null && !activity.getPageTracer().isConfigTitle()){
            pageFlag = "<P>";
        }

        // A traceTitle set explicitly takes precedence over the fragment's own title.
        if (!TextUtils.isEmpty(traceTitle)) {
            tempTrace += "-" + traceTitle + pageFlag;
        } else if (!TextUtils.isEmpty(fragmentTitle)) { //可以动态通过setTitle 设置Fragment名字
            tempTrace += "-" + fragmentTitle + pageFlag;
        }

        if (!TextUtils.isEmpty(sufTrace)) {
            tempTrace += "-" + sufTrace;
        }

        // Children read this value through getFullTrace as their parentTrace.
        fullTrace = tempTrace;

        updateCurrentTrace();
    }

    private String findParentTrace() {
        String temp = "";//父固定全路径
        // Only a BaseFragment parent contributes a path; any other parent, or none, yields an
        // empty string.
        Fragment parentFragment = ownerFragment.getParentFragment();
        if (parentFragment != null && (parentFragment instanceof BaseFragment)) {
            temp = ((BaseFragment) parentFragment).getPageTracer().getFullTrace();
        }
        return temp;
    }

    public String getFullTrace() {
        return fullTrace;
    }

    /**
     * 该函数页面在onResume时调用
     */
    public void onFragmentResume() {
        // Reads the parent's current path, so a parent that rebuilds later is picked up on the
        // child's next resume or report.
        parentTrace = findParentTrace();

        //fragment 名称可以有传值决定，也可以通过setTitle设置
        fragmentTitle = ownerFragment.getTitle();

        buildTrace();
    }

    /**
     * 动态设置Fragment的Title名字
     */
    public void onSetFragmentTitle(String title) {
        // A null title is ignored, and an unchanged title causes no rebuild.
        if(title != null){
            if (!title.equals(fragmentTitle)){
                fragmentTitle = title;
                buildTrace();
            }
        }
    }

    public void setPreTrace(String preTrace) {
        // Like the two setters below, this rebuilds and re-reports only when the value changes.
        if (!this.preTrace.equals(preTrace)) {
            this.preTrace = preTrace;
            buildTrace();
        }
    }

    public void setSufTrace(String sufTrace) {
        if (!this.sufTrace.equals(sufTrace)) {
            this.sufTrace = sufTrace;
            buildTrace();
        }
    }

    public void setTraceTitle(String traceTitle) {
        if (!this.traceTitle.equals(traceTitle)) {
            this.traceTitle = traceTitle;
            buildTrace();
        }
    }

    /**
     * 通知Activity当前Trace是什么,只有当前容器不存在有效的子Fragment才通知
     */
    public void updateCurrentTrace(){
        // Reports only when the owner is visible, its BaseFragment parent (if any) is visible, and
        // the page is running.
        if (!ownerFragment.getUserVisibleHint()) {
            return;
        }

        BaseFragment parentFragment = ownerFragment.getParentFragment() instanceof BaseFragment ? (BaseFragment) ownerFragment.getParentFragment() : null;
        if (parentFragment != null && !parentFragment.getUserVisibleHint()) {
            return;
        }

        if (!ownerFragment.isPageRunning()){
            return;
        }

        //本函数只有显示的Fragment才能够通知到Activity，当没有正在显示的子Fragment，则由本Fragment通知Activity
        List<Fragment> fragments = ownerFragment.getChildFragmentManager().getFragments();
        // The first visible BaseFragment child takes over reporting, and this tracer stops.
        if (fragments != null && fragments.size() != 0){
            for (Fragment fragment : fragments){
                if (fragment instanceof BaseFragment){
                    if (fragment.getUserVisibleHint()){
                        ((BaseFragment)fragment).getPageTracer().updateCurrentTrace();
                        return;
                    }
                }
            }
        }

        BaseActivity baseActivity = ownerFragment.getContext();
        if (baseActivity != null) {
            // If the parent's path has changed, the rebuild calls back into this method, finds the
            // path equal, and reports the fresh trace. Otherwise it reports directly.
            String parentTrace = findParentTrace();
            if (!parentTrace.equals(this.parentTrace)){
                this.parentTrace = parentTrace;
                buildTrace();
            }else{
                baseActivity.getPageTracer().setFragmentTrace(fullTrace);
            }
        }
    }
}
