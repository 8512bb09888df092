// Local stand-in for the chat cloud SDK (not the real one): plain bean holding a peer-watch signature.
package com.avos.avoscloud;

import java.util.List;

public class Signature {
    private String signature;
    private String nonce;
    private long timestamp;
    private List<String> signedPeerIds;

    public Signature() {
    }

    public String getSignature() { return signature; }

    public void setSignature(String signature) { this.signature = signature; }

    public String getNonce() { return nonce; }

    public void setNonce(String nonce) { this.nonce = nonce; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public List<String> getSignedPeerIds() { return signedPeerIds; }

    public void setSignedPeerIds(List<String> signedPeerIds) { this.signedPeerIds = signedPeerIds; }
}
