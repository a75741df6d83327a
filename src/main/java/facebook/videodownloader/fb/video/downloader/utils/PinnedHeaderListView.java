/*
 * Draws the normal rows first, then a header view for the section of the first visible row at the
 * list's top, reusing one view from frame to frame. When the next section's header row is nearer
 * the top than the pinned header is tall, the pinned header is shifted up by the overlap.
 */
package facebook.videodownloader.fb.video.downloader.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over a SectionedBaseAdapter that draws the header of the top visible row's section
 * at its top while the list scrolls. The next section's header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends ListView {

	private View pinnedHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children are drawn first, so the pinned header ends up on top of them.
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		if (!(adapter instanceof SectionedBaseAdapter) || getChildCount() == 0) {
			return;
		}
		SectionedBaseAdapter sections = (SectionedBaseAdapter) adapter;
		int first = getFirstVisiblePosition();
		// The previous header is passed as convertView, so the adapter can rebind it instead of
		// inflating a new one each frame.
		pinnedHeader = sections.getSectionHeaderView(sections.getSectionForPosition(first), pinnedHeader, this);
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = pinnedHeader.getMeasuredHeight();
		pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), height);

		int offset = 0;
		for (int i = 1; i < getChildCount(); i++) {
			if (sections.isSectionHeader(first + i)) {
				// With a header 40 tall and the next header row's top at 25, the offset is -15, so
				// the pinned header ends where the new one begins. At a top of 60 it is min(0, 20)
				// = 0.
				offset = Math.min(0, getChildAt(i).getTop() - height);
				break;
			}
		}
		int saved = canvas.save();
		canvas.translate(0, offset);
		pinnedHeader.draw(canvas);
		canvas.restoreToCount(saved);
	}
}
