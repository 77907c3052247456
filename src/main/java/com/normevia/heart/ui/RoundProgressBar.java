/*
 * Draws a circular progress indicator: a full ring, an optional centered percentage, and an arc or
 * pie wedge sized by progress / max that starts at 12 o'clock. The constructor reads colors,
 * sizes, max, the starting progress and the style from the RoundProgressBar styleable attributes.
 * setProgress clamps the value to max and, unless an animation is already running, starts a 500 ms
 * linear animation that raises the shown progress from 0 to the target and redraws each frame.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.normevia.heart.ResourceIds;

/**
 * 可动画的圆形进度条
 */
public class RoundProgressBar extends View{
	
	 /**
	  * 当前进度
	  */
    private int progress;
    /**
     * 当前动画目标进度
     */
    private int targetProgress = 0;
    /**
    * 当前是否在执行进度动画
    */
    private boolean animating = false;
    
    /**
     * 自定义的渐变动画
     */
    private Animation progressAnimation;
	/**
	 * 画笔对象
	 */
	private Paint paint;
	
	/**
	 * 圆环的颜色
	 **/
	private int circleColor;
	
	/**
	 * 圆环进度的颜色
	 **/
	private int circleProgressColor;
	
	/**
	 * 中间字体颜色
	 **/
	private int textColor;
	
	/**
	 * 中间字体大小
	 **/
	private float textSize;
	
	/**
	 * 圆环的宽度
	 **/
	private float roundWidth;
	
	/**
	 * 最大进度
	 **/
	private int max;
	
	/**
	 * 是否显示中间的进度
	 **/
	private boolean textVisible;
	
	/**
	 * 进度条的类型，实心/空心
	 */
	private int style;
	
	/**
	 * Values of style, read from attribute index 5 with STROKE as the default; any other value
	 * draws only the ring.
	 */
	private static final int STROKE = 0;
	private static final int FILL = 1;
	
	
	public RoundProgressBar(Context context) {
		this(context, null);
	}
	
	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		
		// Attributes are read by their position in the styleable array, each falling back to the
		// default shown; the TypedArray is recycled after all nine are read.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RoundProgressBar);

		//获取自定义属性和默认值
		circleColor = mTypedArray.getColor(2, Color.RED);
		circleProgressColor = mTypedArray.getColor(3, Color.GREEN);
		textColor = mTypedArray.getColor(6, Color.GREEN);
		textSize = mTypedArray.getDimension(8, 15);
		roundWidth = mTypedArray.getDimension(4, 5);
		max = mTypedArray.getInteger(0, 100);
		textVisible = mTypedArray.getBoolean(7, true);
		progress = mTypedArray.getInteger(1, 100);
		style = mTypedArray.getInt(5, 0);
		
		mTypedArray.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// One value serves as both x and y, so the drawing fills the top-left square whose side is
		// the view's width. Example: width 200 and roundWidth 10 give centre 100 and radius
		// (int)(100 - 5) - 2 = 93, stroked 8 px wide.
		int centre = getWidth()/2; //获取圆心的x坐标
		int radius = (int) (centre - roundWidth/2) - 2; //圆环的半径
		paint.setColor(circleColor); //设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); //设置空心
		paint.setStrokeWidth(roundWidth - 2); //设置圆环的宽度
		paint.setAntiAlias(true);  //消除锯齿
        //这里描绘需要注意顺序
		canvas.drawCircle(centre, centre, radius, paint); //画出圆环
		
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD); //设置字体
		// Float division comes before scaling: progress 37 of max 50 gives 74.
		int percent = (int)(((float)progress / (float)max) * 100);
		float textWidth = paint.measureText(percent + "%");
		
		if(textVisible && style == STROKE) {
			canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize/2, paint); //画出进度百分比
		}
	
		
		paint.setStrokeWidth(roundWidth); //设置圆环的宽度
		paint.setColor(circleProgressColor);  //设置进度的颜色
		// The arc's bounds sit 1 px outside the ring's radius, and the arc is stroked at the full
		// roundWidth, wider than the ring.
		RectF oval = new RectF(centre - radius - 1, centre - radius - 1, centre
				+ radius + 1, centre + radius + 1);
        boolean useCenter;
        float sweepAngle;

		switch (style) {
		case STROKE:{
			paint.setStyle(Paint.Style.STROKE);
			// Integer arithmetic: progress 1 of max 7 gives 360 / 7 = 51 degrees, truncated.
			sweepAngle = progress * 360 / max;
            useCenter = false;
			break;
		}
		case FILL:{
			// A pie wedge drawn from the center; nothing is drawn at progress 0.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if(progress == 0)
				return;
			sweepAngle = progress * 360 / max;
			useCenter = true;
			break;
		}
		default:
			return;
		}
		/**
		 * 画圆弧 ，画圆环的进度
		 */
        canvas.drawArc(oval, -90, sweepAngle, useCenter, paint);
	}

	/**
	 * getMax, setMax, getProgress and setProgress all lock on the view itself.
	 */
	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(int max) {
		// Negative values are rejected; the view is not redrawn here, so a new max shows on the
		// next draw.
		if(max < 0){
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}
	
	/**
	 * 获取进度.需要同步
	 */
	public synchronized int getProgress() {
		return progress;
	}
	
	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
	 * 刷新界面调用postInvalidate()能在非UI线程刷新
	 */
	public synchronized void setProgress(int progress) {
		if(progress < 0)
			throw new IllegalArgumentException("progress not less than 0");
		
		// Values above max are clamped, so 150 with max 100 becomes 100.
		if(progress > max)
			progress = max;
		
		if(progress <= max){
			this.progress = progress;
			targetProgress = progress;
			// While an animation runs, only targetProgress changes; the running animation reads it
			// on every frame, so it heads for the newest value instead of starting over.
			if(animating) return;
        	progressAnimation = new Animation() {
        		@Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        RoundProgressBar.this.progress = targetProgress;
                    } else {
                        // Each new animation counts up from 0, not from the previous value: a
                        // target of 80 at interpolatedTime 0.5 shows 40. The last frame sets the
                        // exact target so truncation cannot leave it short.
                        RoundProgressBar.this.progress = (int) (targetProgress * interpolatedTime);
                    }
                    postInvalidate();
                }
        		@Override
                public boolean willChangeBounds() {
                  return true;
                }
            };
        	
        	
        	progressAnimation.setDuration(500);
            progressAnimation.setInterpolator(new LinearInterpolator());
            // The start and end callbacks set and clear animating, which makes later setProgress
            // calls skip creating another animation.
            progressAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            
            startAnimation(progressAnimation);
		}

	}
	

	public int getCricleColor() {
		return circleColor;
	}

	/**
	 * The color and size setters only store the value and none of them redraws, so changes show on
	 * the next draw.
	 */
	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return circleProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.circleProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}



}
