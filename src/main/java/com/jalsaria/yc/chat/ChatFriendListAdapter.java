/*
 * Binds a list of chat friends to list rows, each showing the friend's display name and icon from
 * its settings map, the last message text, how long ago that message came and an unread-count
 * badge. The fragment swaps in a newly loaded list through setList and then calls
 * notifyDataSetChanged. Rows are recycled through a ViewHolder kept as the row view's tag.
 * Subclasses can change the row layout through getLayoutId and findViews.
 */
package com.jalsaria.yc.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yuchang.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatFriendListAdapter extends BaseAdapter {
	private List<ChatFriend> list;
	protected Context context;

	public ChatFriendListAdapter(Context context, List<ChatFriend> list) {
		this.context = context;
		this.list = list;
	}
	
	public void setList(List<ChatFriend> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view can be bound before the first load has
		// finished.
		return list == null ? 0 : list.size();
	}

	@Override
	public ChatFriend getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they name a row's place and not a friend, and they change
		// when the list changes.
		return position;
	}
	
	/**
	 * An override must supply a layout holding every id that findViews looks up, because getView
	 * uses each of those views.
	 */
	protected int getLayoutId() {
		return R.layout.item_chatfriend;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(getLayoutId(), null);
			// The holder is built once per inflated row and stored as its tag, so recycled rows
			// skip the findViewById lookups.
			holder = new ViewHolder();
			findViews(holder, convertView);	
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Enabled state and divider visibility are set again on every bind so a recycled row does
		// not keep a previous state.
		convertView.setEnabled(true);
		holder.divider.setVisibility(View.VISIBLE);

		final ChatFriend item = getItem(position);
		if (item != null && holder != null) {
			// The settings values are cast to String, so a value of another type throws
			// ClassCastException here.
			holder.name.setText((String)item.getSettings().get("displayName"));
			String url = (String)item.getSettings().get("icon");
			// Without an icon URL the row shows the default icon, not a recycled row's image.
			if (!TextUtils.isEmpty(url)){
				// Picasso loads the image off the main thread and sets it when ready; a new
				// request for the same ImageView replaces the earlier one.
				Picasso.with(context).load(url).into(holder.img);
			} else {
				Picasso.with(context).cancelRequest(holder.img);
				holder.img.setImageResource(R.drawable.ic_launcher);
			}
			holder.lastmsg.setText(parselastmsg(item));
			// Without a last message the time text is cleared.
			if (item.getLastMessage()!=null)
			holder.lastchatTime.setText(checkLastUpdateTime(item.getLastMessage().getTimestamp()));
			else
			holder.lastchatTime.setText("");
			
			// Any nonzero count shows the badge; INVISIBLE rather than GONE keeps the space it
			// takes in the row.
			if(item.getUnReadCount()!=0){
				holder.unrednum.setVisibility(View.VISIBLE);
				holder.unrednum.setText(String.valueOf(item.getUnReadCount()));
			}else{
				holder.unrednum.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	private String parselastmsg(ChatFriend item){
		if(item==null){
			return null;
		}
		return item.getLastDisplay();
	}

	// the timestamp is in seconds
	private String checkLastUpdateTime(long lasttime){
		// Converts seconds to milliseconds before formatting, e.g. 1500000000 becomes
		// 1500000000000.
		return ChatAdapter.timeTillNow(lasttime*1000, context);
	}

	
	protected void findViews(final ViewHolder holder, final View v){
		if(holder!=null && v!=null){
			holder.lastmsg = (TextView) v.findViewById(R.id.lastmsg);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.divider = v.findViewById(R.id.divider);
			holder.img = (ImageView) v.findViewById(R.id.img_friend);
			holder.unrednum=(TextView) v.findViewById(R.id.id_red_dot_text);
			
			holder.lastchatTime=(TextView) v.findViewById(R.id.lastchattime);
		}
	}
	
	/**
	 * Holds one row's child views, filled by findViews and kept as the row's tag.
	 */
	static class ViewHolder {
		 TextView unrednum;
		 View divider;
		 TextView lastmsg ;
		 TextView name ;
		 ImageView img;
		 TextView lastchatTime;
	}

}
