/*
 * Renders a chat list in three row layouts chosen by message type: a welcome row with call-type
 * buttons, a message bubble, and a one-line event row. Text and voice bubbles use a text view,
 * while pictures and videos use an image view, and a local file is preferred over a server URL.
 * Remote pictures are downloaded on an IO thread and tagged with their URL, so a recycled view
 * never shows another row's picture. One MediaPlayer is shared by all rows, and tapping a welcome
 * button sends a category event back through PoliceChatActivity.
 */
package com.test.callpolice.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.test.callpolice.R;
import com.test.callpolice.net.ApiClient;
import com.test.callpolice.net.ApiService;
import com.test.callpolice.net.response.ChatMess;
import com.test.callpolice.ui.PoliceChatActivity;
import com.test.callpolice.ui.VideoActivity;

import java.io.IOException;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;

/**
 * Chat rows by messageType: "welcome" (call-type choice), "text", "image", "audio", "video"; any
 * other type (events) is a centred grey line. Officer rows (owner 2) align left, the user's right;
 * each shows its createdAt. Media from the server is addressed by ApiClient.getFileUrl(message).
 */
public class ChatAdapter extends BaseAdapter {
    /**
     * Values must stay below getViewTypeCount, since the list keeps recycled views per type.
     */
    private static final int TYPE_WELCOME = 0, TYPE_MESSAGE = 1, TYPE_EVENT = 2;
    private final Context context;
    /**
     * Held by reference and read on each call, so changes to the list show after
     * notifyDataSetChanged.
     */
    private final List<ChatMess> messages;
    /**
     * The only player: play releases it before starting another, so one voice message plays at a
     * time.
     */
    private MediaPlayer player;

    public ChatAdapter(Context context, List<ChatMess> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not stay with its message when messages are inserted
        // before it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three TYPE_ constants returned by getItemViewType.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        String type = messages.get(position).getMessageType();
        if ("welcome".equals(type)) {
            return TYPE_WELCOME;
        }
        // These four types share the bubble layout; any other value, including null, becomes an
        // event row.
        if ("text".equals(type) || "image".equals(type) || "audio".equals(type) || "video".equals(type)) {
            return TYPE_MESSAGE;
        }
        return TYPE_EVENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMess mess = messages.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (getItemViewType(position)) {
            case TYPE_WELCOME:
                // Buttons are wired only when the row is inflated; a recycled welcome row keeps
                // its listeners, which read nothing from the message.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_chat_welcome, parent, false);
                    for (int id : new int[]{R.id.chat_welcome_call_btn, R.id.chat_welcome_help_btn, R.id.chat_welcome_consult_btn}) {
                        convertView.findViewById(id).setOnClickListener(categoryListener);
                    }
                }
                return convertView;
            case TYPE_MESSAGE:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_chat_message, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.textTv = convertView.findViewById(R.id.chat_item_text_tv);
                    holder.imageIv = convertView.findViewById(R.id.chat_item_image_iv);
                    holder.timeTv = convertView.findViewById(R.id.chat_item_time_tv);
                    convertView.setTag(holder);
                }
                // The cast requires the root of item_chat_message to be a LinearLayout, whose
                // gravity bindMessage sets.
                bindMessage((ViewHolder) convertView.getTag(), (LinearLayout) convertView, mess);
                return convertView;
            default:
                // The root of the event layout is the TextView itself, as the cast below requires.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_chat_event, parent, false);
                }
                ((TextView) convertView).setText(mess.getMessage());
                return convertView;
        }
    }

    private void bindMessage(ViewHolder holder, LinearLayout row, final ChatMess mess) {
        // Owner 2 marks the officer; any other owner value is drawn as the user's bubble.
        boolean officer = mess.getOwner() == 2;
        row.setGravity(officer ? Gravity.START : Gravity.END);
        holder.textTv.setBackgroundResource(officer ? R.color.white : R.color.bubble_user);
        // A message that carries a local file is played or shown from that path instead of being
        // downloaded.
        final String localPath = mess.getLocalFile() != null ? mess.getLocalFile().getPath() : null;
        final String source = localPath != null ? localPath : ApiClient.getFileUrl(mess.getMessage());
        String type = mess.getMessageType();
        boolean isText = "text".equals(type) || "audio".equals(type);
        holder.textTv.setVisibility(isText ? View.VISIBLE : View.GONE);
        holder.imageIv.setVisibility(isText ? View.GONE : View.VISIBLE);
        // Listeners, visibility and the tag are reset on every bind because convertView may have
        // belonged to a different message.
        holder.textTv.setOnClickListener(null);
        holder.imageIv.setOnClickListener(null);
        holder.timeTv.setText(mess.getCreatedAt());
        boolean remoteImage = "image".equals(type) && localPath == null;
        if (!remoteImage) {
            // Clearing the tag makes a later remote picture in this view load again: a view that
            // showed URL A, then a text row, then A again fetches A anew.
            holder.imageIv.setTag(null);
        }
        if ("text".equals(type)) {
            holder.textTv.setText(mess.getMessage());
        } else if ("audio".equals(type)) {
            String label = context.getString(R.string.chat_audio_label);
            // A duration is added only for a local recording with a positive duration; a duration
            // of 5 gives the label followed by " 5''".
            if (localPath != null && mess.getLocalFile().getDuration() > 0) {
                label += " " + mess.getLocalFile().getDuration() + "''";
            }
            holder.textTv.setText(label);
            holder.textTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(source);
                }
            });
        } else if (remoteImage) {
            // a picture that is shown, or on its way, is not loaded again
            if (!source.equals(holder.imageIv.getTag())) {
                holder.imageIv.setImageResource(R.drawable.media_image);
                loadImage(holder.imageIv, source);
            }
        } else if ("image".equals(type)) {
            // A null thumbnail, such as from an unreadable file, falls back to the placeholder.
            Bitmap bitmap = ReportGridAdapter.decodeThumbnail(localPath, 240);
            if (bitmap != null) {
                holder.imageIv.setImageBitmap(bitmap);
            } else {
                holder.imageIv.setImageResource(R.drawable.media_image);
            }
        } else {
            // Only video reaches this branch, since bindMessage is called only for the four bubble
            // types.
            holder.imageIv.setImageResource(R.drawable.media_video);
            holder.imageIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, VideoActivity.class);
                    // The local path or server URL is passed unchanged under the key VideoActivity
                    // reads.
                    intent.putExtra("JUMP_KEY_VIDEO_URL", source);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Downloads and decodes a picture off the main thread and shows it, unless the view has been
     * bound to another row meanwhile; the placeholder stays when it cannot be read.
     */
    private void loadImage(final ImageView imageIv, final String url) {
        // Set before the request so that onNext can tell whether this view still shows the same
        // URL.
        imageIv.setTag(url);
        ApiClient.getInstance().create(ApiService.class).getFile(url)
                .map(new Function<ResponseBody, Bitmap>() {
                    @Override
                    public Bitmap apply(ResponseBody body) throws Exception {
                        try {
                            // Runs on the IO thread, because subscribeOn also applies to the map
                            // step above it.
                            Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
                            if (bitmap == null) {
                                // Throwing routes the failure to onError, which leaves the
                                // placeholder in place.
                                throw new IOException("not a picture: " + url);
                            }
                            return bitmap;
                        } finally {
                            // The body is closed whether decoding succeeds or throws.
                            body.close();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // A view recycled for another row carries a different tag, so a late
                        // picture for the old row is dropped.
                        if (url.equals(imageIv.getTag())) {
                            imageIv.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Plays a voice message from a file path or URL, stopping the one that is playing.
     */
    private void play(String source) {
        if (player != null) {
            // Releasing the previous player stops any voice message already playing.
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs asynchronously, so a network source does not block the main thread;
            // playback starts in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            // A source that cannot be set leaves the new player unprepared, and nothing plays.
            e.printStackTrace();
        }
    }

    /**
     * A call type was chosen in the welcome row: tell the server with a "category" event.
     */
    private final View.OnClickListener categoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatMess mess = new ChatMess();
            mess.setMessageType("event");
            mess.setSystemType("category");
            mess.setMessType(1);
            // The button's visible text is the category sent to the server.
            mess.setMessage(((TextView) v).getText().toString());
            ((PoliceChatActivity) context).deliverMessage(mess, false);
        }
    };

    /**
     * Caches the three child views of a message row; it is stored as the row's tag.
     */
    static class ViewHolder {
        TextView textTv;
        ImageView imageIv;
        TextView timeTv;
    }
}
