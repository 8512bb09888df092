/*
 * Supplies the chat SDK with signatures fetched from the app server through
 * ApiChat.getChatSignature, and caches each one by its (self id, watched ids) pair along with an
 * absolute expiry time. A cached signature is reused only while its expiry is in the future and no
 * more than one day ahead; otherwise a fresh one is fetched, copied into the SDK's Signature and
 * stored again. Server failures surface as the unchecked SignatureException, and clearCache forces
 * the next request to fetch.
 */
package com.jalsaria.yc.chat.imsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.Signature;
import com.avos.avoscloud.SignatureFactory;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.yc.chat.api.ApiChat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AvosSignatureFactory implements SignatureFactory {
	
	/**
	 * One day in milliseconds; any cached expiry further ahead than this forces a refetch.
	 */
	private final static long ONE_DAY = 24 * 3600 * 1000;

	Context context;
	ChatSession.UserTokenChannel usrTokenChannel;
	
	/**
	 * Maps each key to the signature and its absolute expiry in epoch milliseconds.
	 */
	Map<PeerIdKey, Pair<Signature, Long>> cache = new HashMap<PeerIdKey, Pair<Signature, Long>>();

	public AvosSignatureFactory(Context context, ChatSession.UserTokenChannel usrTokenChannel) {
		this.context = context;
		this.usrTokenChannel = usrTokenChannel;
	}
	
	public void clearCache() {
		if (cache != null) {
			cache.clear();
		} else {
			cache = new HashMap<AvosSignatureFactory.PeerIdKey, Pair<Signature,Long>>();
		}
	}

	@Override
	public Signature createSignature(String selfId, List<String> watchIds) {
		Pair<Signature, Long> pair = cache.get(new PeerIdKey(selfId, watchIds));
		// Example: at time T the server returns expireInSeconds 600, so the stored expiry is
		// T+600000 and the signature is reused until then; an expiry beyond now+86400000 is
		// refetched too.
		if (pair == null || pair.first == null 
				|| pair.second < System.currentTimeMillis() 
				|| pair.second > System.currentTimeMillis() + ONE_DAY) {
			ApiResult<ApiChat.AvosSignature> sigResult = ApiChat.getChatSignature(context,
																		usrTokenChannel.getUserToken(),
																		selfId,
																		watchIds,
																		AVInstallation.getCurrentInstallation()
																						.getInstallationId());
			
			// A non-zero error code, a missing result or an empty signature all throw; the message
			// is null when the call returned nothing.
			if (sigResult == null || sigResult.getError() != 0 
					|| sigResult.getResult() == null 
					|| TextUtils.isEmpty(sigResult.getResult().getSignature())) {
				throw new SignatureException(sigResult == null ? null : sigResult.getMessage());
			}
			pair = Pair.<Signature, Long>create(makeSignature(sigResult.getResult()), 
												System.currentTimeMillis() + sigResult.getResult().getExpireInSeconds() * 1000);
			// A fresh key works for lookup because PeerIdKey compares selfId and watchIds by
			// value.
			cache.put(new PeerIdKey(selfId, watchIds), pair);
		}
		return pair.first;
	}
	
	public Signature makeSignature(ApiChat.AvosSignature webSig) {
		Signature sig = new Signature();
		
		sig.setNonce(webSig.getNonce());
		sig.setSignature(webSig.getSignature());
		sig.setSignedPeerIds(webSig.getSignedPeerIds());
		sig.setTimestamp(webSig.getTimestamp());
		
		return sig;
	}
	
	private static boolean isStrEqual(String str1, String str2) {
		return (str1 == null && str2 == null) || (str1 != null && str1.equals(str2));
	}
	
	/**
	 * Equal when both are null, or when both have the same size and equal elements in the same
	 * order, so ["a","b"] differs from ["b","a"].
	 */
	private static boolean isListEqual(List<String> list1, List<String> list2) {
		boolean isEqual = (list1 == null && list2 == null);
		if (!isEqual && list1 != null && list2 != null) {
			if (list1.size() == list2.size()) {
				isEqual = true;
				for (int i = 0; i < list1.size(); i++) {
					if (!isStrEqual(list1.get(i), list2.get(i))) {
						isEqual = false;
						break;
					}
				}	
			}
		}
		 return isEqual;
	}
	
	/**
	 * Its hash concatenates selfId and each watch id, so keys equal under equals share a hash; "a"
	 * with ["bc"] and "ab" with ["c"] also hash alike but stay unequal.
	 */
	private class PeerIdKey {
		String selfId;
		List<String> watchIds;
		
		public PeerIdKey(String selfId, List<String> watchIds) {
			this.selfId = selfId;
			this.watchIds = watchIds;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean isEqual = false;
			if (o instanceof PeerIdKey) {
				PeerIdKey key = (PeerIdKey) o;
				isEqual = isStrEqual(key.selfId, selfId) && isListEqual(key.watchIds, watchIds);
			}
			return isEqual;
		}
		
		@Override
		public int hashCode() {
			String hashBase = selfId;
			if (watchIds != null) {
				for (String id : watchIds) {
					hashBase = hashBase + id;
				}
			}
			return hashBase != null ? hashBase.hashCode() : 0;
		}
	}
	
	/**
	 * The message is kept in msg only and not passed to RuntimeException, so read it with
	 * getMsg().
	 */
	public static class SignatureException extends RuntimeException {
		
		private static final long serialVersionUID = 31640679789955333L;
		
		private String msg;

		public SignatureException(String msg) {
			this.setMsg(msg);
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

	}
	
}
