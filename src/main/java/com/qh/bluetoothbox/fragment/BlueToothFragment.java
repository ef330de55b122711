/*
 * Lists nearby Bluetooth devices found through the IBluzDevice connector held by MainActivity. The
 * user connects by tapping a row and disconnects by long-pressing the connected row. refresh turns
 * Bluetooth on, directly or through the system enable request, then calls startDiscovery, which
 * resets the per-run state before the connector searches. The connector reports back through
 * mOnDiscoveryListener, whose callbacks add or update BlueDeviceSate entries in ListBluetooth and
 * redraw listAdapter; entries are matched by device address through findEntry. Failed connections
 * are retried through the connector up to MAX_RETRY_TIMES before a toast appears, and the dialogs
 * kept in fields are dismissed in onPause.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actions.ibluz.factory.IBluzDevice;
import com.qh.bluetoothbox.BlueDeviceSate;
import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.adapter.BlueListAdapter;
import com.qh.bluetoothbox.view.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class BlueToothFragment extends Fragment implements View.OnClickListener {
    /**
     * Rows shown by listAdapter; each change made to it in this class is followed by
     * notifyDataSetChanged so the ListView redraws.
     */
    private List<BlueDeviceSate> ListBluetooth = new ArrayList<BlueDeviceSate>();
    private final static int REQUEST_BLUETOOTH_ON = 100;
    public BlueListAdapter listAdapter = null;
    private ListView bluetoothListView;
    private List<String> connectionAddress = new ArrayList<String>();
    private ProgressBar bar;
    private AlertDialog exitAlertDialog = null;
    private AlertDialog noAlertDialog = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set after the first refused enable request; a second refusal then finishes the activity
     * instead of showing the warning again.
     */
    private boolean isSecond = false;
    private IBluzDevice mBluzConnector;
    /**
     * Retries used for the current connection attempt; reset to 0 by startDiscovery and when retry
     * runs out.
     */
    private int mConnectRetryTimes;
    private static final int MAX_RETRY_TIMES = 5;
    /**
     * False until the first onFound of a discovery run; while false, initEntry clears the list, so
     * the onDiscoveryStarted call that follows startDiscovery does not wipe devices already found
     * in this run.
     */
    private boolean mDiscoveryStarted;
    private Context mContext;

    // 开启蓝牙设置对话框
    private AlertDialog mAlertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth, container, false);

        // checkBluetooth runs before the list and connector are set up; with no adapter it only
        // shows a dialog, and the rest of the view is still built.
        mContext = getActivity();
        checkBluetooth();

        // 刷新按钮
        refreshButton = (ImageView) view.findViewById(R.id.fragment_refresh_bluetooth);
        refreshButton.setOnClickListener(this);

        bluetoothListView = (ListView) view.findViewById(R.id.fragment_bluetooth_list);
        listAdapter = new BlueListAdapter(getActivity(), ListBluetooth, connectionAddress);
        bluetoothListView.setAdapter(listAdapter);
        bluetoothListView.setOnItemClickListener(ItemListener);
        bluetoothListView.setOnItemLongClickListener(mOnItemLongClickListener);
        bar = (ProgressBar) view.findViewById(R.id.bluetooth_searchProgressBar);

        MainActivity mMainActivity = (MainActivity) getActivity();
        mBluzConnector = mMainActivity.getBluzConnector();
        // The adapter must exist before the listener is attached, because the listener callbacks
        // call listAdapter.notifyDataSetChanged.
        mBluzConnector.setOnDiscoveryListener(mOnDiscoveryListener);

        // 返回按钮
        view.findViewById(R.id.im_back).setOnClickListener(this);
        return view;
    }

    /**
     * With no Bluetooth adapter on the device, shows an error dialog whose OK sends the user to
     * the home screen and finishes MainActivity.
     */
    private void checkBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            exitAlertDialog = new AlertDialog(getActivity()).builder().setTitle(getString(R.string.error_text))
                    .setMsg(getString(R.string.conot_bluetooth))
                    .setPositiveButton(getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            startActivity(intent);
                            MainActivity mMainActivity = (MainActivity) getActivity();
                            mMainActivity.finish();
                        }
                    });
            exitAlertDialog.show();
        }
    }

    private IBluzDevice.OnDiscoveryListener mOnDiscoveryListener = new IBluzDevice.OnDiscoveryListener() {

        @Override
        public void onDiscoveryStarted() {
            // Calls initEntry, which clears the list unless a device was already found in this
            // run, then re-adds the connector's connected device.
            bar.setVisibility(View.VISIBLE);
            initEntry();
        }

        @Override
        public void onFound(BluetoothDevice device) {
            // Adds a device only if no entry with the same address exists and the device reports a
            // name; unnamed devices are skipped. A new row starts in state 3, the same default
            // that initEntry uses.
            if (device != null) {
                BlueDeviceSate entry = findEntry(device);
                // 去重
                if (entry == null && device.getName() != null) {
                    ListBluetooth.add(new BlueDeviceSate(device, 3, getActivity()));
                    listAdapter.notifyDataSetChanged();
                }
            }
            // Set even for a null device, so initEntry stops clearing the list for the rest of
            // this run.
            mDiscoveryStarted = true;
        }

        @Override
        public void onDiscoveryFinished() {
            Toast.makeText(getActivity(), R.string.finish, Toast.LENGTH_SHORT).show();
            bar.setVisibility(View.GONE);
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int connectionState) {
            if (device != null) {
                // A device not yet listed is added with the raw state it reported; that state is
                // remapped below before being stored.
                BlueDeviceSate entry = findEntry(device);
                if (entry == null) {
                    entry = new BlueDeviceSate(device, connectionState, getActivity());
                    ListBluetooth.add(entry);
                }
                // States 4 and 14 are not stored as reported: 4 is shown as 3 and 14 as 1, and
                // each one triggers a retry. Both codes share one retry count. Only when retry
                // returns false, on the sixth failure in a row, does the user see a toast, and for
                // 4 also the settings prompt.
                if (connectionState == 4) {
                    connectionState = 3;
                    if (!retry(device)) {
                        Toast.makeText(mContext, R.string.connection_connect_fail, Toast.LENGTH_SHORT).show();
                        showSetting();
                    }
                } else if (connectionState == 14) {
                    // 数据连接失败时自动重试
                    connectionState = 1;
                    if (!retry(device)) {
                        Toast.makeText(mContext, R.string.connection_connect_data_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                entry.setState(connectionState);
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Returns the first entry whose device address string equals the given device's address, or
     * null. This comparison is what keeps onFound, onConnectionStateChanged and initEntry from
     * adding a second row for one device.
     */
    private synchronized BlueDeviceSate findEntry(BluetoothDevice device) {
        BlueDeviceSate deviceEntry = null;
        for (BlueDeviceSate entry : ListBluetooth) {
            if (entry.getDevice().getAddress().equals(device.getAddress())) {
                deviceEntry = entry;
                break;
            }
        }
        return deviceEntry;
    }

    /**
     * Asks the connector to retry and counts the retry while fewer than MAX_RETRY_TIMES have been
     * made. Example: with the count at 4, a failure retries and raises the count to 5. The next
     * failure finds 5, resets the count to 0 and returns false, so the caller reports the failure;
     * a later failure then starts a fresh round of five.
     */
    private boolean retry(BluetoothDevice device) {
        boolean retried = false;
        if (mConnectRetryTimes < MAX_RETRY_TIMES) {
            mBluzConnector.retry(device);
            mConnectRetryTimes++;
            retried = true;
        } else {
            // 重置重试次数
            mConnectRetryTimes = 0;
        }
        return retried;
    }

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Only a row in state 11 offers the disconnect dialog; 11 is the default state
            // initEntry gives the connector's connected device. Returning true consumes the long
            // press, so no item click follows.
            if (ListBluetooth.get(position).getState() == 11) {
                //显示断开确认对话框
                showDisconncetDialog();
            }
            return true;
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener so connector callbacks stop touching this fragment's list, adapter
        // and progress bar once its view is gone.
        mBluzConnector.setOnDiscoveryListener(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each dialog is dismissed and its field nulled so it does not outlive the paused screen;
        // nulling noAlertDialog also lets the next onResume refresh.
        if (exitAlertDialog != null && exitAlertDialog.isShowing()) {
            exitAlertDialog.dissmiss();
            exitAlertDialog = null;
        }
        if (noAlertDialog != null && noAlertDialog.isShowing()) {
            noAlertDialog.dissmiss();
            noAlertDialog = null;
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dissmiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts discovery, except while the warning after a refused request to
        // enable Bluetooth waits for the user's choice. Passing false skips the refresh-interval
        // check.
        if (noAlertDialog == null || !noAlertDialog.isShowing()) {
            refresh(false);
        }
    }

    private ImageView refreshButton;
    private long refreshTime = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.fragment_refresh_bluetooth:
                refresh(true);
                break;
        }
    }

    /**
     * With Bluetooth on, always ends in startDiscovery. When reset is true and the list is empty,
     * presses are timed: a press more than 2 s after the last recorded one is recorded, and if it
     * came within 5 s the settings prompt also appears. Example: refreshTime starts at 0, so the
     * first press is recorded with no prompt; a press 3 s later is recorded and shows the prompt;
     * a press 1 s after that is neither recorded nor prompts.
     */
    public void refresh(boolean reset) {
        if (mBluzConnector.isEnabled()) {
            if (reset && ListBluetooth.size() == 0) {
                // 判断刷新时间间隔
                long interval = System.currentTimeMillis() - refreshTime;
                if (interval > 2000) {
                    refreshTime = System.currentTimeMillis();
                    if (interval < 5000) {
                        showSetting();
                    }
                }
            }
            startDiscovery();
        } else {
            // 特殊处理三星N9006
            if (Build.MODEL.contains("SM-N9006")) {
                mBluzConnector.enable();
                startDiscovery();
            } else {
                // 开启蓝牙
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under REQUEST_BLUETOOTH_ON.
                startActivityForResult(intent, REQUEST_BLUETOOTH_ON);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OK starts discovery. On the first refusal, a non-cancelable warning offers the system
        // Bluetooth settings or leaving to the home screen, and isSecond is set; a second refusal
        // finishes MainActivity directly.
        if (requestCode == REQUEST_BLUETOOTH_ON) {
            if (resultCode == Activity.RESULT_OK) {
                // 开始搜索
                startDiscovery();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (isSecond) {
                    MainActivity mMainActivity = (MainActivity) getActivity();
                    mMainActivity.finish();
                } else {
                    noAlertDialog = new AlertDialog(mContext).builder()
                            .setTitle(getString(R.string.error_text))
                            .setMsg(getString(R.string.blue_open_warning))
                            .setPositiveButton(getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(getString(R.string.cancel_text), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    startActivity(intent);
                                    MainActivity mMainActivity = (MainActivity) getActivity();
                                    mMainActivity.finish();
                                }
                            }).setCancelable(false);
                    noAlertDialog.show();
                    isSecond = true;
                }
            }
        }
    }

    /**
     * Resets the per-run state before the connector searches: setting mDiscoveryStarted to false
     * makes initEntry clear the list, and the retry count starts again from 0.
     */
    private void startDiscovery() {
        mDiscoveryStarted = false;
        mConnectRetryTimes = 0;
        initEntry();
        mBluzConnector.startDiscovery();
    }

    /**
     * Clears the list unless a device was already found this run. It then adds the device the
     * connector reports as connected or, failing that, its A2DP-connected device. The first gets
     * state 11 and the second state 1, unless a listed entry for that device already carries a
     * state. If neither device exists, nothing is added.
     */
    private void initEntry() {
        if (!mDiscoveryStarted) {
            ListBluetooth.clear();
        }
        int state = 3;
        BluetoothDevice device = mBluzConnector.getConnectedDevice();
        if (device != null) {
            state = getEntryState(device, 11);
        } else {
            device = mBluzConnector.getConnectedA2dpDevice();
            if (device != null) {
                state = getEntryState(device, 1);
            }
        }
        // Added only when no entry with the same address exists, so repeated calls in one run do
        // not duplicate the row.
        if (device != null && findEntry(device) == null) {
            ListBluetooth.add(new BlueDeviceSate(device, state, getActivity()));
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the state of the first entry whose device equals the given one, or defState if none
     * matches. It compares BluetoothDevice objects with equals, where findEntry compares address
     * strings.
     */
    private int getEntryState(BluetoothDevice device, int defState) {
        for (BlueDeviceSate entry : ListBluetooth) {
            if (entry.getDevice().equals(device)) {
                defState = entry.getState();
                break;
            }
        }
        return defState;
    }

    // 提示打开蓝牙设置的对话框
    private void showSetting() {
        // Stored in mAlertDialog so that onPause can dismiss it. The dialog is non-cancelable: OK
        // opens the system Bluetooth settings in a new task, and cancel adds no action of its own.
        mAlertDialog = new AlertDialog(mContext)
                .builder()
                .setTitle(getString(R.string.hint_text))
                .setMsg(getString(R.string.action_settings)).setCancelable(false)
                .setPositiveButton(getString(R.string.ok_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        mAlertDialog.show();
    }

    private void showDisconncetDialog() {
        // On confirm, disconnects the device the connector currently reports as connected, not a
        // device taken from the pressed row.
        new AlertDialog(mContext).builder().setTitle(getString(R.string.hint_text)).setMsg(getString(R.string.sure_text))
                .setPositiveButton(getString(R.string.OK), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBluzConnector.disconnect(mBluzConnector.getConnectedDevice());
                    }
                }).setNegativeButton(getString(R.string.cancel_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    private AdapterView.OnItemClickListener ItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Connects the device of the tapped row; the outcome comes back through
            // onConnectionStateChanged, which may retry it.
            mBluzConnector.connect(ListBluetooth.get(position).getDevice());
        }
    };
}
