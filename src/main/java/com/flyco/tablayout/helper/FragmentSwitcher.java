/*
 * Keeps a fixed list of fragments inside one container and shows one of them at a time. The
 * constructor stores the manager, container id and list, then adds every fragment hidden and shows
 * index 0. setFragments commits one show-or-hide transaction per fragment and records the chosen
 * index, which getCurrentFragment and getCurrentTab read back.
 */
package com.flyco.tablayout.helper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * 一个专门换fragment的类
 */
public class FragmentSwitcher {
    // 当前选中的tab
    private int currentTab;
    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;
    private int containerId;
    public FragmentSwitcher(FragmentManager fragmentManager, int containerId, ArrayList<Fragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.fragments = fragments;

        // Must run after the fields are assigned, since it reads the list, the manager and the
        // container id.
        initFragments();
    }

    // 初始化所有的fragment
    private void initFragments() {
        // Each add is its own transaction, queued before the show/hide transactions that
        // setFragments(0) then commits.
        for (Fragment fragment : fragments) {
            // 把所有的fragment都add到frame里
            fragmentManager.beginTransaction().add(containerId, fragment).hide(fragment).commit();
        }

        // 默认显示第一个
        setFragments(0);
    }

    // 获取当前选中的fragment
    public Fragment getCurrentFragment() {
        // With an empty list this throws IndexOutOfBoundsException, because currentTab is still 0.
        return fragments.get(currentTab);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    // 设置选中的fragment
    public void setFragments(int tab) {
        for (int i = 0; i < fragments.size(); i++) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragments.get(i);
            if (i == tab) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            transaction.commit();
        }
        // An index outside the list hides every fragment but is still stored, so
        // getCurrentFragment would then throw.
        currentTab = tab;
    }
}
