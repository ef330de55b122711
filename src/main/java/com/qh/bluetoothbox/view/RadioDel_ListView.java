package com.qh.bluetoothbox.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qh.bluetoothbox.R;

/**
 * A ListView whose rows offer a delete button: a long press on a row shows the button in a popup
 * at the row's right end, and pressing it reports the row to the DelButtonClickListener. A tap
 * still selects the row through the usual OnItemClickListener.
 */
public class RadioDel_ListView extends ListView {

	private PopupWindow mPopupWindow;
	private View mPopupView;
	private DelButtonClickListener mListener;
	private int mCurrentPosition;

	public interface DelButtonClickListener {
		void clickHappend(int position);
	}

	public RadioDel_ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPopupView = LayoutInflater.from(context).inflate(
				R.layout.radio_delete_button, null);
		Button delButton = (Button) mPopupView.findViewById(R.id.delete_button);
		mPopupWindow = new PopupWindow(mPopupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the popup close it.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);

		delButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.clickHappend(mCurrentPosition);
				}
				mPopupWindow.dismiss();
			}
		});

		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				mCurrentPosition = position;
				mPopupView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				// Drops the popup onto the row itself, at its right end and centred vertically.
				mPopupWindow.showAsDropDown(view,
						view.getWidth() - mPopupView.getMeasuredWidth(),
						-(view.getHeight() + mPopupView.getMeasuredHeight()) / 2);
				return true;
			}
		});
	}

	public void setDelButtonClickListener(DelButtonClickListener listener) {
		mListener = listener;
	}

	public void dismissPopWindow() {
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
}
