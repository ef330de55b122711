/*
 * Shows the online audio category screen: a grid of recommended categories fetched with
 * CommonRequest.getRecommendCategory, five fixed shortcut images, a battery icon and a marker for
 * whether network music is playing. onResume either rebuilds the grid from the cached humanRecList
 * or calls loadData. loadData guards against repeat requests with mLoading, checks connectivity
 * and shows a progress dialog until the reply arrives. Tapping a grid cell or a shortcut replaces
 * content_frame with an FMClassifySecondFragment for that category and adds the change to the back
 * stack. The battery level and play state are read from MainActivity, which holds the battery
 * listener set here.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.adapter.CloundPlayAdapter;
import com.qh.bluetoothbox.view.MusicRView;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.category.HumanRecommendCategory;
import com.ximalaya.ting.android.opensdk.model.category.HumanRecommendCategoryList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CloundPlayFragment extends Fragment implements View.OnClickListener {
    private CloundPlayAdapter adapter;
    private GridView gridView;
    //加载在线数据的动画
    private ProgressDialog progressDialog;
    //加载网络数据
    private HumanRecommendCategoryList humanRecList;
    private ImageView oneImage;
    private ImageView twoImage;
    private ImageView threeImage;
    private ImageView fourImage;
    private ImageView fiveImage;
    /**
     * Blocks a second request while one is running. It is cleared when the reply or an error
     * arrives and in onDestroyView.
     * After a successful load, humanRecList keeps loadData from being called again.
     */
    private boolean mLoading = false;
    //在线音乐标志
    private MusicRView fmPlayFlag;
    //true:正在播放音乐 false:没有播放
    private boolean isPlayFM;
    private ImageView mBatteryImageView;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.oldfragment_fm_classify, container, false);
        mainActivity = (MainActivity) getActivity();
        fmPlayFlag = (MusicRView) view.findViewById(R.id.fm_play_flag);
        fmPlayFlag.setOnClickListener(this);
        gridView = (GridView) view.findViewById(R.id.fm_classify_gridView);

        oneImage = (ImageView) view.findViewById(R.id.fm_one_image);
        oneImage.setOnClickListener(this);
        twoImage = (ImageView) view.findViewById(R.id.fm_two_image);
        twoImage.setOnClickListener(this);
        threeImage = (ImageView) view.findViewById(R.id.fm_three_image);
        threeImage.setOnClickListener(this);
        fourImage = (ImageView) view.findViewById(R.id.fm_four_image);
        fourImage.setOnClickListener(this);
        fiveImage = (ImageView) view.findViewById(R.id.fm_five_image);
        fiveImage.setOnClickListener(this);

        view.findViewById(R.id.im_back).setOnClickListener(this);
        mBatteryImageView = (ImageView) view.findViewById(R.id.battery);
        // Starts from the level MainActivity last stored, then follows updates through the
        // listener, which onDestroyView removes.
        mBatteryImageView.setImageLevel(mainActivity.batteryLevel);
        mainActivity.setOnbatteryChangeListener(new MainActivity.batteryChangeListener() {
            @Override
            public void batteryChangle(int battery) {
                mBatteryImageView.setImageLevel(battery);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FMClassifySecondFragment fragment = new FMClassifySecondFragment();
                // Positions map directly onto humanRecList's categories, because the grid only
                // gets an adapter built from that list. Unlike the shortcut images, this path does
                // not set mainActivity.fmChannelName.
                fragment.setCategory_id(humanRecList.getCategories().get(position).getCategoryId(),
                        humanRecList.getCategories().get(position).getCategoryName());
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).
                        commitAllowingStateLoss();
            }
        });
        // The play marker reflects inNetMusic at the moment the view is built.
        if (mainActivity.inNetMusic) {
            fmPlayFlag.setStart();
        } else {
            fmPlayFlag.setStop();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each shortcut passes a fixed category id and display name to the new fragment and stores
        // the same name in mainActivity.fmChannelName before replacing content_frame.
        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved.
        FMClassifySecondFragment secondFragment = new FMClassifySecondFragment();
        switch (v.getId()) {
            case R.id.im_back:
                getFragmentManager().popBackStack();
                break;
            // Returns to the playing screen only if isPlayFM is set. onResume copies it from
            // mainActivity.inNetMusic, and it is not updated while this screen stays resumed.
            case R.id.fm_play_flag:
                //回到播放界面
                if (isPlayFM) {
                    mainActivity.showFMPlayFragment();
                }
                break;
            case R.id.fm_one_image:
                secondFragment.setCategory_id(3, "有声书");
                mainActivity.fmChannelName = "有声书";
                getFragmentManager().beginTransaction().replace(R.id.content_frame, secondFragment).addToBackStack(null).
                        commitAllowingStateLoss();
                break;
            case R.id.fm_two_image:
                secondFragment.setCategory_id(2, "音乐");
                mainActivity.fmChannelName = "音乐";
                getFragmentManager().beginTransaction().replace(R.id.content_frame, secondFragment).addToBackStack(null).
                        commitAllowingStateLoss();
                break;
            case R.id.fm_three_image:
                secondFragment.setCategory_id(4, "综艺节目");
                mainActivity.fmChannelName = "综艺节目";
                getFragmentManager().beginTransaction().replace(R.id.content_frame, secondFragment).addToBackStack(null).
                        commitAllowingStateLoss();
                break;
            case R.id.fm_four_image:
                secondFragment.setCategory_id(12, "相声书评");
                mainActivity.fmChannelName = "相声书评";
                getFragmentManager().beginTransaction().replace(R.id.content_frame, secondFragment).addToBackStack(null).
                        commitAllowingStateLoss();
                break;
            case R.id.fm_five_image:
                secondFragment.setCategory_id(6, "儿童");
                mainActivity.fmChannelName = "儿童";
                getFragmentManager().beginTransaction().replace(R.id.content_frame, secondFragment).addToBackStack(null).
                        commitAllowingStateLoss();
                break;
        }

    }


    /**
     * Builds the progress dialog once and reuses it for later loads. Because it is cancelable,
     * back can close it while the request keeps running, and mLoading stays true until the reply
     * arrives.
     */
    private void showDialogMothed() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setMessage(mainActivity.getResources().getString(R.string.card_music_loading));
            progressDialog.setCancelable(true); // 设置返回键和后退键可用
        }
        progressDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the loading dialog so it does not stay over the next screen, since the dialog
        // belongs to the activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        mLoading = false;
        // The activity holds one battery listener; the next screen sets its own after this view
        // is gone, so this clears only this screen's.
        mainActivity.setOnbatteryChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        //查看是否正在播放音乐
        isPlayFM = mainActivity.inNetMusic;
        // With a cached list, a new adapter is set on the rebuilt grid without a request.
        // Otherwise loadData runs, so each resume tries again until a non-empty reply has been
        // stored.
        if (humanRecList != null) {
            ArrayList<HumanRecommendCategory> list = (ArrayList<HumanRecommendCategory>) humanRecList.getCategories();
            adapter = new CloundPlayAdapter(mainActivity,list);
            gridView.setAdapter(adapter);
        } else {
            loadData();
        }
    }

    /**
     * Returns at once while a request is in flight. Without a connected network it only shows a
     * toast and leaves mLoading false, so a later resume can try again. Otherwise it shows the
     * progress dialog, sets mLoading and sends the request with an empty parameter map; both
     * callbacks clear mLoading and close the dialog.
     */
    private void loadData() {
        if (mLoading) {
            return;
        }
        if (!isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, R.string.load_error, Toast.LENGTH_LONG).show();
            return;
        }
        showDialogMothed();
        mLoading = true;
        Map<String, String> param = new HashMap<String, String>();
        CommonRequest.getRecommendCategory(param,
                new IDataCallBack<HumanRecommendCategoryList>() {
                    @Override
                    public void onSuccess(HumanRecommendCategoryList object) {
                        mLoading = false;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A null or empty reply is ignored and humanRecList stays null, so the next
                        // resume asks again.
                        if (object != null && object.getCategories() != null && object.getCategories().size() != 0) {
                            humanRecList = object;
                            ArrayList<HumanRecommendCategory> arrayList
                                    = (ArrayList<HumanRecommendCategory>) humanRecList.getCategories();
                            adapter = new CloundPlayAdapter(mainActivity,arrayList);
                            gridView.setAdapter(adapter);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        mLoading = false;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // After an error humanRecList stays null, so the next onResume sends the
                        // request again.
                        Toast.makeText(mainActivity, R.string.load_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns true as soon as any network listed by getAllNetworkInfo is in the CONNECTED state. A
     * missing connectivity service or a null or empty array gives false.
     */
    private boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    // 判断当前网络状态是否为连接状态
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
