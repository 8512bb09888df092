package com.jalsaria.yc.chat;

import com.jalsaria.yuchang.R;

import java.util.LinkedHashMap;

/**
 * The emoji a chat can send, in grid order: each text code and its picture. "[DEL]" is the
 * backspace cell.
 */
public class Emoji {

    public static final LinkedHashMap<String, Integer> expressions = new LinkedHashMap<String, Integer>();

    static {
        expressions.put("[微笑]", R.drawable.emoji_smile);
        expressions.put("[大笑]", R.drawable.emoji_laugh);
        expressions.put("[难过]", R.drawable.emoji_sad);
        expressions.put("[生气]", R.drawable.emoji_angry);
        expressions.put("[爱心]", R.drawable.emoji_heart);
        expressions.put("[DEL]", R.drawable.emoji_del);
    }
}
