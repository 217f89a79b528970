/*
 * Draggable floating icon that lives inside a FrameLayout parent, keeps its position as fractions
 * of the parent's size in the data store, and docks to the nearer side. Dragging rewrites the
 * view's FrameLayout margins; on release it either slides back to the nearer edge or, if dropped
 * on a hide bar shown near the top center, hides itself and listens to accelerometer and
 * magnetometer until the device is rolled far enough to show it again. A delayed snap task
 * switches to the side icon and dims it one second after attach, release or click. All moves go
 * through setFloatViewSX/SY, which bound-check and persist the fraction; a tap opens a tip or the
 * float activity depending on login state.
 */
package com.talvavia.sdk.witgame.ui.widget;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.sdk.witgame.ShunbgnSdk;
import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.annotation.ResInject;
import com.talvavia.sdk.witgame.common.annotation.ResInjectType;
import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.common.utils.LogHelper;
import com.talvavia.sdk.witgame.common.utils.ViewInjector;
import com.talvavia.sdk.witgame.data.DataManager;
import com.talvavia.sdk.witgame.data.store.DataGateway;
import com.talvavia.sdk.witgame.ui.activity.FloatActivity;
import com.talvavia.sdk.witgame.ui.activity.TipsActivity;
import com.talvavia.sdk.witgame.ui.dialog.HideTipDialog;

/**
 * Root layout name is read back from this annotation at runtime in initViews, so a subclass must
 * carry its own annotation or inherit this one.
 */
@LayoutInject(name = "shunbsdk_witgame_layout_float")
public class FloatView extends RelativeLayout {

	/**
	 * Slide-back animation length in milliseconds, used on release.
	 */
	private final int animDuration = 200;
	/**
	 * Filled by ViewInjector.injectView from this annotation; it stays null until initViews has
	 * inflated the layout and run the injector.
	 */
	@ResInject(name = "shunbsdk_witgame_floatview_view_icon", type = ResInjectType.VIEW)
	private ImageView iconView;
	private int normalIconRes;
	private int rightIconRes;
	private int leftIconRes;
	private Handler handler;
	private DataGateway floatStore;
	/**
	 * True until the first onMeasure that sees a parent with nonzero height; that pass restores
	 * the saved position once and clears the flag.
	 */
	private boolean needsLayout = true;
	/**
	 * Starting guess in pixels; initViews replaces it with the decoded icon width and onMeasure
	 * with the laid-out width once known.
	 */
	private int floatWidth = 96;
	/**
	 * Hide-zone geometry in raw pixels: the bar is zoneWidth by barHeight, centered horizontally,
	 * its top at hideTopMargin. Drop tests in onTouch and updateBarBackground use the same three
	 * values, so changing one moves both the drawn bar and the hit area.
	 */
	private final int hideTopMargin = 300;
	private final int zoneWidth = 400;
	private final int barHeight = 100;
	/**
	 * Cached parent, set on attach or lazily by addBar/removeBar; the bar is added to and removed
	 * from this group.
	 */
	private ViewGroup parentGroup;
	private View hideBar;
	private int normalBgRes;
	private int highlightBgRes;
	/**
	 * Delay in milliseconds before snapTask docks and dims the icon.
	 */
	private final int hideDelay = 1000;
	private Context context;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private HideTipDialog dialog;

	public FloatView(Context context) {
		this(context, null);
	}
	
	public FloatView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	protected int getMinWidth() {
		return 0;
	}

	/**
	 * Order matters here: the layout must be inflated and added before ViewInjector runs, and
	 * iconView must be injected before listeners are attached to it.
	 */
	protected void initViews(Context context) {
		this.context = context;
		ResourceHelper resHelper = new ResourceHelper(this.context);
		this.normalIconRes = resHelper.getId("shunbsdk_witgame_icon_floating_1");
		this.leftIconRes = resHelper.getId("shunbsdk_witgame_icon_floating_left");
		this.rightIconRes = resHelper.getId("shunbsdk_witgame_icon_floating_right");
		this.normalBgRes = resHelper.getId("shunbsdk_witgame_floatwindow_bg1");
		this.highlightBgRes = resHelper.getId("shunbsdk_witgame_floatwindow_bg2");
		LayoutInject rootLayoutRes = getClass().getAnnotation(LayoutInject.class);
		LinearLayout layout = new LinearLayout(this.context);
		LayoutInflater.from(this.context).inflate(resHelper.getId(rootLayoutRes.name()), layout);
		RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setLayoutParams(lp);
		addView(layout);
		ViewInjector.injectView(this);
		this.floatStore = DataManager.getInstance(context);
		this.handler = new Handler();
		this.iconView.setOnTouchListener(touchListener);
		this.iconView.setOnClickListener(clickListener);
		this.iconView.setVisibility(View.VISIBLE);
		
		// Decoding with inJustDecodeBounds only reads the image size, so floatWidth gets the
		// icon's pixel width without allocating a bitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), normalIconRes, options);
		floatWidth = options.outWidth;
		
		// Builds the hide bar in code: an icon plus a white text label on the normal background.
		// It is kept detached here and only added to the parent while a drag is in progress.
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundResource(normalBgRes);
		ImageView img = new ImageView(context);
		img.setImageResource(resHelper.getId("shunbsdk_witgame_floatwindow_icon"));
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER_VERTICAL;
		lp2.leftMargin = 20;
		lp2.rightMargin = 3;
		img.setLayoutParams(lp2);
		bar.addView(img);
		TextView textView = new TextView(context);
		textView.setText("移到此处隐藏");
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setPadding(0, 10, 15, 10);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		textView.setLayoutParams(lp3);
		bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bar.addView(textView);
		this.hideBar = bar;
		
		// 初始化传感器对象
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Either sensor may be null on a device that lacks it; they are only registered in
		// enterSensorMode.
		this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Assumes the parent is a FrameLayout, as every position method here does, because the
		// margins live in FrameLayout.LayoutParams.
		FrameLayout win = (FrameLayout) getParent();
		// Same docking as snapToEdge, but the horizontal test and new x use the parent's current
		// height and the vertical clamp uses its width, with the icon dimmed first.
		this.iconView.getDrawable().setAlpha(200);
		int parentHeight = win.getHeight();
		int parentWidth = win.getWidth();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		if(lp.leftMargin + floatWidth / 2 < parentHeight / 2){
			this.iconView.setImageResource(leftIconRes);
			setFloatViewSX(0, parentHeight);
		}else{
			this.iconView.setImageResource(rightIconRes);
			setFloatViewSX(((parentHeight-floatWidth/2) * 1f / parentHeight), parentHeight);
		}
		if(lp.topMargin > (parentWidth - this.iconView.getHeight())){
			setFloatViewSY(((parentWidth-this.iconView.getHeight()) * 1f/ parentWidth), parentWidth);
		}
	}
	
	/**
	 * Docks the icon: if its center is left of the parent's middle, x becomes 0 with the left
	 * icon; otherwise the left margin becomes parentWidth minus half the icon, so half the view
	 * passes the right edge. Example: width 1080, icon 96, margin 800: 848 is not below 540, so
	 * margin goes to about 1032. Y is pulled back only if the view would hang off the bottom.
	 */
	private void snapToEdge(){
		FrameLayout frame = (FrameLayout) getParent();
		int parentWidth = frame.getWidth();
		int parentHeight = frame.getHeight();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		if(lp.leftMargin + floatWidth / 2 < parentWidth / 2){
			this.iconView.setImageResource(leftIconRes);
			setFloatViewSX(0, parentWidth);
		}else{
			this.iconView.setImageResource(rightIconRes);
			setFloatViewSX(((parentWidth-floatWidth/2) * 1f / parentWidth), parentWidth);
		}
		if(lp.topMargin > (parentHeight - this.iconView.getHeight())){
			setFloatViewSY(((parentHeight-this.iconView.getHeight()) * 1f/ parentHeight), parentHeight);
		}
		iconView.getDrawable().setAlpha(200);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Cache the parent now so the bar helpers and touch code have it before the first drag.
		this.parentGroup = (ViewGroup) getParent();
		iconView.getDrawable().setAlpha(255);
		// Remove any pending snap first so a re-attach never queues it twice.
		handler.removeCallbacks(this.snapTask);
		handler.postDelayed(this.snapTask, hideDelay);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drop the pending snap, the bar and both sensor registrations so nothing keeps running
		// against a detached view.
		handler.removeCallbacks(this.snapTask);
		removeBar();
		sensorManager.unregisterListener(sensorListener, this.accelerometer);
		sensorManager.unregisterListener(sensorListener, this.magnetometer);
	}
	
	/**
	 * Named runnable kept in one final field so removeCallbacks can cancel exactly the instance
	 * that postDelayed queued.
	 */
	private class SnapTask implements Runnable{

		@Override
		public void run() {
			snapToEdge();
		}
		
	}
	private final SnapTask snapTask = new SnapTask();
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs on every measure but only acts while needsLayout is set and the parent has been
		// sized; before that its height is 0 and the fractions would give meaningless margins.
		FrameLayout parent = (FrameLayout)getParent();
		if(this.needsLayout && parent.getHeight() > 0){
			floatWidth = (iconView.getWidth() == 0 ? floatWidth : iconView.getWidth());
			// Restores the saved x, pushed fully inside the nearer edge (0 or parentWidth -
			// floatWidth), unlike snapToEdge, which leaves half the icon beyond the right edge.
			if((getFloatViewSX() * parent.getWidth() + floatWidth / 2) >= (parent.getWidth() / 2)){
				setFloatViewSX(((parent.getWidth()-floatWidth) * 1f / parent.getWidth()), parent.getWidth());
			}else{
				setFloatViewSX(0f, parent.getWidth());
			}
			// Saved y is clamped so the view's bottom stays on screen; the else branch re-applies
			// the saved or default value to set the margin.
			if((getFloatViewSY() * parent.getHeight()) > (parent.getHeight() - getMeasuredHeight())){
				setFloatViewSY(((parent.getHeight()-getMeasuredHeight()) * 1f/ parent.getHeight()), parent.getHeight());
			}else{
				setFloatViewSY(getFloatViewSY(), parent.getHeight());
			}
			iconView.setVisibility(View.VISIBLE);
			needsLayout = false;
		}
	}

	// X从屏幕左边向右，从0到1
	public void setFloatViewSX(float sx, int parentWidth) {
		// Only in-range results are applied: from 0 to parentWidth minus half the icon width.
		// Example: width 1080, icon 96, sx 0.5 gives margin 540 and saves 0.5; sx 0.99 gives 1069,
		// above 1032, so nothing changes and only a log line is written. The fraction, not the
		// pixel value, is stored.
		int resultX = (int) (parentWidth * sx);
		if (resultX >= 0 && resultX <= (parentWidth-floatWidth/2)) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			lp.leftMargin = resultX;
			requestLayout();
			this.floatStore.saveFloatX(sx);
		}else{
			LogHelper.e("dd", "setFloatViewSX " + getWidth() + " " + iconView.getWidth());
		}
	}

	// 返回0到1
	public float getFloatViewSX() {
		// Defaults to 0, the left edge, when nothing has been saved.
		return this.floatStore.getFloatX(0f);
	}

	// Y从屏幕上边到下边，从0到1
	public void setFloatViewSY(float sy, int parentHeight) {
		// Same rule vertically: the top margin must leave the whole view height on screen, else
		// the call is silently ignored and nothing is saved.
		int resultY = (int) (parentHeight * sy);
		if (resultY >= 0 && resultY <= (parentHeight - getHeight())) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			lp.topMargin = resultY;
			requestLayout();
			this.floatStore.saveFloatY(sy);
		}
	}

	// 返回0-1
	public float getFloatViewSY() {
		// Default when nothing is saved is vertical centering. Example: parent height 1920,
		// measured height 96: pos = 960 - 48 = 912, so 912 / 1920 = 0.475.
		FrameLayout parent = (FrameLayout)getParent();
		int height = parent.getHeight();
		int pos = height / 2 - getMeasuredHeight() / 2;
		return this.floatStore.getFloatY(pos / (1f * height));
	}
	
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) { 
	    // Never intercepts, so touches always reach iconView and its listeners.
	    return false;
	}
	
	private void removeBar(){
		if(parentGroup == null){
			parentGroup = (ViewGroup) getParent();
		}
		if(parentGroup != null){
			boolean barAdded = false;
			// Removes only if the bar really is a child, so calling this when no drag is active
			// does nothing.
			for(int i=0;i<parentGroup.getChildCount();i++){
				if(hideBar == parentGroup.getChildAt(i)){
					barAdded = true;
				}
			}
			if(barAdded){
				parentGroup.removeView(hideBar);
			}
		}
	}
	
	private void addBar(){
		if(parentGroup == null){
			parentGroup = (ViewGroup) getParent();
		}
		if(parentGroup != null){
			boolean barAdded = false;
			// Adding only when absent avoids adding a view that already has a parent, which
			// ViewGroup rejects with an exception.
			for(int i=0;i<parentGroup.getChildCount();i++){
				if(hideBar == parentGroup.getChildAt(i)){
					barAdded = true;
				}
			}
			if(!barAdded){
				// Centers the bar: parent width 1080 gives left = (1080 - 400) / 2 = 340. Index 1
				// places it above the parent's first child in drawing order.
				int left = (parentGroup.getWidth() - zoneWidth) / 2 ;
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(zoneWidth, barHeight);
				lp.topMargin = hideTopMargin;
				lp.leftMargin = left;
				hideBar.setLayoutParams(lp);
				parentGroup.addView(hideBar, 1);
			}
		}
	}
	
	private void enterSensorMode(){
		// Unregistering before registering keeps a second call from leaving the listener
		// registered twice.
		removeBar();
		iconView.setVisibility(View.GONE);
		sensorManager.unregisterListener(sensorListener, this.accelerometer);
		sensorManager.unregisterListener(sensorListener, this.magnetometer);
		sensorManager.registerListener(sensorListener, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(sensorListener, this.magnetometer, SensorManager.SENSOR_DELAY_GAME);
	}
	
	private interface AnimationCallback{
		public void onComplete();
	}
	
	/**
	 * Slides x from the current margin to the nearer edge, fully inside (0 or parentWidth -
	 * floatWidth); y keeps both keyframes at the current top, so it does not move. Each frame is
	 * converted back to fractions and passed through the setters, which also persist it.
	 */
	private void animateTo(int duration, final AnimationCallback callback){
		FrameLayout parent = (FrameLayout) getParent();
		final int parentWidth = parent.getWidth();
		final int parentHeight = parent.getHeight();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		final int startX;
		if (lp.leftMargin + floatWidth / 2 >= parentWidth / 2) {
			startX = parentWidth - floatWidth;
		}else{
			startX = 0;
		}
		PropertyValuesHolder p1 = PropertyValuesHolder.ofKeyframe("x", Keyframe.ofInt(0, lp.leftMargin), Keyframe.ofInt(1, startX));
		PropertyValuesHolder p2 = PropertyValuesHolder.ofKeyframe("y", Keyframe.ofInt(0, lp.topMargin), Keyframe.ofInt(1, lp.topMargin));
		final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(p1, p2);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				FrameLayout parent = (FrameLayout) getParent();
				int parentWidth = parent.getWidth();
				int parentHeight = parent.getHeight();
				float sx = (Integer)animation.getAnimatedValue("x") * 1f / parentWidth;
				float sy = (Integer)animation.getAnimatedValue("y") * 1f / parentHeight;
				setFloatViewSX(sx, parentWidth);
				setFloatViewSY(sy, parentHeight);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			// Without a callback, x is set exactly to the target again and the dimming snap is
			// queued; with a callback that work is left to the caller.
			@Override
			public void onAnimationEnd(Animator animation) {
				if(callback != null){
					callback.onComplete();
				}else{
					int parentWidth = ((FrameLayout) getParent()).getWidth();
					float sx = (startX * 1.0f/parentWidth);
					setFloatViewSX(sx, parentWidth);
					handler.postDelayed(snapTask, hideDelay);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				if(callback != null){
					callback.onComplete();
				}else{
					int parentWidth = ((FrameLayout) getParent()).getWidth();
					float sx = (startX * 1.0f/parentWidth);
					setFloatViewSX(sx, parentWidth);
					handler.postDelayed(snapTask, hideDelay);
				}
			}
		});
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(duration);
		animator.start();
	}
	
	/**
	 * Used only while the icon is hidden; it needs one reading from each sensor before it can
	 * compute orientation, so each array starts null and is reset to null whenever listening
	 * stops.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		private float[] gravity;
		private float[] geomagnetic;
		
		private float orientation[] = new float[3];
		private float rotationMatrix[] = new float[9];
		
		@Override
		public void onSensorChanged(SensorEvent evt) {
			// Icon already visible means the listener is stale, so it stops itself.
			if(iconView.getVisibility() == View.VISIBLE){
				// 浮点已显示，停止监听传感器
				sensorManager.unregisterListener(this, FloatView.this.accelerometer);
				sensorManager.unregisterListener(this, FloatView.this.magnetometer);
				gravity = null;
				geomagnetic = null;
				return;
			}
			if(evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER || evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
				if(evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
					gravity = evt.values.clone();
				}else if(evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
					geomagnetic = evt.values.clone();
				}
				if(gravity != null && geomagnetic != null){
					// Rotation matrix from gravity and magnetic field, then orientation angles;
					// index 2 is the roll around the device's long axis, in radians.
					SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
					SensorManager.getOrientation(rotationMatrix, orientation);
					LogHelper.e("", "onSensorChanged " + Math.toDegrees(orientation[2]));
					if(Math.toDegrees(orientation[2]) < -130){
						// 设备翻转超过130度，重新显示浮点并停止监听
						iconView.setVisibility(View.VISIBLE);
						sensorManager.unregisterListener(this, FloatView.this.accelerometer);
						sensorManager.unregisterListener(this, FloatView.this.magnetometer);
						gravity = null;
						geomagnetic = null;
					}
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	private OnTouchListener touchListener = new OnTouchListener() {
		// Margins and raw finger position captured on ACTION_DOWN; ACTION_MOVE adds the finger
		// offset to these starting margins.
		private int startLeft = 0;
		private int startTop = 0;
		private float downX = 0f;
		private float downY = 0f;

		@Override
		public boolean onTouch(View v, MotionEvent evt) {
			// The return value decides click handling: false lets the view's own touch handling
			// run, which delivers the click; true after a real drag keeps the release from
			// becoming a click.
			boolean clicked = false;
			switch (evt.getAction()) {
			// On press: full opacity and normal icon, pull the view fully inside the nearer edge,
			// cancel the pending snap, then record start points and show the bar with its normal
			// background.
			case MotionEvent.ACTION_DOWN: {
				iconView.getDrawable().setAlpha(255);
				iconView.setImageResource(normalIconRes);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
				int parentWidth = ((FrameLayout) FloatView.this.getParent()).getWidth();
				if (lp.leftMargin + floatWidth / 2 >= parentWidth / 2) {
					float sx = (parentWidth - floatWidth) * 1f / parentWidth;
					setFloatViewSX(sx, parentWidth);
				}else{
					setFloatViewSX(0, parentWidth);
				}
				handler.removeCallbacks(snapTask);
				downX = evt.getRawX();
				downY = evt.getRawY();
				FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) FloatView.this.getLayoutParams();
				startLeft = lp2.leftMargin;
				startTop = lp2.topMargin;
				addBar();
				hideBar.setBackgroundResource(normalBgRes);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP: {
				// Release test: the view's center must fall inside the bar rectangle. Example:
				// width 1080 gives x 340 to 740; y must be 300 to 400.
				int barLeft = (parentGroup.getWidth() - zoneWidth) / 2 ;
				int barRight = (parentGroup.getWidth() + zoneWidth) / 2 ;
				int centerX = getLeft() + getWidth() / 2;
				int centerY = getTop() + getHeight() / 2;
				updateBarBackground();
				
				// Outside the zone the bar goes away and the icon slides back; inside, the icon
				// hides directly once the hide tip has been seen, otherwise a dialog is shown
				// first.
				if(centerX < barLeft || centerX > barRight || centerY < hideTopMargin || centerY > (hideTopMargin + barHeight)){
					// 没在指定范围，移除bar，回弹
					removeBar();
					animateTo(animDuration, null);
				}else{
					if(floatStore.isHideTipShown()){
						// 隐藏浮点，启动传感器
						enterSensorMode();
						animateTo(animDuration, null);
					}else{
						// 提示悬浮窗隐藏的弹框
						animateTo(0, new AnimationCallback() {
							
							@Override
							public void onComplete() {
								int parentWidth = ((FrameLayout) getParent()).getWidth();
								FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
								float sx;
								if(lp.leftMargin + floatWidth / 2 >= parentWidth / 2){
									sx = (parentWidth - floatWidth) * 1.0f / parentWidth;
								}else{
									sx = 0;
								}
								setFloatViewSX(sx, parentWidth);
								snapToEdge();
								dialog = new HideTipDialog(context);
								dialog.setHideCallback(new HideTipDialog.HideCallback() {
									@Override
									public void onHide() {
										dialog = null;
										// Hiding starts only when the dialog reports the hide
										// choice.
										enterSensorMode();
									}
								});
								dialog.show();
							}
						});
					}
				}
				
				// Raw screen coordinates are used so the offset is not changed by the view moving
				// under the finger.
				if (Math.abs(evt.getRawX() - downX) < 20 && Math.abs(evt.getRawY() - downY) < 20) {
					// 移动距离小于20时按点击处理，不消费事件
					clicked = false;
				} else {
					clicked = true;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				iconView.getDrawable().setAlpha(255);
				// New margins are start margins plus finger offset; each axis is applied only if
				// it keeps the view inside the right or bottom edge, and the setters also reject
				// negative values.
				int left = startLeft + (int) (evt.getRawX() - downX);
				int top = startTop + (int) (evt.getRawY() - downY);
				FrameLayout win = (FrameLayout) FloatView.this.getParent();
				int parentWidth = win.getWidth();
				int parentHeight = win.getHeight();
				if(left <= parentWidth - floatWidth){
					setFloatViewSX(left * 1f / parentWidth, parentWidth);
				}
				if(top <= parentHeight - getHeight()){
					setFloatViewSY(top * 1f / parentHeight, parentHeight);
				}
				updateBarBackground();
				break;
			}
			}
			return clicked;
		}
	};

	/**
	 * Highlights the bar while the view's center is inside the hide zone, with the same bounds as
	 * the release test in onTouch.
	 */
	private void updateBarBackground(){
		if(parentGroup != null && hideBar != null){
			int barLeft = (parentGroup.getWidth() - zoneWidth) / 2 ;
			int barRight = (parentGroup.getWidth() + zoneWidth) / 2 ;
			int centerX = getLeft() + getWidth() / 2;
			int centerY = getTop() + getHeight() / 2;
			if(centerX < barLeft || centerX > barRight || centerY < hideTopMargin || centerY > (hideTopMargin + barHeight)){
				// 不在指定范围，bar为普通背景
				hideBar.setBackgroundResource(normalBgRes);
			}else{
				// 进入bar范围
				hideBar.setBackgroundResource(highlightBgRes);
			}
		}
	}
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Not logged in: shows the login result's error message in TipsActivity instead of
			// opening the float activity.
			if (!ShunbgnSdk.getInstance().isLogin()) {
				Intent intent = new Intent(FloatView.this.context, TipsActivity.class);
				intent.putExtra("msg", ShunbgnSdk.getInstance().getLoginResult().getErrorMsg());
				intent.putExtra("opt", 10002);
				FloatView.this.context.startActivity(intent);
			} else {
				// Logged in: restore the icon, pull it fully inside the nearer edge and restart
				// the one-second dimming timer.
				iconView.setImageResource(normalIconRes);
				iconView.getDrawable().setAlpha(255);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
				int parentWidth = ((FrameLayout) FloatView.this.getParent()).getWidth();
				if (lp.leftMargin + floatWidth / 2 >= parentWidth / 2) {
					float sx = (parentWidth - floatWidth) * 1f / parentWidth;
					setFloatViewSX(sx, parentWidth);
				}else{
					setFloatViewSX(0, parentWidth);
				}
				handler.removeCallbacks(snapTask);
				handler.postDelayed(snapTask, hideDelay);
				
				Intent intent = new Intent(context, FloatActivity.class);
				// NEW_TASK lets the activity start from a context that is not itself an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	};
}
