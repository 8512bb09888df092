/*
 * Static wrappers for the chat server calls. Each method packs an auth token and its request
 * parameters into a fresh ApiParams, then builds a command with SDKUriRequest.createCommand. The
 * synchronous methods block on executeSync and decode the JSON reply with IOUtil.json2Obj into an
 * ApiResult of one of the nested reply shapes. The Async methods return at once and hand the
 * outcome to a callback instead. No state is shared between calls, and the sync methods hold the
 * calling thread until executeSync returns.
 */
package com.jalsaria.yc.chat.api;

import android.content.Context;

import com.jalsaria.network.api.ApiError;
import com.jalsaria.sdk.Api;
import com.jalsaria.network.api.ApiParams;
import com.jalsaria.network.api.BaseApiCommand;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.sdk.network.SDKUriRequest;
import com.jalsaria.util.IOUtil;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ApiChat {

	/**
	 * Reply shape of getChatSignature, filled from the JSON by field name, so renaming a field
	 * changes which key it reads.
	 */
	public static class AvosSignature { // used to record avos authentication signature

		private String signature;
		private long timestamp;
		private String nonce;
		private List<String> signedPeerIds;
		private int expireInSeconds;

		public String getSignature() {
			return signature;
		}
		public void setSignature(String signature) {
			this.signature = signature;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		public String getNonce() {
			return nonce;
		}
		public void setNonce(String nonce) {
			this.nonce = nonce;
		}
		public List<String> getSignedPeerIds() {
			return signedPeerIds;
		}
		public void setSignedPeerIds(List<String> signedPeerIds) {
			this.signedPeerIds = signedPeerIds;
		}
		public int getExpireInSeconds() {
			return expireInSeconds;
		}
		public void setExpireInSeconds(int expireInSeconds) {
			this.expireInSeconds = expireInSeconds;
		}
	}

	/**
	 * Reply shape of enableChat: the ChatFriend fields plus selfId. It inherits the expiry fields,
	 * but enableChat never sets expireTime, so that stays 0.
	 */
	public static class SelfChatPeer extends ChatFriend {

		private static final long serialVersionUID = 2447478744797081422L;

		private String selfId;

		public String getSelfId() {
			return selfId;
		}

		public void setSelfId(String selfId) {
			this.selfId = selfId;
		}
	}

	/**
	 * Shared reply shape of the three blacklist calls. status and blackList are decoded as
	 * independent lists, and nothing here ties their lengths together.
	 */
	public static class BlacklistResponse {

		private List<Boolean> status;

		private List<String> blackList;

		public List<Boolean> getStatus() {
			return status;
		}
		public void setStatus(List<Boolean> status) {
			this.status = status;
		}
		public List<String> getBlackList() {
			return blackList;
		}
		public void setBlackList(List<String> blackList) {
			this.blackList = blackList;
		}
	}

	/**
	 * Fetches the blacklist for selfId, sending jalsariaPeerId as the auth token, and blocks until
	 * the decoded envelope is available.
	 */
	public static ApiResult<BlacklistResponse> getBlacklistSync(Context ctx, String jalsariaPeerId, String selfId, String userInstallationId) {
		ApiParams params = new ApiParams();
		params.setAuthToken(jalsariaPeerId);
		params.addParam("selfId", selfId);
		params.addParam("avosInstallation", userInstallationId);
		String result = SDKUriRequest.createCommand("Chat.getBlackList/", false, params).executeSync(ctx);
		return IOUtil.json2Obj(result, new TypeToken<ApiResult<ApiChat.BlacklistResponse>>(){});
	}

	public static ApiResult<BlacklistResponse> addAllToBlacklist(Context ctx, String jalsariaPeerId, String selfId, String userInstallationId,
																 List<String> addIds) {
		ApiParams params = new ApiParams();
		params.setAuthToken(jalsariaPeerId);
		params.addParam("selfId", selfId);
		params.addParam("avosInstallation", userInstallationId);
		// The whole id list travels as one JSON array string under the single key blackIds, for
		// example ["a","b"].
		params.addParam("blackIds", IOUtil.obj2Json(addIds));
		String result = SDKUriRequest.createCommand("Chat.addBlackList/", false, params).executeSync(ctx);
		return IOUtil.json2Obj(result, new TypeToken<ApiResult<ApiChat.BlacklistResponse>>(){});
	}


	/**
	 * Same request shape as addAllToBlacklist, differing only in the API name and in the ids, which
	 * are taken off the list.
	 */
	public static ApiResult<BlacklistResponse> removeAllFromBlacklist(Context ctx, String jalsariaPeerId, String selfId, String userInstallationId,
																 List<String> removeIds) {
		ApiParams params = new ApiParams();
		params.setAuthToken(jalsariaPeerId);
		params.addParam("selfId", selfId);
		params.addParam("avosInstallation", userInstallationId);
		params.addParam("blackIds", IOUtil.obj2Json(removeIds));
		String result = SDKUriRequest.createCommand("Chat.removeBlackList/", false, params).executeSync(ctx);
		return IOUtil.json2Obj(result, new TypeToken<ApiResult<ApiChat.BlacklistResponse>>(){});
	}

	/**
	 * Request start chat api, return friendId, name and icon.
	 * @param ctx
	 * @param fromId The user start this chat. Should come from session.
	 * @param toReceiverId chatPeerJalsariaId
	 *
	 */
	public static ApiResult<ChatFriend> getChatPeerInfo(Context ctx, String token, String fromId, String toUserId, String toReceiverId,
														String userInstallationId) {
		ApiParams params = new ApiParams();
		params.setAuthToken(token);
		params.addParam("fromId", fromId);
		params.addParam("toUserId", toUserId);
		params.addParam("toReceiverId", toReceiverId);
		params.addParam("avosInstallation", userInstallationId);
		String result = SDKUriRequest.createCommand("Chat.beginChat/", false, params).executeSync(ctx);
		ApiResult<ChatFriend> ret = IOUtil.json2Obj(result, new TypeToken<ApiResult<ChatFriend>>(){});
		// Both checks are needed: the reply may decode to nothing or carry no result object, and
		// only a present result gets an absolute expiry.
		if (ret != null && ret.getResult() != null) {
			// Turns the server's relative lifetime into the absolute millisecond deadline that
			// ChatFriend.isExpired compares against. expireInSeconds is a long, so the multiply
			// stays in long arithmetic. Example: expireInSeconds 600 at now 1,000,000 gives
			// expireTime 1,600,000.
			ret.getResult().setExpireTime(System.currentTimeMillis() + ret.getResult().getExpireInSeconds() * 1000);
		}
		return ret;
	}

	/**
	 * Request start chat api, return friendId, name and icon.
	 * @param fromId The user start this chat. Should come from session.
	 * @param toProfileId chatPeerProfileId
	 * @param toReceiverId chatPeerReceiverId
	 *
	 */
	public static void getChatPeerInfoAsync(Context ctx, String jalsariaPeerId, String fromId, String toProfileId, String toReceiverId,
											String userInstallationId, final ChatCallback<ChatFriend> cb) {
		// Sends the same beginChat request as getChatPeerInfo but does not block. Unlike the sync
		// path, it does not compute expireTime, so the decoded ChatFriend keeps 0 and isExpired
		// reports true until a caller sets it.
		ApiParams params = new ApiParams();
		params.setAuthToken(jalsariaPeerId);
		params.addParam("fromId", fromId);
		params.addParam("toUserId", toProfileId);
		params.addParam("toReceiverId", toReceiverId);
		params.addParam("avosInstallation", userInstallationId);
		SDKUriRequest.createCommand("Chat.beginChat/", false, params).execute(ctx, new BaseApiCommand.Callback() {
			@Override
			public void onNetworkDone(String apiName, String responseData) {
				// With a null callback the response is dropped undecoded; results reach the caller
				// only through cb.
				if (cb != null)
					cb.onSuccess(IOUtil.json2Obj(responseData, new TypeToken<ApiResult<ChatFriend>>(){}));
			}

			@Override
			public void onNetworkFail(String apiName, ApiError error) {
				if (cb != null)
					cb.onFailed(error);
			}
		});
	}

	/**
	 * selfId goes as the auth token, while bundle and versionName are sent under the keys source
	 * and version.
	 */
	public static ApiResult<SelfChatPeer> enableChat(Context ctx, String selfId, String bundle, String versionName, String userInstallationId) {
		ApiParams params = new ApiParams();
		params.setAuthToken(selfId);
		params.addParam("source", bundle);
		params.addParam("version", versionName);
		params.addParam("avosInstallation", userInstallationId);
		String result = SDKUriRequest.createCommand("Chat.enableChat/", false, params).executeSync(ctx);
		return IOUtil.json2Obj(result, new TypeToken<ApiResult<SelfChatPeer>>(){});
	}

	public static void disableChatAsync(Context ctx, String jalsariaPeerId, String selfPeerId, String avosInstallation, final Api.ApiCallback cb) {
		ApiParams params = new ApiParams();
		params.setAuthToken(jalsariaPeerId);
		params.addParam("selfId", selfPeerId);
		params.addParam("avosInstallation", avosInstallation);
		// Hands the API name and raw response text to cb without decoding, so the callback must
		// parse any result itself.
		SDKUriRequest.createCommand("Chat.disableChat/", false, params).execute(ctx, new BaseApiCommand.Callback() {
			@Override
			public void onNetworkDone(String apiName, String responseData) {
				if (cb != null)
					cb.handleSuccess(apiName, responseData);
			}

			@Override
			public void onNetworkFail(String apiName, ApiError error) {
				if (cb != null)
					cb.handleFail(apiName, error);
			}
		});
	}

	/**
	 * Sends keyListToBeSigned as a JSON array under peerIds and decodes the reply into
	 * AvosSignature.
	 */
	public static ApiResult<AvosSignature> getChatSignature(Context ctx, String token, String selfId, List<String> keyListToBeSigned,
															String userInstallationId) {
		ApiParams params = new ApiParams();
		params.setAuthToken(token);
		params.addParam("selfId", selfId);
		params.addParam("peerIds", IOUtil.obj2Json(keyListToBeSigned));
		params.addParam("avosInstallation", userInstallationId);
		String result = SDKUriRequest.createCommand("Chat.createChatSignature/", false, params).executeSync(ctx);
		return IOUtil.json2Obj(result, new TypeToken<ApiResult<AvosSignature>>(){});
	}



	/**
	 * Result channel of getChatPeerInfoAsync: onSuccess receives the decoded envelope, and
	 * onFailed receives the ApiError from the network layer.
	 */
	public static interface ChatCallback<T> {
		public void onSuccess(ApiResult<T> data);
		public void onFailed(ApiError error);
	}


}
