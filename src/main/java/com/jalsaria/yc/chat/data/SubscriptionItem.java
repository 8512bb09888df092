/*
 * Models one subscribed feed entry: plain fields for ids, query, title and timestamps, a
 * ClickAction saying what a tap opens, and a loosely typed config map. That map holds display
 * actions, tracking maps and push settings. The helper getters read the untyped maps defensively,
 * checking types with instanceof and falling back to a default instead of failing.
 * getQueryListingType chains listingType, extra and the click-tracking map in priority order. The
 * push setters write into the same config map the readers use.
 */
package com.jalsaria.yc.chat.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SubscriptionItem implements Serializable {

	private static final long serialVersionUID = 1942106927178627490L;

	/**
	 * Tap target: type selects one of the TYPE_ constants and args holds its parameters.
	 * getClickActionQueryId decides which args key matters for each type.
	 */
	public static class ClickAction implements Serializable{

		public static final String TYPE_PAGE_VIEW = "PAGE_VIEW";
		public static final String TYPE_WEB_VIEW = "WEB_VIEW";
		public static final String TYPE_TOPIC_LIST = "TOPIC_LIST";
		public static final String TYPE_QUERY_LIST = "QUERY_LIST";
		public static final String TYPE_AD_LIST = "AD_LIST";
		/**
		 * Unlike the other type constants this one is mixed case. Matching uses exact equals, so a
		 * type of "AD" is not treated as an ad.
		 */
		public static final String TYPE_AD = "Ad";
		public static final String TYPE_GENERAL_LIST = "GENERAL_LIST";
		public static final String TYPE_NONE = "NONE";

		private static final long serialVersionUID = 2198763866208728622L;
		
		private String type;
		private Map<String, Object> args;
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public Map<String, Object> getArgs() {
			return args;
		}
		public void setArgs(Map<String, Object> args) {
			this.args = args;
		}
	}
	
	public static final String SUB_TYPE_CHAT = "chatMessage";
	public static final String SUB_TYPE_PHONEHISTORY = "PhoneHistory";
	public static final String SUB_TYPE_CATEGORY = "Category";
	public static final String SUB_TYPE_TOPIC = "Topic";
	public static final String SUB_TYPE_FILTER = "Filter";
	public static final String SUB_TYPE_ADLIST = "AdList";
	public static final String SUB_TYPE_SEARCH = "Search";
	public static final String SUB_TYPE_COLLECT = "collect";
	public static final String SUB_TYPE_WEBVIEW = "WebView";
	public static final String SUB_TYPE_LOCAL = "local";
	
	private String id;
	private String queryId;
	private String query;
	private String hash;
	private String title;
	private List<String> subTitles;
	private List<String> images;
	private long updatedTime;
	private long lastAccessTime;
	/**
	 * Items built without these fields start with status 0, read, removable and not local.
	 */
	private int status = 0;
	private boolean unread = false;
	private String iosQuery;
	private String listingType;
	private String fallbackUrl;
	protected ClickAction clickAction;
	private Map<String, Object> extra;
	private boolean allowRemove = true;
	private boolean local = false;
	protected Map<String, Object> config;
	
	private int sort;
	private String type;

	private int local_sort;


	/**
	 * 获取关注的ID
	 */
	public String getItemId() {
		// Returns an empty string rather than null when there is no click action, no args or no
		// id; non-string ids are converted with toString.
		String itemId = "";
		if (clickAction != null && clickAction.getArgs() != null) {
			Map<String, Object> args = clickAction.getArgs();
			Object id = args.get("id");
			if (id != null) {
				itemId = id.toString();
			}
		}
		return itemId;
	}

	/**
	 * Returns null, not an empty list, when config is absent or displayActions is not a List. Null
	 * entries are skipped and the rest are stringified.
	 */
	public List<String> getDisplayActions() {
		List<String> actions = null;
		if (config != null) {
			Object list = config.get("displayActions");
			if (list instanceof List<?>) {
				actions = new ArrayList<String>();
				for (Object obj : (List<?>) list) {
					if (obj != null)
						actions.add(obj.toString());
				}
			}
		}
		return actions;
	}

	public Map<String, String> getDisplayTrack() {
		return getStringMapFromConfig("displayTrack");
	}

	public Map<String, String> getClickTrack() {
		return getStringMapFromConfig("clickTrack");
	}

	/**
	 * Three outcomes. With no config, an empty map. With config but the key missing or not a Map,
	 * null. Otherwise, a copy keeping only String keys with non-null values, stringified. Example:
	 * {"a":1,"b":null,2:"x"} yields {"a":"1"}.
	 */
	private Map<String, String> getStringMapFromConfig(String key) {
		Map<String, String> result = new HashMap<>();

		if (config != null) {
			Object obj = config.get(key);
			if (obj instanceof Map) {
				Iterator<?> iter = ((Map<?, ?>) obj).keySet().iterator();
				while (iter.hasNext()) {
					Object objKey = iter.next();
					Object value = ((Map<?, ?>) obj).get(objKey);

					if (objKey instanceof String && value != null) {
						result.put((String) objKey, value.toString());
					}
				}
			} else {
				result = null;
			}
		}

		return result;
	}

	public boolean isPushSettingEnable() {
		boolean enabled = false;

		if (config != null) {
			Object pushable = config.get("pushable");
			// Only an actual Boolean enables push; a string "true" in config leaves it false.
			if (pushable instanceof Boolean) {
				enabled = (Boolean) pushable;
			}
		}

		return enabled;
	}

	/**
	 * Replaces the whole config map, so any display actions and tracking maps it held are dropped.
	 */
	public void setAdSubscriptionConfig() {
		config = new HashMap<>();
		config.put("pushable", true);
		config.put("pushLevel", PUSH_LEVEL_WEAK);
	}

	public static final String PUSH_LEVEL_WEAK = "weak";
	public static final String PUSH_LEVEL_STRONG = "strong";

	public String getPushLevel() {
		if (config == null) {
			return PUSH_LEVEL_WEAK;
		} else {
			Object level = config.get("pushLevel");
			// Any stored string is returned as is, without checking it against the two level
			// constants; a missing or non-string value falls back to weak.
			return level instanceof String ? (String)level : PUSH_LEVEL_WEAK;
 		}
	}

	public void setPushLevel(String level) {
		// Creates config on demand so a level can be set before any config exists.
		if (config == null)
			config = new HashMap<>();

		config.put("pushLevel", level);
	}


	public String getQueryListingType() {
		String queryListingType = null;

		// A non-empty listingType wins, then extra's type, then the listing_type entry of the
		// click-tracking map. When extra is null the tracking map is never consulted.
		if (!TextUtils.isEmpty(listingType)) {
			queryListingType = listingType;
		} else if (extra == null) {
			queryListingType = null;
		} else {
			Object obj = extra.get("type");
			if (obj != null) {
				queryListingType = obj.toString();
			} else {
				Map<String, String> trackInfo = getClickTrack();
				// getClickTrack returns null when config exists without a clickTrack map, hence
				// the check.
				queryListingType = trackInfo != null ? trackInfo.get("listing_type") : null;
			}
		}

		return queryListingType;
	}

	public String getClickActionQueryId() {
		String queryId = null;
		if (clickAction != null && clickAction.getArgs() != null) {
			String actionType = clickAction.getType();
			// Each action type keeps its identifying value under a different args key. Any other
			// type, including PAGE_VIEW and NONE, leaves the result null.
			if (ClickAction.TYPE_WEB_VIEW.equals(actionType)) {
				queryId = (String) clickAction.getArgs().get("url");
			} else if (ClickAction.TYPE_QUERY_LIST.equals(actionType)) {
				queryId = (String) clickAction.getArgs().get("queryId");
			} else if (ClickAction.TYPE_TOPIC_LIST.equals(actionType)) {
				queryId = (String) clickAction.getArgs().get("topicId");
			} else if (ClickAction.TYPE_AD_LIST.equals(actionType)){
				queryId = (String) clickAction.getArgs().get("listViewType");
			} else if (ClickAction.TYPE_AD.equals(actionType)) {
				// A number decoded from JSON is turned into text, as in getItemId.
				Object id = clickAction.getArgs().get("id");
				queryId = id != null ? id.toString() : null;
			}
		}

		return queryId;
	}


	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getQueryId() {
		return queryId;
	}
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<String> getSubTitles() {
		return subTitles;
	}
	public void setSubTitles(List<String> subTitles) {
		this.subTitles = subTitles;
	}
	public List<String> getImages() {
		return images;
	}
	public void setImages(List<String> image) {
		this.images = image;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * 是否未读
	 */
	public boolean isUnread() {
		return unread;
	}
	public void setUnread(boolean unread) {
		this.unread = unread;
	}
	public boolean isAllowRemove() {
		return allowRemove;
	}
	public void setAllowRemove(boolean allowRemove) {
		this.allowRemove = allowRemove;
	}

	public String getFallbackUrl() {
		return fallbackUrl;
	}
	public void setFallbackUrl(String fallbackUrl) {
		this.fallbackUrl = fallbackUrl;
	}
	public ClickAction getClickAction() {
		return clickAction;
	}
	public void setClickAction(ClickAction clickAction) {
		this.clickAction = clickAction;
	}
	public String getIosQuery() {
		return iosQuery;
	}
	public void setIosQuery(String iosQuery) {
		this.iosQuery = iosQuery;
	}
	public boolean isLocal() {
		return local;
	}
	public void setLocal(boolean local) {
		this.local = local;
	}
	public long getUpdatedTime() {
		return updatedTime;
	}
	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
	public String getListingType() {
		return listingType;
	}
	public void setListingType(String listingType) {
		this.listingType = listingType;
	}
	public Map<String, Object> getExtra() {
		return extra;
	}
	public void setExtra(Map<String, Object> extra) {
		this.extra = extra;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public Map<String, Object> getConfig() {
		return config;
	}

	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}

	public static final int STICK_SORT = 999;

	public int getLocal_sort() {
		return local_sort;
	}

	public void setLocal_sort(int local_sort) {
		this.local_sort = local_sort;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
