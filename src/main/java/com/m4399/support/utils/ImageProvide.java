/*
 * Collects image-loading settings through chained setters and turns them into a Glide request when
 * one of the into methods, downloadFile or asyncDownload runs. buildRequest picks the source (URL
 * first, then Uri, then File), the resource type and the listener. It returns null when there is
 * no source, when the Context is null or destroyed, or when the Wi-Fi-only setting blocks an HTTP
 * URL. requestPrepare then layers cache, size, transformation, placeholder, animation and priority
 * options on top. Every entry point treats a null builder as "do not load". All state lives in
 * mutable fields, and downloadFile and requestPrepare write back into some of them, so reusing one
 * instance carries those changes into later loads.
 */
package com.m4399.support.utils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.ViewPropertyTransition;
import com.bumptech.glide.signature.ObjectKey;
import com.framework.config.SysConfigKey;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.config.ConfigHelper;
import com.framework.utils.ActivityUtils;
import com.framework.utils.UrlUtils;
import common.log.Logger2;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 使用Glide加载图片
 */

public class ImageProvide {
    /**
     * May be null; buildRequest then returns null and nothing is loaded.
     */
    protected Context mContext;
    protected String mImageUrl;
    protected File mFile;
    private Uri uri;
    // 图片处理参数
    private BitmapTransformation[] transformations;
    // 图片默认占位图
    protected Drawable mPlaceholderDrawable;
    // 图片默认占位图
    protected int mPlaceholderId;
    // 图片加载错误占位图
    private int errorResId;
    // 图片圆角角度
    private int rotateDegrees;
    // 缩略图显示比例
    private float thumbnailScale;
    // 是否存磁盘缓存
    // 默认启用磁盘缓存
    private boolean diskCacheEnabled = true;
    // 存取时是否只做从原始数据大小缓存
    private boolean onlyCacheSource = false;
    // 是否存内存缓存
    // 默认启用内存缓存
    private boolean memoryCacheEnabled = true;
    // 是否在wifi模式才加载图片
    // 默认启用
    private boolean wifiLoadEnabled = true;
    // 图片加载动画
    // 默认不启用
    private boolean animateEnabled = false;
    // 图片大小
    private int overrideWidth = 0;
    /**
     * Zero means no size was set: requestPrepare applies override only when both width and height
     * are non-zero, and downloadFile turns a zero into Target.SIZE_ORIGINAL.
     */
    private int overrideHeight = 0;
    // 图片显示缩放类型
    private int scaleMode = -1;
    // 获取资源类型：1 Bitmap，2 Gif，3 Drawable，4 文件
    private int resourceType = 0;

    // 请求图片优先级
    private Priority requestPriority = Priority.NORMAL;
    // 是否跳过动画显示
    private boolean skipAnimation = false;

    /**
     * Second HTTP address, loaded through Glide's error request only when the main URL is HTTP and
     * this value is non-empty.
     */
    private String fallbackUrl;

    /**
     * When set, buildRequest calls onBefore while building the request and forwards Glide's
     * success and failure callbacks to it; asyncDownload also reports its result here.
     */
    private ImageRequestListener requestListener;

    /**
     * Constructor
     *
     * @param context context
     */
    public ImageProvide(Context context) {
        mContext = context;
    }

    /**
     * Construct an ImageProvide instance
     *
     * @param context context
     * @return ImageProvide
     */
    public static ImageProvide with(Context context) {
        return new ImageProvide(context);
    }

    /**
     * 设置是否要做加载动画执行
     *
     * @return ImageProvide
     */
    public ImageProvide animate(boolean isUsed) {
        animateEnabled = isUsed;
        return this;
    }

    /**
     * 使用Glide的asBitmap接口，这样GlideRequest只能加载静态图。
     *
     * @return ImageProvide
     */
    public ImageProvide asBitmap() {
        resourceType = 1;
        return this;
    }

    /**
     * 使用Glide的Drawable接口，这样GlideRequest可以加载静态图和gif图。
     *
     * @return ImageProvide
     */
    public ImageProvide asDrawable() {
        resourceType = 3;
        return this;
    }

    /**
     * 返回的是一个文件对象
     *
     * @return ImageProvide
     */
    public ImageProvide asFile() {
        resourceType = 4;
        return this;
    }

    /***
     * 指定该资源加载GIF图
     *
     * @return ImageProvide
     */
    public ImageProvide asGif() {
        resourceType = 2;
        return this;
    }

    /**
     * 下载
     */
    public void asyncDownload() {
        // Starts with a dummy item so the blocking download in map runs on the IO scheduler, and
        // the result is delivered back on the main thread.
        Observable.just("")
                .observeOn(Schedulers.io())
                .map(new Func1<String, File>() {
                    @Override
                    public File call(String s) {
                        try {
                            // downloadFile blocks for up to 60 seconds, so it must not run on the
                            // main thread; any of the three checked failures turns into a null
                            // File.
                            return downloadFile();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        // Without a listener the downloaded file is simply dropped.
                        if (requestListener != null) {
                            if (resourceType == 1) {
                                Bitmap bitmap = null;
                                try {
                                    // A null file from a failed download makes getAbsolutePath
                                    // throw, and that is caught below, so in Bitmap mode the
                                    // listener then receives a null bitmap.
                                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Reported as not from the memory cache and as the first resource,
                                // since the data bypassed Glide's listener path.
                                requestListener.onResourceReady(bitmap, false, true);

                            } else {
                                // Every mode other than 1 receives the File itself, which can be
                                // null after a failure.
                                requestListener.onResourceReady(file, false, true);
                            }
                        }
                    }
                });
    }

    /**
     * Specify scale mode CENTER_CROP as result for the load request.
     *
     * @return ImageProvide
     */
    public ImageProvide centerCrop() {
        scaleMode = 1;
        return this;
    }

    /**
     * Remove the previous loading task and clear the target image view
     *
     * @param view view
     */
    public void clear(View view) {
        // Glide.with on a destroyed Activity would fail, so clearing is skipped in that case.
        if (ActivityUtils.isDestroy(mContext)) return;

        Glide.with(mContext).clear(view);
    }

    /**
     * Whether to use the disk cache, default is true
     *
     * @param enabled Use disk cache
     * @return ImageProvide
     */
    public ImageProvide diskCacheable(boolean enabled) {
        diskCacheEnabled = enabled;
        return this;
    }

    /**
     * Disable the animation when the view load related to the request.
     *
     * @return ImageProvide
     */
    public ImageProvide dontAnimate(boolean skipAnimation) {
        this.skipAnimation = skipAnimation;
        return this;
    }

    /**
     * 开始执行下载，并获取下载文件
     *
     * @return File
     * @throws InterruptedException InterruptedException
     * @throws ExecutionException   ExecutionException
     * @throws TimeoutException     TimeoutException
     */
    public File downloadFile() throws InterruptedException, ExecutionException, TimeoutException {
        // These writes persist in the fields, so a later requestPrepare on the same instance would
        // override to SIZE_ORIGINAL.
        if (overrideWidth == 0) {
            overrideWidth = Target.SIZE_ORIGINAL;
        }
        if (overrideHeight == 0) {
            overrideHeight = Target.SIZE_ORIGINAL;
        }
        // buildRequest(true) always builds a File request and skips requestPrepare, so cache,
        // transformation, placeholder and priority settings are not applied to downloads.
        RequestBuilder<File> builder = buildRequest(true);
        // 如果builder为null，文件主动下载失败
        if (builder == null) {
            return null;
        }
        return builder
                .downloadOnly(overrideWidth, overrideHeight)
                .get(60, TimeUnit.SECONDS);
    }

    /**
     * Set resource to display if load fails
     *
     * @param errorResId Resource id
     * @return ImageProvide
     */
    public ImageProvide error(int errorResId) {
        this.errorResId = errorResId;
        return this;
    }

    /**
     * Specify scale mode FIT_CENTER as result for the load request.
     *
     * @return ImageProvide
     */
    public ImageProvide fitCenter() {
        scaleMode = 2;
        return this;
    }

    /**
     * 开始开启下载请求
     *
     * @param view view
     * @return ImageProvide
     */
    public ImageProvide into(ImageView view) {
        if (view == null) {
            return this;
        }
        RequestBuilder builder = null;
        try {
            // Any exception while building is logged and handled like a refused load.
            builder = requestPrepare();
        } catch (Throwable e) {
            Logger2.e(e.toString());
        }
        if (builder == null) {
            // 如果加载错误资源id存在，那么直接显示
            if (errorResId > 0) {
                view.setImageResource(errorResId);
            } else if (mPlaceholderId > 0) {
                view.setImageResource(mPlaceholderId);
            } else if (mPlaceholderDrawable != null) {
                view.setImageDrawable(mPlaceholderDrawable);
            }
        } else {
            builder.into(view);
        }
        return this;
    }

    /**
     * 设置磁盘缓存时是否只缓存原始数据
     *
     * @param onlyCacheSource 是否只缓存原始数据
     * @return ImageProvide
     */
    public ImageProvide isOnlyCacheSource(boolean onlyCacheSource) {
        this.onlyCacheSource = onlyCacheSource;
        return this;
    }

    /**
     * 设置图片请求的监听
     *
     * @param listener ImageRequestListener
     * @return ImageProvide
     */
    public ImageProvide listener(ImageRequestListener listener) {
        requestListener = listener;
        return this;
    }

    /**
     * Set image url which will be loaded
     *
     * @param imageUrl Url
     * @return ImageProvide
     */
    public ImageProvide load(String imageUrl) {
        mImageUrl = imageUrl;
        return this;
    }

    /**
     * Use cache in memory, default is true
     *
     * @param enabled
     * @return ImageProvide
     */
    public ImageProvide memoryCacheable(boolean enabled) {
        memoryCacheEnabled = enabled;
        return this;
    }

    /**
     * 强制改变图片大小
     *
     * @param width  图片宽度
     * @param height 图片高度
     * @return ImageProvide
     */
    public ImageProvide override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return this;
    }

    /**
     * Set resource to display before load complete
     *
     * @param placeholderId Resource id
     * @return ImageProvide
     */
    public ImageProvide placeholder(int placeholderId) {
        mPlaceholderId = placeholderId;
        return this;
    }

    /**
     * Set priority
     *
     * @param priority
     * @return ImageProvide
     */
    public ImageProvide priority(Priority priority) {
        if (priority != null) {
            requestPriority = priority;
        }
        return this;
    }

    /**
     * 对请求进行配置
     *
     * @return 当前的builder
     */
    public RequestBuilder requestPrepare() {
        // Returns null in exactly the cases where buildRequest refuses, and callers then skip
        // loading.
        RequestBuilder builder = buildRequest(false);
        if (builder == null) {
            return null;
        }

        RequestOptions options = new RequestOptions();
        // DATA keeps only the original downloaded bytes on disk, ALL also keeps the transformed
        // result, and NONE writes nothing.
        if (diskCacheEnabled) {
            // 只使用原始大小图缓存缓存
            if(onlyCacheSource) {
                options.diskCacheStrategy(DiskCacheStrategy.DATA);
            }else {
                // 使用磁盘缓存Strategy
                options.diskCacheStrategy(DiskCacheStrategy.ALL);
            }
        } else {
            // no need cache
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            // 设置一个随机数，保证每次load的都是全新
            options.signature(new ObjectKey(UUID.randomUUID().toString()));
        }
        // 跳过内存缓存
        options.skipMemoryCache(!memoryCacheEnabled);
        // 指定图片尺寸
        if (overrideWidth != 0 && overrideHeight != 0) {
            // A single non-zero side is ignored, for example override(200, 0) loads at the natural
            // size.
            options.override(overrideWidth, overrideHeight);
        }
        // 做圆角
        if (rotateDegrees > 0) {
            // Applies the rounded corner on its own; if a scale mode is also set, the combined
            // transform below registers for Bitmap again and replaces this one.
            RoundedCornerTransformation transform = new RoundedCornerTransformation(rotateDegrees, 15, 1);
            options.transform(transform);
        }
        // 根据条件对图片进行缩放
        if (scaleMode == 2) {
            if (rotateDegrees > 0) {
                // FitCenter runs before the corner rounding, so the corners are cut on the scaled
                // image rather than on the source.
                options.transform(new MultiTransformation<Bitmap>(new FitCenter(), new RoundedCornerTransformation(rotateDegrees, 15, 1)));
            } else {
                options.transform(Bitmap.class, new FitCenter());
            }
            // WebpDrawable 同样做 FitCenter
            options.transform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));
        } else if (scaleMode == 1) {
            if (rotateDegrees > 0) {
                options.transform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCornerTransformation(rotateDegrees, 15, 1)));
            } else {
                options.transform(Bitmap.class, new CenterCrop());
            }
            options.transform(WebpDrawable.class, new WebpDrawableTransformation(new CenterCrop()));
        }

        // 使用缩略图加载的比例
        if (thumbnailScale > 0.0f) {
            // Glide loads a smaller copy at this fraction of the target size first, for example
            // 0.25 gives a quarter-size preview.
            builder.thumbnail(thumbnailScale);
        }

        // 动画
        if (animateEnabled) {
            builder.transition(GenericTransitionOptions.with(new ViewPropertyTransition.Animator() {
                @Override
                public void animate(View view) {
                    // View.setAlpha and ObjectAnimator need API 11, so on older devices the image
                    // appears without a fade.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        view.setAlpha(0f);
                        // Fades the view from fully transparent to opaque over 1500 ms each time
                        // Glide delivers an image into it.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
                        animator.setDuration(1500);
                        animator.start();
                    }
                }
            }));
        } else {
            // Turns off Glide's default cross-fade when the animation flag is off.
            builder.transition(GenericTransitionOptions.<Drawable>withNoTransition());
        }

        // 跳过Glide中的动画
        if (skipAnimation) {
            options.dontAnimate();
        }
        // 设置占位资源
        if (mPlaceholderId > 0) {
            // Sets the id first; if a Drawable is present it is applied afterwards and takes its
            // place in the options.
            options.placeholder(mPlaceholderId);
            try {
                if (mPlaceholderDrawable == null && mContext != null) {
                    // Caches the Drawable in the field so that into(ImageView) can fall back to it
                    // even when a later build returns null.
                    mPlaceholderDrawable = mContext.getResources().getDrawable(mPlaceholderId);
                }
            } catch (Throwable e) {
                Logger2.e(e.toString());
            }
        }
        // 设置占位图
        if(mPlaceholderDrawable != null) {
            options.placeholder(mPlaceholderDrawable);
        }
        // 设置错误占位资源
        if (errorResId > 0) {
            options.error(errorResId);
        }

        // 设置请求优先级
        options.priority(requestPriority);

        // A call to transform() with no arguments leaves an empty array here, which the else
        // branch below indexes at position 0.
        if (transformations != null) {
            if (transformations.length > 1) {
                // Several transformations are chained in the given order; these Bitmap and
                // WebpDrawable registrations replace the scale and corner ones set above for those
                // classes.
                options.transform(Bitmap.class, new MultiTransformation(transformations));
                // WebpDrawable 同样应用这些变换
                options.transform(WebpDrawable.class, new WebpDrawableTransformation(new MultiTransformation<Bitmap>(transformations)));
            } else {
                options.transform(Bitmap.class, transformations[0]);
                options.transform(WebpDrawable.class, new WebpDrawableTransformation(transformations[0]));
            }
        }

        // Options are applied last, so everything collected above goes onto the builder in one
        // step.
        builder.apply(options);
        return builder;
    }

    public ImageProvide retryUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
        return this;
    }

    /**
     * Set rotate
     *
     * @param rotateDegrees
     * @return ImageProvide
     */
    public ImageProvide rotateTrans(int rotateDegrees) {
        // Despite the name, this value is the corner radius handed to RoundedCornerTransformation;
        // zero or negative turns rounding off.
        this.rotateDegrees = rotateDegrees;
        return this;
    }

    /**
     * 设置使用缩略图显示的比例
     *
     * @param scale 设置的显示比例
     * @return ImageProvide
     */
    public ImageProvide thumbnail(float scale) {
        this.thumbnailScale = scale;
        return this;
    }

    /**
     * 为当前图片设置列表转换
     * 如果设置的transformations多于一个，会组合在一起使用
     *
     * @param transformation Transformation
     * @return ImageProvide
     */
    public ImageProvide transform(BitmapTransformation... transformation) {
        this.transformations = transformation;
        return this;
    }

    /**
     * 是否按系统配置只在wifi下加载网络图片
     *
     * @param enabled check wifi
     * @return ImageProvide
     */
    public ImageProvide wifiLoad(boolean enabled) {
        wifiLoadEnabled = enabled;
        return this;
    }

    /**
     * 对请求进行配置，并构造请求对象
     * 返回的RequestBuilder的泛型由resourceType决定
     *
     * @param forceDownload 主动下载的请求
     * @return RequestBuilder
     */
    @SuppressWarnings("unchecked")
    private RequestBuilder buildRequest(boolean forceDownload) {
        // 如果没有地址，则返回null
        if (TextUtils.isEmpty(mImageUrl) && mFile == null && uri == null) {
            // Precedence of sources when several are set: a non-empty URL wins, then the Uri, then
            // the File.
            return null;
        }
        // Activity 被销毁了
        if (mContext == null || ActivityUtils.isDestroy(mContext)) {
            return null;
        }
        // 是否为wifi模式
        if (wifiLoadEnabled && !TextUtils.isEmpty(mImageUrl) && UrlUtils.isHttpUrl(mImageUrl)) {
            // Only HTTP URLs are affected: the system config must request Wi-Fi-only loading and
            // the current network type must differ from 999 for the request to be refused.
            boolean isWifiOnly = (boolean) ConfigHelper.getValue(SysConfigKey.IS_WIFI_LOAD_IMAGE);
            boolean isWifi = NetworkStatusManager.getCurrentNetwork().getNetworkType() == 999;
            if (!isWifi && isWifiOnly) {
                return null;
            }
        }
        // 构造请求对象
        RequestManager manager = Glide.with(mContext);
        RequestBuilder builder;
        // 如果不是主动下载请求
        if (!forceDownload) {
            // Unknown or unset resource types fall back to asDrawable, which handles both still
            // images and GIFs.
            switch (resourceType) {
                case 1:
                    builder = manager.asBitmap();
                    break;
                case 3:
                    builder = manager.asDrawable();
                    break;
                case 2:
                    builder = manager.asGif();
                    break;
                case 4:
                    builder = manager.asFile();
                    break;
                default:
                    builder = manager.asDrawable();
                    break;
            }
        } else {
            // A forced download always asks for a File, whatever resourceType was chosen.
            builder = manager.asFile();
        }

        if (!TextUtils.isEmpty(mImageUrl)) {
            if (UrlUtils.isHttpUrl(mImageUrl)) {
                if (!TextUtils.isEmpty(fallbackUrl)) {
                    // The builder is cloned before the main URL, the listener and requestPrepare's
                    // options are set on it, so the fallback request carries none of those.
                    RequestBuilder fallbackLoad = builder.clone().load(new GlideUrl(fallbackUrl, new LazyHeaders.Builder().addHeader("referer", "http://www.portal.example").build()));
                    // The fallback is a separate request of the same resource type carrying the same referer
                    // header.
                    builder.error(fallbackLoad);
                }
                // HTTP addresses are wrapped in GlideUrl so that the referer header is sent with
                // the request.
                builder.load(new GlideUrl(mImageUrl, new LazyHeaders.Builder().addHeader("referer", "http://www.portal.example").build()));
            } else {
                // Non-HTTP strings such as local paths are handed to Glide as they are.
                builder.load(mImageUrl);
            }
        } else if (uri != null) {
            builder.load(uri);
        } else {
            builder.load(mFile);
        }
        // 设置监听（只在需要时监听）
        if (requestListener != null) {
            // Called when the request is built, not when the network fetch starts, so it fires
            // even if the caller later drops the builder.
            requestListener.onBefore();
            builder.listener(new RequestListener<Object>() {
                @Override
                public boolean onLoadFailed(GlideException e,
                                            Object model,
                                            Target<Object> target,
                                            boolean isFirstResource) {
                    // Returning true tells Glide the failure was handled, and Glide then does not
                    // set the error drawable on the target.
                    return requestListener.onException(e);
                }

                @Override
                public boolean onResourceReady(Object resource,
                                               Object model,
                                               Target<Object> target,
                                               DataSource dataSource,
                                               boolean isFirstResource) {
                    // Only a hit in the memory cache counts; disk-cache results report false.
                    boolean isFromMemory = dataSource == DataSource.MEMORY_CACHE;
                    return requestListener.onResourceReady(resource, isFromMemory, isFirstResource);
                }
            });
        }
        return builder;
    }

    public ImageProvide load(File file) {
        this.mFile = file;
        return this;
    }

    public ImageProvide placeholder(Drawable placeholder) {
        this.mPlaceholderDrawable = placeholder;
        return this;
    }

    public ImageProvide load(Uri uri) {
        this.uri = uri;
        return this;
    }

    public ImageProvide into(Target target) {
        // Unlike into(ImageView), exceptions from requestPrepare are not caught here.
        RequestBuilder builder = requestPrepare();
        if (builder != null) {
            builder.into(target);
        }
        return this;
    }

    public ImageProvide into(int width, int height) {
        // Nothing is loaded unless both sizes are positive.
        if (width > 0 && height > 0) {
            RequestBuilder builder = requestPrepare();
            if (builder != null) {
                // Starts a load at the given size with no view attached, so results reach the
                // caller only through the listener.
                builder.into(width, height);
            }
        }
        return this;
    }

    /**
     * onException and onResourceReady return Glide's "handled" flag; returning true keeps Glide
     * from updating the target.
     */
    public interface ImageRequestListener<R> {
        void onBefore();
        boolean onException(Exception e);
        boolean onResourceReady(R resource, boolean isFromMemoryCache, boolean isFirstResource);
    }
}
