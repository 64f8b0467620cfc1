package com.prinemex.tumi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * Mirrors the count last passed to setSpanCount().
	 */
	protected int spanCount;
	/**
	 * The count given to the constructor, the starting point of every computation.
	 */
	private final int initialSpanCount;

	/**
	 * @param spanCount Initial span count.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		initialSpanCount = spanCount;
		// Prepare for null references until a view is available.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Determines the span count of the { @link RecyclerView } from its width.
	 * Starting from the given span count, it picks the count whose column
	 * width comes closest to the reference width from { @link DisplayUtils }
	 * divided by the given span count.
	 * <p>
	 * When the recycler view width cannot be determined (the view has not
	 * been laid out yet) the call assigns a global layout listener and
	 * returns the given span count.
	 * @param givenSpanCount Initial span count.
	 * @return The span count to use.
	 */
	protected final int computeSpanCount(int givenSpanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return givenSpanCount;
		}

		// With zero width no column count can be determined yet, so it is
		// recomputed when the view has been laid out.
		if (recyclerView.getWidth() == 0) {
			// SpanCountUpdater removes itself on the first layout pass and then recomputes.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return givenSpanCount;
		}


		Context context = recyclerView.getContext();
		// On screens that are not large, the given count is kept.
		if (!DisplayUtils.isLargeScreen(context)) {
			return givenSpanCount;
		}
		int width = recyclerView.getWidth();
		// The given count must be above 0. For example, a screen width of 1200 with a given count of
		// 2 gives a target column width of 600.
		int columnWidth = DisplayUtils.getScreenWidth(context) / givenSpanCount;

		int minRemainder = Integer.MAX_VALUE;
		int previousRemainder = Integer.MAX_VALUE;
		int remainder;
		int columnCount = givenSpanCount;
		// Tries span counts from givenSpanCount to givenSpanCount + 8
		final int LOOP_COUNT = 9;
		// With a view width of 1800 and a target of 600: count 2 gives 900 (difference 300), count
		// 3 gives 600 (difference 0), count 4 gives 450 (difference 150, growing). The loop stops
		// and 3 is chosen.
		for (int iColCount = 0; iColCount < LOOP_COUNT; iColCount++) {
			int count = givenSpanCount + iColCount;

			int colWidth = width / count;

			remainder = Math.abs(colWidth - columnWidth);
			if (remainder < minRemainder) {
				minRemainder = remainder;
				columnCount = count;
			} else if (remainder > previousRemainder) {
				// The difference has started to grow again.
				break;
			}
			previousRemainder = remainder;
		}

		return columnCount;
	}

	/**
	 * Called when recyclerView is attached to window.
	 */
	@Override
	public void onAttachedToWindow (RecyclerView view)
	{
		super.onAttachedToWindow (view);
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(initialSpanCount));
	}

	/**
	 * Called when recyclerView is detached from window.
	 */
	@Override
	public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		// While detached, computeSpanCount() returns its input unchanged.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int columnCount)
	{
		super.setSpanCount(columnCount);
		this.spanCount = columnCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			// removeOnGlobalLayoutListener() is only available from Jelly Bean on
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// The layout manager must be a GridLayoutManager, or the cast throws
			// ClassCastException.
			GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
			layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
		}
	}
}
