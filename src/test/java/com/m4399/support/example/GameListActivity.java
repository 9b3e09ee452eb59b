package com.m4399.support.example;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.m4399.support.R;
import com.m4399.support.controllers.BaseToolBarActivity;

/**
 * The example screen: a toolbar page holding the game list, loaded from the URL in the intent
 * extra GameListFragment.KEY_URL.
 */
public class GameListActivity extends BaseToolBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An AppCompat theme must be set before super.onCreate builds the window.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutID() {
        return 0; // the content is set in initView
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        setTitle("Games");
        // The fragment reads KEY_URL from its bundle. The test puts that key on this activity's
        // intent.
        startFragment(GameListFragment.class);
    }
}
