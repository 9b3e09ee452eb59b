/*
 * Calls retryRequest directly on both policies with chosen exceptions and attempt numbers.
 * ExceptionRetryPolicy(1, 0) allows one retry and refuses a missing server file or a write that
 * ran out of space. NetworkRetryPolicy(5, 0, task) allows up to five retries and refuses
 * KidnapException. It also checks the network type the fixture sets against the task's Wi-Fi-only
 * flag.
 */
package com.download.okhttp.retry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.download.DownloadTask;
import com.download.EngineFixture;
import com.download.exception.ServerFileNotFoundException;
import com.download.okhttp.kidnaps.KidnapException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** How often a failed request is tried again, and which failures are never retried. */
@RunWith(RobolectricTestRunner.class)
public class RetryPolicyTest {

    @Rule
    public EngineFixture engine = new EngineFixture();

    @Test
    public void headRequestRetriesOnceAndNeverAMissingFileOrAFullDisk() {
        ExceptionRetryPolicy policy = new ExceptionRetryPolicy(1, 0);

        assertTrue(policy.retryRequest(new SocketTimeoutException(), 1));
        // The attempt number is compared with the first constructor argument: with a count of 1,
        // attempt 1 is retried and attempt 2 is not.
        assertFalse(policy.retryRequest(new SocketTimeoutException(), 2));
        assertFalse(policy.retryRequest(new ServerFileNotFoundException("http://127.0.0.1/x"), 1));
        // ENOSPC in the message marks a full disk, which a retry cannot cure.
        assertFalse(policy.retryRequest(new IOException("write failed: ENOSPC"), 1));
    }

    @Test
    public void rangeRequestRetriesFiveTimesWhileTheNetworkAllows() {
        DownloadTask task = new DownloadTask();
        task.setOnlyWifi(true);
        NetworkRetryPolicy policy = new NetworkRetryPolicy(5, 0, task);

        assertTrue(policy.retryRequest(new IOException("unexpected end of stream"), 5));
        // With a count of 5, attempt 5 is the last one retried.
        assertFalse(policy.retryRequest(new IOException("unexpected end of stream"), 6));
        assertFalse(policy.retryRequest(new KidnapException("md5"), 1));

        engine.network(ConnectivityManager.TYPE_MOBILE);
        // With Wi-Fi-only set and the fixture reporting a mobile network, even the first attempt
        // is refused.
        assertFalse(policy.retryRequest(new IOException("unexpected end of stream"), 1));
        engine.network(-1);
        task.setOnlyWifi(false);
        // After network(-1), retrying is refused even with Wi-Fi-only turned off.
        assertFalse(policy.retryRequest(new IOException("unexpected end of stream"), 1));
    }
}
