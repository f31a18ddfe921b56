/*
 * Sends each request of the app to its own server through one shared OkHttp client. Each public
 * method names a server call and passes its arguments to post as alternating name/value strings.
 * post adds the stored session token, builds a form body and queues the request. The reply comes
 * back later in the given Callback on an OkHttp worker thread, so callers must move to the UI
 * thread before touching views. uploadProductPhotos alone builds its own multipart body, with the
 * same token and URL rules.
 */
package com.ralnoro.basis;

import com.ralnoro.domain.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's calls to its server. Each call posts its arguments, with the session token, to
 * GV.server_url + "/" + the call's name, and hands the reply to the caller's Callback.
 */
public class NetCall {

    /**
     * Built on the first getInstance call and then kept for the life of the process, so every
     * caller shares one client.
     */
    private static NetCall instance;

    /**
     * One client for all calls lets OkHttp pool connections and threads. A connection gets 15
     * seconds to open and each read gets 30 seconds; past that, the call ends in the callback's
     * onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private NetCall() {
    }

    /**
     * synchronized so that two threads calling at once cannot each build their own instance and
     * client.
     */
    public static synchronized NetCall getInstance() {
        if (instance == null) {
            instance = new NetCall();
        }
        return instance;
    }

    /**
     * Read again on every request, so a new login or a logout takes effect on the next call
     * without resetting anything here.
     */
    private String token() {
        return AppController.Companion.getInstance().getSession().getToken();
    }

    /** Posts the name/value pairs (nulls left out) and the token as a form to the named call. */
    private void post(String method, Callback cb, String... pairs) {
        // For example, post("loadVideos", cb, "menu", "hot") sends the form token=<token>&menu=hot
        // to GV.server_url + "/loadVideos".
        FormBody.Builder form = new FormBody.Builder();
        String token = token();
        // With no token the request still goes out, only without a token field.
        if (token != null) {
            form.add("token", token);
        }
        // Pairs are read two at a time, name then value. The i + 1 bound stops before a trailing
        // name that has no value, so an odd count drops that name instead of indexing past the
        // end.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A null value leaves its field out instead of sending an empty one, so optional
            // arguments can be passed as null. For example, sendMessage with a null replyToId
            // sends no replyToId field at all.
            if (pairs[i + 1] != null) {
                form.add(pairs[i], pairs[i + 1]);
            }
        }
        // The URL is built from GV.server_url on each call, so changing that setting redirects the
        // next request.
        Request req = new Request.Builder().url(GV.server_url + "/" + method).post(form.build()).build();
        // enqueue returns at once; cb later gets either onResponse with the reply or onFailure
        // with the error.
        client.newCall(req).enqueue(cb);
    }

    public void getInitialValues(String countryCode, String country, String city, String address, Callback cb) {
        post("getInitialValues", cb, "countryCode", countryCode, "country", country, "city", city, "address", address);
    }

    public void loadVideos(String menu, Callback cb) {
        post("loadVideos", cb, "menu", menu);
    }

    public void setPwd(String pwd, Callback cb) {
        post("setPwd", cb, "pwd", pwd);
    }

    /**
     * Sends no arguments beyond the token, which post adds when one is stored.
     */
    public void getPersonByToken(Callback cb) {
        post("getPersonByToken", cb);
    }

    public void newOrUpdatePerson(String truename, String sid, String sex, String educationDegree, String major,
                                  String workYears, String position, String special, Callback cb) {
        post("newOrUpdatePerson", cb, "truename", truename, "sid", sid, "sex", sex, "educationDegree", educationDegree,
                "major", major, "workYears", workYears, "position", position, "special", special);
    }

    public void getCompanyByToken(Callback cb) {
        post("getCompanyByToken", cb);
    }

    public void newOrUpdateCompany(String name, String address, String sid, Callback cb) {
        post("newOrUpdateCompany", cb, "name", name, "address", address, "sid", sid);
    }

    public void getSysValues(String language, Callback cb) {
        post("getSysValues", cb, "language", language);
    }

    public void updateMyChannels(String channels, String cat1, Callback cb) {
        post("updateMyChannels", cb, "channels", channels, "cat1", cat1);
    }

    public void getUserVideos(String userId, String type, String book, String from, String to, Callback cb) {
        post("getUserVideos", cb, "userId", userId, "type", type, "book", book, "from", from, "to", to);
    }

    public void getUser(String userId, Callback cb) {
        post("getUser", cb, "userId", userId);
    }

    public void updateUser(String username, String wechat, Callback cb) {
        post("updateUser", cb, "username", username, "wechat", wechat);
    }

    public void followStar(String userId, Callback cb) {
        post("followStar", cb, "userId", userId);
    }

    public void blockOrReportUser(String userId, String action, Callback cb) {
        post("blockOrReportUser", cb, "userId", userId, "action", action);
    }

    public void getUserShoppings(String userId, Callback cb) {
        post("getUserShoppings", cb, "userId", userId);
    }

    /**
     * amount is sent exactly as the caller's text; nothing here parses or checks it.
     */
    public void transferMoney(String userId, String phone, String inviteCode, String amount, Callback cb) {
        post("transferMoney", cb, "userId", userId, "phone", phone, "inviteCode", inviteCode, "amount", amount);
    }

    /**
     * The int offset goes through String.valueOf because every form value is text; offset 20 is
     * sent as "20".
     */
    public void getMusics(String key, int offset, Callback cb) {
        post("getMusics", cb, "key", key, "offset", String.valueOf(offset));
    }

    public void getMessages(String videoId, String offset, Callback cb) {
        post("getMessages", cb, "videoId", videoId, "offset", offset);
    }

    public void sendMessage(String videoId, String videoAttachedId, String replyToId, String content,
                            String winnerPrize, String refererPrize, String participantPrize, String daysPrize,
                            String status, Callback cb) {
        // Any of these nine fields that is null is left out of the form.
        post("sendMessage", cb, "videoId", videoId, "videoAttachedId", videoAttachedId, "replyToId", replyToId,
                "content", content, "winnerPrize", winnerPrize, "refererPrize", refererPrize,
                "participantPrize", participantPrize, "daysPrize", daysPrize, "status", status);
    }

    public void getMessage(String status, Callback cb) {
        post("getMessage", cb, "status", status);
    }

    public void supportMessage(String msgId, Callback cb) {
        post("supportMessage", cb, "msgId", msgId);
    }

    public void loginWithPwd(String mobile, String password, String city, Callback cb) {
        post("loginWithPwd", cb, "mobile", mobile, "password", password, "city", city);
    }

    public void loginWithSms(String mobile, String smscode, String country, String city, String address,
                             String invitecode, Callback cb) {
        post("loginWithSms", cb, "mobile", mobile, "smscode", smscode, "country", country, "city", city,
                "address", address, "invitecode", invitecode);
    }

    public void sendSms(String mobile, Callback cb) {
        post("sendSms", cb, "mobile", mobile);
    }

    public void reserveMobile(String mobile, Callback cb) {
        post("reserveMobile", cb, "mobile", mobile);
    }

    public void countVideoViews(String videoId, Callback cb) {
        post("countVideoViews", cb, "videoId", videoId);
    }

    public void callYou(String videoId, Callback cb) {
        post("callYou", cb, "videoId", videoId);
    }

    public void hotChangeVideo(String videoId, String op, Callback cb) {
        post("hotChangeVideo", cb, "videoId", videoId, "op", op);
    }

    public void likesAddVideo(String videoId, Callback cb) {
        post("likesAddVideo", cb, "videoId", videoId);
    }

    public void bonusChangeVideo(String videoId, String op, Callback cb) {
        post("bonusChangeVideo", cb, "videoId", videoId, "op", op);
    }

    public void auditVideo(String videoId, Callback cb) {
        post("auditVideo", cb, "videoId", videoId);
    }

    public void punishVideo(String videoId, Callback cb) {
        post("punishVideo", cb, "videoId", videoId);
    }

    public void likeVideo(String videoId, Callback cb) {
        post("likeVideo", cb, "videoId", videoId);
    }

    public void deleteVideo(String videoId, Callback cb) {
        post("deleteVideo", cb, "videoId", videoId);
    }

    public void getMyBonusList(String userId, Callback cb) {
        post("getMyBonusList", cb, "userId", userId);
    }

    public void saveDeliverAddress(String truename, String mobile, String address, Callback cb) {
        post("saveDeliverAddress", cb, "truename", truename, "mobile", mobile, "address", address);
    }

    /** One multipart call: the product id, the token and every photo as a part named "files". */
    public void uploadProductPhotos(String productId, ArrayList<File> files, Callback cb) {
        // FORM sets the multipart/form-data type, the encoding that can carry file parts beside
        // text fields.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String token = token();
        // The token is added here by hand because this call does not go through post; as there, it
        // is left out when null.
        if (token != null) {
            body.addFormDataPart("token", token);
        }
        if (productId != null) {
            body.addFormDataPart("productId", productId);
        }
        // Each file becomes its own part, all under the name "files" with the file's own name and
        // labelled image/jpeg whatever its content. An empty list sends only the text fields.
        for (File f : files) {
            // RequestBody.create on a File reads the file when the request is written, not now, so
            // the file must still exist when the upload runs.
            body.addFormDataPart("files", f.getName(), RequestBody.create(MediaType.parse("image/jpeg"), f));
        }
        // A fixed path, built on the same GV.server_url rule as post.
        Request req = new Request.Builder().url(GV.server_url + "/uploadProductPhotos").post(body.build()).build();
        client.newCall(req).enqueue(cb);
    }

    public void getProduct(String videoId, Callback cb) {
        post("getProduct", cb, "videoId", videoId);
    }

    public void newOrUpdateProduct(String videoId, String productId, String name, String intro, String priceMarket,
                                   String priceOne, String priceTwo, String priceThree, String clauseOne,
                                   String clauseTwo, String clauseThree, String brand, String size, String service,
                                   String deliver, String buySlogan, Callback cb) {
        post("newOrUpdateProduct", cb, "videoId", videoId, "productId", productId, "name", name, "intro", intro,
                "priceMarket", priceMarket, "priceOne", priceOne, "priceTwo", priceTwo, "priceThree", priceThree,
                "clauseOne", clauseOne, "clauseTwo", clauseTwo, "clauseThree", clauseThree, "brand", brand,
                "size", size, "service", service, "deliver", deliver, "buySlogan", buySlogan);
    }

    public void newOrder(String name, String amount, String type, String bizId, String payMethod, String extra,
                         Callback cb) {
        post("newOrder", cb, "name", name, "amount", amount, "type", type, "bizId", bizId, "payMethod", payMethod,
                "extra", extra);
    }

    public void getMyStudentList(String userId, Callback cb) {
        post("getMyStudentList", cb, "userId", userId);
    }

    public void setStudyPage(String userId, String book, String page, Callback cb) {
        post("setStudyPage", cb, "userId", userId, "book", book, "page", page);
    }

    public void nextStudyPage(String userId, Callback cb) {
        post("nextStudyPage", cb, "userId", userId);
    }

    public void readyVideo(String videoId, Callback cb) {
        post("readyVideo", cb, "videoId", videoId);
    }

    public void newOrUpdateVideoSettings(String videoId, String location, String intro, String cat1, String cat2,
                                         String productCode, String phone, String wechat, String open, String speak,
                                         String hasResource, String channel, String point, Video.Media media,
                                         String musicId, String resourceNum, Callback cb) {
        // media is sent as its enum constant name through name(); a null media is passed as null
        // and so left out like any other null value.
        post("newOrUpdateVideoSettings", cb, "videoId", videoId, "location", location, "intro", intro, "cat1", cat1,
                "cat2", cat2, "productCode", productCode, "phone", phone, "wechat", wechat, "open", open,
                "speak", speak, "hasResource", hasResource, "channel", channel, "point", point,
                "media", media == null ? null : media.name(), "musicId", musicId, "resourceNum", resourceNum);
    }

    public void getVideoSettings(String videoId, String language, Callback cb) {
        post("getVideoSettings", cb, "videoId", videoId, "language", language);
    }
}
