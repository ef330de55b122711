/*
 * Wraps a plain Dialog in the R.style.dialog style whose content is the view_alertdialog layout,
 * keeping references to its title, message and two buttons. builder must run first, since it
 * inflates the layout and creates the dialog that every setter, show and dismiss then use; before
 * it those fields are null. Every setter returns the same instance so calls chain.
 */
package com.qh.bluetoothbox.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qh.bluetoothbox.R;

/**
 * A titled message dialog with up to two buttons, built in a chain:
 * new AlertDialog(context).builder().setTitle(..).setMsg(..).setPositiveButton(..).show().
 * A button runs its listener and then closes the dialog; a button never set stays hidden.
 */
public class AlertDialog {

	private Context context;
	private Dialog dialog;
	private TextView txt_title, txt_msg;
	private Button btn_neg, btn_pos;

	public AlertDialog(Context context) {
		this.context = context;
	}

	/**
	 * Each call inflates a fresh layout and replaces the dialog, so anything set before a second
	 * call is lost.
	 */
	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_alertdialog, null);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(view);
		return this;
	}

	public AlertDialog setTitle(String title) {
		txt_title.setText(title);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txt_msg.setText(msg);
		return this;
	}

	/**
	 * Passed straight to Dialog.setCancelable, which decides whether the back key closes the
	 * dialog.
	 */
	public AlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public AlertDialog setPositiveButton(String text,
			View.OnClickListener listener) {
		setButton(btn_pos, text, listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text,
			View.OnClickListener listener) {
		setButton(btn_neg, text, listener);
		return this;
	}

	/**
	 * Shared by both buttons: sets the label, makes the button visible and wraps the listener.
	 */
	private void setButton(Button button, String text,
			final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs first, so it still sees the dialog showing; the dialog closes
				// after it returns.
				listener.onClick(v);
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void dissmiss() {
		dialog.dismiss();
	}
}
