/*
 * Loads local image files off the main thread and shows them on views. display records the
 * requested path per view, and a two-thread pool decodes the file through BitmapUtils, scales it
 * to the configured size and rounds its corners. The result is posted to the main looper and set
 * only if the view still wants that path: ImageViews receive it as their image, other views as
 * their background. One shared instance holds the application context.
 */
package org.belveto.framework.controller.net.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belveto.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;
import org.belveto.framework.controller.util.imp.BitmapUtils;
import org.belveto.framework.controller.util.imp.log.Logs;

/**
 * @description 显示本地图片：在后台解码、缩放、加圆角，在主线程设置到View上
 */
public class FinalBitmap {

	/**
	 * Shared by all callers; at most two images decode at once and further requests wait in the
	 * queue.
	 */
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
	private static FinalBitmap mInstance;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The path each view was last asked to show; read and written on the main thread only.
	 */
	private final Map<View, String> mRequested = new WeakHashMap<View, String>();

	private FinalBitmap(Context context) {
		// Keeps the application context when there is one, so the singleton does not hold on to an
		// activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The first caller's context is kept; later calls return the same instance whatever context
	 * they pass.
	 */
	public static synchronized FinalBitmap create(Context context) {
		if (mInstance == null) {
			mInstance = new FinalBitmap(context);
		}
		return mInstance;
	}

	/**
	 * 新的配置，调用者可修改
	 */
	public BitmapDisplayConfig loadDefautConfig() {
		return new BitmapDisplayConfig();
	}

	/**
	 * 显示uri（本地文件路径）的图片；路径为空或文件不存在时View不变。View在加载期间被用于别的路径时，旧结果不再设置
	 */
	public void display(final View view, final String uri, BitmapDisplayConfig config) {
		if (view == null) {
			return;
		}
		// Removing the entry also discards any load still running for this view, because its
		// result will no longer match.
		if (TextUtils.isEmpty(uri) || !new File(uri).isFile()) {
			mRequested.remove(view);
			return;
		}
		// A missing config means no scaling target and no corner rounding.
		final int width = config == null ? 0 : config.getBitmapWidth();
		final int height = config == null ? 0 : config.getBitmapHeight();
		final int corner = config == null ? 0 : config.getCornerPx();
		// Recorded before the load starts, so a later display call on the same view replaces this
		// path.
		mRequested.put(view, uri);
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri, width, height, corner);
				// A failed or out-of-memory load leaves the view unchanged.
				if (bitmap == null) {
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Drops the result when the view has since been given another path or
						// cleared. For example, after display(v, "a") then display(v, "b"), if "a"
						// finishes last it is ignored because the map holds "b".
						if (!uri.equals(mRequested.get(view))) {
							return;
						}
						if (view instanceof ImageView) {
							((ImageView) view).setImageBitmap(bitmap);
						} else {
							view.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
						}
					}
				});
			}
		});
	}

	/**
	 * Returns null instead of throwing when decoding fails or memory runs out, and logs the
	 * out-of-memory case.
	 */
	private static Bitmap load(String path, int width, int height, int corner) {
		try {
			Bitmap bitmap = BitmapUtils.readBitmap(path, width, height);
			if (bitmap == null) {
				return null;
			}
			// Scales only when both targets are positive and the decoded size differs. The bitmap
			// is then stretched to exactly width by height, ignoring its aspect ratio.
			if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			return corner > 0 ? round(bitmap, corner) : bitmap;
		} catch (OutOfMemoryError e) {
			Logs.logError("FinalBitmap", "out of memory: " + path);
			return null;
		}
	}

	/**
	 * 圆角；半径不小于宽高一半时为圆形
	 */
	private static Bitmap round(Bitmap source, int corner) {
		// Draws the source through a clamped shader into a rounded rectangle on a new ARGB_8888
		// bitmap, so pixels outside the corners stay transparent.
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The radius is capped at half the shorter side; for a 100x60 bitmap and corner 50 it
		// becomes 30, giving fully round ends.
		float radius = Math.min(corner, Math.min(source.getWidth(), source.getHeight()) / 2f);
		canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
		return output;
	}

}
