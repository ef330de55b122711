/*
 * Lists the tracks of one album, requested in ascending order page by page through
 * CommonRequest.getTracks and kept in mTrackHotList, which the list's adapter wraps. init must set
 * the album id and a non-empty tag before the view is created, or each fetch only shows the
 * load-error toast. Fetching runs at creation, when a scroll stops near the bottom while pages
 * remain, and from page one after a pull to refresh. Tapping a track records its position and
 * album on MainActivity, starts playback of the loaded tracks from there and opens the
 * FMCloassifyFourFragment it stores on the activity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.qh.bluetoothbox.MainActivity;
import com.qh.bluetoothbox.R;
import com.qh.bluetoothbox.adapter.FMClassifyThreeListAdapter;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.HashMap;
import java.util.Map;

public class FMClassifyThreeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private MainActivity mainActivity;
    private ListView listView;
    private TrackList mTrackHotList = null;
    private FMClassifyThreeListAdapter adapter;
    /**
     * -1 means no album was given; like an empty tag, it makes fectData refuse to send a request.
     */
    private long Album_id = -1;
    private String tag = "";
    /**
     * Next page to request; not raised for an empty or failed reply, so that same page is asked
     * for again on the next trigger.
     */
    private int mPageId = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView mBatteryImageView;
    public FMClassifyThreeFragment() {
        // Required empty public constructor
    }

    /**
     * Call before the view is created; both values are checked by every fetch.
     */
    public void init(long Album_id, String tag) {
        this.Album_id = Album_id;
        this.tag = tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fm_classify_three, container, false);
        mainActivity = (MainActivity) getActivity();
        // MainActivity.mXimaplay_id is shared state: it is restored from mXimaplayed_id only when
        // this album is the one last played from here, and set to -1 for any other album.
        if(mainActivity.mXimasecplay_id != Album_id){
            MainActivity.mXimaplay_id = -1;
        }else{
            MainActivity.mXimaplay_id = mainActivity.mXimaplayed_id;
        }
        listView = (ListView) view.findViewById(R.id.fm_three_listView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_three_classify);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.toolbar_layout_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        // A list loaded before the fragment went onto the back stack is shown again with a new
        // adapter instead of being fetched.
        if (mTrackHotList == null) {
            fectData();
        } else {
            adapter = new FMClassifyThreeListAdapter(mainActivity, mTrackHotList);
            listView.setAdapter(adapter);
        }
        view.findViewById(R.id.fm_back_Button_Image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
                // A refresh clears the list until its page arrives; a row still shown then plays
                // nothing.
                if (mTrackHotList == null) {
                    return;
                }
                // A new fragment is stored on the activity on each tap and given the same track
                // list and position that playback starts from.
                mainActivity.fmCloassifyFourFragment = new FMCloassifyFourFragment();
                MainActivity.mXimaplay_id = i;
                mainActivity.mXimasecplay_id = Album_id;
                mainActivity.fmCloassifyFourFragment.setAlbum_id(mTrackHotList.getTracks(), i);
                mainActivity.mPlayerManager.playList(mTrackHotList.getTracks(), i);
                // commitAllowingStateLoss lets the switch happen even after the activity has saved
                // its state, though this transaction may then not be restored.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, mainActivity.fmCloassifyFourFragment).addToBackStack(null).commitAllowingStateLoss();
                // adapter is assigned wherever mTrackHotList is, so the null check above also
                // keeps this call from reaching a null adapter; it makes the list redraw its rows.
                adapter.notifyDataSetChanged();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_IDLE) {
                    // The trigger index sits five before the end, e.g. 20 rows need the last
                    // visible position above 15; with five or fewer rows it equals the last index,
                    // so no further page is requested.
                    int totalItemCount = absListView.getCount();
                    int getVisibleItemCount = 0;
                    if ((totalItemCount - 5) > 0) {
                        getVisibleItemCount = totalItemCount - 5;
                    } else {
                        getVisibleItemCount = totalItemCount - 1;
                    }
                    //滑动到接近底部且还有下一页时加载更多
                    if (absListView.getLastVisiblePosition() > getVisibleItemCount && (mTrackHotList == null
                            || mPageId <= mTrackHotList.getTotalPage())) {
                        // Once mPageId passes the total page count, for example 4 after the last
                        // of 3 pages, the check fails and paging stops.
                        fectData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        mBatteryImageView = (ImageView) view.findViewById(R.id.battery);
        mBatteryImageView.setImageLevel(mainActivity.batteryLevel);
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
        // Clearing list and adapter makes the next reply start a new list with a fresh adapter, so
        // page one replaces the old tracks rather than being appended.
        mPageId = 1;
        mTrackHotList = null;
        adapter = null;
        fectData();
    }

    private ProgressDialog progressDialog;

    private void showDialogMothed() {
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
        // Closed here so a dialog still showing does not outlive the fragment's view.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void fectData() {
        // Both an unset album and an empty tag block the request.
        if (Album_id == -1 || tag.equals("")) {

            Toast.makeText(mainActivity, R.string.load_error, Toast.LENGTH_SHORT).show();
        } else {
            showDialogMothed();
            Map<String, String> map = new HashMap<String, String>();
            map.put("album_id", "" + Album_id);
            // Ascending order lets appended pages continue the album in sequence, so list
            // positions match the index passed to playList.
            map.put("sort", "asc");
            map.put("page", "" + mPageId);
            CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
                @Override
                public void onSuccess(TrackList object) {
                    // Dialog and spinner are cleared before the checks, so a null or empty reply
                    // still ends the loading state.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    if (object != null && object.getTracks() != null) {
                        if (object.getTracks().size() == 0) {
                            // An empty page returns before mPageId is raised, leaving both the
                            // list and the page number unchanged.
                            return;
                        }
                        mPageId++;
                        if (mTrackHotList == null) {
                            mTrackHotList = object;
                        } else {
                            // Further pages are appended to the list the adapter already wraps, so
                            // notifying it below shows them.
                            mTrackHotList.getTracks().addAll(object.getTracks());
                        }
                        if (adapter == null) {
                            adapter = new FMClassifyThreeListAdapter(mainActivity, mTrackHotList);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(mainActivity, R.string.load_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
