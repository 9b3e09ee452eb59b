/*
 * Builds an activity and fragments in code to check how BaseFragment passes user visibility to its
 * children and how it behaves under a plain androidx parent. Host gives every case a FrameLayout
 * with the fragment_container id, which both startFragment and the manual transaction target. Page
 * and PlainParent each give their root view the root_layout id, so a child fragment can be added
 * into it.
 */
package com.m4399.support.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.m4399.support.R;
import com.m4399.support.example.ExampleApplication;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A fragment's visibility is passed on to the fragments inside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class BaseFragmentTest {

    public static class Host extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is already in place when the base class
            // builds the window.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected int getLayoutID() {
            // Returning 0 leaves the content to initView, which builds the container itself.
            return 0;
        }

        @Override
        protected void initView(Bundle savedInstanceState) {
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.fragment_container);
            setContentView(container);
        }
    }

    public static class Page extends BaseFragment {
        @Override
        protected int getLayoutID() {
            return R.layout.m4399_layout_unsupport_toolbar;
        }

        @Override
        protected void initView(ViewGroup containerGroup, Bundle savedViewBundle) {
            // Tagging the root with root_layout is what lets the first test add a child Page into
            // this Page.
            mainViewLayout.setId(R.id.root_layout);
        }
    }

    public static class PlainParent extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout layout = new FrameLayout(inflater.getContext());
            // The same id is used here so the second test's child transaction finds its container
            // in the plain parent's view.
            layout.setId(R.id.root_layout);
            return layout;
        }
    }

    @Test
    public void hidingAFragmentHidesItsChildrenUntilItShowsAgain() {
        Host host = Robolectric.setupActivity(Host.class);
        Page parent = new Page();
        host.startFragment(parent);
        Page child = new Page();
        parent.addSubFragment(child, R.id.root_layout, null, "child");
        // A child added to a visible parent starts out visible.
        assertTrue(child.getUserVisible());

        // Turning the parent's hint off and then on must carry through to the child both times,
        // not just once.
        parent.setUserVisibleHint(false);
        assertFalse(child.getUserVisible());
        parent.setUserVisibleHint(true);
        assertTrue(child.getUserVisible());
    }

    @Test
    public void aPageInsideAFragmentOfAnotherKindResumesAndTracesItself() {
        Host host = Robolectric.setupActivity(Host.class);
        PlainParent parent = new PlainParent();
        // commitNow runs the transaction at once, so the parent's view exists before the child
        // transaction looks for root_layout.
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, parent).commitNow();
        Page child = new Page();
        parent.getChildFragmentManager().beginTransaction().add(R.id.root_layout, child).commitNow();
        assertTrue(child.isResumed());
        child.getPageTracer().setTraceTitle("游戏");
        // The expected trace is the title after a single hyphen, with nothing in front, since the
        // parent adds no title of its own.
        assertEquals("-游戏", child.getPageTracer().getFullTrace());
    }
}
