/*
 * Shows a popup with up to two side-by-side lists for walking a SelectionItem tree one level per
 * list. setData supplies the root, and showAsDropDown builds the lists through setLayout and fills
 * the first one from the root's next level; tapping an entry either opens its children in the next
 * list or ends the pick. Children come from getNextLevel at once or, when that returns null, from
 * getNextLevelFromNetwork in an AsyncTask, and results for an entry that is no longer selected are
 * dropped. The listener receives the finished pick, with mirror entries lifted to their parent,
 * and onCancel on every dismiss.
 */
package com.jalsaria.yc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalsaria.sdk.data.SelectionItem;
import com.jalsaria.yuchang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明：二级联动下拉选择列表<br>
 *
 * TODO
 * 从网络获取下级联动数据时，没有转当前层的loading状态。应该在不影响当前可点选区域的基础上给用户提示，或者disable当前层
 */
public class PopupListView extends PopupWindow {

	private List<ListView> listViews;
	private View contentView;
	private SelectionItem<?> root;
	private Context context;
	private onItemSelectListener listener;
	private int maxLevel;

	/**
	 * Entry highlighted when a list is first filled; replaced by the finished pick when a listener
	 * is set.
	 */
	private SelectionItem<?> selected = null;

	/**
	 * A full-size popup with one list.
	 */
	public PopupListView(Context context) {
		this(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
	}

	/**
	 * The popup is created focusable, which lets its content view receive the back key handled
	 * below.
	 */
	public PopupListView(Context context, int w, int h, int maxLevel) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_layout, null),
				w, h, true);
		setBackgroundDrawable(new BitmapDrawable(context.getResources()
				, (Bitmap)  null));

		getContentView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isBackPressed = false;
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getRepeatCount() == 0)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					isBackPressed = true;
					if (isShowing()) {
						dismiss();
					}
				}

				return isBackPressed;
			}

		});
		this.context = context;
		this.maxLevel = maxLevel;
		// The layout has only two lists, so maxLevel is kept within 1..2; 3 becomes 2 and 0
		// becomes 1.
		if (this.maxLevel > 2) {
			this.maxLevel = 2;
		}
		if (this.maxLevel <= 0) {
			this.maxLevel = 1;
		}
		contentView = getContentView();
	}

	/**
	 * onCancel fires on every dismiss, including the one right after onItemSelected when a pick
	 * ends.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (listener != null) {
			listener.onCancel();
		}
	}

	public void setData(SelectionItem<?> root) {
		this.root = root;
	}

	public void setListener(onItemSelectListener listener) {
		this.listener = listener;
	}

	public SelectionItem<?> getSelected() {
		return selected;
	}

	public void setSelected(SelectionItem<?> selected) {
		this.selected = selected;
	}

	@Override
	public void showAsDropDown(View anchor) {
		setLayout();
		super.showAsDropDown(anchor);
	}

	/***
	 * 设置下拉列表布局
	 */
	public void setLayout() {
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Lists and listeners are set up anew on each show, so setData and setSelected must be
		// called before showAsDropDown.
		listViews = new ArrayList<ListView>();
		listViews.add((ListView) contentView.findViewById(R.id.list1));
		listViews.add((ListView) contentView.findViewById(R.id.list2));

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				PopupListAdapter adapter = (PopupListAdapter) parent
						.getAdapter();
				/**
				 * 添加对于当前点击的选项进行了标注
				 */
				adapter.setSelected(adapter.getItem(pos));
				adapter.notifyDataSetChanged();
				SelectionItem<?> item = adapter.getItem(pos);
				if (item != null) {
					// With maxLevel 2 a level-0 tap loads its children into the second list and a
					// level-1 tap finishes; with maxLevel 1 every level-0 tap finishes, as does
					// any tap on a leaf.
					if (item.isLastLevel()
							|| (maxLevel - 1 == item.getLevel())) {
						onLastLevelItemSelected(item);
					} else {
						setListViewData(item);
					}
				}
			}
		};
		listViews.get(0).setOnItemClickListener(listener);
		listViews.get(1).setOnItemClickListener(listener);
		// The root has level -1, so its children land in list 0.
		setListViewData(root);

		for (int i = 0; i < listViews.size(); i++) {
			if (i >= maxLevel) {
				listViews.get(i).setVisibility(View.GONE);
			} else {
				listViews.get(i).setVisibility(View.VISIBLE);
			}
		}
	}

	private void setListViewData(SelectionItem<?> parent) {
		List<? extends SelectionItem<?>> nextLevel = parent
				.getNextLevel(context);
		if (nextLevel != null) {
			onNextLevelDataArrived(parent, nextLevel);
		} else {
			getNextLevelTask task = new getNextLevelTask(parent);
			task.execute();
		}
	}

	private void onNextLevelDataArrived(SelectionItem<?> item,
			List<? extends SelectionItem<?>> nextLevel) {
		// Levels past the last list are ignored, and the root (level -1) skips the stale-selection
		// check.
		if (item == null || listViews == null
				|| listViews.size() <= item.getLevel()) {
			return;
		}
		if (item.getLevel() >= 0) {
			// 如果事件执行的时候已经选了别的父元素，就不更新列表
			PopupListAdapter adapter = (PopupListAdapter) listViews.get(
					item.getLevel()).getAdapter();
			SelectionItem<?> curSelected = adapter.getSelected();
			if (!item.equals(curSelected)) {
				return;
			}
		}

		// A null list, as after a failed fetch, changes nothing; an empty list makes the tapped
		// entry the final pick.
		if (nextLevel != null) {
			if (nextLevel.size() == 0) {
				onLastLevelItemSelected(item);
			} else {
				updateNextLevel(item.getLevel() + 1, nextLevel);
			}
		}
	}

	/**
	 * Runs the blocking fetch off the UI thread and delivers the result on the UI thread, where
	 * onNextLevelDataArrived drops it if the user has tapped another entry meanwhile.
	 */
	private class getNextLevelTask extends
			AsyncTask<Void, Void, List<? extends SelectionItem<?>>> {

		SelectionItem<?> item;

		public getNextLevelTask(SelectionItem<?> item) {
			this.item = item;
		}

		@Override
		protected List<? extends SelectionItem<?>> doInBackground(Void... params) {
			return this.item.getNextLevelFromNetwork(context);
		}

		@Override
		protected void onPostExecute(List<? extends SelectionItem<?>> result) {
			super.onPostExecute(result);
			onNextLevelDataArrived(item, result);
		}
	}

	private void onLastLevelItemSelected(SelectionItem<?> item) {
		SelectionItem<?> topMirrorItem = getTopMirrorItem(item, maxLevel);
		if (listener != null) {
			listener.onItemSelected(topMirrorItem); // 1级镜像返回根级
			this.selected = topMirrorItem;
		}
		dismiss();
	}

	public static interface onItemSelectListener {
		void onItemSelected(SelectionItem<?> item);

		void onCancel();
	}

	/**
	 * Climbs while an entry's data equals its parent's data, so a child repeating its parent
	 * resolves to that parent; it stops at a missing parent or data, or after maxLevel + 1 steps,
	 * e.g. 3 steps when maxLevel is 2.
	 */
	public static SelectionItem<?> getTopMirrorItem(SelectionItem<?> item,
			int maxLevel) {
		int loop = 0;
		while (item != null && item.getItem() != null
				&& item.getParent() != null
				&& item.getItem().equals(item.getParent().getItem())) {
			item = item.getParent();
			if ((++loop) > maxLevel) {
				break;
			}
		}
		return item;
	}

	private void updateNextLevel(int level,
			List<? extends SelectionItem<?>> nextLevel) {
		// Levels beyond the two lists are ignored; list 0 uses item_list rows and list 1
		// item_list2 rows.
		if (listViews == null || level >= listViews.size()) {
			return;
		}
		final PopupListAdapter popAdapter = new PopupListAdapter(context,
				nextLevel, level == 0 ? R.layout.item_list : R.layout.item_list2,
				selected);

		// The new adapter replaces the list's old one and starts with the popup's selected entry
		// highlighted.
		listViews.get(level).setAdapter(popAdapter);

	}

	/**
	 * 显示用的adapter
	 */
	public class PopupListAdapter extends BaseAdapter {

		private List<? extends SelectionItem<?>> list;
		private Context ctx;
		private int resId = 0;

		private SelectionItem<?> selected;

		public PopupListAdapter(Context context,
				List<? extends SelectionItem<?>> data, int resId,
				SelectionItem<?> selected) {
			this.ctx = context;
			this.list = data;
			this.resId = resId;
			this.selected = selected;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public SelectionItem<?> getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		public void setSelected(SelectionItem<?> selected) {
			this.selected = selected;
		}

		public SelectionItem<?> getSelected() {
			return selected;
		}

		public List<? extends SelectionItem<?>> getList() {
			return list;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Reuses convertView; the row layout's root must be a TextView, because it is cast
			// directly.
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(ctx).inflate(resId, null);
			}

			SelectionItem<?> item = getItem(pos);
			((TextView) v).setText(item.getItemTitle()); // 显示文字
			if (resId == R.layout.item_list || resId == R.layout.item_list2) {
				// The row whose data equals the selection's data gets a black background and white
				// text, all others white with black text; with no selection the first row is
				// highlighted.
				if (selected != null && selected.getItem() != null) {
					v.setBackgroundColor(ctx.getResources().getColor(
							selected.getItem().equals(item.getItem()) ? android.R.color.black
									: android.R.color.white));
					((TextView) v).setTextColor(ctx.getResources().getColor(
							!selected.getItem().equals(item.getItem()) ? android.R.color.black
									: android.R.color.white));
				} else {
					v.setBackgroundColor(ctx.getResources().getColor(
							pos == 0 ? android.R.color.black : android.R.color.white));
					((TextView) v).setTextColor(ctx.getResources().getColor(
							pos != 0 ? android.R.color.black: android.R.color.white));
				}
			}
			return v;
		}
	}

}
