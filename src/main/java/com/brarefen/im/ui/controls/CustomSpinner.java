/*
 * Spinner-like view that draws the adapter view for its selected position inside its own bounds
 * and, when clicked, opens a dialog with a ListView bound to the same adapter. Picking a row calls
 * setSelectedPosition, which notifies the listener, fetches a fresh row view as mSelectedChild and
 * asks for layout and redraw. onMeasure, onLayout and dispatchDraw then size, place and paint that
 * child by hand, because it is never added to a parent. Cancelling the dialog reports the
 * unchanged position. Only the selected index is kept across instance-state save and restore.
 */
package com.brarefen.im.ui.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brarefen.im.R;

public class CustomSpinner extends View
{
	/**
	 * Sentinel for no selection; it is the initial value and is set again by setAdapter.
	 */
	public static final int SELECTION_NONE = -1;

	
	//--------------------------------------------------------
	// One item selected listener
	//--------------------------------------------------------
	public interface OnItemSelectedListener
	{
		/**
		 * Fires on every valid setSelectedPosition, whether from a dialog pick or a call in code,
		 * even when the same position is picked again.
		 */
		void onItemSelected(CustomSpinner spinner, int position);
		/**
		 * Fires when the dialog is cancelled by back or by a touch outside; position is the
		 * current one and may be SELECTION_NONE.
		 */
		void onSelectionCanceled(CustomSpinner spinner, int position);
	}

	
	//--------------------------------------------------------
	// Members data
	//--------------------------------------------------------
	private BaseAdapter mAdapter;
	private int mSelectedPosition = SELECTION_NONE;
	/**
	 * Row view built by the adapter for the selected position, with no parent; this view measures,
	 * lays out and draws it itself.
	 */
	private View mSelectedChild;
	private OnItemSelectedListener mOnItemSelectedListener;
	/**
	 * When true, the child is measured against the size minus padding and is laid out inside the
	 * padding; otherwise it gets the full bounds.
	 */
	private boolean mCalculatePaddingForChild = false;

	
	//--------------------------------------------------------
	// Construction
	//--------------------------------------------------------
	public CustomSpinner(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The default background is applied only when XML or a style gave none.
		if (getBackground() == null)
			setBackgroundResource(R.drawable.spinner_background_holo_light);

		setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				displayDropdown();
			}
		});
	}

	
	//--------------------------------------------------------
	// Dropdown
	//--------------------------------------------------------
	public final void displayDropdown()
	{
		// With no adapter or an empty one, a click opens nothing.
		if (mAdapter == null || mAdapter.getCount() == 0)
			return;

		Context context = getContext();

		final Dialog list_dialog = new Dialog(context, R.style.ft_DialogStyle);
		WindowManager.LayoutParams layout_params = list_dialog.getWindow().getAttributes();

		list_dialog.getWindow().setAttributes(layout_params);
		list_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View content = View.inflate(context, R.layout.ft_custom_spinner_dropdown, null);
		list_dialog.setContentView(content);
		list_dialog.setCancelable(true);
		list_dialog.setCanceledOnTouchOutside(true);
		// Cancel does not run on the dismiss that follows an item click, so a pick reports only
		// onItemSelected.
		list_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (isListenerPresent())
					mOnItemSelectedListener.onSelectionCanceled(CustomSpinner.this, mSelectedPosition);
			}
		});

		ListView entries = (ListView) content.findViewById(R.id.ft_custom_spinner_dropdown_list);
		entries.setAdapter(mAdapter);
		// The bounds check covers an adapter that shrank after the selection was set; setSelection
		// scrolls the list to the current item.
		if (mSelectedPosition != SELECTION_NONE && mSelectedPosition < mAdapter.getCount())
			entries.setSelection(mSelectedPosition);
		entries.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapter_view, View view, int position, long id)
			{
				// The selection and listener call happen before the dialog closes.
				setSelectedPosition(position);
				list_dialog.dismiss();
			}
		});
		list_dialog.show();
	}

	
	//--------------------------------------------------------
	// Public
	//--------------------------------------------------------
	public final void setAdapter(BaseAdapter adapter)
	{
		// After this, dispatchDraw skips drawing because the position is SELECTION_NONE; the old
		// mSelectedChild stays referenced until the next selection.
		mSelectedPosition = SELECTION_NONE;
		mAdapter = adapter;

		requestLayout();
	}

	public final BaseAdapter getAdapter()
	{
		return mAdapter;
	}

	public final void setSelectedPosition(int position)
	{
		// Out-of-range positions are ignored without any listener call.
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount())
			return;

		mSelectedPosition = position;
		if (isListenerPresent())
			mOnItemSelectedListener.onItemSelected(this, mSelectedPosition);

		// getView gets a null convertView and parent, so each selection builds a new view.
		mSelectedChild = mAdapter.getView(mSelectedPosition, null, null);

		requestLayout();
		postInvalidate();
	}

	public final int getSelectedPosition()
	{
		return mSelectedPosition;
	}

	public final void setOnItemSelectedListener(OnItemSelectedListener l)
	{
		mOnItemSelectedListener = l;
	}

	public final void setCalculatePaddingForChild(boolean value)
	{
		mCalculatePaddingForChild = value;
		requestLayout();
	}

	private final boolean isListenerPresent()
	{
		return mOnItemSelectedListener != null;
	}

	/**
	 * In AT_MOST mode, the size is padding plus the child's measured size; in other modes, the
	 * spec size is used as is. For example, AT_MOST height with paddings 8 and 8 and a 40 px child
	 * gives 56; with no child it gives 16 + 32 = 48. The result is then raised to at least 24.
	 */
	@Override
	public void onMeasure(int wspec, int hspec)
	{
		int width = MeasureSpec.getSize(wspec);
		int height = MeasureSpec.getSize(hspec);
		int wmode = MeasureSpec.getMode(wspec);
		int hmode = MeasureSpec.getMode(hspec);

		int measured_width = getPaddingLeft() + getPaddingRight();
		int measured_height = getPaddingTop() + getPaddingBottom();

		// The child specs keep the parent's modes. With the padding flag, a width of 300 and
		// paddings of 10 and 10 give the child 280.
		int child_wspec = MeasureSpec.makeMeasureSpec(width - (mCalculatePaddingForChild ? measured_width : 0), wmode);
		int child_hspec = MeasureSpec.makeMeasureSpec(height - (mCalculatePaddingForChild ? measured_height : 0), hmode); 
		View child = getMeasuredChild(child_wspec, child_hspec);
		boolean child_present = child != null;

		if (wmode == MeasureSpec.AT_MOST)
		{
			if (child_present)
				measured_width += child.getMeasuredWidth();
		} else
			measured_width = width;

		if (hmode == MeasureSpec.AT_MOST)
		{
			if (child_present)
				measured_height += child.getMeasuredHeight();
			else
				measured_height += 32;
		} else
			measured_height = height;

		// Height never goes below 24 px.
		measured_height = measured_height < 24 ? 24 : measured_height;  
		setMeasuredDimension(measured_width, measured_height);
	}

	/**
	 * Builds a throwaway adapter view to report the child's size, and measures mSelectedChild with
	 * the same specs so it has measured dimensions for layout and drawing; returns null when
	 * nothing is selected.
	 */
	private final View getMeasuredChild(int wspec, int hspec)
	{
		View child; 
		if (mSelectedPosition == SELECTION_NONE)
			child = null;
		else
		{
			child = mAdapter.getView(mSelectedPosition, null, null);
			if (child == null)
			{
				child = null;
			}
			else
			{
				child.measure(wspec, hspec);
				if(mSelectedChild != null)
				{
					mSelectedChild.measure(wspec, hspec);
				}
			}
		}
		
		return child;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		int width = r - l, height = b - t;
		if(mSelectedChild != null)
		{
			if (mCalculatePaddingForChild)
				mSelectedChild.layout(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
			else
				mSelectedChild.layout(0, 0, width, height);
		}
	}

	@Override
	public void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// Nothing is drawn for no selection, no or empty adapter, or no built child.
		if (mSelectedPosition == SELECTION_NONE || mAdapter == null || mAdapter.getCount() == 0 || mSelectedChild == null)
			return;
		
		canvas.save();
		// Centres the child vertically in the padded area: a height of 60 with paddings of 10 and
		// 10 and a 30 px child gives 40/2 - 15 = 5, so the canvas moves down 10 + 5 = 15;
		// horizontal placement uses the child's left from onLayout.
		int child_top = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 - mSelectedChild.getMeasuredHeight() / 2; 
		canvas.translate(mSelectedChild.getLeft(), getPaddingTop() + child_top);

		mSelectedChild.draw(canvas);
		canvas.restore();
	}

	/**
	 * Adds the selected index to the superclass state; writeToParcel and the Parcel constructor
	 * must write and read fields in the same order.
	 */
	public static class SavedState extends BaseSavedState
	{
		private int mSelectedPosition;

		SavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(mSelectedPosition);
		}

		@Override
		public String toString()
		{
			return super.toString();
		}

		private SavedState(Parcel in)
		{
			super(in);
			mSelectedPosition = in.readInt();
		}

		public static final Parcelable.Creator<SavedState> CREATOR
		= new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		SavedState saved_state = new SavedState(super.onSaveInstanceState());
		saved_state.mSelectedPosition = mSelectedPosition;
		return saved_state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable bundle)
	{
		// The cast expects state made by onSaveInstanceState; the position is set directly, so the
		// listener is not notified.
		SavedState saved_state = (SavedState) bundle;
		super.onRestoreInstanceState(saved_state.getSuperState());
		mSelectedPosition = saved_state.mSelectedPosition;
	}

}
