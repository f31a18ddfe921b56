package com.ralnoro.server;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.FieldAttributes;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import com.ralnoro.server.Model.*;

/**
 * The server replacement's calls (see WeShowServer): one method per NetCall call, each working on the
 * in-memory state seeded from seed.json. Replies are the ReplyData JSON the app parses: status
 * success/fail, code "1" on success and "0" on failure (VideoPicker and BottomSheetSendMessage test
 * code "0"), and on failure a message that names a string resource (res/values/strings_server.xml).
 */
final class Api {
    static final String DATE = "yyyy-MM-dd HH:mm";
    private static final int PAGE = 20;

    final Gson out = new GsonBuilder().setDateFormat(DATE).setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Model.Internal.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> c) {
            return false;
        }
    }).create();

    final Seed db;
    final ObjectStore store;
    final String appPath;
    String cdnUrl = "";
    private final Random random = new Random();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, java.util.Set<Integer>> delivered = new HashMap<>();
    private final Map<Long, Long> lastRead = new HashMap<>();
    private final String signKey = UUID.randomUUID().toString();

    Api(Seed seed, ObjectStore store) {
        this.db = seed;
        this.store = store;
        this.appPath = seed.app_path;
        for (Video v : seed.videos) likesAdded.put(v.id, v.likes == null ? 0 : v.likes);
    }

    /** The code that the last sendSms for this mobile gave (the "SMS" it sent). */
    synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    // ---------------------------------------------------------------- dispatch

    synchronized JsonObject call(String method, Map<String, String> p, Map<String, byte[]> files) {
        String token = p.get("token");
        User me = token == null ? null : userById(tokens.get(token));
        switch (method) {
            case "getInitialValues": return getInitialValues(me, token, p);
            case "loadVideos": return loadVideos(me, token, p.get("menu"));
            case "loginWithPwd": return loginWithPwd(p);
            case "loginWithSms": return loginWithSms(p);
            case "sendSms": return sendSms(p.get("mobile"), false);
            case "reserveMobile": return sendSms(p.get("mobile"), true);
            case "getMusics": return getMusics(p.get("key"), p.get("offset"));
            case "getMessages": return getMessages(me, p.get("videoId"), p.get("offset"));
            case "getProduct": return getProduct(p.get("videoId"));
            case "countVideoViews": return countVideoViews(me, p.get("videoId"));
            case "getUserVideos": return getUserVideos(me, p);
            default:
                break;
        }
        if (me == null) {
            if (method.equals("getPersonByToken") || method.equals("getCompanyByToken")
                    || method.equals("newOrUpdatePerson") || method.equals("newOrUpdateCompany")) {
                JsonObject o = new JsonObject();
                o.addProperty("message", "bad_token");
                return o;
            }
            return fail("bad_token");
        }
        switch (method) {
            case "setPwd": return setPwd(me, p.get("pwd"));
            case "getPersonByToken": return getPerson(me);
            case "newOrUpdatePerson": return newOrUpdatePerson(me, p);
            case "getCompanyByToken": return getCompany(me);
            case "newOrUpdateCompany": return newOrUpdateCompany(me, p);
            case "getSysValues": return getSysValues(me, p.get("language"));
            case "updateMyChannels": return updateMyChannels(me, p.get("channels"), p.get("cat1"));
            case "getUser": return getUser(me, p.get("userId"));
            case "updateUser": return updateUser(me, p.get("username"), p.get("wechat"));
            case "followStar": return followStar(me, p.get("userId"));
            case "blockOrReportUser": return blockOrReportUser(me, p.get("userId"), p.get("action"));
            case "getUserShoppings": return getUserShoppings(me, p.get("userId"));
            case "transferMoney": return transferMoney(me, p);
            case "sendMessage": return sendMessage(me, p);
            case "getMessage": return getMessage(me, p.get("status"));
            case "supportMessage": return supportMessage(me, p.get("msgId"));
            case "callYou": return callYou(me, p.get("videoId"));
            case "hotChangeVideo": return hotChangeVideo(me, p.get("videoId"), p.get("op"));
            case "likesAddVideo": return likesAddVideo(me, p.get("videoId"));
            case "bonusChangeVideo": return bonusChangeVideo(me, p.get("videoId"), p.get("op"));
            case "auditVideo": return auditVideo(me, p.get("videoId"));
            case "punishVideo": return punishVideo(me, p.get("videoId"));
            case "likeVideo": return likeVideo(me, p.get("videoId"));
            case "deleteVideo": return deleteVideo(me, p.get("videoId"));
            case "getMyBonusList": return getMyBonusList(me, p.get("userId"));
            case "saveDeliverAddress": return saveDeliverAddress(me, p);
            case "uploadProductPhotos": return uploadProductPhotos(me, p.get("productId"), files);
            case "newOrUpdateProduct": return newOrUpdateProduct(me, p);
            case "newOrder": return newOrder(me, p);
            case "getMyStudentList": return getMyStudentList(me, p.get("userId"));
            case "setStudyPage": return setStudyPage(me, p.get("userId"), p.get("book"), p.get("page"));
            case "nextStudyPage": return nextStudyPage(me, p.get("userId"));
            case "readyVideo": return readyVideo(me, p.get("videoId"));
            case "newOrUpdateVideoSettings": return newOrUpdateVideoSettings(me, p);
            case "getVideoSettings": return getVideoSettings(me, p.get("videoId"), p.get("language"));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- replies

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("code", "1");
        o.addProperty("message", message);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "fail");
        o.addProperty("code", "0");
        o.addProperty("message", message);
        return o;
    }

    private static String now() {
        return new SimpleDateFormat(DATE).format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal toMoney(String s) {
        try {
            return s == null ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    private static int nextId(List<?> list, java.util.function.Function<Object, Integer> id) {
        int max = 0;
        for (Object o : list) {
            Integer i = id.apply(o);
            if (i != null && i > max) max = i;
        }
        return max + 1;
    }

    // ---------------------------------------------------------------- lookups and views

    User userById(Integer id) {
        if (id == null) return null;
        for (User u : db.users) if (id.equals(u.id)) return u;
        return null;
    }

    User userByMobile(String mobile) {
        if (mobile == null) return null;
        for (User u : db.users) if (mobile.equals(u.mobile)) return u;
        return null;
    }

    Video videoById(String id) {
        Integer i = toInt(id);
        if (i == null) return null;
        for (Video v : db.videos) if (i.equals(v.id) && !"deleted".equals(v.status)) return v;
        return null;
    }

    Music musicById(Integer id) {
        if (id == null) return null;
        for (Music m : db.musics) if (id.equals(m.id)) return m;
        return null;
    }

    Product productById(Integer id) {
        if (id == null) return null;
        for (Product p : db.products) if (id.equals(p.id)) return p;
        return null;
    }

    private int followersOf(User u) {
        int n = 0;
        for (User o : db.users) if (o.follows.contains(u.id)) n++;
        return n;
    }

    JsonObject userView(User u, User viewer) {
        if (u == null) return null;
        u.followers = followersOf(u);
        u.iFollow = viewer != null && viewer.follows.contains(u.id);
        u.headPhoto = store.exists(appPath + "/users/head-" + u.id + ".png");
        return out.toJsonTree(u).getAsJsonObject();
    }

    JsonObject videoView(Video v, User viewer) {
        v.user = null;
        v.music = musicById(v.musicId);
        v.product = productById(v.productId);
        v.likes = v.likedBy.size() + extraLikes(v);
        v.iLike = viewer != null && v.likedBy.contains(viewer.id);
        int all = 0, fresh = 0;
        long since = viewer == null ? Long.MAX_VALUE : lastRead.getOrDefault(key(viewer.id, v.id), 0L);
        for (Message m : db.messages) {
            if (v.id.equals(m.videoId) && m.productId == null && !"quiz_new".equals(m.status) && visible(m, viewer, v)) {
                all++;
                if (parse(m.date) > since && (m.senderId == null || viewer == null || !m.senderId.equals(viewer.id))) fresh++;
            }
        }
        v.countsOfMessages = all;
        v.countsOfNewMessages = viewer == null ? 0 : fresh;
        JsonObject o = out.toJsonTree(v).getAsJsonObject();
        o.add("user", userView(userById(v.userId), viewer));
        return o;
    }

    private final Map<Integer, Integer> likesAdded = new HashMap<>();

    private int extraLikes(Video v) {
        return likesAdded.getOrDefault(v.id, 0);
    }

    private static long key(int a, int b) {
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    private static long parse(String date) {
        try {
            return new SimpleDateFormat(DATE).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private JsonArray videoArray(List<Video> vs, User viewer) {
        JsonArray a = new JsonArray();
        for (Video v : vs) a.add(videoView(v, viewer));
        return a;
    }

    private boolean visible(Message m, User viewer, Video v) {
        if (!"msg_private".equals(m.status)) return true;
        return viewer != null && (viewer.id.equals(m.senderId) || viewer.id.equals(v.userId));
    }

    JsonObject messageView(Message m, User viewer) {
        m.sender = null;
        m.video = null;
        m.videoAttached = null;
        m.supports = m.supporters.size();
        m.iSupport = viewer != null && m.supporters.contains(viewer.id);
        JsonObject o = out.toJsonTree(m).getAsJsonObject();
        o.add("sender", userView(userById(m.senderId), viewer));
        Video attached = videoById(m.videoAttachedId == null ? null : m.videoAttachedId.toString());
        if (attached != null) o.add("videoAttached", videoView(attached, viewer));
        return o;
    }

    private void addBonus(User u, int value, String business, String note) {
        Bonus b = new Bonus();
        b.id = nextId(db.bonuses, o -> ((Bonus) o).id);
        b.userId = u.id;
        b.value = BigDecimal.valueOf(value);
        b.business = business;
        b.note = note;
        b.date = now();
        db.bonuses.add(b);
        u.points = (u.points == null ? 0 : u.points) + value;
        if (!today().equals(u.bonusDate)) {
            u.bonusDate = today();
            u.bonusToday = 0;
        }
        u.bonusToday = (u.bonusToday == null ? 0 : u.bonusToday) + value;
    }

    private boolean isModerator(User u) {
        return u != null && ("admin".equals(u.role) || "auditor".equals(u.role));
    }

    // ---------------------------------------------------------------- start and feed

    JsonObject getInitialValues(User me, String token, Map<String, String> p) {
        String code = p.get("countryCode");
        String name = p.get("country");
        Country found = null;
        for (Country c : db.countries) {
            if ((code != null && (code.equals(c.countryCodeBaidu) || code.equalsIgnoreCase(c.countryCodeIso)))
                    || (name != null && name.equals(c.countryName))) {
                found = c;
                break;
            }
        }
        if (found == null) return fail("city_not_running");
        if (token != null) delivered.keySet().removeIf(k -> k.startsWith(token + "/"));
        if (me != null) {
            if (!blank(p.get("city"))) me.city = p.get("city");
            if (!blank(p.get("address"))) me.address = p.get("address");
        }
        JsonObject o = ok("success");
        o.addProperty("cdn_url", cdnUrl);
        o.addProperty("app_version", db.app_version);
        o.add("country", out.toJsonTree(found));
        if (me != null) o.add("user", userView(me, me));
        return o;
    }

    JsonObject loadVideos(User me, String token, String menu) {
        List<Video> list = new ArrayList<>();
        if ("Browse".equals(menu)) {
            for (Video v : db.videos) {
                if (!"audited".equals(v.status) || !Boolean.TRUE.equals(v.open)) continue;
                if (me != null && me.blocks.contains(v.userId)) continue;
                list.add(v);
            }
            if (me != null && !blank(me.channel)) {
                List<String> mine = java.util.Arrays.asList(me.channel.split("\\$"));
                List<Video> inMine = list.stream().filter(v -> mine.contains(v.channel)).collect(Collectors.toList());
                if (!inMine.isEmpty()) list = inMine;
            }
            list.sort(Comparator.comparing((Video v) -> v.hot == null ? 0 : v.hot).reversed()
                    .thenComparing(v -> -v.id));
        } else if ("Message".equals(menu) || "Audit".equals(menu)) {
            if (me == null) return fail("bad_token");
            if ("Audit".equals(menu)) {
                if (!isModerator(me) && !me.hasRight("audit")) return fail("no_right");
                for (Video v : db.videos) {
                    if ("hlsDone".equals(v.status) || "audited".equals(v.status)) list.add(v);
                }
                list.sort(Comparator.comparing((Video v) -> "hlsDone".equals(v.status) ? 0 : 1).thenComparing(v -> -v.id));
            } else {
                Map<Integer, Long> latest = new HashMap<>();
                for (Message m : db.messages) {
                    Video v = videoById(m.videoId == null ? null : m.videoId.toString());
                    if (v == null || m.productId != null) continue;
                    if (me.id.equals(v.userId) || me.id.equals(m.senderId)) {
                        latest.merge(v.id, parse(m.date), Math::max);
                    }
                }
                for (Video v : db.videos) if (latest.containsKey(v.id) && !"deleted".equals(v.status)) list.add(v);
                list.sort(Comparator.comparing((Video v) -> -latest.get(v.id)));
            }
            java.util.Set<Integer> sent = delivered.computeIfAbsent(token + "/" + menu, k -> new java.util.HashSet<>());
            list.removeIf(v -> sent.contains(v.id));
            if (list.size() > PAGE) list = new ArrayList<>(list.subList(0, PAGE));
            for (Video v : list) sent.add(v.id);
        } else {
            return fail("bad_menu");
        }
        if (list.size() > PAGE) list = new ArrayList<>(list.subList(0, PAGE));
        JsonObject o = ok("success");
        o.add("videos", videoArray(list, me));
        return o;
    }

    JsonObject countVideoViews(User me, String videoId) {
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        v.counts = (v.counts == null ? 0 : v.counts) + 1;
        if (me != null && !me.id.equals(v.userId) && v.viewedBy.add(me.id)) {
            addBonus(me, 1, "watch_vid", "video " + v.id);
            JsonObject o = ok("+1 (" + me.points + ")");
            o.addProperty("code", "99");
            return o;
        }
        return ok("");
    }

    // ---------------------------------------------------------------- login

    private JsonObject loggedIn(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        if (!today().equals(u.lastLoginDay)) {
            u.lastLoginDay = today();
            addBonus(u, 1, "login_day", today());
        }
        JsonObject o = ok("success");
        o.addProperty("token", token);
        o.add("user", userView(u, u));
        return o;
    }

    JsonObject loginWithPwd(Map<String, String> p) {
        User u = userByMobile(p.get("mobile"));
        if (u == null) return fail("mobile_not_registered");
        if (u.password == null || !u.password.equals(p.get("password"))) return fail("wrong_password");
        if (!blank(p.get("city"))) u.city = p.get("city");
        return loggedIn(u);
    }

    JsonObject sendSms(String mobile, boolean reserveOnly) {
        if (mobile == null || !mobile.matches("\\+?[0-9]{6,15}")) return fail("bad_mobile");
        // outside China the phone sign-in sends the code; the login then proves the number with its ID token
        if (reserveOnly) return ok("reserved");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("WeShowServer SMS to " + mobile + ": " + code);
        return ok("sms_sent");
    }

    /** Whether the phone sign-in's ID token proves this mobile. */
    private static boolean provenByIdToken(String mobile, String idToken) {
        try {
            return FirebaseAuth.getInstance().verifyIdToken(idToken).getClaims().get("phone_number").equals(mobile);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    JsonObject loginWithSms(Map<String, String> p) {
        String mobile = p.get("mobile");
        String code = smsCodes.get(mobile);
        // the code this server sent by SMS, or (outside China) the phone sign-in's ID token
        if ((code == null || !code.equals(p.get("smscode"))) && !provenByIdToken(mobile, p.get("smscode"))) {
            return fail("sms_code_wrong");
        }
        User u = userByMobile(mobile);
        if (u == null) {
            User inviter = null;
            String invite = p.get("invitecode");
            if (!blank(invite)) {
                for (User o : db.users) if (invite.trim().equals(o.invitecode)) inviter = o;
                if (inviter == null) return fail("invite_code_wrong");
            }
            u = new User();
            u.id = nextId(db.users, o -> ((User) o).id);
            u.mobile = mobile;
            u.username = "user" + u.id;
            u.role = "user";
            u.rights = "";
            u.points = 0;
            u.pointsForInvite = 0;
            u.seconds = 90;
            u.balance = BigDecimal.ZERO;
            u.invitecode = String.format("%04d%02d", u.id, random.nextInt(100));
            u.city = p.get("city");
            u.address = p.get("address");
            u.location = p.get("country");
            u.channel = "";
            if (inviter != null) {
                u.invitedBy = inviter.id;
                addBonus(inviter, inviter.pointsForInvite == null || inviter.pointsForInvite == 0 ? 5 : inviter.pointsForInvite,
                        "invite_usr", u.username);
            }
            db.users.add(u);
        }
        smsCodes.remove(mobile);
        return loggedIn(u);
    }

    JsonObject setPwd(User me, String pwd) {
        if (pwd == null || pwd.trim().length() < 6) return fail("pwd_too_short");
        me.password = pwd.trim();
        return ok("success");
    }

    // ---------------------------------------------------------------- person and company (raw replies)

    private JsonObject raw(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    JsonObject getPerson(User me) {
        for (Person p : db.persons) {
            if (me.id.equals(p.userId)) {
                JsonObject o = raw("success");
                o.add("person", out.toJsonTree(p));
                return o;
            }
        }
        return raw("person_not_found");
    }

    JsonObject newOrUpdatePerson(User me, Map<String, String> q) {
        Integer years = toInt(q.get("workYears"));
        if (years == null || years < 0) return raw("bad_work_years");
        if (blank(q.get("truename")) || blank(q.get("sid"))) return raw("fields_empty");
        Person p = null;
        for (Person x : db.persons) if (me.id.equals(x.userId)) p = x;
        if (p == null) {
            p = new Person();
            p.id = nextId(db.persons, o -> ((Person) o).id);
            p.userId = me.id;
            db.persons.add(p);
        }
        me.truename = q.get("truename");
        me.sid = q.get("sid");
        me.sex = q.get("sex");
        p.educationDegree = q.get("educationDegree");
        p.schoolMajor = q.get("major");
        p.workYears = years;
        p.position = q.get("position");
        p.special = q.get("special");
        JsonObject o = raw("success");
        o.add("person", out.toJsonTree(p));
        return o;
    }

    JsonObject getCompany(User me) {
        for (Company c : db.companies) {
            if (me.id.equals(c.userId)) {
                JsonObject o = raw("success");
                o.add("company", out.toJsonTree(c));
                return o;
            }
        }
        return raw("company_not_found");
    }

    JsonObject newOrUpdateCompany(User me, Map<String, String> q) {
        if (blank(q.get("name")) || blank(q.get("address")) || blank(q.get("sid"))) return raw("fields_empty");
        Company c = null;
        for (Company x : db.companies) if (me.id.equals(x.userId)) c = x;
        if (c == null) {
            c = new Company();
            c.id = nextId(db.companies, o -> ((Company) o).id);
            c.userId = me.id;
            db.companies.add(c);
        }
        c.name = q.get("name");
        c.address = q.get("address");
        c.sid = q.get("sid");
        JsonObject o = raw("success");
        o.add("company", out.toJsonTree(c));
        return o;
    }

    // ---------------------------------------------------------------- channels

    private JsonArray channels(String language) {
        JsonArray a = new JsonArray();
        for (SysValue s : db.sysvalues) {
            if (!"channel".equals(s.type)) continue;
            JsonObject o = out.toJsonTree(s).getAsJsonObject();
            if (!"zh".equals(language) && s.name_en != null) o.addProperty("name", s.name_en);
            a.add(o);
        }
        return a;
    }

    JsonObject getSysValues(User me, String language) {
        JsonObject o = ok("success");
        o.add("sysvalues", channels(language));
        o.add("user", userView(me, me));
        return o;
    }

    JsonObject updateMyChannels(User me, String channels, String cat1) {
        List<String> known = new ArrayList<>();
        for (SysValue s : db.sysvalues) if ("channel".equals(s.type)) known.add(s.value);
        if (!blank(channels)) {
            for (String c : channels.split("\\$")) if (!known.contains(c)) return fail("channel_unknown");
        }
        me.channel = channels == null ? "" : channels;
        me.cat1 = cat1;
        return ok("success");
    }

    // ---------------------------------------------------------------- users

    JsonObject getUser(User me, String userId) {
        User u = userById(toInt(userId));
        if (u == null) return fail("user_not_found");
        int invited = 0;
        for (User o : db.users) if (u.id.equals(o.invitedBy)) invited++;
        JsonObject o = ok("success");
        o.add("user", userView(u, me));
        o.addProperty("whatever", String.valueOf(invited));
        return o;
    }

    JsonObject updateUser(User me, String username, String wechat) {
        if (blank(username)) return fail("username_empty");
        for (User o : db.users) if (!o.id.equals(me.id) && username.trim().equals(o.username)) return fail("username_taken");
        me.username = username.trim();
        me.wechat = wechat == null ? "" : wechat.trim();
        JsonObject o = ok("success");
        o.add("user", userView(me, me));
        return o;
    }

    JsonObject followStar(User me, String userId) {
        User u = userById(toInt(userId));
        if (u == null) return fail("user_not_found");
        if (u.id.equals(me.id)) return fail("cannot_follow_self");
        if (me.follows.remove(u.id)) return ok("revoked");
        me.follows.add(u.id);
        return ok("fan");
    }

    JsonObject blockOrReportUser(User me, String userId, String action) {
        User u = userById(toInt(userId));
        if (u == null) return fail("user_not_found");
        if (u.id.equals(me.id)) return fail("cannot_block_self");
        if ("block".equals(action)) {
            me.blocks.add(u.id);
            me.follows.remove(u.id);
            return ok("blocked");
        }
        if ("report".equals(action)) {
            me.reports.add(u.id);
            return ok("reported");
        }
        return fail("bad_action");
    }

    JsonObject getUserVideos(User me, Map<String, String> p) {
        User u = userById(toInt(p.get("userId")));
        if (u == null) return fail("user_not_found");
        String type = p.get("type") == null ? "self" : p.get("type");
        boolean own = me != null && me.id.equals(u.id);
        List<Video> list = new ArrayList<>();
        for (Video v : db.videos) {
            if ("deleted".equals(v.status)) continue;
            boolean pick;
            if ("like".equals(type)) pick = v.likedBy.contains(u.id);
            else if ("topic".equals(type)) pick = u.follows.contains(v.userId);
            else pick = u.id.equals(v.userId);
            if (!pick) continue;
            boolean mine = me != null && me.id.equals(v.userId);
            boolean ready = "hlsDone".equals(v.status) || "audited".equals(v.status);
            if (!ready || (!mine && !own && !("audited".equals(v.status) && Boolean.TRUE.equals(v.open)))) continue;
            String book = p.get("book");
            if (!blank(book) && !(book.equals(v.cat1) || (v.intro != null && v.intro.contains(book)))) continue;
            Integer from = toInt(p.get("from")), to = toInt(p.get("to")), page = toInt(v.cat2);
            // the page range narrows a book search; without one it lists every post
            if (!blank(book) && (from != null || to != null) && (page == null || (from != null && page < from) || (to != null && page > to))) continue;
            list.add(v);
        }
        list.sort(Comparator.comparing((Video v) -> -v.id));
        JsonObject o = ok("success");
        o.add("videos", videoArray(list, me));
        return o;
    }

    JsonObject getUserShoppings(User me, String userId) {
        User u = userById(toInt(userId));
        if (u == null) return fail("user_not_found");
        if (!u.id.equals(me.id) && !isModerator(me)) return fail("no_right");
        JsonArray a = new JsonArray();
        for (Order ord : db.orders) {
            if (!u.id.equals(ord.buyerId)) continue;
            ord.video = null;
            JsonObject o = out.toJsonTree(ord).getAsJsonObject();
            Product pr = "product".equals(ord.type) ? productById(ord.bizId) : null;
            Video v = pr == null ? null : videoById(String.valueOf(pr.videoId));
            if (v != null) o.add("video", videoView(v, me));
            a.add(o);
        }
        JsonObject o = ok("success");
        o.add("orders", a);
        return o;
    }

    JsonObject transferMoney(User me, Map<String, String> p) {
        User from = userById(toInt(p.get("userId")));
        if (from == null) return fail("user_not_found");
        if (!from.id.equals(me.id) && !me.hasRight("transferOnBehalf")) return fail("no_right");
        Integer amount = toInt(p.get("amount"));
        if (amount == null || amount <= 0) return fail("bad_amount");
        User to = null;
        for (User u : db.users) {
            if (u.invitecode != null && u.invitecode.equals(p.get("inviteCode"))
                    && (p.get("phone") != null && (p.get("phone").equals(u.mobile) || p.get("phone").equals(u.phone)))) to = u;
        }
        JsonObject f;
        if (to == null) {
            f = fail("receiver_not_found");
        } else if (to.id.equals(from.id)) {
            f = fail("cannot_transfer_to_self");
        } else if ((from.points == null ? 0 : from.points) < amount) {
            f = fail("not_enough_points");
        } else {
            addBonus(from, -amount, "transf_out", to.username);
            addBonus(to, amount, "transf_in", from.username);
            return ok("success");
        }
        f.addProperty("code", "-1");
        return f;
    }

    JsonObject getMyBonusList(User me, String userId) {
        User u = userById(toInt(userId));
        if (u == null) return fail("user_not_found");
        if (!u.id.equals(me.id) && !me.hasRight("lookOtherBonus")) return fail("no_right");
        List<Bonus> list = db.bonuses.stream().filter(b -> u.id.equals(b.userId))
                .sorted(Comparator.comparing((Bonus b) -> -b.id)).collect(Collectors.toList());
        JsonObject o = ok("success");
        o.add("bonuses", out.toJsonTree(list));
        o.add("user", userView(u, me));
        return o;
    }

    JsonObject saveDeliverAddress(User me, Map<String, String> p) {
        if (blank(p.get("truename")) || blank(p.get("mobile")) || blank(p.get("address"))) return fail("fields_empty");
        me.deliverTruename = p.get("truename").trim();
        me.deliverMobile = p.get("mobile").trim();
        me.deliverAddress = p.get("address").trim();
        return ok("success");
    }

    // ---------------------------------------------------------------- students

    private User studentOf(User me, String userId) {
        User s = userById(toInt(userId));
        if (s == null || !me.hasRight("maple_teacher")) return null;
        return me.id.equals(s.teacherId) || "admin".equals(me.role) ? s : null;
    }

    JsonObject getMyStudentList(User me, String userId) {
        User t = userById(toInt(userId));
        if (t == null) return fail("user_not_found");
        if (!me.hasRight("maple_teacher") || (!t.id.equals(me.id) && !"admin".equals(me.role))) return fail("no_right");
        JsonArray a = new JsonArray();
        for (User u : db.users) if (t.id.equals(u.teacherId)) a.add(userView(u, me));
        JsonObject o = ok("success");
        o.add("users", a);
        return o;
    }

    JsonObject setStudyPage(User me, String userId, String book, String page) {
        User s = studentOf(me, userId);
        if (s == null) return fail("no_right");
        if (blank(book) || toInt(page) == null) return fail("bad_page");
        s.studyBook = book.trim();
        s.studyPage = String.valueOf(toInt(page));
        JsonObject o = ok(s.username + ": " + s.studyBook + " p." + s.studyPage);
        o.addProperty("whatever", s.studyPage);
        return o;
    }

    JsonObject nextStudyPage(User me, String userId) {
        User s = studentOf(me, userId);
        if (s == null) return fail("no_right");
        Integer page = toInt(s.studyPage);
        s.studyPage = String.valueOf(page == null ? 1 : page + 1);
        JsonObject o = ok(s.username + ": " + s.studyBook + " p." + s.studyPage);
        o.addProperty("whatever", s.studyPage);
        return o;
    }

    // ---------------------------------------------------------------- musics and messages

    JsonObject getMusics(String key, String offset) {
        int from = toInt(offset) == null ? 0 : toInt(offset);
        List<Music> list = new ArrayList<>();
        for (Music m : db.musics) {
            if (blank(key) || contains(m.name, key) || contains(m.author, key) || contains(m.singer, key)
                    || contains(m.album, key) || contains(m.genre, key)) list.add(m);
        }
        list = list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size()));
        JsonObject o = ok("success");
        o.add("musics", out.toJsonTree(list));
        return o;
    }

    private static boolean contains(String s, String key) {
        return s != null && s.toLowerCase().contains(key.trim().toLowerCase());
    }

    JsonObject getMessages(User me, String videoId, String offset) {
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        int from = toInt(offset) == null ? 0 : toInt(offset);
        List<Message> list = new ArrayList<>();
        for (Message m : db.messages) {
            if (v.id.equals(m.videoId) && m.productId == null && visible(m, me, v) && !"quiz_new".equals(m.status)) list.add(m);
        }
        list.sort(Comparator.comparing((Message m) -> m.id));
        list = list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size()));
        long read = me == null ? 0 : lastRead.getOrDefault(key(me.id, v.id), 0L);
        JsonArray a = new JsonArray();
        for (Message m : list) {
            m.newMessage = me != null && parse(m.date) > read && !me.id.equals(m.senderId);
            a.add(messageView(m, me));
        }
        if (me != null) lastRead.put(key(me.id, v.id), System.currentTimeMillis());
        JsonObject o = ok("success");
        o.add("msgs", a);
        return o;
    }

    JsonObject sendMessage(User me, Map<String, String> p) {
        String status = p.get("status");
        Video v = videoById(p.get("videoId"));
        if (v == null) return fail("video_not_found");
        String content = p.get("content") == null ? "" : p.get("content").trim();
        if (content.isEmpty()) return fail("message_empty");
        if (!"msg_public".equals(status) && !"msg_private".equals(status) && !"quiz_new".equals(status)) return fail("bad_status");
        Message m = null;
        if ("quiz_new".equals(status)) {
            if (!me.id.equals(v.userId) && !me.hasRight("prize")) return fail("no_right");
            BigDecimal winner = toMoney(p.get("winnerPrize")), referer = toMoney(p.get("refererPrize")),
                    participant = toMoney(p.get("participantPrize"));
            Integer days = toInt(p.get("daysPrize"));
            if (winner == null || referer == null || participant == null || days == null || days < 1
                    || winner.compareTo(BigDecimal.ONE) < 0) return fail("bad_prize");
            for (Message x : db.messages) if ("quiz_new".equals(x.status) && me.id.equals(x.senderId) && v.id.equals(x.videoId)) m = x;
            if (m == null) m = newMessage(me, v, status);
            m.winnerPrize = winner;
            m.refererPrize = referer;
            m.participantPrize = participant;
            m.daysPrize = days;
        } else {
            m = newMessage(me, v, status);
            Message replyTo = null;
            Integer r = toInt(p.get("replyToId"));
            for (Message x : db.messages) if (r != null && r.equals(x.id)) replyTo = x;
            if (replyTo != null) {
                m.replyToId = replyTo.id.longValue();
                User s = userById(replyTo.senderId);
                m.replyToName = s == null ? null : s.username;
            }
            Video att = videoById(p.get("videoAttachedId"));
            if (att != null) m.videoAttachedId = att.id;
        }
        m.content = content;
        m.date = now();
        JsonObject o = ok("success");
        o.add("msg", messageView(m, me));
        return o;
    }

    private Message newMessage(User me, Video v, String status) {
        Message m = new Message();
        m.id = nextId(db.messages, o -> ((Message) o).id);
        m.senderId = me.id;
        m.videoId = v.id;
        m.status = status;
        db.messages.add(m);
        return m;
    }

    JsonObject getMessage(User me, String status) {
        Message found = null;
        for (Message m : db.messages) if (me.id.equals(m.senderId) && m.status != null && m.status.equals(status)) found = m;
        if (found == null) return fail("msg_not_found");
        JsonObject o = ok("success");
        o.add("msg", messageView(found, me));
        return o;
    }

    JsonObject supportMessage(User me, String msgId) {
        Integer id = toInt(msgId);
        for (Message m : db.messages) {
            if (id != null && id.equals(m.id)) {
                if (m.supporters.remove(me.id)) return ok("revoked");
                m.supporters.add(me.id);
                User s = userById(m.senderId);
                if (s != null && !s.id.equals(me.id)) addBonus(s, 1, "commt_like", "message " + m.id);
                return ok("supported");
            }
        }
        return fail("msg_not_found");
    }

    // ---------------------------------------------------------------- video actions

    JsonObject callYou(User me, String videoId) {
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        v.calls = (v.calls == null ? 0 : v.calls) + 1;
        return ok("");
    }

    JsonObject likeVideo(User me, String videoId) {
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        User owner = userById(v.userId);
        if (v.likedBy.remove(me.id)) {
            if (owner != null && !owner.id.equals(me.id)) addBonus(owner, -1, "video_like", "video " + v.id);
            return ok("revoked");
        }
        v.likedBy.add(me.id);
        if (owner != null && !owner.id.equals(me.id)) addBonus(owner, 1, "video_like", "video " + v.id);
        return ok("liked");
    }

    JsonObject hotChangeVideo(User me, String videoId, String op) {
        if (!me.hasRight("hot")) return fail("no_right");
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        int hot = v.hot == null ? 0 : v.hot;
        if ("add".equals(op)) hot++;
        else if ("deduct".equals(op)) hot = Math.max(0, hot - 1);
        else return fail("bad_action");
        v.hot = hot;
        return ok("hot " + hot);
    }

    JsonObject likesAddVideo(User me, String videoId) {
        if (!me.hasRight("like")) return fail("no_right");
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        likesAdded.merge(v.id, 1, Integer::sum);
        return ok("likes " + (v.likedBy.size() + extraLikes(v)));
    }

    JsonObject bonusChangeVideo(User me, String videoId, String op) {
        if (!me.hasRight("videoBonus")) return fail("no_right");
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        User owner = userById(v.userId);
        int d = "add".equals(op) ? 1 : "deduct".equals(op) ? -1 : 0;
        if (d == 0) return fail("bad_action");
        v.bonus = (v.bonus == null ? 0 : v.bonus) + d;
        if (owner != null) addBonus(owner, d, d > 0 ? "video_good" : "behave_bad", "video " + v.id);
        return ok("bonus " + v.bonus + ", points " + (owner == null ? 0 : owner.points));
    }

    JsonObject auditVideo(User me, String videoId) {
        if (!me.hasRight("audit")) return fail("no_right");
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        if ("hlsDone".equals(v.status)) v.status = "audited";
        else if ("audited".equals(v.status)) v.status = "hlsDone";
        else return fail("video_not_ready");
        return ok(v.status);
    }

    JsonObject punishVideo(User me, String videoId) {
        if (!me.hasRight("punish")) return fail("no_right");
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        v.open = false;
        User owner = userById(v.userId);
        if (owner != null) addBonus(owner, -10, "behave_bad", "video " + v.id);
        return ok("punished, points " + (owner == null ? 0 : owner.points));
    }

    JsonObject deleteVideo(User me, String videoId) {
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        if (!me.id.equals(v.userId) && !me.hasRight("delete")) return fail("no_right");
        v.status = "deleted";
        store.deletePrefix(appPath + "/videos/playlist" + v.id + "/");
        return ok("video_deleted");
    }

    // ---------------------------------------------------------------- video settings and upload

    JsonObject getVideoSettings(User me, String videoId, String language) {
        JsonObject o = ok("success");
        if (!"0".equals(videoId)) {
            Video v = videoById(videoId);
            if (v == null) return fail("video_not_found");
            if (!me.id.equals(v.userId) && !me.hasRight("setting")) return fail("no_right");
            o.add("video", videoView(v, me));
        }
        o.add("sysvalues", channels(language));
        return o;
    }

    JsonObject newOrUpdateVideoSettings(User me, Map<String, String> p) {
        Video v;
        if ("0".equals(p.get("videoId")) || blank(p.get("videoId"))) {
            String media = p.get("media");
            if (!"video".equals(media) && !"picture".equals(media)) return fail("bad_media");
            v = new Video();
            v.id = nextId(db.videos, o -> ((Video) o).id);
            v.userId = me.id;
            v.status = "created";
            v.content = "normal";
            v.media = media;
            v.date = now();
            v.counts = 0;
            v.hot = 0;
            v.bonus = 0;
            v.likes = 0;
            v.scroll = false;
            db.videos.add(v);
        } else {
            v = videoById(p.get("videoId"));
            if (v == null) return fail("video_not_found");
            if (!me.id.equals(v.userId) && !me.hasRight("setting")) return fail("no_right");
        }
        String productCode = p.get("productCode");
        if (!blank(productCode) && !me.hasRight("outSell")) return fail("no_right");
        v.productCode = blank(productCode) ? null : productCode.trim();
        v.address = p.get("location");
        v.intro = p.get("intro");
        v.cat1 = p.get("cat1");
        v.cat2 = p.get("cat2");
        v.phone = Boolean.valueOf(p.get("phone"));
        v.wechat = Boolean.valueOf(p.get("wechat"));
        v.open = Boolean.valueOf(p.get("open"));
        v.speak = Boolean.valueOf(p.get("speak"));
        v.hasResource = Boolean.valueOf(p.get("hasResource"));
        if (!blank(p.get("channel"))) v.channel = p.get("channel");
        Integer point = toInt(p.get("point"));
        v.point = point == null ? 0 : point;
        Integer music = toInt(p.get("musicId"));
        // an edit has no music choice and sends 0: the post keeps its music
        if (music == null || music != 0) v.musicId = musicById(music) == null ? null : music;
        Integer n = toInt(p.get("resourceNum"));
        if ("picture".equals(v.media) && n != null && n > 0) v.numOfPictures = n;
        JsonObject o = ok("success");
        o.add("video", videoView(v, me));
        return o;
    }

    JsonObject readyVideo(User me, String videoId) {
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        if (!me.id.equals(v.userId)) return fail("no_right");
        String folder = appPath + "/videos/playlist" + v.id + "/";
        if ("picture".equals(v.media)) {
            int n = 0;
            while (store.exists(folder + "IMG" + (n + 1) + ".jpg")) n++;
            if (n == 0) return fail("files_missing");
            v.numOfPictures = n;
        } else if (!store.exists(folder + "play.m3u8")) {
            return fail("files_missing");
        }
        if (!"audited".equals(v.status)) v.status = "hlsDone";
        return ok("");
    }

    // ---------------------------------------------------------------- shop

    JsonObject getProduct(String videoId) {
        Video v = videoById(videoId);
        if (v == null) return fail("video_not_found");
        Product pr = productById(v.productId);
        if (pr == null) return fail("product_not_found");
        pr.numOfSolds = 0;
        for (Order ord : db.orders) if ("product".equals(ord.type) && pr.id.equals(ord.bizId) && !"draft".equals(ord.status)) pr.numOfSolds++;
        JsonArray reviews = new JsonArray();
        for (Message m : db.messages) if (pr.id.equals(m.productId)) reviews.add(messageView(m, null));
        JsonObject o = ok("success");
        o.add("product", out.toJsonTree(pr));
        o.add("msgs", reviews);
        return o;
    }

    JsonObject newOrUpdateProduct(User me, Map<String, String> p) {
        Video v = videoById(p.get("videoId"));
        if (v == null) return fail("video_not_found");
        if (!me.id.equals(v.userId) && !me.hasRight("inSell")) return fail("no_right");
        String[] texts = {"name", "intro", "clauseOne", "clauseTwo", "clauseThree", "brand", "size", "service", "deliver", "buySlogan"};
        for (String t : texts) if (blank(p.get(t))) return fail("fields_empty");
        BigDecimal market = toMoney(p.get("priceMarket")), one = toMoney(p.get("priceOne")),
                two = toMoney(p.get("priceTwo")), three = toMoney(p.get("priceThree"));
        if (market == null || one == null || two == null || three == null
                || one.signum() <= 0 || two.signum() <= 0 || three.signum() <= 0) return fail("bad_price");
        Product pr = productById(toInt(p.get("productId")));
        if (pr == null) {
            pr = new Product();
            pr.id = nextId(db.products, o -> ((Product) o).id);
            pr.date = now();
            pr.online = true;
            pr.numOfSolds = 0;
            pr.numOfPhotos = 0;
            db.products.add(pr);
        }
        pr.videoId = v.id;
        v.productId = pr.id;
        pr.name = p.get("name").trim();
        pr.intro = p.get("intro").trim();
        pr.clauseOne = p.get("clauseOne").trim();
        pr.clauseTwo = p.get("clauseTwo").trim();
        pr.clauseThree = p.get("clauseThree").trim();
        pr.brand = p.get("brand").trim();
        pr.size = p.get("size").trim();
        pr.service = p.get("service").trim();
        pr.deliver = p.get("deliver").trim();
        pr.buySlogan = p.get("buySlogan").trim();
        pr.priceMarket = market;
        pr.priceOne = one;
        pr.priceTwo = two;
        pr.priceThree = three;
        JsonObject o = ok("success");
        o.add("product", out.toJsonTree(pr));
        return o;
    }

    JsonObject uploadProductPhotos(User me, String productId, Map<String, byte[]> files) {
        Product pr = productById(toInt(productId));
        if (pr == null) return fail("product_not_found");
        Video v = videoById(String.valueOf(pr.videoId));
        if (v == null || (!me.id.equals(v.userId) && !me.hasRight("inSell"))) return fail("no_right");
        if (files == null || files.isEmpty()) return fail("no_photos");
        List<String> names = new ArrayList<>(files.keySet());
        names.sort(Comparator.comparing(n -> toInt(n.replaceAll("[^0-9]", "")) == null ? 0 : toInt(n.replaceAll("[^0-9]", ""))));
        store.deletePrefix(appPath + "/products/product" + pr.id + "/");
        int i = 0;
        for (String n : names) {
            i++;
            store.put(appPath + "/products/product" + pr.id + "/photo" + i + ".jpg", files.get(n), "image/jpeg");
        }
        pr.numOfPhotos = i;
        JsonObject o = ok("success");
        o.add("product", out.toJsonTree(pr));
        return o;
    }

    JsonObject newOrder(User me, Map<String, String> p) {
        String type = p.get("type");
        BigDecimal amount = toMoney(p.get("amount"));
        if (amount == null || amount.signum() <= 0) return fail("bad_amount");
        Integer bizId = toInt(p.get("bizId"));
        User seller = null;
        if ("product".equals(type)) {
            Product pr = productById(bizId);
            if (pr == null) return fail("product_not_found");
            boolean priced = amount.compareTo(pr.priceOne) == 0 || amount.compareTo(pr.priceTwo) == 0
                    || amount.compareTo(pr.priceThree) == 0;
            if (!priced) return fail("bad_amount");
            if (blank(me.deliverAddress)) return fail("deliver_address_missing");
            Video v = videoById(String.valueOf(pr.videoId));
            seller = v == null ? null : userById(v.userId);
        } else if (!"quiz_prize".equals(type) && !"service".equals(type)) {
            return fail("bad_order_type");
        }
        if (!"alipay".equals(p.get("payMethod"))) return fail("bad_pay_method");
        Order ord = new Order();
        ord.id = nextId(db.orders, o -> ((Order) o).id);
        ord.buyerId = me.id;
        ord.name = p.get("name");
        ord.amount = amount;
        ord.type = type;
        ord.bizId = bizId;
        ord.status = "draft";
        ord.date = now();
        ord.outTradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", ord.id);
        ord.payMethod = "alipay";
        ord.extra = p.get("extra");
        ord.deliverTo = me.deliverTruename + " " + me.deliverMobile + " " + me.deliverAddress;
        db.orders.add(ord);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_id", "weshow");
        params.put("biz_content", "{\"out_trade_no\":\"" + ord.outTradeNo + "\",\"total_amount\":\"" + amount.toPlainString()
                + "\",\"subject\":\"" + (ord.name == null ? "" : ord.name.replace("\"", "'")) + "\",\"seller_id\":\""
                + (seller == null ? "" : seller.id) + "\"}");
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", "HMAC-SHA256");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("version", "1.0");
        String unsigned = params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        String signed = params.entrySet().stream().map(e -> e.getKey() + "=" + enc(e.getValue())).collect(Collectors.joining("&"))
                + "&sign=" + enc(sign(unsigned));
        JsonObject o = ok("success");
        o.addProperty("alipay", signed);
        return o;
    }

    private static String enc(String s) {
        return WeShowServer.encode(s);
    }

    private String sign(String s) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(signKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return java.util.Base64.getEncoder().encodeToString(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
