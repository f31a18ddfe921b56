package com.ralnoro.basis;

/**
 * Global values: paths on the CDN and in the OSS bucket, defaults, and the settings that point the
 * app's outside addresses (its server, the STS token server, the OSS endpoint) at a machine.
 * Each address setting may be given as a system property of the same name, or set before use.
 */
public class GV {
    // outside addresses (settings)
    public static String server_url = System.getProperty("server_url", "http://127.0.0.1:8686");
    public static String sts_server_url = System.getProperty("sts_server_url", "http://sts-server.example:4000");
    public static String oss_endpoint = System.getProperty("oss_endpoint", "http://oss-cn-hangzhou.aliyuncs.com");

    // CDN base, given by the server's reply to getInitialValues
    public static String cdn_url = "";

    // paths, on the CDN and as OSS object-key parts
    public static String app_path = "weshow";
    public static String videos_path = "/videos";
    public static String users_path = "/users";
    public static String musics_path = "/musics";
    public static String products_path = "/products";

    public static String brandName = "WeShow";
    public static String appVersion = "1.0";
    public static String appCode = "1001";
    public static String app_market = "market://details?id=";
    public static String user_policy_url = server_url + "/policy.html";

    public static String default_country_code = "0";
    public static String default_country = "中国";
    public static String default_city = "杭州市";
    public static String default_address = "中国浙江省杭州市";

    public static int minVideoHeightToUpload = 480;
    public static float minVideoHeightToWidthRatioToUpload = 1.0f;

    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_PICTURE = 2;
}
