/*
 * Turns on the Wi-Fi-only image setting, switches the shadow ConnectivityManager between a
 * connected mobile network and a connected Wi-Fi network, and asks ImageProvide to load into a new
 * ImageView each time. Whether a request was started is read from Glide's custom view target tag:
 * null on mobile, present on Wi-Fi.
 */
package com.m4399.support.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.m4399.support.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The "images on Wi-Fi only" setting: on a mobile network no image request is made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ImageProvideTest {

    private static void network(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network reported is connected, of the given type, with subtype 0, and available.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Object request(Activity activity) {
        ImageView view = new ImageView(activity);
        // The image is not expected to load; the test only checks whether a request was attached
        // to the view.
        ImageProvide.with(activity).load("http://127.0.0.1:9/a.png").into(view);
        // A new ImageView in each call keeps the tag from one request out of the next check.
        return view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
    }

    @Test
    public void wifiOnlyImagesLoadOnWifiAlone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConfigHelper.setValue(SysConfigKey.IS_WIFI_LOAD_IMAGE, true);
        network(activity, ConnectivityManager.TYPE_MOBILE);
        assertNull(request(activity));
        network(activity, ConnectivityManager.TYPE_WIFI);
        assertNotNull(request(activity));
    }
}
