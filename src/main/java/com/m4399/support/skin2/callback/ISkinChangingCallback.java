package com.m4399.support.skin2.callback;

/**
 * 皮肤切换回调.
 *
 */

public interface ISkinChangingCallback {

    /**
     * 默认的SkinChangingCallback，解决了callback == null的判断
     */
    DefaultSkinChangingCallback DEFAULT_SKIN_CHANGING_CALLBACK = new DefaultSkinChangingCallback();

    /**
     * Start loading skins.
     */
    public abstract void onStart();

    /**
     * The skin has been loaded successfully.
     */
    public abstract void onComplete();

    /**
     * An error occurred while loading the skin.
     *
     * @param e error
     */
    public abstract void onError(Exception e);


    /**
     * No-op implementation, so callers can pass DEFAULT_SKIN_CHANGING_CALLBACK instead of null and
     * invoke onStart, onComplete and onError without any null checks.
     */
    class DefaultSkinChangingCallback implements ISkinChangingCallback {

        @Override
        public void onStart() {
            //DO_NOTHING
        }

        @Override
        public void onComplete() {
            //DO_NOTHING
        }

        @Override
        public void onError(Exception e) {
            //DO_NOTHING
        }
    }

}
