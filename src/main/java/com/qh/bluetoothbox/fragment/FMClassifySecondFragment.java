/*
 * Shows the albums of one category in a grid, fetched page by page with CommonRequest.getAlbums
 * and kept in mAlbumList, which the grid's adapter wraps. setCategory_id has to be called before
 * the view is created. A fetch is sent at creation, again when a scroll stops near the bottom
 * while pages remain, and from page one after a pull to refresh. Each successful reply grows the
 * shared list and advances mPageId. Tapping an album opens a FMClassifyThreeFragment for it, and
 * the battery icon follows the level MainActivity reports.
 */
package com.qh.bluetoothbox.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.adapter.FMClassifySecondListAdapter;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FMClassifySecondFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private MainActivity mainActivity;
    private GridView gridView;
    /**
     * -1 means no category has been set; getFectData then shows the load-error toast and sends no
     * request.
     */
    private long category_id = -1;
    /**
     * Number of the next page to request, starting at 1; raised only after a successful reply, so
     * a failed page is asked for again on the next trigger.
     */
    private int mPageId = 1;
    /**
     * Holds every album loaded so far; null until the first reply, and set back to null by a
     * refresh.
     */
    private AlbumList mAlbumList = null;
    private FMClassifySecondListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;
    private ImageView mBatteryImageView;

    public FMClassifySecondFragment() {

    }

    /**
     * Must be called before the fragment's view is created, because onCreateView fetches straight
     * away when no albums are loaded yet.
     */
    public void setCategory_id(long category_id, String name) {
        this.category_id = category_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fm_classify_second, container, false);
        mainActivity = (MainActivity) getActivity();
        gridView = (GridView) view.findViewById(R.id.fm_second_classify_gridView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_second_classify);
        refreshLayout.setOnRefreshListener(this);
        view.findViewById(R.id.fm_back_Button_Image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FMClassifyThreeFragment threeFragment = new FMClassifyThreeFragment();
                // The album is read from the grid's adapter, which keeps the albums shown while a
                // refresh has cleared mAlbumList and its reply is pending or has failed.
                Album album = (Album) adapterView.getItemAtPosition(i);
                threeFragment.init(album.getId(), album.getAlbumTitle());
                // commitAllowingStateLoss lets the switch go through even after the activity has
                // saved its state, at the cost that this transaction may not be restored.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, threeFragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_IDLE) {
                    // The trigger index sits five before the end: with 20 items a fetch needs the
                    // last visible position above 15. With five or fewer items it is the last
                    // index itself, which the last visible position cannot exceed, so no further
                    // page is asked for.
                    int totalItemCount = absListView.getCount();
                    int getVisibleItemCount = 0;
                    if ((totalItemCount - 5) > 0) {
                        getVisibleItemCount = totalItemCount - 5;
                    } else {
                        getVisibleItemCount = totalItemCount - 1;
                    }
                    //滑动到接近底部且还有下一页时加载更多
                    if (absListView.getLastVisiblePosition() > getVisibleItemCount && (mAlbumList == null || mPageId <= mAlbumList.getTotalPage())) {
                        getFectData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        // Fields outlive the view when the fragment comes back from the back stack, so an already
        // loaded list is shown again with a new adapter instead of being requested.
        if (mAlbumList == null) {
            getFectData();
        } else {
            adapter = new FMClassifySecondListAdapter(mainActivity, (ArrayList<Album>) mAlbumList.getAlbums());
            gridView.setAdapter(adapter);
        }


        mBatteryImageView = (ImageView) view.findViewById(R.id.battery);
        mBatteryImageView.setImageLevel(mainActivity.batteryLevel);
        // The icon starts at the level MainActivity last recorded and then follows each change it
        // reports.
        mainActivity.setOnbatteryChangeListener(new MainActivity.batteryChangeListener() {
            @Override
            public void batteryChangle(int level) {
                mBatteryImageView.setImageLevel(level);
            }
        });
        return view;
    }

    @Override
    public void onRefresh() {
        // Clearing both list and adapter makes the next reply become the new list with a fresh
        // adapter, so page one replaces the old albums instead of being appended to them.
        mPageId = 1;
        mAlbumList = null;
        adapter = null;
        getFectData();
    }
    /**
     * The dialog is built once and reused by later fetches; being cancelable, it can be closed by
     * the user while the request goes on.
     */
    private void showDailodMothed() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setMessage(mainActivity.getResources().getString(R.string.card_music_loading));
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog left showing would outlive the fragment's view, so it is closed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void getFectData() {
        if (category_id == -1) {

            Toast.makeText(mainActivity, R.string.load_error, Toast.LENGTH_SHORT).show();
        } else {
            showDailodMothed();
            Map<String, String> map = new HashMap<String, String>();
            map.put("category_id", "" + category_id);
            map.put("page", "" + mPageId);
            map.put("count", "20");
            // Turned on here as well so scroll-driven loads show the spinner; both callbacks turn
            // it off again.
            refreshLayout.setRefreshing(true);
            CommonRequest.getAlbums(map, new IDataCallBack<AlbumList>() {
                @Override
                public void onSuccess(AlbumList object) {
                    if (mAlbumList == null) {
                        mAlbumList = object;
                    } else {
                        // Later pages are appended to the very list the adapter already wraps, so
                        // notifying the adapter below is enough to show them.
                        mAlbumList.getAlbums().addAll(object.getAlbums());
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    mPageId++;
                    if (adapter == null) {
                        adapter = new FMClassifySecondListAdapter(mainActivity, (ArrayList<Album>) mAlbumList.getAlbums());
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onError(int code, String message) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(mainActivity, R.string.load_error, Toast.LENGTH_SHORT).show();
                    refreshLayout.setRefreshing(false);
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
