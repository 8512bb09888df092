/*
 * A horizontal chat input bar that inflates the press_to_talk layout with a text field, an emoji
 * button and a send button, and forwards their clicks to a ChatInputListener. setActivity builds
 * two 200 by 200 dp popups from the hint views. A Handler drives recording: start checks the
 * manifest for the audio permission and posts a poll task that repeats every POLL_INTERVAL
 * milliseconds, and stop removes both the poll and sleep tasks. Clicks do nothing until a listener
 * is set.
 */
package com.jalsaria.yc.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.yc.chat.util.DImenUtil;
import com.jalsaria.yuchang.R;

import java.util.ArrayList;

public class ChatInputLayout extends LinearLayout {

    /**
     * PADDING is in dp and converted to pixels in initViews; POLL_INTERVAL is in milliseconds.
     */
    private static final int PADDING = 5;
    private static final int TOOL_BTN_SIZE = 40;
    private static final int POLL_INTERVAL = 300;

    private ImageButton emojiBtn;
    private Button sendBtn;
    private Button voiceBtn;

    // 展示input布局
    private LinearLayout container;
    private RelativeLayout centerContainer;
    private EditText edit;

    // 录音
    private boolean isInVoiceMode;
    private boolean hasPermission;
    private Context context;
    private Handler mHandler = new Handler();
    private TextView sayTextView;
    /**
     * When run, ends recording by removing both pending tasks.
     */
    private Runnable mSleepTask = new Runnable() {
        public void run() {
            stop();
        }
    };
    /**
     * Reposts itself after each run, so polling repeats every 300 ms until stop removes it.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = 0;
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };
    private ImageView volume;
    private PopupWindow popupWindow;
    private PopupWindow popupCancelWindow;
    private View hintView;
    private View hintCancelView;
    private ChatInputListener listener;


    public ChatInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Delegates to the two-argument constructor with null attributes, which already stores the
     * context and runs init.
     */
    public ChatInputLayout(Context context) {
        this(context, null);
        this.context = context;
    }

    public EditText getEdit() {
        return edit;
    }

    /**
     * Both popups stay null until this is called with an activity; each is sized 200 by 200 dp
     * converted to pixels.
     */
    public void setActivity(Activity activity) {
        //显示录音时的音量图中间提示说话的
        popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(hintView);
        popupWindow.setWidth(DImenUtil.dip2px(activity, 200));
        popupWindow.setHeight(DImenUtil.dip2px(activity, 200));
        //取消时的popupwindow
        popupCancelWindow = new PopupWindow(activity);
        popupCancelWindow.setContentView(hintCancelView);
        popupCancelWindow.setWidth(DImenUtil.dip2px(activity, 200));
        popupCancelWindow.setHeight(DImenUtil.dip2px(activity, 200));
    }

    private void init() {
        initViews();
        initListeners();
    }

    private void initViews() {
        int padding = DImenUtil.dip2px(getContext(), PADDING);
        // The right padding is half the others: if 5 dp converts to 10 px, the padding is 10, 10,
        // 5, 10.
        setPadding(padding, padding, padding / 2, padding);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Inflated with no parent and then added as the only child of this bar.
        centerContainer = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.press_to_talk, null);
        edit = (EditText) centerContainer.findViewById(R.id.id_edit);
        emojiBtn = (ImageButton) centerContainer.findViewById(R.id.btn_emoji);
        sendBtn = (Button) centerContainer.findViewById(R.id.btn_send);
        addView(centerContainer);
    }

    private void start(String name) {
        // A true hasPermission is kept, so once granted the package lookup is skipped on later
        // calls.
        if (hasPermission || judgePermission()) {
            Toast.makeText(context, "开始录音", Toast.LENGTH_LONG).show();
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }

    }

    /**
     * Removing a runnable that is not posted has no effect, so this can be called at any time.
     */
    private void stop() {
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
    }


    /**
     * Tests only whether RECORD_AUDIO is declared in the app's manifest, not whether it was
     * granted at run time. Any exception, such as requestedPermissions being null when the
     * manifest declares no permissions, is printed and leaves hasPermission unchanged.
     */
    private boolean judgePermission() {
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] string = packageInfo.requestedPermissions;
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < string.length; i++) {
                list.add(string[i]);
            }
            if (list.contains("android.permission.RECORD_AUDIO")) {
                hasPermission = true;
            } else {
                hasPermission = false;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return hasPermission;
    }

    private void updateDisplay(double signalEMA) {
    }


    private void initListeners() {
        emojiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmojiBtnClicked();
                }
            }
        });
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends the raw current text, empty or not; the field is not cleared here,
                    // clearInput does that.
                    listener.onSendMessage(edit.getEditableText().toString());
                }
            }
        });
    }

    public void setChatInputListener(ChatInputListener listener) {
        this.listener = listener;
    }

    public void setInputTextSize(int unit, float size) {
        edit.setTextSize(unit, size);
    }

    public void setSendBtnStyle(String text, int bgResid) {
        sendBtn.setText(text);
        sendBtn.setBackgroundResource(bgResid);
    }

    public void requestInputFocus() {
        edit.requestFocus();
    }

    public void clearInput() {
        edit.setText("");
    }

    /**
     * Only onEmojiBtnClicked and onSendMessage are called from this class's buttons.
     */
    public interface ChatInputListener {
        void onEmojiBtnClicked();

        void onSendVoiceMessage(String fileName, long voiceLength);

        void onSendMessage(String msg);

        void onToolBtnClicked();
    }
}
