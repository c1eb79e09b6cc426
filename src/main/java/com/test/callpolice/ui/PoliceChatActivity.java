/*
 * Runs a chat with police over a WebSocket for one alarm, using the views and fields of
 * PoliceChatBaseActivity. onCreate reads optional video extras, builds the socket URL, shows a
 * welcome item and connects. The first open starts a heartbeat timer and asks the server for
 * history. Each incoming JSON text is parsed into a ChatMess and dispatched on its messageType and
 * systemType: history fills the list, and status, join, queue and chat events change the screen or
 * state. Anything else is appended as a chat item. Text goes out through sendMessage, and media is
 * uploaded with FileUploader and then sent by its media id.
 */
package com.test.callpolice.ui;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import okhttp3.WebSocket;

import okio.ByteString;

import com.dhh.websocket.RxWebSocketUtil;
import com.dhh.websocket.WebSocketSubscriber;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.test.callpolice.R;
import com.test.callpolice.utils.DialogUtils;
import com.test.callpolice.utils.KeyboardUtils;
import com.test.callpolice.utils.Logger;
import com.test.callpolice.utils.ToastUtil;
import com.test.callpolice.base.PoliceApplication;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.FileUploader;
import com.test.callpolice.net.base.BaseResponse;
import com.test.callpolice.net.response.ChatMess;
import com.test.callpolice.net.response.LocalFileBean;
import com.test.callpolice.net.response.UploadFileBean;
import com.test.callpolice.ui.adapter.ChatAdapter;

import rx.Subscription;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 民警聊天界面
 */
public class PoliceChatActivity extends PoliceChatBaseActivity {

    /**
     * Tag for the lifecycle log lines below.
     */
    String logTag = "PoliceChatActivity";

    //连接websocket的地址
    private String socketUrl = "";

    /**
     * Set in onOpen and read by deliverMessage and the heartbeat; while it is null, sends are
     * refused with a warning toast.
     */
    private WebSocket webSocket;

    //方便取消websocket的观察者
    private Subscription subscription;

    /**
     * Cleared after the first onOpen, so the heartbeat scheduling and the history request happen
     * once even if the socket opens again.
     */
    private boolean firstConnect = true;

    /**
     * Rewritten by each history reply: true when the reply held no messages.
     */
    private boolean isHistoryEmpty = true;

    /**
     * One Timer per activity, which onDestroy cancels; a cancelled Timer accepts no further tasks.
     */
    private final Timer timer = new Timer();
    private TimerTask heartbeatTask;

    /**
     * Taken from the start intent. When true, the recorded video at videoPath is sent once the
     * history reply arrives.
     */
    private boolean isFastCall = false;
    private String videoPath = "";
    /**
     * Defaults to -1 when the duration extra is absent.
     */
    private int videoDuration;


    private void initSocketUrl() {
        // socketUrl starts empty, so this must run before connectWebSocket. The server address is
        // ApiClient's setting, http(s) becoming ws(s). The token is URL-encoded; alarmId is
        // inserted as it is.
        socketUrl = ApiClient.getBaseUrl().replaceFirst("^http", "ws") + "ws?token=" + URLEncoder.encode(PoliceApplication.token) + "&chatRoomId=" + alarmId;
    }

    /**
     * 连接websocket
     */
    private void connectWebSocket() {
        // The rx Subscription is kept so that onDestroy can unsubscribe and stop receiving socket
        // events.
        subscription = RxWebSocketUtil.getInstance()
                .getWebSocketInfo(socketUrl)
                .subscribe(new WebSocketSubscriber() {
                    @Override
                    public void onOpen(WebSocket ws) {
                        //连接成功
                        Log.d("PoliceChatActivity----", "onOpen1:");
                        // Each open replaces the stored socket, so later sends and heartbeats use
                        // the newest connection.
                        webSocket = ws;

                        int period = 10000;  // 10S的间隔

                        if (firstConnect) {
                            // heartbeatTask is created once in onCreate, and java.util.Timer accepts
                            // a given TimerTask only once, so it is scheduled on the first open
                            // only; it sends on whichever socket is current. The first beat fires
                            // after 10000 ms, then every 10000 ms.
                            timer.schedule(heartbeatTask, period, period);
                            //首次连接后发送获取历史记录请求
                            ChatMess mess = new ChatMess();
                            mess.setMessageType("event");
                            mess.setSystemType("history");

                            // With append set to false, the history request is sent but not shown
                            // as a chat item.
                            deliverMessage(mess, false);

                            firstConnect = false;
                        }
                    }

                    @Override
                    public void onMessage(String text) {
                        Logger.logWithTag("PoliceChatActivity----", "Received text  =  " + text);

                        try {
                            // A JSON error, or a null messageType, or a null systemType on an
                            // event, throws here or in the checks below and is caught at the end,
                            // so that message is dropped.
                            ChatMess chatMess = new Gson().fromJson(text, ChatMess.class);
                            if (chatMess.getMessageType().equals("event") && chatMess.getSystemType().equals("history")) {
                                // The history arrives as a JSON array string inside the message
                                // field and is parsed a second time into a list.
                                String message = chatMess.getMessage();
                                Logger.logWithFlag(message, true);
                                List<ChatMess> messageList = new Gson().fromJson(message, new TypeToken<List<ChatMess>>() {
                                }.getType());
                                if (messageList != null && messageList.size() > 0) {
                                    isHistoryEmpty = false;
                                    // Index 1 keeps the history after the first list item, the
                                    // welcome item from onCreate, and ahead of anything appended
                                    // later. For example, three history messages take positions 1
                                    // to 3.
                                    insertMessages(1, messageList);
                                } else {
                                    isHistoryEmpty = true;
                                }
                                // The fast-call video waits for the history reply, so it goes out
                                // on an open socket and its item follows the history in the list.
                                if (isFastCall) {
                                    Log.i("视频大小为----------》", (new File(videoPath).length() / 1024) + "k");
                                    Log.i("视频大小为----------》", (new File(videoPath).length() / 1024) + "k");
                                    Log.i("视频大小为----------》", (new File(videoPath).length() / 1024) + "k");
                                    Log.i("视频路径为----------》", "" + videoPath);
                                    sendMessageWithDuration("video", videoPath, videoDuration);
                                }
                            } else if (chatMess.getMessageType().equals("event") && chatMess.getSystemType().equals("status")) {
                                //弹框提醒
                                DialogUtils.showMessageDialog(PoliceChatActivity.this, chatMess.getMessage(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        //结束本页
                                        finish();
                                    }
                                });
                            } else if (chatMess.getMessageType().equals("event") && chatMess.getSystemType().equals("join") && chatMess.getOwner() == 2) {
                                //刷新界面
                                queueTv.setVisibility(View.GONE);
                            } else if (chatMess.getMessageType().equals("event") && chatMess.getSystemType().equals("queue")) {
                                //显示提示语句
                                queueTv.setText(chatMess.getMessage());
                                // Only a join event with owner 2 hides the queue text. A join with
                                // any other owner matches no event branch and reaches the final
                                // else.
                                queueTv.setVisibility(View.VISIBLE);
                            } else if (chatMess.getMessageType().equals("event") && chatMess.getSystemType().equals("chat")) {
                                //选择呼叫类型成功标识
                                isCallTypeSelected = true;
                            } else if (chatMess.getMessageType().equals("event") && chatMess.getSystemType().equals("leave")) {
                                //离开事件不做处理
                            } else {
                                // Every non-event message, and every event type not handled above,
                                // is shown as a chat item.
                                appendMessage(chatMess);
                            }
                        } catch (Exception e) {
                            // The exception is caught inside onMessage, so the subscription stays
                            // active and later messages are still handled.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onMessage(ByteString bytes) {
                        // Binary frames are only logged, never shown.
                        Logger.logWithTag("PoliceChatActivity----", "Received bytes  =  " + bytes);
                    }
                });
    }

    /**
     * 弹出关闭窗口
     */
    private void showCloseChatDialog() {
        //弹出关闭窗口
        new android.support.v7.app.AlertDialog.Builder(PoliceChatActivity.this)
                .setTitle(R.string.alert_close_chat_title)
                .setPositiveButton(R.string.alert_close_chat_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming closes the chat, after which onDestroy releases the socket
                        // subscription and the timer; the negative button only dismisses the
                        // dialog.
                        finish();
                    }
                })
                .setNegativeButton(R.string.alert_close_chat_canel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    /**
     * adapterPosition indexes chatMessages; after the refresh the list scrolls to its last row.
     */
    protected void insertMessages(int adapterPosition, List<ChatMess> messageList) {
        chatMessages.addAll(adapterPosition, messageList);
        chatAdapter.notifyDataSetChanged();
        listView.setSelection(chatAdapter.getCount() - 1);
    }


    public void sendMessage(ChatMess mess){
        // append true also shows the sent message locally with a timestamp.
        deliverMessage(mess, true);
    }

    public void deliverMessage(ChatMess mess, boolean append) {
        String json = new Gson().toJson(mess);
        System.out.println("我发送的消息为  --  " + json);

        if (webSocket != null) {
            webSocket.send(json);

            if (append) {
                // The time is set after toJson has run, so it appears only on the local copy and
                // is not part of what was sent; the pattern is month-day hour:minute.
                mess.setCreatedAt(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
                appendMessage(mess);
            } else {
                // Only with append false: a message with messType 1 and systemType "category" is
                // kept as chatMess.
                if (mess.getMessType() == 1 && mess.getSystemType().equals("category")) {
                    // The stored message can be read later through the chatMess field.
                    chatMess = mess;
                }
            }
        } else {
            // The message is not kept for later; after this warning it must be sent again.
            ToastUtil.showWarning(this, R.string.toast_websocket_unconnect);
        }
    }

    @Override
    protected void sendMessageWithDuration(String messageType, String messageContent, long duration) {
        // isShow is true, so the loading indicator covers the upload.
        sendMediaMessage(messageType, messageContent, duration, true);
    }

    @Override
    protected void sendMediaMessage(String messageType, String messageContent, long duration, boolean isShow) {
        ChatMess mess = new ChatMess();
        mess.setMessageType(messageType);
        // The local item shows the file path and duration at once, before the upload finishes.
        mess.setLocalFile(new LocalFileBean(messageContent, duration));
        mess.setCreatedAt(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
        appendMessage(mess);
        if (isShow)
            showLoading();

        FileUploader.uploadFile(messageType, messageContent, duration, new Observer<BaseResponse<UploadFileBean>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                Logger.log("onError");
                Logger.log("上传文件失败 ---- " + e.getMessage());
                // The local item appended above stays in the list after a failed upload.
                handleError(e);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse<UploadFileBean> response) {
                hideLoading();
                UploadFileBean fileBean = response.getData();
                ChatMess mess = new ChatMess();
                mess.setMessageType(messageType);
                // Only the first media id is sent. append false avoids a second list item next to
                // the local one already shown.
                mess.setMessage(fileBean.getMediaIds()[0]);
                deliverMessage(mess,false);
            }
        });
    }

    protected void appendMessage(ChatMess message) {
        // Adds at the end and scrolls to it.
        chatMessages.add(message);
        chatAdapter.notifyDataSetChanged();
        listView.setSelection(chatAdapter.getCount() - 1);
    }

    @Override
    protected void initData() {
        super.initData();
        RxWebSocketUtil.getInstance().setShowLog(false);
        // The adapter wraps the same chatMessages list that appendMessage and insertMessages
        // change, so notifyDataSetChanged shows their edits.
        chatAdapter = new ChatAdapter(this, chatMessages);
        listView.setAdapter(chatAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "PoliceChatActivity : onResume");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back never closes directly; the chat ends only through the dialog's confirm button.
     */
    @Override
    public void onBackPressed() {
        //弹出关闭窗口
        showCloseChatDialog();
    }

    @Override
    public void onClick(View v) {
        // Views not handled here go to the base class's onClick.
        switch (v.getId()) {
            //发送文本信息
            case R.id.chat_send_text_btn:
                KeyboardUtils.hideSoftInput(v, this);

                // Text can be sent only after the server's chat event has set isCallTypeSelected;
                // blank input is ignored without a message.
                if (!isCallTypeSelected) {
                    ToastUtil.showWarning(this, R.string.toast_please_select_call_type);
                } else if (!TextUtils.isEmpty(inputTextEt.getText().toString().trim())) {
                    String text = inputTextEt.getText().toString().trim();
                    ChatMess mess = new ChatMess();
                    mess.setMessageType("text");
                    mess.setMessage(text);

                    sendMessage(mess);
                    inputTextEt.setText("");
                }
                break;

            case R.id.title_left_btn:
                KeyboardUtils.hideSoftInput(v, this);
                //弹出确认关闭窗口
                showCloseChatDialog();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "PoliceChatActivity : onCreate");

        // Extras from the video-record screen; the path and duration are read only for a fast
        // call.
        isFastCall = getIntent().getBooleanExtra("JUMP_KEY_VIDEO_RECORD_IS_FAST_CALL", false);
        if (isFastCall) {
            videoPath = getIntent().getStringExtra("RESULT_CHAT_VIDEO_PATH");
            videoDuration = getIntent().getIntExtra("RESULT_CHAT_VIDEO_DURATION", -1);
        }

        initSocketUrl();

        ChatMess mess = new ChatMess();
        mess.setMessageType("welcome");
        // The welcome item is added before connecting, so it comes ahead of the history inserted
        // at index 1.
        appendMessage(mess);

        //心跳任务
        heartbeatTask = new TimerTask() {
            // Once onOpen schedules it, this runs on the Timer's own thread every 10000 ms and
            // sends an empty text frame over the current socket.
            @Override
            public void run() {
                if (webSocket != null) {
                    webSocket.send("");
                } else {
                    ToastUtil.showWarning(PoliceChatActivity.this, R.string.toast_websocket_unconnect);
                }
            }
        };

        // Connecting last ensures heartbeatTask exists before any onOpen can schedule it.
        connectWebSocket();
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "PoliceChatActivity : onDestroy");
        super.onDestroy();
        // Unsubscribing stops socket callbacks to the destroyed activity, and cancelling the timer
        // stops the heartbeat.
        if (null != subscription) {
            subscription.unsubscribe();
        }
        if (null != timer) {
            timer.cancel();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(logTag, "PoliceChatActivity : onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "PoliceChatActivity : onResume");
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(logTag, "PoliceChatActivity : onResume");
        super.onSaveInstanceState(outState);
    }
}
