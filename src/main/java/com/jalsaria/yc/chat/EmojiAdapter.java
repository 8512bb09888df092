/*
 * Supplies emoji images to an AbsListView from an ordered map of emoji codes to drawable resource
 * ids. The map is copied at construction into parallel lists, so position i gives the i-th code
 * and the i-th resource id in the map's insertion order. Each cell is a bare ImageView tagged with
 * both the resource id and the code, so code holding the view can read either one.
 */
package com.jalsaria.yc.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalsaria.yuchang.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class EmojiAdapter extends BaseAdapter {

    private final LinkedHashMap<String, Integer> mEmojiMap = new LinkedHashMap<String, Integer>();
    private final List<String> mEmojiCodes = new ArrayList<String>();
    private final List<Integer> mEmojiResIds = new ArrayList<Integer>();

    private Context mContext;

    public EmojiAdapter(Context context, LinkedHashMap<String, Integer> emojiMap) {
        mContext = context;
        setEmojiData(emojiMap);
    }

    private void setEmojiData(LinkedHashMap<String, Integer> emojiMap) {
        mEmojiMap.clear();
        // Copies the entries, so later changes to the caller's map do not affect the adapter.
        mEmojiMap.putAll(emojiMap);
        mEmojiCodes.clear();
        mEmojiCodes.addAll(mEmojiMap.keySet());
        mEmojiResIds.clear();
        // Keys come from the copy and values from the argument, but both keep the same insertion
        // order, so the two lists stay aligned index by index.
        mEmojiResIds.addAll(emojiMap.values());
    }

    @Override
    public int getCount() {
        // Equals the size of both lists.
        return mEmojiMap.size();
    }

    @Override
    public Object getItem(int i) {
        return mEmojiCodes.get(i);
    }

    // the id is the emoji's drawable resource id
    @Override
    public long getItemId(int i) {
        return mEmojiResIds.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageView itemView;
        if (view == null) {
            itemView = new ImageView(mContext);
        } else {
            itemView = (ImageView) view;
        }
        // New and recycled views alike fill their cell.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        itemView.setLayoutParams(params);
        // The tag keys are R.string resource ids; the id is stored as a Long and the code as a
        // String.
        itemView.setTag(R.string.emoji_tag_id, getItemId(i));
        itemView.setTag(R.string.emoji_tag_code, getItem(i));
        // Resource ids are ints, so narrowing the long back loses nothing.
        itemView.setImageResource((int) getItemId(i));
        return itemView;
    }

}
