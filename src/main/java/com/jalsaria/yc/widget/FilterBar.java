/*
 * Shows up to three filter buttons side by side and, when one is tapped, opens a PopupListView
 * that lets the user walk a one- or two-level tree of FilterData.SelectData choices.
 * loadFilterSelectBar binds each displayable FilterData to a button through its view tag, and the
 * click handler reads that tag back to build the popup's root. A chosen value is stored in
 * selectParams under the filter's name, the listener receives the whole map, and the button label
 * changes to the choice. ValuePairSelector and ValuePairSelectorRoot adapt the SelectData tree to
 * SelectionItem and load missing child levels from a children URL when the popup asks for them.
 */
package com.jalsaria.yc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaria.network.api.ApiParams;
import com.jalsaria.sdk.network.SDKRawRequest;
import com.jalsaria.network.api.BaseApiCommand;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.sdk.data.FilterData;
import com.jalsaria.sdk.data.SelectionItem;
import com.jalsaria.util.IOUtil;
import com.jalsaria.yuchang.R;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能说明：二级联动下拉列表实现过滤shai选列表<br>
 *
 */
public class FilterBar extends LinearLayout {

	/**
	 * Number of button cells created up front; filters beyond this count are never shown.
	 */
	private static final int FILTERMAX = 3;

	/**
	 * Must be set before the user picks a value, because the selection handler calls it without a
	 * null check.
	 */
	private FilterBarListener listener;

	/**
	 * 筛选参数
	 */
	private Map<String, FilterData.SelectData> selectParams = null;

	private List<FilterData> filterDatas;

	public FilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		initViews();
		initListeners();
	}

	private static final int PADDING = 5;

	private void initViews() {
		// Left and top padding get the converted value, right padding half of it and bottom none;
		// at density 1.5, 5dp becomes 8px, giving padding 8, 8, 4, 0.
		int padding = dip2px(getContext(), PADDING);
		setPadding(padding, padding, padding / 2, 0);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Each cell is a weight-1 RelativeLayout holding the inflated item, a bottom divider and,
		// for every cell but the first, a short vertical gap at its left; all cells start GONE
		// until loadFilterSelectBar gives them a filter.
		for (int i = 0; i < FilterBar.FILTERMAX; i++) {
			RelativeLayout relativeLayout = new RelativeLayout(getContext());
			relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams rParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rParams.weight = 1;
			relativeLayout.setLayoutParams(rParams);
			if (i > 0) {
				View gapView = new View(getContext());
				RelativeLayout.LayoutParams gapparams = new RelativeLayout.LayoutParams(
						getResources().getDimensionPixelSize(
								R.dimen.tab_gap_width), getResources()
								.getDimensionPixelSize(R.dimen.tab_gap_height));
				gapparams.addRule(RelativeLayout.CENTER_VERTICAL);
				gapView.setLayoutParams(gapparams);
				gapView.setBackgroundColor(getResources().getColor(
						R.color.tab_gap_color));
				relativeLayout.addView(gapView);
			}
			View child = inflate(getContext(), R.layout.filter_bar_item, null);
			RelativeLayout.LayoutParams viewparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			viewparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			child.setLayoutParams(viewparams);
			View divider = new View(getContext());
			RelativeLayout.LayoutParams gapparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, getResources()
							.getDimensionPixelSize(R.dimen.tab_gap_width));
			gapparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			divider.setLayoutParams(gapparams);
			divider.setBackgroundColor(getResources().getColor(
					R.color.tab_gap_color));
			// The divider is added before the item so the item is drawn on top of it.
			relativeLayout.addView(divider);
			relativeLayout.addView(child);
			relativeLayout.setVisibility(GONE);
			addView(relativeLayout);
		}

	}

	private static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		return (int) (dpValue * scale + 0.5f);
	}

	private void initListeners() {
		// Listeners go on the cell containers, so each container's tag, set in
		// loadFilterSelectBar, tells which filter was tapped; an untagged cell yields null and
		// startSelect then does nothing.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 得到当前的参数是哪个字段
					final FilterData filter = (FilterData) v.getTag();
					startSelect(getContext(), filter, v,
							new PopupListView.onItemSelectListener() {

								@Override
								public void onItemSelected(
										SelectionItem<?> item) {

									// Only SelectData picks are handled; anything else leaves the
									// stored selection and the labels unchanged.
									if (item == null
											|| !(item.getItem() instanceof FilterData.SelectData)) {

										return;
									}

									FilterData.SelectData data = (FilterData.SelectData) item
											.getItem();

									if (data != null) {
										// Clears the selected state of every label before the new
										// value is compared with the stored one.
										setFilterItemSelected(false);
										if (selectParams == null) {
											selectParams = new HashMap<String, FilterData.SelectData>();
										}
										/*
										 * 判断是否包含该参数
										 */
										FilterData.SelectData selected = selectParams
												.get(filter.getName());

										// Picking the value already stored for this filter neither
										// updates the map nor notifies the listener; the listener
										// always gets the whole map, not just the changed entry.
										if (!data.equals(selected)) {
											// 更新selectParams
											selectParams.put(filter.getName(),
													data);
											listener.onFilterChanged(selectParams);
											// An unselect entry puts the filter's own display name
											// back on the button instead of the entry's label.
											if (data.isUnSelectItem()) {
												updateFilterSelectLable(v, filter);
											} else {
												updateFilterSelectLable(v, data);
											}
										}

									}
								}

								@Override
								public void onCancel() {
									// PopupListView.dismiss also calls onCancel after a completed
									// pick, so this reset runs on every close.
									setFilterItemSelected(false);
								}
							});

				}
			});
		}
	}

	/**
	 * Fills cells in order with filters whose isDisplayOnList is true and stops once all three
	 * cells are used; for A (hidden), B, C, D, E the cells get B, C, D and E is dropped. A hidden
	 * filter hides the cell that the next shown filter then reuses, and a null list leaves every
	 * cell as it is.
	 */
	public void loadFilterSelectBar(List<FilterData> filterDatas) {
		if (filterDatas != null) {
			int max = getChildCount();
			int added = 0;
			for (int i = 0; i < filterDatas.size() && added < max; i++) {
				FilterData filteritem = filterDatas.get(i);
				View item = getChildAt(added);

				if (filteritem.isDisplayOnList()) {
					item.setVisibility(View.VISIBLE);
					item.setTag(filteritem);
					updateFilterSelectLable(item, filteritem);
					added++;
				} else {
					item.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sets each cell's label to the display name of the list entry whose name matches the cell's
	 * filter; if several match the last one wins, and cells with no match keep their text.
	 */
	public void updateAllFilterLabel(List<FilterData> filterData) {
		if (filterData != null) {
			for (int i = 0; i < getChildCount(); i++) {
				View item = getChildAt(i);
				Object tag = item.getTag();
				TextView text = (TextView) item.findViewById(R.id.filter_name);

				for (int j = 0; j < filterData.size(); j++) {
					if (tag instanceof FilterData
							&& filterData.get(j).getName()
									.equals(((FilterData) tag).getName())) {
						text.setText(filterData.get(j).getDisplayName());
					}
				}
			}
		}
	}

	/**
	 * Shows, for each tagged cell, the label of its stored selection; absent entries and unselect
	 * items leave the label unchanged.
	 */
	public void updateAllFilterLabel(Map<String, FilterData.SelectData> filterData) {
		if (filterData != null) {
			for (int i = 0; i < getChildCount(); i++) {
				View item = getChildAt(i);
				FilterData tag = (FilterData) item.getTag();

				if (tag != null) {
					TextView text = (TextView) item
							.findViewById(R.id.filter_name);

					String key = tag.getName();

					if (key != null && filterData.get(key) != null
							&& key.equals(tag.getName())
							&& !filterData.get(key).isUnSelectItem()) {
						// A selection with an empty label is looked up in the filter's SelectData
						// tree and the label of the equal node is shown; if no node matches, the
						// label stays as it is.
						if (!TextUtils.isEmpty(filterData.get(key).getLabel())) {
							text.setText(filterData.get(key).getLabel());
						} else {
							FilterData.SelectData search = searchChild(
									tag.getSelectData(), filterData.get(key));
							if (search != null) {
								text.setText(search.getLabel());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Depth-first search that tests each node with equals before descending into its children, so
	 * the first match in that order is returned; null for a null list, a null key or no match.
	 */
	private FilterData.SelectData searchChild(
			List<FilterData.SelectData> data, FilterData.SelectData key) {
		if (data == null || key == null) {
			return null;
		}
		for (int i = 0; i < data.size(); i++) {
			if (key.equals(data.get(i))) {
				return data.get(i);
			} else {
				List<FilterData.SelectData> children = data.get(i)
						.getChildren();
				if (children != null) {
					FilterData.SelectData found = searchChild(children, key);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Changes the label only when the cell's tag is a FilterData with the same name, so one filter
	 * cannot relabel another filter's cell.
	 */
	public void updateFilterSelectLable(View item, FilterData filteritem) {
		if (item == null || filteritem == null) {
			return;
		}
		Object tag = item.getTag();
		TextView text = (TextView) item.findViewById(R.id.filter_name);
		if (tag instanceof FilterData
				&& filteritem.getName().equals(((FilterData) tag).getName())) {
			text.setText(filteritem.getDisplayName());
		}
	}

	/**
	 * Unlike the FilterData overload, writes the label without checking the cell's tag.
	 */
	public void updateFilterSelectLable(View item,
			FilterData.SelectData selectitem) {
		if (item == null || selectitem == null) {
			return;
		}
		TextView text = (TextView) item.findViewById(R.id.filter_name);
		text.setText(selectitem.getLabel());
	}

	public interface FilterBarListener {
		public void onFilterChanged(Map<String, FilterData.SelectData> selectData);

	}

	public FilterBarListener getListener() {
		return listener;
	}

	public void setListener(FilterBarListener listener) {
		this.listener = listener;
	}

	public FilterBar(Context context) {
		super(context);
		init();
	}

	public List<FilterData> getFilterDatas() {
		return filterDatas;
	}

	public void setFilterDatas(List<FilterData> filterDatas) {
		this.filterDatas = filterDatas;
	}

	private void setFilterItemSelected(boolean selected) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).findViewById(R.id.filter_name)
					.setSelected(selected);
		}
	}

	/**
	 * Wraps one SelectData node as a popup entry; its level is its parent's level plus one, so the
	 * root's direct children sit at level 0.
	 */
	public static class ValuePairSelector extends
			SelectionItem<FilterData.SelectData> {

		public ValuePairSelector(FilterData.SelectData item,
				SelectionItem<FilterData.SelectData> parent, int level) {
			super(item, parent, level);
		}

		/**
		 * Returning true makes the popup end the pick when this entry is tapped.
		 */
		@Override
		public boolean isLastLevel() {
			// 如果有childrenUrl,不认为是最后一级
			return (this.item.getChildren() == null
					|| this.item.getChildren().size() == 0)
					&& TextUtils.isEmpty(this.item.getChildrenUrl());
		}

		@Override
		public List<? extends SelectionItem<FilterData.SelectData>> getNextLevel(
				Context context) {
			// Null tells PopupListView to call getNextLevelFromNetwork instead, which happens when
			// children are null, or empty while a children URL exists; empty children without a
			// URL give an empty list, which the popup treats as a final pick.
			return (this.item.getChildren() == null
					|| (this.item.getChildren().size() == 0 && !TextUtils
							.isEmpty(this.item.getChildrenUrl()))) ? null
					: getSelectionItems(this.item.getChildren());
		}

		@Override
		public List<? extends SelectionItem<FilterData.SelectData>> getNextLevelFromNetwork(
				Context context) {
			// Blocking request, so it is called from PopupListView's background task; a null
			// response, an error or an unparsed body returns null and the popup keeps its current
			// lists.
			ApiParams params = new ApiParams();
			params.useCache = true;
			BaseApiCommand.ResponseData rd = SDKRawRequest.createCommand(
					this.item.getChildrenUrl(), true, params)
					.executeSyncWithError(context);
			if (rd == null || rd.error != null)
				return null;
			ApiResult<List<FilterData.SelectData>> child = IOUtil.json2Obj(rd.result,
					new TypeToken<ApiResult<List<FilterData.SelectData>>>() {
					});
			if (child == null) {
				return null;
			}
			// Storing the loaded children lets later getNextLevel calls return them without
			// another request.
			this.item.setChildren(child.getResult());
			return getSelectionItems(child.getResult());
		}

		/**
		 * Null entries are skipped, and null input gives an empty list.
		 */
		protected List<SelectionItem<FilterData.SelectData>> getSelectionItems(
				List<FilterData.SelectData> datas) {
			List<SelectionItem<FilterData.SelectData>> selections = new ArrayList<SelectionItem<FilterData.SelectData>>();
			if (datas == null) {
				return selections;
			}
			if (datas != null) {
				for (FilterData.SelectData sd : datas) {
					if (sd != null)
						selections.add(new ValuePairSelector(sd, this,
								level + 1));
				}
			}
			return selections;
		}

		@Override
		public Bitmap getItemIcon() {
			return null;
		}

		@Override
		public String getItemTitle() {
			return this.item.getLabel();
		}

		public FilterData.SelectData getSelectData() {
			return this.item;
		}

	}

	/**
	 * Synthetic top node at level -1 whose children and URL come from the filter itself, so the
	 * popup's first list holds level 0.
	 */
	public static class ValuePairSelectorRoot extends ValuePairSelector {

		public ValuePairSelectorRoot(FilterData filter) {
			super(makeRootData(filter), null, -1);
		}

		private static FilterData.SelectData makeRootData(FilterData filter) {
			FilterData.SelectData rootData = new FilterData.SelectData();
			rootData.setChildren(filter.getSelectData());
			rootData.setChildrenUrl(filter.getSelectDataUrl());

			return rootData;
		}

		@Override
		public List<? extends SelectionItem<FilterData.SelectData>> getNextLevelFromNetwork(
				Context context) {
			ApiParams params = new ApiParams();
			params.useCache = true;
			BaseApiCommand.ResponseData rd = SDKRawRequest.createCommand(
					this.item.getChildrenUrl(), true, params)
					.executeSyncWithError(context);
			if (rd == null || rd.error != null)
				return null;
			// At the root the response body holds a whole FilterData, whose SelectData list
			// becomes the root's children.
			ApiResult<FilterData> child = IOUtil.json2Obj(rd.result,
					new TypeToken<ApiResult<FilterData>>() {
					});
			if (child == null || child.getResult() == null) {
				return null;
			}
			this.item.setChildren(child.getResult().getSelectData());
			return getSelectionItems(child.getResult().getSelectData());
		}
	}

	/**
	 * 更新下拉列表
	 */
	public void startSelect(Context context, FilterData filter, View v,
			PopupListView.onItemSelectListener listener) {
		if (filter != null) {
			ValuePairSelector root = new ValuePairSelectorRoot(filter);
			// filter.getLevel() becomes the popup's depth, which PopupListView clamps to 1 or 2.
			PopupListView popupListView = new PopupListView(context,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
					filter.getLevel());

			popupListView.setData(root);

			// Wraps the stored value for this filter so the popup can highlight it; with no stored
			// value the wrapper holds null and each list highlights its first row instead.
			if (selectParams != null) {
				popupListView.setSelected(new ValuePairSelector(selectParams
						.get(filter.getName()), root, filter.getLevel()));
			}
			// A background is set together with outside touch so that a tap outside the popup
			// dismisses it.
			popupListView.setBackgroundDrawable(new BitmapDrawable());
			popupListView.setOutsideTouchable(true);
			popupListView.setListener(listener);

			popupListView.showAsDropDown(v);
		}
	}

	/**
	 * Returns the live map rather than a copy, and null until a value is picked or defaults are
	 * set.
	 */
	public Map<String, FilterData.SelectData> getSelectParams() {
		return selectParams;
	}

	/**
	 * Copies the given entries into a new map, dropping earlier picks; a null argument makes
	 * putAll throw.
	 */
	public void setDefaultParams(Map<String, FilterData.SelectData> params) {
		selectParams = new HashMap<String, FilterData.SelectData>();
		selectParams.putAll(params);
	}
}
