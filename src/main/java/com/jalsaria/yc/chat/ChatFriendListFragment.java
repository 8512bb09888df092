/*
 * Shows the current user's chat friends and keeps that list current while the page is visible. On
 * each resume it reloads the friends from ChatFriendsProvider on a background AsyncTask, registers
 * a message listener that reloads again when a message arrives or a friend's id changes, and logs
 * a page view; onPause unregisters that listener. Each loaded list goes to one adapter that is
 * kept across view recreation, and an empty-state view is shown when the list is null or empty.
 * Tapping a friend clears its unread count and hands it to the host activity, which must implement
 * OnFragmentInteractionListener.
 */
package com.jalsaria.yc.chat;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalsaria.tracking.TrackConfig;
import com.jalsaria.tracking.Tracker;
import com.jalsaria.yc.base.BaseFragment;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yc.chat.data.ChatMessage;
import com.jalsaria.yc.chat.imsdk.ChatSession;
import com.jalsaria.yc.chat.imsdk.UserChatInfoPref;
import com.jalsaria.yc.provider.ChatFriendsProvider;
import com.jalsaria.yuchang.R;

import java.util.List;

public class ChatFriendListFragment extends BaseFragment {

	/**
	 * Also returned as the page name.
	 */
	public static final String TAG = ChatFriendListFragment.class
			.getSimpleName();
	private ListView listView;
	private List<ChatFriend> itemList;
	private ChatFriendListAdapter adapter;
	private OnFragmentInteractionListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.chatfriends, container, false);
		listView = (ListView) view.findViewById(R.id.chatFriendsList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,
					long id) {
				onListItemClicked(adapter, view, pos, id);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemLongClicked(parent, view, position, id);
				// Returning true marks the long press as handled, so no ordinary click follows it.
				return true;
			}
		});

		// Must come after listView is assigned, since setAdapter binds to it.
		setAdapter();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is done here so a host without the interface fails at attach time; click
			// handling then calls mListener directly until onDetach clears it.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The load runs in the background, so the SIZE value logged below is taken from the
		// previously loaded list, or 0 on the first resume.
		refreshChatFriends();
		// Paired with the unregister in onPause, so message events refresh the list only between
		// resume and pause.
		ChatSession.getInstance(getActivity()).registerMessageListener(listener);
		
		// City and location fall back to empty strings; a location is logged as
		// "(latitude,longitude)".
		Tracker.getInstance(getActivity())
				.pv(TrackConfig.TrackMobile.PV.LISTFRIENDS)
				.append(TrackConfig.TrackMobile.Key.MY_ID,
						UserChatInfoPref.getUserChatPeerId(getActivity()))
				.append(TrackConfig.TrackMobile.Key.SIZE,
						itemList != null ? itemList.size() : 0)
				.append(TrackConfig.TrackMobile.Key.CITY,
						YCApplication.getInstance().getCity() != null ? YCApplication
								.getInstance().getCity().getEnglishName() : "")
				.append(TrackConfig.TrackMobile.Key.GPS_GEO,
						YCApplication.getInstance().getLocation() != null ? "("+YCApplication.getInstance().getLocation().getLatitude()+","+YCApplication.getInstance().getLocation().getLongitude()+")" :"")
				.log(getActivity());
	}

	@Override
	protected void setActionBar(ActionBar actionBar) {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("联系人");
	}

	@Override
	protected String getPageName() {
		return TAG;
	}

	@Override
	public void onPause() {
		super.onPause();
		ChatSession.getInstance(getActivity()).unregisterMessageListener(listener);
	}

	/**
	 * The same instance is passed to register and unregister, so it is kept in a field.
	 */
	ChatSession.SimpleChatMessageListener listener = new ChatSession.SimpleChatMessageListener(){
		@Override
		public boolean onMessageArrived(ChatMessage msg, String fromPeerId) {
			refreshChatFriends();
			return false;
		}
		@Override
		public void onChatFriendIdChanged(ChatFriend oldFriend, ChatFriend newFriend) {
			refreshChatFriends();
		}
	};
	
	protected void refreshChatFriends() {
		// A new task is created per call because an AsyncTask instance can be executed only once.
		new RefreshListTask().execute();
	}
	
	private class RefreshListTask extends AsyncTask<Boolean, Void, List<ChatFriend>> {

		@Override
		protected List<ChatFriend> doInBackground(Boolean... params) {
			// Runs on a worker thread; only onPostExecute touches the views.
			ChatFriendsProvider provider = new ChatFriendsProvider(getActivity());
			return provider.getFriendList(
					UserChatInfoPref.getUserChatPeerId(getActivity()), false);
		}

		@Override
		protected void onPostExecute(List<ChatFriend> result) {
			// Stored even when the view is gone, so the tracker and a later setAdapter see the
			// newest list.
			itemList = result;
			// getView returns null once the view has been destroyed; then only the empty-state
			// toggle is skipped and the adapter still receives the list.
			if (getView()!=null){
				if(itemList == null || itemList.size() == 0){
					getView().findViewById(R.id.id_no_friend).setVisibility(View.VISIBLE);
				}else{
					getView().findViewById(R.id.id_no_friend).setVisibility(View.INVISIBLE);
				}
			}
			if (adapter != null) {
				adapter.setList(itemList);
				adapter.notifyDataSetChanged();
			}
		}

	}

	public void onListItemClicked(AdapterView<?> adapter, View view, int pos,
			long id) {
		// Rows that report id -1, such as ListView header or footer rows, are ignored; this
		// adapter's ids are positions and are never -1.
		if (id == -1) {
			return;
		}

		final ChatFriend item = (ChatFriend)adapter.getItemAtPosition(pos);

		if (item != null){
			// Clears the count on the in-memory item before passing it on, so the badge is gone
			// when the list is next drawn from that same object.
			item.setUnReadCount(0);
			mListener.onChatFriendSelected(item);
		}
	}

	public void onListItemLongClicked(AdapterView<?> adapterView, View view,
			int pos, long id) {
		ChatFriend item = (ChatFriend)adapterView.getItemAtPosition(pos);
	}
	
	protected void setAdapter() {
		// Creates the adapter once, so recreated views keep the same adapter and its last list;
		// each new list view is given it.
		if (adapter == null) {
			// itemList may still be null here; the adapter treats that as empty until the load
			// finishes.
			adapter = new ChatFriendListAdapter(getActivity(), itemList);
		}
		listView.setAdapter(adapter);
	}
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * Called with the friend the user tapped.
		 */
		void onChatFriendSelected(ChatFriend friend);
	}


}
