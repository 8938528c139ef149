/*
 * Draws one circle per page of a bound ViewPager, plus a filled marker for the current page that
 * slides with the scroll offset unless snap is set. setViewPager registers this view as the
 * pager's page-change listener. onPageScrolled and onPageSelected then update currentPage,
 * selectedPage and positionOffset and invalidate, and onDraw lays the circles along the chosen
 * orientation, three radii apart. With a WeatherPagerAdapter the dot count is the address count,
 * not the page count. onPageScrolled maps pager positions back to dots as if there were one
 * wrap-around page at each end. Colors, stroke, radius, centering and snap come from style
 * attributes with resource defaults, and the page index survives saving and restoring state.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import static android.widget.LinearLayout.HORIZONTAL;
import static android.widget.LinearLayout.VERTICAL;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.WeatherPagerAdapter;

public class CirclePageIndicator extends View implements IndicatorPageListener {
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private int currentPage;
	private int selectedPage;
	/**
	 * positionOffset is the fraction of the way toward the next page; lastPositionOffset keeps the
	 * previous value for the last-dot clamp in onPageScrolled.
	 */
	private float lastPositionOffset, positionOffset;
	private float lastMotionX = -1;
	private int activePointerId = -1;
	/**
	 * Last scroll state reported by the pager; 2 is ViewPager's settling state.
	 */
	private int scrollState;
	private boolean centered;
	private boolean snap;
	private int orientation;
	private float radius;
	private int touchSlop;
	public CirclePageIndicator(Context context) {
		this(context, null);
	}
	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}
	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// In the layout editor nothing is loaded, so the paints keep their defaults and radius
		// stays 0.
		if (isInEditMode()) return;
		//Load defaults from resources
		final Resources res = getResources();
		final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
		final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
		final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
		final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
		final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
		final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
		final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
		final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

		//Retrieve styles attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);

		centered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
		orientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColorCircle, defaultStrokeColor));
		strokePaint.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidthCircle, defaultStrokeWidth));
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
		radius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
		snap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);
		Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		a.recycle();
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
	}
	public void setCentered(boolean centered) {
		this.centered = centered;
		invalidate();
	}
	public void setPageColor(int pageColor) {
		pagePaint.setColor(pageColor);
		invalidate();
	}
	public int getPageColor() {
		return pagePaint.getColor();
	}
	public void setFillColor(int fillColor) {
		fillPaint.setColor(fillColor);
		invalidate();
	}
	public int getFillColor() {
		return fillPaint.getColor();
	}
	/**
	 * Only HORIZONTAL or VERTICAL are accepted. A change needs a new layout because onMeasure
	 * swaps width and height between them.
	 */
	public void setOrientation(int orientation) {
		switch (orientation) {
			case HORIZONTAL:
			case VERTICAL:
				this.orientation = orientation;
				requestLayout();
				break;
			default:
				throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");	}
	}
	public int getOrientation() {
		return orientation;
	}
	public void setStrokeColor(int strokeColor) {
		strokePaint.setColor(strokeColor);
		invalidate();
	}
	public int getStrokeColor() {
		return strokePaint.getColor();
	}
	public void setStrokeWidth(float strokeWidth) {
		strokePaint.setStrokeWidth(strokeWidth);
		invalidate();
	}
	public float getStrokeWidth() {
		return strokePaint.getStrokeWidth();
	}
	public void setRadius(float radius) {
		this.radius = radius;
		invalidate();
	}
	public float getRadius() {
		return radius;
	}
	public void setSnap(boolean snap) {
		this.snap = snap;
		invalidate();
	}
	/**
	 * Gives the address count for a WeatherPagerAdapter, otherwise the adapter's page count, and 0
	 * while no pager is bound.
	 */
	private int getRealCount() {
		if(pager != null) {
			int count = pager.getAdapter().getCount();
			if (pager.getAdapter() instanceof WeatherPagerAdapter) {
				count = ((WeatherPagerAdapter) pager.getAdapter()).getAddressCount();
			}
			return count;
		}
		return 0;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pager == null) {
			return;
		}
		final int count = getRealCount();
		if (count == 0) {
			return;
		}
		// When the current index is past the end, e.g. after pages were removed, the pager is
		// moved to the last dot; drawing waits for the invalidate that setCurrentItem issues.
		if (currentPage >= count) {
			setCurrentItem(count - 1);
			return;
		}
		int longSize;
		int longPaddingBefore;
		int longPaddingAfter;
		int shortPaddingBefore;
		if (orientation == HORIZONTAL) {
			longSize = getWidth();
			longPaddingBefore = getPaddingLeft();
			longPaddingAfter = getPaddingRight();
			shortPaddingBefore = getPaddingTop();
		} else {
			longSize = getHeight();
			longPaddingBefore = getPaddingTop();
			longPaddingAfter = getPaddingBottom();
			shortPaddingBefore = getPaddingLeft();
		}
		// Centres sit three radii apart, leaving one radius of gap between circles two radii wide.
		final float threeRadius = radius * 3;
		final float shortOffset = shortPaddingBefore + radius;
		float longOffset = longPaddingBefore + radius;
		if (centered) {
			// Centering moves the row's middle to the middle of the padded space. E.g. width 300,
			// no padding and 4 dots of radius 10: 10 + 150 - 60 puts the first centre at 100.
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
		}
		float dX;
		float dY;
		float pageFillRadius = radius;
		// The page fill shrinks by half the stroke width, so it ends where the stroke ring, drawn
		// at the full radius, has its inner edge.
		if (strokePaint.getStrokeWidth() > 0) {
			pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;
		}
		for (int iLoop = 0; iLoop < count; iLoop++) {
			float drawLong = longOffset + (iLoop * threeRadius);
			if (orientation == HORIZONTAL) {
				dX = drawLong;
				dY = shortOffset;
			} else {
				dX = shortOffset;
				dY = drawLong;
			}
			// Only paint fill if not completely transparent
			if (pagePaint.getAlpha() > 0) {
				canvas.drawCircle(dX, dY, pageFillRadius, pagePaint);
			}
			// Only paint stroke if a stroke width was non-zero
			if (pageFillRadius != radius) {
				canvas.drawCircle(dX, dY, radius, strokePaint);
			}
		}
		//Draw the filled circle according to the current scroll
		float cx = (snap ? selectedPage : currentPage) * threeRadius;
		if (!snap) {
			cx += positionOffset * threeRadius;
		}
		if (orientation == HORIZONTAL) {
			dX = longOffset + cx;
			dY = shortOffset;
		} else {
			dX = shortOffset;
			dY = longOffset + cx;
		}
		canvas.drawCircle(dX, dY, radius, fillPaint);
	}
	/**
	 * Touches are consumed while a pager with pages is bound, but they never change the page.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (super.onTouchEvent(ev)) {
			return true;
		}
		final int count = getRealCount();
		if (pager == null || count == 0) {
			return false;
		}
		return true;
	}
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing. The old pager loses this listener before the
		// new one, which must already have an adapter, receives it.
		if (pager == view) {
			return;
		}
		if (pager != null) {
			pager.removeOnPageChangeListener(this);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager = view;
		pager.addOnPageChangeListener(this);
		invalidate();
	}
	public void setCurrentItem(int item) {
		if (pager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		// The dot moves at once instead of waiting for the pager's callbacks.
		pager.setCurrentItem(item);
		currentPage = item;
		requestLayout();
		invalidate();
	}
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		// The state is kept because both scroll and selection handling depend on whether the pager
		// is settling or idle. Any listener set through setOnPageChangeListener still gets every
		// event.
		scrollState = state;
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Position 0 shows the last dot and position count+1 the first; the others shift down by
		// one. E.g. with 3 addresses, positions 0 to 4 map to dots 2, 0, 1, 2, 0.
		currentPage = position;
		if (position == 0) {
			currentPage = getRealCount() - 1;
		} else if (position == getRealCount() + 1) {
			currentPage = 0;
		} else {
			currentPage = position - 1;
		}
		// Away from the last dot the offset follows the scroll. On the last dot it changes only
		// while settling and may not rise above its previous value, so the marker cannot slide
		// past the end of the row; otherwise the old offset stays.
		if (currentPage != getRealCount() - 1) { // mặc định
			this.positionOffset = positionOffset;
		} else if (currentPage == getRealCount() - 1 && scrollState == 2) {
			this.positionOffset = positionOffset; // có sự thay đổi
		} if (currentPage == getRealCount() - 1 && lastPositionOffset < positionOffset && scrollState == 2) {
			this.positionOffset = lastPositionOffset; // có sự thay đổi
		}
		invalidate();
		// This is saved after the clamp, so the next call compares against the value actually
		// drawn.
		lastPositionOffset = this.positionOffset;
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}
	@Override
	public void onPageSelected(int position) {
		// During a drag the dot follows onPageScrolled; selection updates it only in snap mode or
		// when idle. A looping pager's position maps to its address's dot, as in onPageScrolled,
		// and selectedPage keeps that dot for snap mode.
		if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			if (pager.getAdapter() instanceof WeatherPagerAdapter) {
				currentPage = ((WeatherPagerAdapter)pager.getAdapter()).getPageAddressIndex(position);
			}
			selectedPage = currentPage;
			invalidate();
		}
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A vertical indicator swaps roles: the row length is measured against the height spec and
		// the circle diameter against the width spec.
		if (orientation == HORIZONTAL) {
			setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
		}
	}
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// An exact size, or having no pager yet, uses the given size as it is.
		if (specMode == MeasureSpec.EXACTLY || pager == null) {
			result = specSize;
		} else {
			final int count = getRealCount();
			// The natural width fits count diameters, count-1 one-radius gaps, the padding and 1
			// px. E.g. 4 dots of radius 10 give 80 + 30 + 1 = 111 plus padding, capped under
			// AT_MOST.
			result = (int)(getPaddingLeft() + getPaddingRight() + (count * 2 * radius) + (count - 1) * radius + 1);
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The natural height is one diameter plus padding and 1 px, capped under AT_MOST.
			result = (int)(2 * radius + getPaddingTop() + getPaddingBottom() + 1);
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	/**
	 * Stores only the page index on top of the View's own saved state.
	 */
	static class IndicatorState extends BaseSavedState {
		int position;
		public IndicatorState(Parcelable superState) {
			super(superState);
		}
		private IndicatorState(Parcel in) {
			super(in);
			position = in.readInt();
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(position);
		}
		public static final Parcelable.Creator<IndicatorState> CREATOR = new Parcelable.Creator<IndicatorState>() {
			public IndicatorState createFromParcel(Parcel in) {
				return new IndicatorState(in);
			}
			public IndicatorState[] newArray(int size) {
				return new IndicatorState[size];
			}
		};
	}
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state made by onSaveInstanceState. Both the sliding index and the
		// snap index restart at the saved page.
		IndicatorState savedState = (IndicatorState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		currentPage = savedState.position;
		selectedPage = savedState.position;
		requestLayout();
	}
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		IndicatorState savedState = new IndicatorState(superState);
		savedState.position = currentPage;
		return savedState;
	}
}
