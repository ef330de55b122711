/*
 * Sends light colours to the connected Bluetooth box and shows the box's battery level. A colour
 * wheel and seven preset buttons pick a colour, keep its red, green and blue parts in fields, and
 * send them packed into one value under the same custom-command key. The switch, control and auto
 * buttons send the stored colour again, or zero. Every send is skipped when the activity has no
 * Bluetooth manager. The battery icon starts from the activity's level and follows its battery
 * listener until the view is destroyed.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManager;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.view.ColorPicker;

public class LightFragment extends Fragment implements View.OnClickListener {

	private TextView mSiwthBn;
	private MainActivity mainActivity;
	private ColorPicker mColorPick;
	private ImageView mBatteryImageView;
	/**
	 * These hold the last colour picked by the wheel or a preset; all three start at 0, and the
	 * switch, control and auto buttons send them again.
	 */
	private int color_R;
	private int color_G;
	private int color_B;
	/**
	 * When this is true the switch button sends 0, when false it sends the stored colour, and each
	 * tap flips it.
	 */
	private boolean isLight = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_colorfragment, container, false);
		mainActivity = (MainActivity) getActivity();
		init(v);
		mainActivity
				.setOnbatteryChangeListener(new MainActivity.batteryChangeListener() {

					@Override
					public void batteryChangle(int battery) {
						mBatteryImageView.setImageLevel(battery);
					}
				});
		mColorPick.setOnRoundnessWheelColorChangerListener(new ColorPicker.RoundnessWheelColorChangerListener() {
					@Override
					public void onWheelColorChangle(int color, float pro,
							 boolean isCrile) {
						// pro and isCrile are ignored; only the colour is stored and sent.
						if (MainActivity.mBluzManager != null) {

							color_R = Color.red(color);
							color_G = Color.green(color);
							color_B = Color.blue(color);
							int light_Type = 80;
							// Red goes into bits 16 to 23, blue into bits 8 to 15 and green into
							// bits 0 to 7, so R 10, G 20, B 30 gives 655360 + 7680 + 20 = 663060.
							int value = (color_R << 16) + (color_B << 8)
									+ color_G;
							int key = BluzManager.buildKey(4, 131);
							MainActivity.mBluzManager.sendCustomCommand(key,
									value, light_Type, new byte[] {});
						}
					}
				});
		return v;
	}

	private void init(View v) {
		View mImageView = v.findViewById(R.id.im_back);
		mImageView.setOnClickListener(this);

		mSiwthBn = (TextView) v.findViewById(R.id.bn_open);
		mSiwthBn.setOnClickListener(this);

		View bn_contral = v.findViewById(R.id.bn_contrel);
		bn_contral.setOnClickListener(this);

		View bn_atu = v.findViewById(R.id.bn_auto);
		bn_atu.setOnClickListener(this);

		v.findViewById(R.id.color_1).setOnClickListener(this);
		v.findViewById(R.id.color_2).setOnClickListener(this);
		v.findViewById(R.id.color_3).setOnClickListener(this);
		v.findViewById(R.id.color_4).setOnClickListener(this);
		v.findViewById(R.id.color_5).setOnClickListener(this);
		v.findViewById(R.id.color_6).setOnClickListener(this);
		v.findViewById(R.id.color_7).setOnClickListener(this);
		mBatteryImageView = (ImageView) v.findViewById(R.id.battery);
		// The battery drawable starts at the activity's current level, and later changes arrive
		// through the listener set in onCreateView.
		mBatteryImageView.getDrawable().setLevel(mainActivity.batteryLevel);
		mColorPick = (ColorPicker) v.findViewById(R.id.color_whele);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_back:
			// popBackStack only queues a pop, so the count read on each pass stays at its starting
			// value and one pop is queued per entry, which empties the stack.
			if (getFragmentManager().getBackStackEntryCount() != 0) {
				for (int i = 0; i < getFragmentManager()
						.getBackStackEntryCount(); i++) {
					getFragmentManager().popBackStack();
				}
			}
			break;
		case R.id.color_1:
			sendButtonColor(Color.RED);
			break;
		case R.id.color_2:
			sendButtonColor(getResources().getColor(R.color.orange));
			break;
		case R.id.color_3:
			sendButtonColor(getResources().getColor(R.color.yellow));
			break;
		case R.id.color_4:
			sendButtonColor(getResources().getColor(R.color.gree));
			break;
		case R.id.color_5:
			sendButtonColor(getResources().getColor(R.color.cyan));
			break;
		case R.id.color_6:
			sendButtonColor(getResources().getColor(R.color.blue));
			break;
		case R.id.color_7:
			sendButtonColor(getResources().getColor(R.color.purper));
			break;
		case R.id.bn_open:
			if (MainActivity.mBluzManager != null) {
				if (isLight) {
					int light_Type = 80;
					int value = 0;
					int key = BluzManager.buildKey(4, 131);
					MainActivity.mBluzManager.sendCustomCommand(key, value,
							light_Type, new byte[] {});
					mSiwthBn.setText(getResources()
							.getString(R.string.light_on));
				} else {
					int light_Type = 80;
					// Turning the light back on sends the last stored colour, which is 0 if
					// nothing has been picked yet.
					int value = (color_R << 16) + (color_B << 8) + color_G;
					int key = BluzManager.buildKey(4, 131);
					MainActivity.mBluzManager.sendCustomCommand(key, value,
							light_Type, new byte[] {});
					mSiwthBn.setText(getResources()
							.getString(R.string.light_off));
				}
				isLight = !isLight;
			}
			break;
		case R.id.bn_contrel:
			if (MainActivity.mBluzManager != null) {
				int light_Type = 80;
				int value = (color_R << 16) + (color_B << 8) + color_G;
				int key = BluzManager.buildKey(4, 131);
				MainActivity.mBluzManager.sendCustomCommand(key, value,
						light_Type, new byte[] {});
			}
			break;
		case R.id.bn_auto:
			if (MainActivity.mBluzManager != null) {
				// Auto differs from control only in its type, 81 instead of 80; both send the
				// stored colour.
				int light_Type = 81;
				int value = (color_R << 16) + (color_B << 8) + color_G;
				int key = BluzManager.buildKey(4, 131);
				MainActivity.mBluzManager.sendCustomCommand(key, value,
						light_Type, new byte[] {});
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The preset's parts are stored first so the switch, control and auto buttons can send it
	 * again; nothing is stored when no manager is connected.
	 */
	private void sendButtonColor(int color) {
		if (MainActivity.mBluzManager != null) {
			color_R = Color.red(color);
			color_G = Color.green(color);
			color_B = Color.blue(color);
			int value = (color_R << 16) + (color_B << 8) + color_G;
			int light_Type = 80;
			int key = BluzManager.buildKey(4, 131);
			MainActivity.mBluzManager.sendCustomCommand(key, value, light_Type,
					new byte[] {});
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The activity holds one battery listener; the next screen sets its own after this view
		// is gone, so this clears only this screen's.
		mainActivity.setOnbatteryChangeListener(null);
	}
}
