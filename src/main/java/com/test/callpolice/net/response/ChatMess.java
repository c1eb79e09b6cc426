package com.test.callpolice.net.response;

/**
 * A chat socket frame (JSON). messageType: welcome (local row only), event, text, image, audio,
 * video. systemType of an event: history, category, chat, queue, join, status, leave. message:
 * the text, a media id, an event's text, or the history as a JSON list. owner: 1 the user,
 * 2 an officer. messType 1 marks the call-type choice. localFile: this device's media file.
 */
public class ChatMess {
    private String messageType;
    private String systemType;
    private String message;
    private int owner;
    private String createdAt;
    private int messType;
    private LocalFileBean localFile;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getOwner() {
        return owner;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getMessType() {
        return messType;
    }

    public void setMessType(int messType) {
        this.messType = messType;
    }

    public LocalFileBean getLocalFile() {
        return localFile;
    }

    public void setLocalFile(LocalFileBean localFile) {
        this.localFile = localFile;
    }
}
