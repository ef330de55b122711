/*
 * Shows the main menu as a ring of eight icons and, on a tap, switches the connected box's mode
 * through MainActivity.mBluzManager and opens the matching screen in the content frame. While
 * resumed, a worker thread polls the activity's checkOk flag once a second; when it turns true it
 * posts one message to a main-thread Handler, which then enables or disables the light and radio
 * icons from the machine type and noRadio. Screens are opened by replacing the content frame and
 * adding to the back stack, so back returns to the ring.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.view.RingView;

public class Mainframes extends Fragment {
    private RingView ringView;
    private MainActivity mainActivity;
    private RadioFragment radioFragment;
    /**
     * Written on the main thread by onPause and onResume and read by the polling thread; volatile
     * makes the change visible across threads.
     */
    volatile boolean isRunning;

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;

        // Each resume starts a new poller; it ends after onPause clears isRunning, checked after
        // each one-second sleep, or right after the first message it sends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The view update is handed to mhandler because this thread may not touch
                    // views.
                    if (mainActivity.checkOk) {
                        Message msg = mhandler.obtainMessage();
                        msg.what = 123;
                        mhandler.sendMessage(msg);
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Created with the fragment on the main thread, so handleMessage runs there and may change
     * ringView.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 123) {

                // The four branches cover every combination: light type without radio disables all
                // icons, neither condition enables all, light type alone blocks the light icon,
                // and missing radio alone blocks the radio icon.
                if (checkLightType() && mainActivity.noRadio == 0) {
                    ringView.disableAllClick();
                } else if (!checkLightType() && mainActivity.noRadio != 0) {
                    ringView.enableAllClick();
                } else if (checkLightType()) {//屏蔽灯图标
                    ringView.disableLightClick();
                } else if (mainActivity.noRadio == 0) {//屏蔽收音机图标
                    ringView.disableRadioClick();
                }
            }
        }
    };

    /**
     * True only for machine types 102, 103 and 104; for those the light icon is blocked and
     * position 2 opens nothing.
     */
    private boolean checkLightType() {
        if (mainActivity.machineType == 102 ||
                mainActivity.machineType == 103 ||
                mainActivity.machineType == 104) {
            return true;
        }
        return false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_main, container, false);
        ringView = (RingView) v.findViewById(R.id.menu_ring);
        mainActivity = (MainActivity) getActivity();
        // Ring positions map to screens: 0 Bluetooth, 1 card or USB music, 2 light, 3 AUX, 4 cloud
        // play, 5 alarm, 6 radio, 7 local music.
        ringView.setBitChangeListener(new RingView.BitmapOnClickListener() {
            public void onClick(int position) {
                switch (position) {
                    case 0:
                        getContentFragment(new BlueToothFragment());
                        break;
                    case 1:
                        if (MainActivity.mBluzManager == null)
                            Toast.makeText(mainActivity, R.string.no_link_error,
                                    Toast.LENGTH_SHORT).show();
                        else {
                            // With both card and USB present the user picks one in a dialog; with
                            // one present, a mode change is sent if the box is not in that mode
                            // yet, and the music screen opens here only when it already is.
                            if (mainActivity.hasCard && mainActivity.hasUsb) {
                                showChoiceDialog();
                            } else if (mainActivity.hasCard) {
                                if (mainActivity.currentMode != 1)
                                    MainActivity.mBluzManager.setMode(1);
                                else
                                    getContentFragment(new TFMusicFraegment());
                            } else if (mainActivity.hasUsb) {
                                if (mainActivity.currentMode != 2)
                                    MainActivity.mBluzManager.setMode(2);
                                else {
                                    getContentFragment(new UpanMusicFragment());
                                }
                            } else
                                Toast.makeText(mainActivity, R.string.nocard,
                                        Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        if (MainActivity.mBluzManager == null)
                            Toast.makeText(mainActivity, R.string.no_link_error, Toast.LENGTH_SHORT).show();
                        else if (!checkLightType()) {
                            getContentFragment(new LightFragment());
                        }
                        break;
                    case 3:
                        if (MainActivity.mBluzManager == null)
                            Toast.makeText(mainActivity, R.string.no_link_error,
                                    Toast.LENGTH_SHORT).show();
                        else {
                            if (mainActivity.currentMode == 3) {
                                getContentFragment(new AuxFragment());
                            } else {
                                // Unlike card and USB, AUX opens its screen in the same tap right
                                // after sending mode 3, but only when a line-in source is present.
                                if (mainActivity.hasLinein) {
                                    MainActivity.mBluzManager.setMode(3);
                                    getContentFragment(new AuxFragment());
                                } else
                                    Toast.makeText(mainActivity, R.string.please_line,
                                            Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 4:
                        // Cloud play opens even without a connection; mode 0 is sent only when a
                        // manager exists.
                        mainActivity.isCouldMusic = true;
                        if (MainActivity.mBluzManager != null)
                            MainActivity.mBluzManager.setMode(0);
                        getContentFragment(new CloundPlayFragment());
                        break;
                    case 5:
                        // If the box is not in mode 8 and no manager exists, the tap does nothing.
                        if (mainActivity.currentMode == 8) {
                            getContentFragment(new AlarmFragment());
                        } else {
                            if (MainActivity.mBluzManager != null) {
                                MainActivity.mBluzManager.setMode(8);
                                getContentFragment(new AlarmFragment());
                            }
                        }
                        break;
                    case 6:
                        if (MainActivity.mBluzManager == null)
                            Toast.makeText(mainActivity, R.string.no_link_error,
                                    Toast.LENGTH_SHORT).show();
                        else if (mainActivity.noRadio != 0) {
                            // Both branches open a new RadioFragment and call setPreperRadioMode
                            // on it right after queuing the transaction; only the mode change
                            // differs.
                            if (mainActivity.currentMode == 4) {
                                radioFragment = new RadioFragment();
                                getContentFragment(radioFragment);
                                radioFragment.setPreperRadioMode();
                            } else {
                                MainActivity.mBluzManager.setMode(4);
                                radioFragment = new RadioFragment();
                                getContentFragment(radioFragment);
                                radioFragment.setPreperRadioMode();
                            }
                        }
                        break;
                    case 7:
                        mainActivity.isCouldMusic = false;
                        // Local music opens in every case; mode 0 is sent only when the box is
                        // connected and not already in mode 0.
                        if (mainActivity.currentMode == 0) {
                            getContentFragment(new LocalMusicFragment());
                        } else {
                            if (MainActivity.mBluzManager == null) {
                                getContentFragment(new LocalMusicFragment());
                            } else {
                                MainActivity.mBluzManager.setMode(0);
                                getContentFragment(new LocalMusicFragment());
                            }
                        }
                        break;

                }
            }
        });
        return v;
    }

    /**
     * commitAllowingStateLoss lets the replace go through even after the activity saved its state,
     * at the cost of that transaction being lost if the state is later restored.
     */
    public void getContentFragment(Fragment goFragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, goFragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * The positive button stands for the card (mode 1, TFMusicFraegment) and the negative for USB
     * (mode 2, UpanMusicFragment); the dialog closes after either.
     */
    public void showChoiceDialog() {
        final Dialog dialog = new Dialog(mainActivity, R.style.dialog);
        dialog.setContentView(R.layout.dialog_disconnect_view);
        Button positive = (Button) dialog.findViewById(R.id.positiveButton);
        Button negative = (Button) dialog.findViewById(R.id.negativeButton);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the ring handler, a mode change is only sent here; the card screen opens
                // only when the box is already in mode 1.
                if (mainActivity.currentMode != 1)
                    MainActivity.mBluzManager.setMode(1);
                else
                    getContentFragment(new TFMusicFraegment());
                dialog.dismiss();
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainActivity.currentMode != 2)
                    MainActivity.mBluzManager.setMode(2);
                else {
                    getContentFragment(new UpanMusicFragment());
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
