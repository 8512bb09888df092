/*
 * Maps a tapped SubscriptionItem to the fragment to open. parse decides whether a parser handles
 * the item and fills the argument bundle; getParamBundle and getActionFragment then supply what to
 * show. parse must come first, since bundle stays null until a successful parse.
 */
package com.jalsaria.yc.provider;

import android.os.Bundle;

import com.jalsaria.yc.base.BaseFragment;
import com.jalsaria.yc.chat.ChatFriendListFragment;
import com.jalsaria.yc.chat.data.SubscriptionItem;

public abstract class ClickActionParser {
	protected Bundle bundle;
	public abstract boolean parse(SubscriptionItem item, SubscriptionItem.ClickAction action);
	

	public Bundle getParamBundle(){
		return bundle;
	}

	public abstract BaseFragment getActionFragment();


	public static class ChatFriendsFragmentParser extends ClickActionParser {

		@Override
		public boolean parse(SubscriptionItem item, SubscriptionItem.ClickAction action){

			// Matches only items whose hash equals SUB_TYPE_CHAT; the action is ignored, and the
			// bundle carries no arguments.
			if (null != item && SubscriptionItem.SUB_TYPE_CHAT.equals(item.getHash())) {
				bundle = new Bundle();
				return true;
			}
			return false;
		}
		

		@Override
		public BaseFragment getActionFragment(){
			return new ChatFriendListFragment();
		}

	}

}
