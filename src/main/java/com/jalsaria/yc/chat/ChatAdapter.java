/*
 * Binds a list of chat messages to list rows, drawing a message on the left when its sender id
 * differs from the user's own stored peer id and on the right otherwise. getView recycles rows and
 * picks the side and avatar, then parseView shows one content block for the message type (status,
 * text, voice, image, location, ad, or an upgrade notice), the send-state icons and a relative
 * time label from timeTillNow. A single MediaPlayer shared by all rows plays voice clips through
 * playMusic, and LastVoice remembers the last tapped row so the next tap can stop that clip or
 * reset its icon. Images are read from a saved local file when the message has one; otherwise they
 * are downloaded, saved to external storage, and the path is written back through the message
 * provider. Taps on images, locations, ads and the failed-send icon go to the ChatClickListener
 * given to setListener.
 */
package com.jalsaria.yc.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.yc.chat.api.ApiChat;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yc.chat.data.ChatMessage;
import com.jalsaria.yc.chat.imsdk.UserChatInfoPref;
import com.jalsaria.yc.chat.util.BitmapUtils;
import com.jalsaria.yc.chat.util.DImenUtil;
import com.jalsaria.yc.provider.ChatMessageProvider;
import com.jalsaria.yuchang.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatAdapter extends BaseAdapter {
    /**
     * One player shared by every row; the only place a clip starts is playMusic, which first stops
     * whatever is playing, so at most one clip plays at a time.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Describes the row whose clip was tapped last; playMusic reads it to reset that row's icon
     * and to tell a second tap on the same row (stop) from a tap on another row (switch).
     */
    private LastVoice lastVoice = new LastVoice();
    /**
     * Peer whose avatar is drawn on left rows; while it is null, left rows keep whatever avatar
     * the recycled view already showed.
     */
    private ChatFriend peer;

    private class LastVoice {
        /**
         * -1 matches no row, so the first tap after creation is never treated as a repeat tap.
         */
        public int lastPlayPosition = -1;
        public ImageView lastVoiceImage;
        public boolean lastIsRightMy;

        public LastVoice() {
        }

        public LastVoice(int pos, ImageView image, boolean isRightMy) {
            this.lastPlayPosition = pos;
            this.lastVoiceImage = image;
            this.lastIsRightMy = isRightMy;
        }
    }

    private Context context;
    private List<ChatMessage> msgList = new ArrayList<ChatMessage>();

    public ChatAdapter(Context context) {
        this.context = context;
    }

    /**
     * Click handlers call this without a null check, so it must be set before any row can be
     * tapped.
     */
    private ChatClickListener listener;

    public void setListener(ChatClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself rather than a copy; a null list makes getCount return 0, so
     * no row is bound and getItem is never reached.
     */
    public void setList(List<ChatMessage> list) {
        msgList = list;
    }

    public void setPeer(ChatFriend peer) {
        this.peer = peer;
    }

    @Override
    public int getCount() {
        return msgList == null ? 0 : msgList.size();
    }

    @Override
    public Object getItem(int i) {
        return msgList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever messages are inserted before a
        // row.
        return i;
    }

    /**
     * Views of one half of a row (left or right), looked up once by findViews so rebinding a
     * recycled row needs no further findViewById calls for them.
     */
    static class SubViewHolder {
        ImageView avatarView;
        View statusView;
        View textView;
        View voiceView;
        View imgView;
        View locationView;
        View adView;
        ImageView warningView;
        View progressView;
    }

    /**
     * Every row inflates both halves; getView shows one and hides the other depending on the
     * sender.
     */
    static class ViewHolder {
        View left;
        View right;
        SubViewHolder leftViewHolder;
        SubViewHolder rightViewHolder;
    }

    /**
     * Created lazily from the parent's context on the first getView and reused later by the text
     * copy popup.
     */
    private LayoutInflater inflater;

    /**
     * Fills the holder from a half-row view; returns without change when either argument is null.
     */
    private void findViews(SubViewHolder subViewHolder, View v) {
        if (subViewHolder == null || v == null)
            return;
        subViewHolder.avatarView = (ImageView) v
                .findViewById(R.id.iv_userhead);
        subViewHolder.statusView = v.findViewById(R.id.id_avos_status);
        subViewHolder.textView = v.findViewById(R.id.id_avos_text);
        subViewHolder.voiceView = v.findViewById(R.id.id_avos_voice);
        subViewHolder.imgView = v.findViewById(R.id.id_avos_img);
        subViewHolder.locationView = v.findViewById(R.id.id_avos_loc);
        subViewHolder.adView = v.findViewById(R.id.id_avos_ad);
        subViewHolder.warningView = (ImageView) v.findViewById(R.id.id_warning_fail);
        subViewHolder.progressView = v.findViewById(R.id.id_progress_parent);
    }

    @Override
    public View getView(int position, View v, final ViewGroup viewGroup) {
        final ChatMessage chatItem = msgList.get(position);
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }
        ViewHolder viewHolder = null;

        // A new row is inflated only when no recycled view is given; otherwise the holder stored
        // in the view's tag returns the same views.
        if (v == null) {
            v = inflater.inflate(R.layout.avos_msg, null);

            viewHolder = new ViewHolder();
            viewHolder.leftViewHolder = new SubViewHolder();
            viewHolder.rightViewHolder = new SubViewHolder();
            viewHolder.left = v.findViewById(R.id.avos_parent_left);
            findViews(viewHolder.leftViewHolder, viewHolder.left);
            viewHolder.right = v.findViewById(R.id.avos_parent_right);
            findViews(viewHolder.rightViewHolder, viewHolder.right);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        if (chatItem != null) {
            // The time label is wanted on the first row and wherever this message is more than 600
            // seconds (10 minutes) from the previous row; for example timestamps 1000 and 1700
            // differ by 700, so the label shows. The absolute value makes the order of the two
            // rows irrelevant.
            boolean isShowTime = false;
            if (position > 0) {
                ChatMessage previousItem = msgList.get(position - 1);
                if (Math.abs(chatItem.getTimestamp() - previousItem.getTimestamp()) > 10 * 60) {
                    isShowTime = true;
                }
            } else {
                isShowTime = true;
            }

            // 对方发的消息
            if (!chatItem.getFromId().equals(
                    UserChatInfoPref.getUserChatPeerId(context))) {
                // Both halves are set on each bind because a recycled row may have shown the
                // opposite side.
                viewHolder.left.setVisibility(View.VISIBLE);
                viewHolder.right.setVisibility(View.GONE);

                // show avatar
                if (peer != null) {
                    Picasso.with(context).load(peer.getFriendAvatar())
                            .into(viewHolder.leftViewHolder.avatarView);
                }
                parseView(viewHolder.leftViewHolder, viewHolder.left, chatItem, isShowTime, position, false);

            } else {
                viewHolder.left.setVisibility(View.GONE);
                viewHolder.right.setVisibility(View.VISIBLE);

                // show avatar
                ApiChat.SelfChatPeer selfPeer = UserChatInfoPref
                        .loadUserChatPeer(context);
                // The user's own avatar is read from the stored self peer record on every bind of
                // a right-side row.
                if (selfPeer != null) {
                    Picasso.with(context).load(selfPeer.getFriendAvatar())
                            .into(viewHolder.rightViewHolder.avatarView);
                }
                parseView(viewHolder.rightViewHolder, viewHolder.right, chatItem, isShowTime, position, true);
            }
        }

        return v;
    }

    /**
     * Saves a downloaded picture as a PNG named after the URL's hash code in a folder on external
     * storage, stores that path on the message and updates it through the provider, so later binds
     * of this message take the local-file branch instead of downloading. The file write and
     * provider update run in doInBackground, off the UI thread.
     */
    private void saveBitmapToLocal(final Bitmap bmp, String url,
                                   final ChatMessage item) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... url) {
                String mediaFileName = BitmapUtils.saveBitmapToLocate(bmp,
                        Environment.getExternalStorageDirectory().getPath()
                                + "/baixingchat/", url[0].hashCode() + ".png");
                item.setLocalImagePath(mediaFileName);
                ChatMessageProvider msgProvider = new ChatMessageProvider(context);
                msgProvider.updateMessage(item);
                return mediaFileName;
            }

        }.execute(url);
    }

    private void setRealImage(Bitmap bp, ImageView imgView) {
        if (bp != null) {
            imgView.setImageBitmap(bp);
        }
    }

    /**
     * Seconds per unit for timeTillNow; a month counts as 30 days and a year as 12 such months,
     * that is 360 days.
     */
    public static final long FULL_MINITE = 60;
    public static final long FULL_HOUR = 60 * 60;
    public static final long FULL_DAY = 60 * 60 * 24;
    public static final long FULL_MONTH = 60 * 60 * 24 * 30;
    public static final long FULL_YEAR = 60 * 60 * 24 * 30 * 12;
    /**
     * Hides every content block first, because the views come from recycled rows that may have
     * shown another message type, then shows only the block for this message's type, sets the
     * send-state icons and decides the time label.
     */
    private void parseView(SubViewHolder subViewHolder, View v, final ChatMessage chatItem,
           boolean isShowTime, final int position, final boolean isRightMy) {
        View textView = subViewHolder.textView;
        View voiceView = subViewHolder.voiceView;
        View imgView = subViewHolder.imgView;
        View locationView = subViewHolder.locationView;
        View adView = subViewHolder.adView;
        View statusView = subViewHolder.statusView;
        ImageView warningView = subViewHolder.warningView;
        // Looked up on each bind because the holder does not keep it.
        TextView progressTextView = (TextView) v
                .findViewById(R.id.tv_id_progress);
        View progressView = subViewHolder.progressView;

        textView.setVisibility(View.GONE);
        voiceView.setVisibility(View.GONE);
        imgView.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        subViewHolder.avatarView.setVisibility(View.VISIBLE);


        // 状态 2 显示失败图标并可重发，状态 0 显示发送进度
        if (1 == chatItem.getStatus()
                || 3 == chatItem.getStatus()) {
            // Statuses 1 and 3 show neither icon; a status outside 0 to 3 leaves both icons as the
            // recycled row had them.
            warningView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        } else if (2 == chatItem.getStatus()) {
            warningView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);

            // Bound again on each bind so a tap resends the message this row shows now, with its
            // current position.
            warningView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResending(chatItem, v, position);
                }
            });

        } else if (chatItem.getStatus() == 0) {
            warningView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }
        
        
        if("status".equals(chatItem.getType())){
            // Status rows show only the status text and hide the avatar.
            statusView.setVisibility(View.VISIBLE);
            subViewHolder.avatarView.setVisibility(View.GONE);
            TextView statusContent = (TextView) statusView.findViewById(R.id.id_avos_status_content);
            statusContent.setText(chatItem.getStatusText());
        }else
            if ("text".equals(chatItem.getType())) {
            textView.setVisibility(View.VISIBLE);

            final TextView textContent = (TextView) textView
                    .findViewById(R.id.tv_chatcontent);
            textContent.setTextColor(Color.BLACK);
            textContent.getPaint().setFlags(
                    Paint.ANTI_ALIAS_FLAG);
            String content = chatItem.getText();
            SpannableString sb = new SpannableString(content);
            // Bracketed emoji tokens are turned into image spans, scanning from offset 0.
            SpannableString s = displayEmoji(context, sb, 0);
            textContent.setText(s);
            textContent.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Each long press builds a new popup containing a copy action.
                    View parentView = inflater.inflate(
                            R.layout.avos_popup_text, null);

                    final PopupWindow popupWindow = new PopupWindow(context);
                    popupWindow.setContentView(parentView);
                    popupWindow.setWidth(DImenUtil.dip2px(context, 100));
                    popupWindow.setHeight(DImenUtil.dip2px(context, 50));
                    // A background drawable is set so that, with setOutsideTouchable, a touch
                    // outside the popup dismisses it.
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setOutsideTouchable(true);
                    // Places the popup 20 px right of the text's left edge and lifts it above the
                    // text by the text height plus the popup's own 50 dp height.
                    popupWindow.showAsDropDown(textContent, 20, -textContent.getHeight() - DImenUtil.dip2px(context, 50));
                    TextView copyText = (TextView) parentView
                            .findViewById(R.id.id_copy);
                    copyText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Copies the text as displayed to the clipboard, closes the popup and
                            // shows a short notice meaning "copied".
                            v.setBackgroundColor(context.getResources().getColor(R.color.base_green));
                            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(textContent.getText());
                            popupWindow.dismiss();
                            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        } else if ("voice".equals(chatItem.getType())){
            voiceView.setVisibility(View.VISIBLE);
            final ImageView reddot = (ImageView) voiceView
                    .findViewById(R.id.id_voice_dot);

            TextView durationTextView = (TextView) voiceView
                    .findViewById(R.id.id_voice_duration);
            // Shows the stored duration followed by two apostrophes; for example a duration of 5
            // displays as 5''.
            durationTextView.setText(chatItem.getIntValueByKey("duration") + "''");

            // 语音的状态; the user's own clip keeps its send status (sending, failed) for the row.
            if (3 != chatItem.getStatus() && !isRightMy) {
                reddot.setVisibility(View.VISIBLE);
            } else {
                reddot.setVisibility(View.GONE);
                // An own clip with status 1 is switched to 3 in memory only; no provider update
                // happens on this path.
                if (1 == chatItem.getStatus()) {
                    chatItem.setStatus(3);
                }
            }

            if (TextUtils.isEmpty(chatItem.getLocalVoicePath())) {
            }

            // 只处理播放就好，不要处理其他问题
            voiceView.findViewById(R.id.id_voice).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // 已读设置
                            if (3 != chatItem.getStatus()) {
                                reddot.setVisibility(View.GONE);
                                // The read state is written through the provider so the red dot
                                // stays hidden after the list is reloaded.
                                chatItem.setStatus(3);
                                ChatMessageProvider provider = new ChatMessageProvider(context);
                                provider.updateMessage(chatItem);
                            }

                            // A fresh animation drawable is taken per tap, chosen by the row's
                            // side, and replaces the still icon.
                            final AnimationDrawable frameAni;
                            if (isRightMy) {
                                frameAni = (AnimationDrawable) (context
                                        .getResources()
                                        .getDrawable(R.drawable.avos_voice_my));

                            } else {
                                frameAni = (AnimationDrawable) (context
                                        .getResources()
                                        .getDrawable(R.drawable.avos_voice_others));
                            }

                            final ImageView voiceImageView = (ImageView) voiceView
                                    .findViewById(R.id.id_voice);
                            voiceImageView.setImageDrawable(frameAni);

                            // Runs when a clip ends and also when playMusic stops one; it stops
                            // the animation and restores the still icon only when the animation is
                            // running, and otherwise does nothing.
                            OnCompletionListener listener = new OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    if (frameAni != null && frameAni.isRunning()) {
                                        frameAni.stop();
                                        resetAni(isRightMy, voiceImageView);
                                    }
                                }
                            };

                            // The local path is tried first. A false result means the local file
                            // failed, so the same call is repeated with the remote URL. When that
                            // fails too, the animation is stopped.
                            boolean playedLocal = playMusic(position, frameAni,
                                    chatItem.getLocalVoicePath(), listener);
                            if (!playedLocal) {
                                if (!playMusic(position, frameAni,
                                        chatItem.getRemoteVoicePath(), listener)) {
                                    listener.onCompletion(mMediaPlayer);
                                }
                            }

                            // Recorded after every tap, including a tap that only stopped
                            // playback, so the next tap is compared against this row.
                            lastVoice = new LastVoice(position, voiceImageView, isRightMy);
                        }

                    });

        } else if ("image".equals(chatItem.getType())) {
            imgView.setVisibility(View.VISIBLE);

            final ImageView imageContent = (ImageView) imgView
                    .findViewById(R.id.iv_chatcontent);

            int imageWidth = chatItem.getWidth();
            int imageHight = chatItem.getHeight();

            // Scales the image so its longer side is imageMaxSide and the aspect ratio is kept.
            // For example, a 1200x600 image has scale 2, so it becomes imageMaxSide wide and
            // imageMaxSide/2 tall. Without a stored size the image is shown square.
            double imageScale = imageWidth > 0 && imageHight > 0 ? (double)imageWidth / imageHight : 1;
            // 600dp in pixels, so the image keeps its size on every screen density.
            int imageMaxSide = DImenUtil.dip2px(context, 600);
            // The other branch covers tall and square images; for example 600x1200 has scale 0.5,
            // so it becomes imageMaxSide tall and half of that wide.
            if (imageScale > 1) {
                imageWidth = imageMaxSide;
                imageHight = (int) (imageMaxSide / imageScale);
            } else {
                imageHight = imageMaxSide;
                imageWidth = (int) (imageMaxSide * imageScale);
            }

            // set image width and height
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    imageWidth, imageHight);
            imageContent.setLayoutParams(params);
            // The loading icon stays until a picture arrives or the download fails.
            imageContent.setImageResource(R.drawable.icon_vad_loading);
            // The tag names what the row shows now; a picture that arrives for an earlier binding
            // of a recycled row is not set.
            imageContent.setTag(chatItem);

            ImageView layerImageView = (ImageView) imgView
                    .findViewById(R.id.id_layer);
            // The overlay is sized to exactly match the computed picture size.
            RelativeLayout.LayoutParams layerParams = (RelativeLayout.LayoutParams) layerImageView.getLayoutParams();
            layerParams.width = imageWidth;
            layerParams.height = imageHight;
            layerImageView.setLayoutParams(layerParams);
            layerImageView.setVisibility(View.VISIBLE);
            
            
            // 第一步：在消息的 item 上设置 imgView
            // 第二步：查询本地 file
            // 第三步：下载图像数据
            if (!TextUtils.isEmpty(chatItem.getLocalImagePath()))  {
                // Decodes the saved file off the UI thread; onPostExecute sets the result only
                // while the row's tag is still this message.
                new AsyncTask<String, Integer, Bitmap>(){
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return BitmapUtils.getBitmap(params[0]);
                    }
                    @Override
                    protected void onPostExecute(Bitmap result) {
                        if (imageContent.getTag() == chatItem) {
                            imageContent.setImageBitmap(result);
                        }
                    }
                } .execute(chatItem.getLocalImagePath());
            } else {
                // With neither a local file nor a URL, the loading icon remains.
                final String url = chatItem.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    // The loader holds its target only weakly, so the row's tag keeps it.
                    Target target = new Target() {
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }

                                @Override
                                public void onBitmapLoaded(final Bitmap bitmap, LoadedFrom loadedFrom) {
                                    // The picture is saved even when the row now shows another
                                    // message, so the file is ready for any later bind of this
                                    // one.
                                    saveBitmapToLocal(bitmap, url, chatItem);
                                    if (imageContent.getTag() == this) {
                                        setRealImage(bitmap, imageContent);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    if (imageContent.getTag() == this) {
                                        ((ImageView) imgView.findViewById(R.id.iv_chatcontent))
                                                .setImageResource(R.drawable.image_download_fail);
                                    }
                                }
                            };
                    imageContent.setTag(target);
                    Picasso.with(context).load(url).into(target);
                }
            }

            // The tap handler is bound for every image message, whether or not its picture has
            // loaded.
            imageContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClicked(chatItem, position);
                }
            });
        } else if ("location".equals(chatItem.getType())) {
            locationView.setVisibility(View.VISIBLE);
            TextView locContent = (TextView) locationView
                    .findViewById(R.id.tv_loc);
            // Location rows show the message text as the place description.
            locContent.setText(chatItem.getText());
            ImageView layerImageView = (ImageView) locationView
                    .findViewById(R.id.id_location_layer);
            // Only the overlay on the location block takes taps.
            layerImageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onItemClicked(chatItem, position);
                }

            });

        } else if ("ad".equals(chatItem.getType())) {
            // 找到对应的 view
            adView.setVisibility(View.VISIBLE);

            TextView title = (TextView) adView.findViewById(R.id.tv_ad);
            ImageView image = (ImageView) adView.findViewById(R.id.id_ad_img);
            TextView textContent = (TextView) adView
                    .findViewById(R.id.avos_ad_content);
            TextView price = (TextView) adView.findViewById(R.id.avos_ad_price);

            // Each ad field is set only when present; an empty value leaves the text the recycled
            // row already had.
            String titleText = chatItem.getStringValueByKey("title");
            if (!TextUtils.isEmpty(titleText)) {
                title.setText(titleText);
            }

            String contentText = chatItem.getStringValueByKey("content");
            if (!TextUtils.isEmpty(contentText)) {
                textContent.setText(contentText);
            }

            String priceText = chatItem.getStringValueByKey("price");
            if (!TextUtils.isEmpty(priceText)) {
                price.setText(priceText);
            }

            String url = chatItem.getStringValueByKey("url");
            if (!TextUtils.isEmpty(url)) {
                // The value may hold several comma-separated image URLs; only the first is loaded.
                String[] imgUrls = url.split(",");
                if (imgUrls != null) {
                    Picasso.with(context).load(imgUrls[0]).into(image);
                }
            }

            adView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onItemClicked(chatItem, position);
                }

            });
        } else {
            // A type not matched above shows an underlined blue notice saying the message cannot
            // be shown on this client version and asking to tap to upgrade.
            textView.setVisibility(View.VISIBLE);
            // 兼容下老版本
            final TextView textContent = (TextView) textView
                    .findViewById(R.id.tv_chatcontent);
            textContent.setTextColor(Color.parseColor("#1c26f2"));
            textContent.getPaint().setFlags(
                    Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            textContent.setText("（提示：该消息内容因客户端版本较低无法显示，点击这里升级）");
            textContent.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });
        }

        // 时间显示效果处理
        final TextView sendTime = (TextView) v.findViewById(R.id.tv_sendtime);
        // 判断与上一条消息相距大于10分钟，显示时间
        if (chatItem.getTimestamp() != 0 && isShowTime) {
            // Timestamps are stored in seconds, so they are multiplied by 1000 to give the
            // milliseconds timeTillNow expects.
            sendTime.setText(timeTillNow(chatItem.getTimestamp() * 1000,
                    context));
            sendTime.setVisibility(View.VISIBLE);
        } else {
            sendTime.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a past time in milliseconds into a relative label built from string resources. The
     * elapsed time is cut to whole seconds and each branch divides by its unit, dropping the
     * remainder; for example 7,300 seconds gives 2 plus the hour text. Up to 10 seconds, including
     * future times whose difference is negative, gives the just-now text, and 10 years of 360 days
     * or more gives the unknown text.
     */
    public static final String timeTillNow(long timeMillis, Context context) {
        long currentSecond = System.currentTimeMillis();
        // currentSecond holds milliseconds; dividing the difference by 1000 makes timeSecond whole
        // seconds.
        long timeSecond = (currentSecond - timeMillis) / 1000;

        Resources rs = context.getResources();
        String ago = rs.getString(R.string.common_time_ago);

        // ten seconds before
        if (timeSecond <= 10) {
            return rs.getString(R.string.common_time_justnow);
        }
        // after ten seconds & less than one minute
        if (timeSecond > 10 && timeSecond < FULL_MINITE) {
            return timeSecond + rs.getString(R.string.common_time_second) + ago;
        }
        // one minute before & less than 60 minutes
        if (timeSecond >= FULL_MINITE && timeSecond < FULL_HOUR) {
            return (timeSecond / FULL_MINITE)
                    + rs.getString(R.string.common_time_minute) + ago;
        }
        // 60 minutes & less than one day
        if (timeSecond >= FULL_HOUR && timeSecond < FULL_DAY) {
            return (timeSecond / FULL_HOUR)
                    + rs.getString(R.string.common_time_hour) + ago;
        }
        // one day & less than 30 days
        if (timeSecond >= FULL_DAY && timeSecond < FULL_MONTH) {
            return (timeSecond / FULL_DAY)
                    + rs.getString(R.string.common_time_day) + ago;
        }
        // 30 days & less than 12 months
        if (timeSecond >= FULL_MONTH && timeSecond < FULL_YEAR) {
            return (timeSecond / FULL_MONTH)
                    + rs.getString(R.string.common_time_month) + ago;
        }

        // 12 month
        if (timeSecond >= FULL_YEAR && timeSecond < FULL_YEAR * 10) {
            return (timeSecond / FULL_YEAR)
                    + rs.getString(R.string.common_time_one_year_ago) + ago;
        }
        return rs.getString(R.string.common_time_unknow);
    }

    /**
     * Finds tokens in square brackets and, for each one that Emoji.expressions maps to a drawable
     * resource, sets a 20 dp image span over it; tokens missing from the map stay as text. After
     * one span it calls itself again from that token's end and skips matches starting before from.
     * For example, with two adjacent 3-character tokens in a 6-character text, the first span
     * covers 0 to 3, the second call covers 3 to 6, and since 6 is the text's end the loop stops.
     */
    private SpannableString displayEmoji(Context context, SpannableString v,
                                         int from) {
        // Matches an opening bracket, one or more characters other than a closing bracket, then a
        // closing bracket.
        String regexString = "\\[[^\\]]+\\]";
        Pattern pattern = Pattern.compile(regexString);
        Matcher m = pattern.matcher(v);
        while (m.find()) {
            String name = m.group();
            if (m.start() < from)
                continue;
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            if (Emoji.expressions.get(name) == null) {
                continue;
            }
            Integer integer = Emoji.expressions.get(name);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // outHeight and outWidth are output fields of BitmapFactory.Options, so the decoded
            // bitmap is scaled to the emoji size afterwards.
            options.outHeight = 20;
            options.outWidth = 20;
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                    integer, options);
            bmp = Bitmap.createScaledBitmap(bmp, DImenUtil.dip2px(context, 20), DImenUtil.dip2px(context, 20), true);
            // The span is built from the scaled bitmap, so every emoji shows at the same size
            // regardless of its resource size.
            ImageSpan span = new ImageSpan(context, bmp);
            int end = m.start() + name.length();
            v.setSpan(span, m.start(), end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (end < v.length()) {
                return displayEmoji(context, v, end);
            } else {
                break;
            }

        }

        return v;

    }

    /**
     * Plays the clip at the given path or URL for the row at position and reports whether playback
     * was started or a stop was handled. When a clip is playing it is stopped first and the last
     * row's icon is reset; if that row is this one, the call ends there, so a second tap on a
     * playing row stops it. Any exception, such as a source that cannot be opened, returns false
     * so the caller can retry with the remote URL.
     */
    private boolean playMusic(int position, AnimationDrawable frameAni, String localVoicePath, final MediaPlayer.OnCompletionListener listener) {
        try {
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
                resetAni(lastVoice.lastIsRightMy, lastVoice.lastVoiceImage);
                listener.onCompletion(mMediaPlayer);
                // A tap on a different row falls through and starts the new clip right after
                // stopping the old one.
                if(position == lastVoice.lastPlayPosition) {
                    return true;
                }
            }

            if (frameAni != null && !frameAni.isRunning()) {
                frameAni.start();
            }
            // reset() returns the player to its idle state so a new data source can be set after
            // an earlier clip.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(localVoicePath);
            // prepare() is synchronous and blocks the UI thread while it loads the source, so a
            // remote URL (the fallback call) is prepared in the background and starts when ready.
            if (URLUtil.isNetworkUrl(localVoicePath)) {
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mMediaPlayer.prepareAsync();
            } else {
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }

            // The completion listener is attached after playback starts and replaces the one from
            // the previous clip.
            mMediaPlayer.setOnCompletionListener(listener);
            // Stored so the next call can detect a repeat tap on this row.
            lastVoice.lastPlayPosition = position;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Releases the player. Afterwards mMediaPlayer still refers to the released instance, so any
     * later playMusic call throws inside its try block and returns false. Call this only when the
     * adapter is done, for example when the screen closes. Returns whether a clip was playing; the
     * player is released either way.
     */
    public boolean stopMusic() {
        if (mMediaPlayer != null) {
            boolean playing = mMediaPlayer.isPlaying();
            if (playing) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            return playing;
        }
        return false;
    }

    /**
     * Replaces the running animation with a still drawable for the given side; called when
     * playback ends or is stopped.
     */
    private void resetAni(boolean isRightMy, ImageView voiceView) {
        if (isRightMy) {
            voiceView.setImageResource(R.drawable.voice_my_0032);
        } else {
            voiceView.setImageResource(R.drawable.voice_others_0032);
        }
    }

    /**
     * Callbacks for taps the adapter does not handle itself: onItemClicked for image, location and
     * ad messages, onResending for the failed-send icon, with the tapped view.
     */
    public interface ChatClickListener {
        void onItemClicked(ChatMessage chatMessage, int position);
        void onResending(ChatMessage chatMessage, View view, int position);
    }

}
