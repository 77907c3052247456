/*
 * Plays an animated GIF through android.graphics.Movie, decoded from the raw resource named in XML
 * attributes or supplied by the setters. onMeasure shrinks the movie to fit the parent and sizes
 * the view to it, onLayout centres it, and onDraw picks the frame from elapsed uptime and draws it
 * scaled. While not paused, each onDraw schedules the next one through invalidateIfVisible, so
 * animation runs only while the visible flag kept by the screen and visibility callbacks is true.
 * movieTime and startTime are shared by the draw loop, setMovieTime and setPaused.
 */
package com.normevia.heart.gif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import com.normevia.heart.R;
import com.normevia.heart.ResourceIds;

public class GifMovieView extends View {

	/**
	 * Top-left of the movie in view pixels, set by onLayout from the scaled size.
	 */
	private float movieX;
	private float movieY;
	/**
	 * Shrink factor of at most 1 from onMeasure; drawFrame applies it to the canvas.
	 */
	private float scale;

	private int movieWidth;
	private int movieHeight;
	/**
	 * Position within the movie in milliseconds.
	 */
	private int movieTime = 0;
	private Movie movie;
	/**
	 * Uptime at which playback counts as started; 0 means not yet started, so the next frame sets
	 * it.
	 */
	private long startTime;
	/**
	 * volatile so a value written on another thread is seen by the drawing thread.
	 */
	private volatile boolean paused = false;
	private int resourceId;
	/**
	 * False while the view, its window or the screen is hidden; no further frames are scheduled
	 * then.
	 */
	private boolean visible = true;

	public GifMovieView(final Context context) {
		this(context, null);
	}

	public GifMovieView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * On Jelly Bean and later the next frame is tied to the display's animation timing instead of
	 * an immediate invalidate.
	 */
	@SuppressLint("NewApi")
	private void invalidateIfVisible() {
		if (visible) {

			// JB requires a different invalidation method than previous
			// versions of the API.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	@SuppressLint("NewApi")
	private void init(final Context context, final AttributeSet attrs,
			final int defStyle) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Movie drawing runs on a software layer, since hardware-accelerated canvases do not
			// render it.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		final TypedArray decodedAttributes = context.obtainStyledAttributes(attrs,
				ResourceIds.Styleable.GifMoviewView, defStyle, R.style.Widget_GifMoviewView);

		// Attribute index 0 is the GIF resource, with -1 meaning none, and index 1 the initial
		// paused state; with no resource, movie stays null and nothing is drawn.
		resourceId = decodedAttributes.getResourceId(
				0, -1);
		paused = decodedAttributes.getBoolean(
				1, false);
		if (resourceId != -1) {
			final InputStream stream = getResources().openRawResource(resourceId);
			try {
				movie = Movie.decodeStream(stream);
			} finally {
				IOUtils.closeQuietly(stream);
			}
		}
		decodedAttributes.recycle();
	}

	private void drawFrame(final Canvas canvas) {
		movie.setTime(movieTime);
		canvas.save();
		// The offset is divided by scale because the canvas is already scaled: with scale 0.5 and
		// movieX 20 the movie is drawn at 40, which lands at 20 on screen.
		canvas.scale(scale, scale);
		movie.draw(canvas, movieX / scale, movieY / scale);
		canvas.restore();
	}

	private void updateFrameTime() {
		final long currentTime = SystemClock.uptimeMillis();
		
		if (startTime == 0) {
			startTime = currentTime;
		}

		final int duration = movie.duration();
		// Elapsed time wraps at the movie length: 2500 ms into a 1000 ms GIF gives frame time 500;
		// a zero duration wraps at one second instead.
		movieTime = duration != 0 ? (int) ((currentTime - startTime) % duration)
				: (int) ((currentTime - startTime) % 1000);

	}

	public Movie getMovie() {
		return movie;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (movie != null) {

			// When paused, the frame at movieTime is drawn and no further frame is scheduled.
			if (!paused) {
				updateFrameTime();
				drawFrame(canvas);
				invalidateIfVisible();
			} else {
				drawFrame(canvas);
			}

		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		// Calculate the centered position.
		movieX = (getWidth() - movieWidth) / 2.0f;
		movieY = (getHeight() - movieHeight) / 2.0f;
		visible = getVisibility() == View.VISIBLE;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (movie != null) {
			final int movieWidth = movie.width();
			final int movieHeight = movie.height();

			// A 400-pixel movie in a 200-pixel parent gives scaleW 2, so scale 0.5 and a 200-pixel
			// width; movies smaller than the parent keep scale 1 and are never enlarged.
			float scaleH = 1f;
			float scaleW = 1f;

			// Scaling needs to be done only if we know the parent size.
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				final int measureWidth = MeasureSpec.getSize(widthMeasureSpec);

				if (movieWidth > measureWidth) {
					scaleW = (float) movieWidth / (float) measureWidth;
				}
			}

			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				final int measureHeight = MeasureSpec
						.getSize(heightMeasureSpec);

				if (movieHeight > measureHeight) {
					scaleH = (float) movieHeight / (float) measureHeight;
				}
			}

			// The larger shrink wins so both sides fit, and the view takes the scaled movie size
			// whatever size the spec asked for.
			scale = 1.0f / Math.max(scaleH, scaleW);
			this.movieWidth = (int) (movieWidth * scale);
			this.movieHeight = (int) (movieHeight * scale);
			setMeasuredDimension(this.movieWidth, this.movieHeight);

		} else {
			setMeasuredDimension(getSuggestedMinimumWidth(),
					getSuggestedMinimumHeight());
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onScreenStateChanged(final int screenState) {
		super.onScreenStateChanged(screenState);
		visible = screenState == SCREEN_STATE_ON;
		invalidateIfVisible();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onVisibilityChanged(final View changedView,
			final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		visible = visibility == VISIBLE;
		invalidateIfVisible();
	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);

		visible = visibility == VISIBLE;
		invalidateIfVisible();
	}

	/**
	 * requestLayout remeasures and recentres for the new movie; startTime is kept.
	 */
	public void setMovie(final Movie movie) {
		this.movie = movie;
		requestLayout();
	}

	public void setMovieResource(final int movieResource) {
		this.resourceId = movieResource;
		final InputStream stream = getResources().openRawResource(this.resourceId);
		try {
			movie = Movie.decodeStream(stream);
		} finally {
			IOUtils.closeQuietly(stream);
		}
		requestLayout();
	}

	/**
	 * While playing, updateFrameTime overwrites this from the clock on the next draw, so the value
	 * holds only when paused.
	 */
	public void setMovieTime(final int time) {
		movieTime = time;
		invalidate();
	}

	/**
	 * Resuming moves startTime back by movieTime so playback continues from the shown frame:
	 * paused at 700 ms, startTime becomes now minus 700.
	 */
	public void setPaused(final boolean isPaused) {
		this.paused = isPaused;
		if (!isPaused) {
			// Calculate new movie start time, so that it resumes from the same
			// frame.
			startTime = SystemClock.uptimeMillis() - movieTime;
		}
		invalidate();
	}
}
