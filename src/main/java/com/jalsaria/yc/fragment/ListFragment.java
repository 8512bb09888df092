/*
 * Shows a paged, filterable list for the one Item passed in as an argument. On creation the item's
 * defaults seed the filter selection. onCreateView then either rebuilds the adapter from restored
 * state or starts a RefreshListTask, and either shows stored filter definitions or fetches them
 * with GetFilterDataTask. Each request's parameters come from getListParams, which merges default
 * and current selections and fills placeholders with city, location, distance and channel values.
 * A refresh replaces the list with the first page; LoadMoreTask appends the next page when
 * scrolling stops near the end, and mHasMore gates further loads.
 */
package com.jalsaria.yc.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsaria.network.api.ApiParams;
import com.jalsaria.sdk.Api;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.sdk.data.FilterData;
import com.jalsaria.sdk.data.Item;
import com.jalsaria.sdk.data.ItemList;
import com.jalsaria.tracking.TrackConfig;
import com.jalsaria.tracking.Tracker;
import com.jalsaria.yc.base.BaseFragment;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.widget.FilterBar;
import com.jalsaria.yuchang.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListFragment extends BaseFragment {
	/**
	 * Keys of the placeholder map built by getPreDefineParams; getListParams replaces a filter's
	 * extra value with the matching city, distance, channel or coordinate value when the value
	 * equals one of these strings.
	 */
	public final static String GENERIC_LIST_PARAM_CITY_ID = "PARAM_CITY_ID";
    public final static String GENERIC_LIST_PARAM_CITY_ENGLISHNAME = "PARAM_CITY_ENGLISHNAME";
    public final static String GENERIC_LIST_PARAM_DISTANCE = "PARAM_DISTANCE";
    public final static String GENERIC_LIST_PARAM_CHANNCEL = "PARAM_CHANNEL";

    public final static String GENERIC_LIST_PARAM_LAT = "PARAM_LAT";
    public final static String GENERIC_LIST_PARAM_LNG = "PARAM_LNG";

	public final static String GENERIC_LIST_PARAM_HISTORY_CATEGORY = "PARAM_HISTORY_CATEGORY";

	public static final String TAG = ListFragment.class.getSimpleName();
    
    /**
     * ARG_ITEM keys the Item argument; ARG_LIST keys the JSON of the loaded items in saved state.
     */
    private static final String ARG_ITEM = "data_item";
    private static final String ARG_LIST = "item_list";
    
    /**
     * Page size for every request; a page that comes back shorter than this ends paging.
     */
    private static final int SIZE = 30;

    private OnFragmentInteractionListener mListener;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ProgressBar mProgressBar;
	private FilterBar mFilterBar;

    private List<Item> mItemList;
    private Item mDataItem;
    private ItemAdapter mItemAdapter;
    /**
     * Index of the last visible row, updated on every scroll; it can count the footer progress
     * bar.
     */
    private int mVisibleLastIndex;
    /**
     * True only after a full page has arrived; the scroll listener starts a load only while it is
     * true.
     */
    private boolean mHasMore;
    
    /**
     * defaultParams holds the item's default selections and curFilterSelection the current ones;
     * mergeDefaultParamAndFilter lets the current choice win for each key.
     */
    private Map<String, FilterData.SelectData> defaultParams = null;
	private Map<String, FilterData.SelectData> curFilterSelection = null;
	/**
	 * Filter definitions from the server; while null, onCreateView fetches them instead of showing
	 * the bar right away.
	 */
	private List<FilterData> mFilterData = null;
    
    /**
     * Passes the Item through the arguments bundle so it is available again when the fragment is
     * recreated; Item must be Serializable for putSerializable.
     */
    public static ListFragment newInstance(Item item) {
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this empty constructor, so all input travels in
     * the arguments instead.
     */
    public ListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDataItem = (Item) getArguments().getSerializable(ARG_ITEM);
            
            // Both fields refer to the same map object, so the current selection equals the
            // defaults until the filter bar reports a change.
            defaultParams = mDataItem.getDefaults();
			curFilterSelection = defaultParams;
        }
		// Restored here, before onCreateView reads them. A missing key gives null from fromJson,
		// which leaves that field null and triggers a fresh load in onCreateView. Malformed JSON
		// is ignored, so fields read before the failing one keep their restored values.
		if (savedInstanceState != null) {
			try {
				mItemList = new Gson().fromJson(savedInstanceState.getString(ARG_LIST),
						new TypeToken<List<Item>>() {
						}.getType());
				defaultParams = new Gson().fromJson(savedInstanceState.getString("defaultParams"),
						new TypeToken<Map<String, FilterData.SelectData>>() {
						}.getType());
				curFilterSelection = new Gson().fromJson(savedInstanceState.getString("curFilter"),
						new TypeToken<Map<String, FilterData.SelectData>>() {
						}.getType());
				mFilterData = new Gson().fromJson(savedInstanceState.getString("filterData"),
						new TypeToken<List<FilterData>>() {
						}.getType());
			} catch (JsonSyntaxException e) {
			}
		}
    }

	@Override
	protected void setActionBar(ActionBar actionBar) {
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		// With no city set, the title is left as it is; otherwise it is the city name followed by
		// " > ".
		if (null != YCApplication.getInstance().getCity()) {
			actionBar.setTitle(YCApplication.getInstance().getCity().getName()
					+ " > ");
		}
	}

	@Override
	protected String getPageName() {
		return TAG;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // State is written only when items are loaded, filter state included; with an empty or
        // null list nothing is stored, so the next onCreate reads nulls and onCreateView loads
        // afresh.
        if (mItemList != null && mItemList.size() > 0) {
		    outState.putString(ARG_LIST, new Gson().toJson(mItemList, new TypeToken<List<Item>>(){}.getType()));

			outState.putString("defaultParams",
					new Gson().toJson(defaultParams, new TypeToken<Map<String, FilterData.SelectData>>() {}.getType()));
			outState.putString("curFilter",
					new Gson().toJson(curFilterSelection, new TypeToken<Map<String, FilterData.SelectData>>() {}.getType()));
			outState.putString("filterData",
					new Gson().toJson(mFilterData, new TypeToken<List<FilterData>>() {}.getType()));
        }
	    super.onSaveInstanceState(outState);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_refresh);
		mListView = (ListView) view.findViewById(R.id.list_item);
		// A progress bar is added in code as the list footer; LoadMoreTask shows it while a page
		// loads and hides it afterwards.
		mProgressBar = new ProgressBar(getActivity());
		mListView.addFooterView(mProgressBar);
		mFilterBar = (FilterBar) view.findViewById(R.id.filter_bar_root);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes false so the list is fetched without the cache, unlike
                // the first load and filter changes, which pass true.
                new RefreshListTask(false).execute(getListParams(YCApplication.getInstance().getLocation()));
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more when scrolling stops near the end: with 30 items, a last visible
                // index of 28 gives 30 < 31 and loads, while 26 gives 30 < 29 and does not.
                // mHasMore also blocks a second request while one is running.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mItemList.size() < mVisibleLastIndex + 3 && mHasMore) {
                    new LoadMoreTask().execute(getListParams(YCApplication.getInstance().getLocation()));

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with first row 22 and 8 rows visible, the last visible index is 29.
                mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position includes no header, so it maps straight onto adapter items; the
                // footer progress bar comes after them and is not a list item.
                if (mItemAdapter != null && position < mItemAdapter.getCount()) {
                    mListener.onItemClicked(mItemAdapter.getItem(position).getDataSourceUrl());
                }
			}
        });

		// The list is non-null when it was restored in onCreate or kept from an earlier view of
		// this same instance; then no request is needed.
		if (mItemList != null) {
			mItemAdapter = new ItemAdapter(getActivity(), mItemList);
			mListView.setAdapter(mItemAdapter);
		} else {
			new RefreshListTask(true).execute(getListParams(YCApplication.getInstance().getLocation()));
		}
		if (mFilterData != null) {
			showFilterBar(mFilterBar, mFilterData);
		} else {
			// The filter bar stays as laid out until the definitions arrive and GetFilterDataTask
			// calls showFilterBar.
			new GetFilterDataTask().execute(mDataItem.getFilterUrl());
		}


        return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Logs a page view on every resume with the city's English name and a "(lat,lng)" location
		// string, each sent as an empty string when unknown.
		Tracker.getInstance(getActivity()).pv(TrackConfig.TrackMobile.PV.LISTING)
				.append(TrackConfig.TrackMobile.Key.CITY, YCApplication.getInstance().getCity() != null ? YCApplication.getInstance().getCity().getEnglishName() : "")
				.append(TrackConfig.TrackMobile.Key.GPS_GEO, YCApplication.getInstance().getLocation() != null ? "("+YCApplication.getInstance().getLocation().getLatitude()+","
						+YCApplication.getInstance().getLocation().getLongitude()+")": "")
				.log(getActivity());
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails at once with a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        mListener = null;
    }

	private void showFilterBar(FilterBar filterBar, List<FilterData> filterData) {
		// Builds the selectors and labels from the definitions first; when defaults exist, the
		// current selection is then applied and the labels are updated to match it.
		filterBar.loadFilterSelectBar(filterData);
		filterBar.updateAllFilterLabel(filterData);
		if (null != defaultParams) {
			filterBar.setDefaultParams(curFilterSelection);
			filterBar.updateAllFilterLabel(curFilterSelection);
		}

		filterBar.setListener(new FilterBar.FilterBarListener() {
			@Override
			public void onFilterChanged(Map<String, FilterData.SelectData> params) {
				// The whole selection is read back from the bar and becomes the current filter
				// used by the next getListParams call.
				curFilterSelection = filterBar.getSelectParams();
				// A filter change starts again from the first page and replaces the list.
				new RefreshListTask(true).execute(getListParams(YCApplication.getInstance().getLocation()));

			}
		});

		// The bar is hidden when the server returned no definitions.
		if (filterData == null || filterData.size() == 0) {
			filterBar.setVisibility(View.GONE);
		} else {
			filterBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For each merged entry that is not null, a non-empty getName replaces the key. A single value
	 * is sent as key=value; otherwise a list is sent as indexed keys. For example, name "order"
	 * with values ["a","b"] gives order[0]=a and order[1]=b. String extras that equal a
	 * placeholder key take its value, so {"lat": "PARAM_LAT"} sends the latitude, other strings
	 * are sent as given, and extras that are not strings are skipped.
	 */
	private ApiParams getListParams(Location location) {
		ApiParams params = new ApiParams();
		Map<String, String> preDefineParams = getPreDefineParams(location);
		Map<String, FilterData.SelectData> mergedParams = mergeDefaultParamAndFilter();
		for (Iterator<String> iter = mergedParams.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			FilterData.SelectData data = mergedParams.get(key);
			if (data != null) {
				if (!TextUtils.isEmpty(data.getName())) {
					key = data.getName();
				}
				if (!TextUtils.isEmpty(data.getValue())) {
					params.addParam(key, data.getValue());
				} else if (null != data.getValues()) {
					for (int i = 0; i < data.getValues().size(); i++) {
						params.addParam(key + "[" + i + "]", data.getValues().get(i));
					}
				}

				if (null != data.getExtra()) {
					for (Iterator<String> extraIter = data.getExtra().keySet().iterator(); extraIter.hasNext();) {
						String extraKey = extraIter.next();
						Object obj = data.getExtra().get(extraKey);
						if (obj instanceof String) {
							if (preDefineParams != null && preDefineParams.containsKey(obj)) {
								params.addParam(extraKey, preDefineParams.get(obj));
							} else {
								params.addParam(extraKey, (String) obj);
							}
						}
					}
				}
			}
		}
		return params;
	}

	/**
	 * The coordinates always end up in the map: with a null location they become empty strings, so
	 * an extra naming them is filled with an empty value instead of being sent as the placeholder
	 * text.
	 */
	private Map<String, String> getPreDefineParams(Location location) {
		Map<String, String> params = getHomeListParams();
		if (location != null) {
			params.put(GENERIC_LIST_PARAM_LAT, String.valueOf(location.getLatitude()));
			params.put(GENERIC_LIST_PARAM_LNG, String.valueOf(location.getLongitude()));
		} else {
			params.put(GENERIC_LIST_PARAM_LAT, "");
			params.put(GENERIC_LIST_PARAM_LNG, "");
		}
		return params;
	}

	/**
	 * Dereferences the current city directly, so a city must be set before any request is built.
	 * Distance is always the fixed value 3000, sent as a string.
	 */
	private Map<String, String> getHomeListParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(GENERIC_LIST_PARAM_CITY_ENGLISHNAME, YCApplication.getInstance().getCity().getEnglishName());
		params.put(GENERIC_LIST_PARAM_CITY_ID, YCApplication.getInstance().getCity().getId());
		Location location = YCApplication.getInstance().getLocation();
		if (location != null) {
			params.put(GENERIC_LIST_PARAM_LAT, String.valueOf(location.getLatitude()));
			params.put(GENERIC_LIST_PARAM_LNG, String.valueOf(location.getLongitude()));
		}
		params.put(GENERIC_LIST_PARAM_DISTANCE, 3000 + "");
		String channelStr = getChannelString(getActivity());
		params.put(GENERIC_LIST_PARAM_CHANNCEL, channelStr);
		return params;
	}

	/**
	 * Reads a named meta-data entry from the application's manifest; any failure is printed and
	 * the result is null.
	 */
	private String getChannelString(Context context) {
		String channel = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo ai = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			channel = String.valueOf(ai.metaData.get("UMENG_CHANNEL"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * Builds a new map on each call, so neither field is changed. Current entries overwrite
	 * defaults with the same key: defaults {city:A, sort:X} and current {sort:Y} give {city:A,
	 * sort:Y}.
	 */
	private Map<String, FilterData.SelectData> mergeDefaultParamAndFilter() {
		Map<String, FilterData.SelectData> map = new HashMap<String, FilterData.SelectData>();
		if (null != defaultParams) {
			map.putAll(defaultParams);
		}
		if (null != curFilterSelection) {
			map.putAll(curFilterSelection);
		}
		return map;
	}

    private static void addTags(LinearLayout tagContainer, List<Item.Tag> tags){
        if (tagContainer == null) return;

        // clear tags left over from a recycled row
        tagContainer.removeAllViews();

        // Rows without tags hide the container so it takes no space.
        if (tags == null || tags.size() == 0) {
            tagContainer.setVisibility(View.GONE);
            return;
        }

        tagContainer.setVisibility(View.VISIBLE);

        for (Item.Tag tag : tags) {
            TextView textView = new TextView(tagContainer.getContext());
            textView.setSingleLine();
            // Each tag gets 2dp padding and a 10dp left margin, converted to pixels for the screen
            // density.
            int p = dip2px(tagContainer.getContext(), 2.0f);
            textView.setPadding(p, p, p, p);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dip2px(tagContainer.getContext(), 10.0f);
            textView.setLayoutParams(params);

            textView.setText(tag.getText());
            try {
                // Long.decode accepts "0x" and "#" prefixes; going through long lets values such
                // as 0xFF000000 parse, and the int cast keeps the low 32 bits as ARGB (-16777216,
                // opaque black). An unparsable string keeps the default color.
                textView.setTextColor((int)((long)Long.decode(tag.getColor())));
            } catch (NumberFormatException e) {
            }
            try {
                textView.setBackgroundColor((int)((long)Long.decode(tag.getBgColor())));
            } catch (NumberFormatException e){
            }
            tagContainer.addView(textView);
        }
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 2dp gives 2 × 1.5 + 0.5 = 3.5, truncated to 3.
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Row views are looked up once and stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder{
        ImageView image;
        TextView title;
        TextView subTitle1;
        TextView subTitle2;
        LinearLayout tagList;
    }

    /**
     * ArrayAdapter keeps the list it is given, so rows appended to mItemList by LoadMoreTask
     * appear after notifyDataSetChanged.
     */
    class ItemAdapter extends ArrayAdapter<Item> {

	    private LayoutInflater mLayoutInflater;

        ItemAdapter(Context context, List<Item> objects) {
            super(context, R.layout.item_list_complex, objects);
		    mLayoutInflater = LayoutInflater.from(context);
        }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row still shows the previous item, so every field below is set again on
            // every call.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_list_complex, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_image);
                holder.title = (TextView) convertView.findViewById(R.id.item_title);
                holder.subTitle1 = (TextView) convertView.findViewById(R.id.item_subtitle1);
                holder.subTitle2 = (TextView) convertView.findViewById(R.id.item_subtitle2);
                holder.tagList = (LinearLayout) convertView.findViewById(R.id.item_tags);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Item item = getItem(position);
            // Only the first image is shown, cropped to 192x192; items without images get a fixed
            // placeholder drawable.
            if (item.getImages() != null && item.getImages().size() > 0) {
                Picasso.with(getActivity())
                        .load(item.getImages().get(0))
                        .placeholder(R.drawable.icon_image_loading)
                        .error(R.drawable.icon_image_failed)
                        .resize(192, 192)
                        .centerCrop()
                        .into(holder.image);
            } else {
                Picasso.with(getActivity())
                        .load(R.drawable.icon_image_none)
                        .resize(192, 192)
                        .centerCrop()
                        .into(holder.image);
            }
            // Titles are rendered as HTML; the first is always shown, and the second and third
            // subtitles are shown only when the item has that many titles, otherwise they are
            // hidden.
            holder.title.setText(Html.fromHtml(item.getTitles().get(0)));

            if (item.getTitles().size() > 1) {
                holder.subTitle1.setVisibility(View.VISIBLE);
                holder.subTitle1.setText(Html.fromHtml(item.getTitles().get(1)));
            } else {
                holder.subTitle1.setVisibility(View.GONE);
            }
            if (item.getTitles().size() > 2) {
                holder.subTitle2.setVisibility(View.VISIBLE);
                holder.subTitle2.setText(Html.fromHtml(item.getTitles().get(2)));
            } else {
                holder.subTitle2.setVisibility(View.GONE);
            }

            addTags(holder.tagList, item.getTags());
            return convertView;
	    }
    }

	class GetFilterDataTask extends AsyncTask<String, Void, List<FilterData>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<FilterData> doInBackground(String... params) {
			ApiResult<List<FilterData>> result = Api.getFilters(getActivity(),
					mDataItem.getFilterUrl(), true, 0, 0);

			return result == null ? null : result.getResult();
		}

		@Override
		protected void onPostExecute(List<FilterData> filterData) {
			// The fragment may have been detached during the request; nothing is shown then.
			if (null == getActivity()) {
				return;
			}
			// On failure mFilterData stays null, so the next onCreateView fetches the definitions
			// again.
			if (filterData != null) {
				mFilterData = filterData;
				showFilterBar(mFilterBar, mFilterData);
			}
		}
	}

    class LoadMoreTask extends AsyncTask<ApiParams, Void, List<Item>> {

	    @Override
	    protected void onPreExecute() {
		    mProgressBar.setVisibility(View.VISIBLE);
		    // No further page is asked for until this one is in.
		    mHasMore = false;
	    }

	    @Override
	    protected List<Item> doInBackground(ApiParams... params) {
            // The current list size is the offset: after two full pages of 30, the next request
            // asks for items from 60 on, without the cache.
            ApiResult<ItemList> result = Api.getItemList(getActivity(), mDataItem.getDataSourceUrl(), params[0],
                    false, mItemList.size(), SIZE, 0, 0);
						return (result == null || result.getResult() == null) ? null : result.getResult().getItems();
	    }

		@Override
	    protected void onPostExecute(List<Item> items) {
		    mProgressBar.setVisibility(View.GONE);
            if (items != null) {
                // Appends into the same list the adapter holds, so existing rows keep their place.
                mItemList.addAll(items);
	            mItemAdapter.notifyDataSetChanged();
            }
            // A short page or a failed request stops paging until a refresh recomputes the flag.
            mHasMore = items != null && items.size() >= SIZE;
	    }
    }

    class RefreshListTask extends AsyncTask<ApiParams, Void, List<Item>> {

	    /**
	     * Passed to the API call to decide whether a cached response may be used.
	     */
	    boolean mUseCache = true;

        RefreshListTask(boolean useCache) {
	        mUseCache = useCache;
        }

		@Override
		protected void onPreExecute() {
			mSwipeRefreshLayout.setRefreshing(true);
		}

		@Override
		protected List<Item> doInBackground(ApiParams... params) {
			// A refresh always asks for the first page, offset 0.
			ApiResult<ItemList> result = Api.getItemList(getActivity(), mDataItem.getDataSourceUrl(), params[0],
                    mUseCache, 0, SIZE, 0, 0);
			return (result == null || result.getResult() == null) ? null : result.getResult().getItems();
		}

		@Override
		protected void onPostExecute(List<Item> items) {
			mSwipeRefreshLayout.setRefreshing(false);
			// The fragment may have been detached while the request ran; no adapter is built then.
			if (null == getActivity()) {
				return;
			}
            if (items != null) {
                // A successful result replaces the list and the adapter, so the list starts at the
                // top; on failure the old rows stay.
                mItemList = items;
	            mItemAdapter = new ItemAdapter(getActivity(), mItemList);
            	mListView.setAdapter(mItemAdapter);
            }
			// A full first page allows loading more; anything shorter or a failure stops it.
			mHasMore = items != null && items.size() >= SIZE;
		}

	}

    /**
     * The host activity implements this interface to receive the clicked item's data source URL.
     */
    public interface OnFragmentInteractionListener {
        public void onItemClicked(String dataSourceUrl);
    }

}
