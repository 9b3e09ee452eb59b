/*
 * Stand-in (stubs/) for the game vendor's pre-download SDK, which is not served: the callback that
 * GameHelper.getGameVersionUpdateInfo answers. Only the member the app calls.
 */
package com.tencent.tgpa.vendorpd;

public interface GameCallback {

    /** Receives the package list as JSON ({"ret":0,"data":{...}}); the app returns the length it read. */
    int getPreDownloadVersionInfo(String content);
}
