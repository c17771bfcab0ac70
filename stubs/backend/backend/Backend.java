/*
 * Stand-in for the app's outside servers, which these machines lack: the accounts and
 * chat server (port 8081), the dating API with its profile pictures (8082) and the room
 * chat (8083). State is kept in memory; the tests start it on 127.0.0.1, over TLS with the
 * test key store backend.p12, which the tests also trust.
 */
package backend;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    static final String API = "/api/1/halbersimple_myanmar/";
    static final String PHOTO_PATH = "/images/profile/";
    static final int PAGE = 3;
    static final String[][] PLACES = {{"YGN", "Yangon"}, {"MDY", "Mandalay"}, {"NPT", "Naypyidaw"}, {"BGO", "Bago"}, {"MLM", "Mawlamyine"}};
    static final String[] PROFILE_KEYS = {"bio", "gender", "looking_for_male", "looking_for_female", "place",
            "looking_for_age_start", "looking_for_age_end", "birth_date", "gcm_reg_id"};

    public final Map<String, String> passwords = new HashMap<>();
    public final Map<String, String> melonTokens = new HashMap<>();
    public final Map<String, String> simpleTokens = new HashMap<>();
    public final Map<String, String> gcmIds = new HashMap<>();
    /** username -> profile fields, in the order the profiles were made */
    public final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    public final Set<List<String>> favorites = new LinkedHashSet<>();
    public final List<String[]> notifications = new ArrayList<>();
    public final List<String[]> feedback = new ArrayList<>();
    public final Map<String, byte[]> photos = new HashMap<>();
    public final Map<String, Socket> online = new HashMap<>();
    private final Map<String, List<String>> pending = new HashMap<>();
    public final Map<String, Set<Socket>> rooms = new HashMap<>();
    private final List<Server> servers = new ArrayList<>();

    public void start() throws IOException {
        for (int port = 8081; port <= 8083; port++) {
            Server server = new Server(port);
            server.makeSecure(NanoHTTPD.makeSSLSocketFactory("/backend.p12", "backend".toCharArray()), null);
            server.start(0, false);
            servers.add(server);
        }
    }

    public void stop() {
        for (Server server : servers) {
            server.stop();
        }
    }

    synchronized Object handle(int port, String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String username = p.get("username");
        if (port == 8081) {
            switch (path) {
                case "/api/1/create_user":
                    if (isEmpty(username) || isEmpty(p.get("password"))) {
                        return error("missing_username_or_password");
                    }
                    if (passwords.containsKey(username)) {
                        return error("username_not_available");
                    }
                    passwords.put(username, p.get("password"));
                    return token(melonTokens, username);
                case "/api/1/get_user_token":
                    if (!passwords.containsKey(username) || !passwords.get(username).equals(p.get("password"))) {
                        return error("wrong_username_or_password");
                    }
                    return token(melonTokens, username);
                case "/api/1/update_gcm_id_with_namespace":
                    if (!melonTokens.containsKey(p.get("token"))) {
                        return error("bad_token");
                    }
                    gcmIds.put(melonTokens.get(p.get("token")) + "/" + p.get("namespace"), p.get("gcm_reg_id"));
                    return success(true);
            }
            return null;
        }
        if (path.startsWith(PHOTO_PATH)) {
            return photos.get(path.substring(PHOTO_PATH.length()).replace(".jpg", ""));
        }
        if (!path.startsWith(API)) {
            return null;
        }
        String name = path.substring(API.length());
        if (name.startsWith("get_profile_info/")) {
            Map<String, String> profile = profiles.get(name.substring("get_profile_info/".length()));
            if (profile == null) {
                return error("no_such_profile");
            }
            return new JSONObject().put("bio", profile.get("bio")).put("birth_date", profile.get("birth_date"))
                    .put("gender", profile.get("gender")).put("place", placeName(profile.get("place")))
                    .put("photo", profile.get("photo"));
        }
        List<Map<String, String>> found = new ArrayList<>();
        switch (name) {
            case "melon_signin":
                String melonUser = melonTokens.get(p.get("melon_token"));
                if (melonUser == null) {
                    return error("bad_token");
                }
                if (!profiles.containsKey(melonUser)) {
                    Map<String, String> profile = new HashMap<>();
                    for (String key : PROFILE_KEYS) {
                        profile.put(key, "");
                    }
                    profile.put("username", melonUser);
                    profile.put("photo", "");
                    profiles.put(melonUser, profile);
                }
                return token(simpleTokens, melonUser);
            case "get_places":
                JSONArray places = new JSONArray();
                for (String[] place : PLACES) {
                    places.put(new JSONObject().put("Code", place[0]).put("Name", place[1]));
                }
                return places;
            case "latest_profiles":
                found.addAll(profiles.values());
                Collections.reverse(found);
                return page(found, p);
            case "search_profiles":
                for (Map<String, String> profile : profiles.values()) {
                    if (matches(profile, p)) {
                        found.add(profile);
                    }
                }
                return page(found, p);
            case "search_profile_with_username":
                for (Map<String, String> profile : profiles.values()) {
                    if (!isEmpty(username) && profile.get("username").toLowerCase().contains(username.toLowerCase())) {
                        found.add(profile);
                    }
                }
                return list(found);
        }

        Map<String, String> me = profiles.get(simpleTokens.get(p.get("token")));
        if (me == null) {
            return error("bad_token");
        }
        String myName = me.get("username");
        List<String> pair = Arrays.asList(myName, p.get("favorited_username"));
        switch (name) {
            case "profile_update":
                for (String key : PROFILE_KEYS) {
                    if (p.containsKey(key)) {
                        me.put(key, p.get(key));
                    }
                }
                return success(true);
            case "profile_photo_update":
                if (files.get("photo") == null) {
                    return error("no_photo");
                }
                photos.put(myName, files.get("photo"));
                me.put("photo", "https://images.example:8082" + PHOTO_PATH + myName + ".jpg");
                return success(true);
            case "update_last_seen":
                me.put("last_seen", String.valueOf(System.currentTimeMillis()));
                if (p.containsKey("gcm_reg_id")) {
                    me.put("gcm_reg_id", p.get("gcm_reg_id"));
                }
                return success(true);
            case "favorite_add":
                if (!profiles.containsKey(pair.get(1)) || myName.equals(pair.get(1))) {
                    return success(false);
                }
                if (favorites.add(pair)) {
                    notifications.add(new String[]{pair.get(1), myName + " added you to favorites", "profile", myName, now()});
                }
                return success(true);
            case "favorite_delete":
                return success(favorites.remove(pair));
            case "is_favorited":
                return new JSONObject().put("is_favorited", favorites.contains(pair));
            case "favorite_list":
            case "favorited_me_list":
                int mine = name.equals("favorite_list") ? 0 : 1;
                for (List<String> favorite : favorites) {
                    if (favorite.get(mine).equals(myName)) {
                        found.add(profiles.get(favorite.get(1 - mine)));
                    }
                }
                return list(found);
            case "feedback_add":
                if (isEmpty(p.get("text"))) {
                    return success(false);
                }
                feedback.add(new String[]{myName, p.get("text")});
                return success(true);
            case "notification_list":
                JSONArray answer = new JSONArray();
                for (int i = notifications.size() - 1; i >= 0; i--) {
                    String[] n = notifications.get(i);
                    if (n[0].equals(myName)) {
                        answer.put(new JSONObject().put("text", n[1]).put("click_type", n[2])
                                .put("click_value", n[3]).put("created_at", n[4]));
                    }
                }
                return answer;
            case "delete_profile":
                profiles.remove(myName);
                favorites.removeIf(favorite -> favorite.contains(myName));
                simpleTokens.values().removeIf(myName::equals);
                return success(true);
        }
        return null;
    }

    static boolean matches(Map<String, String> profile, Map<String, String> p) {
        for (String key : new String[]{"gender", "place", "looking_for_male", "looking_for_female"}) {
            if (p.containsKey(key) && !p.get(key).equals(profile.get(key))) {
                return false;
            }
        }
        String birthDate = profile.get("birth_date");
        if (p.containsKey("birth_date_start") && birthDate.compareTo(p.get("birth_date_start")) < 0
                || p.containsKey("birth_date_end") && birthDate.compareTo(p.get("birth_date_end")) > 0) {
            return false;
        }
        if (p.containsKey("looking_for_age")) {
            int age = Integer.parseInt(p.get("looking_for_age"));
            String start = profile.get("looking_for_age_start");
            String end = profile.get("looking_for_age_end");
            return (isEmpty(start) || Integer.parseInt(start) <= age) && (isEmpty(end) || age <= Integer.parseInt(end));
        }
        return true;
    }

    static JSONArray page(List<Map<String, String>> profiles, Map<String, String> p) throws Exception {
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        return list(profiles.subList(Math.min(offset, profiles.size()), Math.min(offset + PAGE, profiles.size())));
    }

    static JSONArray list(List<Map<String, String>> profiles) throws Exception {
        JSONArray answer = new JSONArray();
        for (Map<String, String> profile : profiles) {
            answer.put(new JSONObject().put("username", profile.get("username")).put("bio", profile.get("bio"))
                    .put("birth_date", profile.get("birth_date")).put("photo", profile.get("photo"))
                    .put("place", placeName(profile.get("place"))));
        }
        return answer;
    }

    static String placeName(String code) {
        for (String[] place : PLACES) {
            if (place[0].equals(code)) {
                return place[1];
            }
        }
        return "";
    }

    static JSONObject token(Map<String, String> tokens, String username) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return new JSONObject().put("token", token);
    }

    static JSONObject error(String error) throws Exception {
        return new JSONObject().put("error", error);
    }

    static JSONObject success(boolean success) throws Exception {
        return new JSONObject().put("success", success);
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    class Server extends NanoWSD {
        final int port;

        Server(int port) {
            super("127.0.0.1", port);
            this.port = port;
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Socket(handshake, port);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            try {
                Map<String, String> parms = session.getParms();
                Map<String, byte[]> files = new HashMap<>();
                String type = session.getHeaders().get("content-type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    // NanoHTTPD takes a file part without a Content-Type for text, as Ion sends it
                    byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                    new DataInputStream(session.getInputStream()).readFully(body);
                    String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
                    for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                        Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename)?").matcher(part);
                        int start = part.indexOf("\r\n\r\n") + 4;
                        if (start >= 4 && name.find()) {
                            String value = part.substring(start, part.length() - 2);
                            if (name.group(2) != null) {
                                files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                            } else {
                                parms.put(name.group(1), value);
                            }
                        }
                    }
                } else if (session.getMethod() == Method.POST) {
                    session.parseBody(new HashMap<String, String>());
                    parms = session.getParms();
                }
                Object answer = handle(port, session.getUri(), parms, files);
                if (answer == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                }
                if (answer instanceof byte[]) {
                    byte[] bytes = (byte[]) answer;
                    return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(bytes), bytes.length);
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
            }
        }
    }

    /** Port 8081: a user's chat socket (token); port 8083: a member of a room (room). */
    class Socket extends NanoWSD.WebSocket {
        final int port;
        final Map<String, String> parms;
        String user;

        Socket(NanoHTTPD.IHTTPSession handshake, int port) {
            super(handshake);
            this.port = port;
            this.parms = handshake.getParms();
        }

        @Override
        protected void onOpen() {
            synchronized (Backend.this) {
                if (port == 8083) {
                    rooms.computeIfAbsent(parms.get("room"), room -> new HashSet<>()).add(this);
                    return;
                }
                user = melonTokens.get(parms.get("token"));
                if (user == null) {
                    sendText("{\"error\": \"bad_token\"}");
                    return;
                }
                online.put(user, this);
                List<String> waiting = pending.remove(user);
                if (waiting != null) {
                    for (String message : waiting) {
                        sendText(message);
                    }
                }
            }
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
            String text = frame.getTextPayload();
            try {
                handleMessage(text);
            } catch (Exception e) {
                sendText("{\"error\": \"bad_message\"}");
            }
        }

        void handleMessage(String text) throws Exception {
            synchronized (Backend.this) {
                if (port == 8083) {
                    for (Socket member : rooms.get(parms.get("room"))) {
                        if (member != this) {
                            member.sendText(text);
                        }
                    }
                    return;
                }
                if (user == null) {
                    return;
                }
                JSONObject m = new JSONObject(text);
                String uuid = m.getString("uuid");
                String message = new JSONObject().put("from", user).put("text", m.getString("text")).put("uuid", uuid).toString();
                Socket to = online.get(m.getString("to"));
                if (to != null) {
                    to.sendText(message);
                } else {
                    pending.computeIfAbsent(m.getString("to"), name -> new ArrayList<>()).add(message);
                }
                sendText(new JSONObject().put("uuid", uuid).toString());
            }
        }

        void sendText(String text) {
            try {
                send(text);
            } catch (IOException e) {
                onClose(null, null, false);
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            synchronized (Backend.this) {
                online.remove(user, this);
                Set<Socket> room = rooms.get(parms.get("room"));
                if (room != null) {
                    room.remove(this);
                }
            }
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
