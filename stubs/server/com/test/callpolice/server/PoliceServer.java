package com.test.callpolice.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * A stand-in for the app's server, on this machine (loopback only). It serves the REST calls of
 * ApiService (POST, JSON {"token", "data"} in, {"code", "message", "data"} out, always HTTP 200),
 * the file upload of FileUploader (POST upload, multipart), the uploaded files (GET file/id) and
 * the chat socket (GET ws?token=..&chatRoomId=alarmId, one room per alarm), and keeps accounts,
 * alarms, reports, files and chat messages in memory while it runs. News and the registration
 * agreement are read at start from stubs/server/news.json and stubs/server/agreement.html.
 * Codes: 200 success, 400 unreadable request, 401 missing or unknown token, 500 refusal.
 */
public class PoliceServer {
    private static final String DIR = "stubs/server/";
    private static final List<String> MEDIA = Arrays.asList("text", "image", "audio", "video");

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final List<JsonObject> news;
    private final String agreement;
    /** username -> the verification code last issued for it */
    private final Map<String, String> codes = new HashMap<>();
    /** username -> account (username, password, realname, idCard) */
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    /** token -> username */
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> officerTokens = new HashSet<>();
    /** id -> alarm (id, username, alarmType, address, alarmLocation, category, open) */
    private final Map<Long, Map<String, Object>> alarms = new LinkedHashMap<>();
    private final Map<Long, Room> rooms = new HashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    /** mediaId -> file (mediaId, username, type, duration, name, contentType, bytes) */
    private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    private long lastId;
    private boolean newer, force;

    /** The chat of one alarm: its stored messages and the sockets of both sides. */
    private static class Room {
        final List<Map<String, Object>> messages = new ArrayList<>();
        final List<WebSocket> users = new ArrayList<>();
        final List<WebSocket> officers = new ArrayList<>();
    }

    /** A refusal answered with its code in the JSON. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private PoliceServer() throws IOException {
        news = gson.fromJson(new String(Files.readAllBytes(Paths.get(DIR + "news.json")), StandardCharsets.UTF_8),
                new TypeToken<List<JsonObject>>() {
                }.getType());
        agreement = new String(Files.readAllBytes(Paths.get(DIR + "agreement.html")), StandardCharsets.UTF_8);
    }

    /** Starts on a free loopback port and points the app at it (System property "callpolice.server"). */
    public static PoliceServer start() throws IOException {
        return start(0);
    }

    public static PoliceServer start(int port) throws IOException {
        final PoliceServer s = new PoliceServer();
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.dispatch(request);
            }
        });
        s.server.start(InetAddress.getLoopbackAddress(), port);
        System.setProperty("callpolice.server", s.url());
        return s;
    }

    /** Base URL, ending in "/". */
    public String url() {
        return server.url("/").toString();
    }

    /** The code last issued for username by getVerifyCode (there is no SMS here), or null. */
    public synchronized String verifyCodeFor(String username) {
        return codes.get(username);
    }

    /** A token with which an officer joins any alarm's chat room as its second side. */
    public synchronized String issueOfficerToken() {
        String token = UUID.randomUUID().toString();
        officerTokens.add(token);
        return token;
    }

    /** Closes the alarm: checkCall reports no open alarm, and its room gets a "status" event. */
    public synchronized void closeAlarm(long alarmId) {
        Map<String, Object> alarm = alarms.get(alarmId);
        if (alarm == null) {
            throw new IllegalArgumentException("no alarm " + alarmId);
        }
        alarm.put("open", false);
        String status = event("status", "本次警情已处理完毕，会话结束", null);
        Room room = rooms.get(alarmId);
        for (WebSocket ws : room.users) {
            ws.send(status);
        }
        for (WebSocket ws : room.officers) {
            ws.send(status);
        }
    }

    /** What getVersionInfo answers: whether a newer version exists and whether it is required. */
    public synchronized void setNewestVersion(boolean newer, boolean force) {
        this.newer = newer;
        this.force = force;
    }

    public synchronized List<Map<String, Object>> accounts() {
        return copy(accounts.values());
    }

    public synchronized List<Map<String, Object>> alarms() {
        return copy(alarms.values());
    }

    /** Reports with their fields; images, voices and video as lists of media ids. */
    public synchronized List<Map<String, Object>> reports() {
        return copy(reports);
    }

    public synchronized List<Map<String, Object>> files() {
        return copy(files.values());
    }

    /** The stored chat messages of an alarm's room. */
    public synchronized List<Map<String, Object>> messages(long alarmId) {
        Room room = rooms.get(alarmId);
        return room == null ? new ArrayList<>() : copy(room.messages);
    }

    private synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().substring(1);
        try {
            if (path.equals("ws")) {
                return socket(url);
            }
            if (path.startsWith("file/") && "GET".equals(request.getMethod())) {
                return file(path.substring(5));
            }
            if (!"POST".equals(request.getMethod())) {
                return new MockResponse().setResponseCode(404);
            }
            if (path.equals("upload")) {
                return ok(upload(request));
            }
            JsonObject body = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
            if (body == null) {
                throw new IllegalArgumentException("empty body");
            }
            JsonElement data = body.get("data");
            return call(path, opt(body, "token"), data == null || data.isJsonNull() ? new JsonObject() : data.getAsJsonObject());
        } catch (Refusal r) {
            return reply(r.code, r.getMessage(), null);
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException
                | UnsupportedOperationException | ClassCastException | IOException e) {
            return reply(400, "数据格式错误", null);
        }
    }

    private MockResponse call(String path, String token, JsonObject data) {
        switch (path) {
            case "getVersionInfo": {
                Map<String, Object> version = map("ifNewVersion", newer ? 1 : 0, "isForce", force ? 1 : 0);
                if (newer) {
                    version.put("title", "发现新版本");
                    version.put("content", "1. 报警聊天更稳定\n2. 修复已知问题");
                }
                return ok(version);
            }
            case "getRegistAgreement":
                return ok(map("registerProtocol", agreement));
            case "getNoticeList":
                return ok(news(1, 0, Integer.MAX_VALUE));
            case "getMessageList":
                return ok(news(num(data, "newsCategoryId"), num(data, "page"), num(data, "size")));
            case "getMessageDetail": {
                long id = need(data, "id").getAsLong();
                for (JsonObject item : news) {
                    if (item.get("id").getAsLong() == id) {
                        return ok(item);
                    }
                }
                throw new Refusal(500, "该资讯不存在");
            }
            case "getVerifyCode": {
                String username = str(data, "username");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(username, code);
                System.out.println("PoliceServer: verification code for " + username + ": " + code);
                return ok(null);
            }
            case "register": {
                String username = str(data, "username");
                if (accounts.containsKey(username)) {
                    throw new Refusal(500, "该手机号已注册");
                }
                if (!str(data, "phoneCode").equals(codes.get(username))) {
                    throw new Refusal(500, "验证码错误");
                }
                accounts.put(username, map("username", username, "password", str(data, "password"),
                        "realname", str(data, "realname"), "idCard", str(data, "idCard")));
                codes.remove(username);
                return ok(signIn(username));
            }
            case "login": {
                Map<String, Object> account = accounts.get(str(data, "username"));
                if (account == null || !account.get("password").equals(str(data, "password"))) {
                    throw new Refusal(500, "用户名或密码错误");
                }
                return ok(signIn((String) account.get("username")));
            }
            case "resetPassword": {
                Map<String, Object> account = accounts.get(user(token));
                if (!account.get("password").equals(str(data, "oldPassword"))) {
                    throw new Refusal(500, "原密码错误");
                }
                account.put("password", str(data, "password"));
                return ok(null);
            }
            case "checkCall": {
                Map<String, Object> open = null;
                String username = user(token);
                for (Map<String, Object> alarm : alarms.values()) {
                    if (username.equals(alarm.get("username")) && (Boolean) alarm.get("open")) {
                        open = alarm;
                    }
                }
                return ok(open == null ? map("isNewAlarm", 1, "alarmId", 0) : map("isNewAlarm", 0, "alarmId", open.get("id")));
            }
            case "addCall": {
                Map<String, Object> alarm = map("username", user(token), "alarmType", num(data, "alarmType"),
                        "address", opt(data, "address"), "alarmLocation", opt(data, "alarmLocation"), "open", true);
                long id = ++lastId;
                alarm.put("id", id);
                alarms.put(id, alarm);
                rooms.put(id, new Room());
                return ok(map("alarmId", id));
            }
            case "report": {
                String username = user(token);
                JsonElement anonymous = data.get("anonymous");
                reports.add(map("username", username, "anonymous", anonymous == null ? 0 : anonymous.getAsInt(),
                        "reportTarget", opt(data, "reportTarget"), "reportAddress", opt(data, "reportAddress"),
                        "caseTime", opt(data, "caseTime"), "content", str(data, "content"),
                        "images", mediaIds(data, "images"), "voices", mediaIds(data, "voices"), "video", mediaIds(data, "video")));
                return ok(null);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** One page (from 0) of a news category: newsList and the category's totalCount. */
    private Map<String, Object> news(int category, int page, int size) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject item : news) {
            if (item.get("newsCategoryId").getAsInt() == category) {
                all.add(item);
            }
        }
        int from = (int) Math.min(all.size(), Math.max(0, (long) page * size));
        int to = (int) Math.min(all.size(), (long) from + Math.max(0, size));
        return map("newsList", all.subList(from, to), "totalCount", all.size());
    }

    private Map<String, Object> signIn(String username) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        Map<String, Object> account = accounts.get(username);
        return map("token", token, "username", username, "realname", account.get("realname"), "idCard", account.get("idCard"));
    }

    /** The signed-in username of a token, or a 401 refusal. */
    private String user(String token) {
        String username = token == null ? null : tokens.get(token);
        if (username == null) {
            throw new Refusal(401, "登录已失效，请重新登录");
        }
        return username;
    }

    /** Comma-separated media ids, each of an uploaded file. */
    private List<String> mediaIds(JsonObject data, String key) {
        List<String> ids = new ArrayList<>();
        for (String id : opt(data, key).split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            if (!files.containsKey(id.trim())) {
                throw new Refusal(500, "附件不存在，请重新上传");
            }
            ids.add(id.trim());
        }
        return ids;
    }

    /** Reads the multipart form (token, type, duration, "file" parts) and stores each file. */
    private Map<String, Object> upload(RecordedRequest request) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(request.getHeader("Content-Type")));
        if (!boundary.find()) {
            throw new IllegalArgumentException("not multipart");
        }
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + boundary.group(1));
        Buffer body = new Buffer().writeUtf8("\r\n");
        body.writeAll(request.getBody());
        Map<String, String> fields = new HashMap<>();
        List<Map<String, Object>> parts = new ArrayList<>();
        long at = body.indexOf(delimiter);
        while (at >= 0) {
            body.skip(at + delimiter.size());
            if (body.size() < 2 || body.readUtf8(2).equals("--")) {
                break;
            }
            long headerEnd = body.indexOf(ByteString.encodeUtf8("\r\n\r\n"));
            at = headerEnd < 0 ? -1 : body.indexOf(delimiter, headerEnd);
            if (at < 0) {
                throw new IllegalArgumentException("broken multipart");
            }
            String headers = body.readUtf8(headerEnd);
            body.skip(4);
            byte[] content = body.readByteArray(at - headerEnd - 4);
            at = 0;
            String fileName = find(headers, "filename=\"([^\"]*)\"");
            if (fileName == null) {
                fields.put(find(headers, "; name=\"([^\"]*)\""), new String(content, StandardCharsets.UTF_8));
            } else {
                parts.add(map("name", fileName, "contentType", find(headers, "(?i)content-type: *(\\S+)"), "bytes", content));
            }
        }
        String username = user(fields.get("token"));
        String type = fields.get("type");
        if (type == null || type.isEmpty() || parts.isEmpty()) {
            throw new IllegalArgumentException("no file");
        }
        long duration = Long.parseLong(fields.containsKey("duration") ? fields.get("duration") : "0");
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> part : parts) {
            String id = String.valueOf(++lastId);
            part.putAll(map("mediaId", id, "username", username, "type", type, "duration", duration));
            files.put(id, part);
            ids.add(id);
        }
        return map("mediaIds", ids);
    }

    private MockResponse file(String mediaId) {
        Map<String, Object> f = files.get(mediaId);
        if (f == null) {
            return new MockResponse().setResponseCode(404);
        }
        Object contentType = f.get("contentType");
        return new MockResponse()
                .setHeader("Content-Type", contentType == null ? "application/octet-stream" : contentType)
                .setBody(new Buffer().write((byte[]) f.get("bytes")));
    }

    /** The chat socket: a user of the alarm, or an officer, joins the alarm's room. */
    private MockResponse socket(HttpUrl url) {
        String token = url.queryParameter("token");
        boolean officer = officerTokens.contains(token);
        String username = token == null ? null : tokens.get(token);
        if (username == null && !officer) {
            return new MockResponse().setResponseCode(401);
        }
        long alarmId = Long.parseLong(url.queryParameter("chatRoomId"));
        Map<String, Object> alarm = alarms.get(alarmId);
        if (alarm == null || !officer && !username.equals(alarm.get("username"))) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().withWebSocketUpgrade(new Peer(alarmId, officer));
    }

    /** One side of a room. Frames are ChatMess JSON; an empty frame is a heartbeat. */
    private class Peer extends WebSocketListener {
        final long alarmId;
        final Room room;
        final boolean officer;

        Peer(long alarmId, boolean officer) {
            this.alarmId = alarmId;
            this.room = rooms.get(alarmId);
            this.officer = officer;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (PoliceServer.this) {
                if (officer) {
                    room.officers.add(ws);
                    for (WebSocket user : room.users) {
                        user.send(event("join", "民警已接入", 2));
                    }
                } else {
                    room.users.add(ws);
                    ws.send(room.officers.isEmpty() ? event("queue", "正在为您转接民警，请稍候…", null) : event("join", "民警已接入", 2));
                }
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (PoliceServer.this) {
                if (text.trim().isEmpty()) {
                    return;
                }
                try {
                    JsonObject mess = gson.fromJson(text, JsonObject.class);
                    String type = opt(mess, "messageType"), system = opt(mess, "systemType");
                    if (type.equals("event") && system.equals("history")) {
                        ws.send(gson.toJson(map("messageType", "event", "systemType", "history", "message", gson.toJson(room.messages))));
                    } else if (system.equals("category")) {
                        alarms.get(alarmId).put("category", opt(mess, "message"));
                        ws.send(event("chat", "", null));
                    } else if (MEDIA.contains(type)) {
                        Map<String, Object> stored = map("messageType", type, "message", opt(mess, "message"),
                                "owner", officer ? 2 : 1, "createdAt", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
                        room.messages.add(stored);
                        for (WebSocket other : officer ? room.users : room.officers) {
                            other.send(gson.toJson(stored));
                        }
                    }
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NullPointerException e) {
                    // not a chat message: ignored
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            leave(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            leave(ws);
        }

        private void leave(WebSocket ws) {
            synchronized (PoliceServer.this) {
                room.users.remove(ws);
                room.officers.remove(ws);
            }
        }
    }

    private String event(String systemType, String message, Integer owner) {
        return gson.toJson(map("messageType", "event", "systemType", systemType, "message", message, "owner", owner));
    }

    private MockResponse ok(Object data) {
        return reply(200, "成功", data);
    }

    private MockResponse reply(int code, String message, Object data) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(gson.toJson(map("code", code, "message", message, "data", data)));
    }

    private static JsonElement need(JsonObject data, String key) {
        JsonElement e = data.get(key);
        if (e == null || e.isJsonNull()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return e;
    }

    /** A required, non-empty string. */
    private static String str(JsonObject data, String key) {
        String s = need(data, key).getAsString();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("empty " + key);
        }
        return s;
    }

    private static int num(JsonObject data, String key) {
        return need(data, key).getAsInt();
    }

    /** An optional string, "" when absent. */
    private static String opt(JsonObject data, String key) {
        JsonElement e = data.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static List<Map<String, Object>> copy(Collection<Map<String, Object>> maps) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            list.add(new LinkedHashMap<>(m));
        }
        return list;
    }
}
