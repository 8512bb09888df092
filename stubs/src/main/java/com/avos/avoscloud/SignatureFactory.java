// Local stand-in for the chat cloud SDK (not the real one): supplies a signature before a session opens or watches peers.
package com.avos.avoscloud;

import java.util.List;

public interface SignatureFactory {
    Signature createSignature(String selfId, List<String> watchIds);
}
