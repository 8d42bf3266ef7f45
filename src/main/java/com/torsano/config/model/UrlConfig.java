/*
 * Static holder for six server settings: API host and service name, push host and port, upload
 * host and image domain. set replaces all six at once; until it runs, the getters return null, or
 * 0 for the port.
 */
package com.torsano.config.model;

/**
 * 服务器地址配置, 由 ConfigManager.init 从 assets/url_config.properties 读入.
 */
public class UrlConfig {

    /**
     * Together with appApiSerName, read by HttpManager when it first builds its base url.
     */
    private static String appHost;
    private static String appApiSerName;
    private static String pushHost;
    private static int pushPort;
    /**
     * Used as the single fixed upload zone host by UploadImageToQNUtils.
     */
    private static String uploadHost;
    /**
     * Prefixed directly to each uploaded key, with no separator added.
     */
    private static String imageDomain;

    public static void set(String appHost, String appApiSerName, String pushHost, int pushPort,
                           String uploadHost, String imageDomain) {
        UrlConfig.appHost = appHost;
        UrlConfig.appApiSerName = appApiSerName;
        UrlConfig.pushHost = pushHost;
        UrlConfig.pushPort = pushPort;
        UrlConfig.uploadHost = uploadHost;
        UrlConfig.imageDomain = imageDomain;
    }

    public static String getAppHost() {
        return appHost;
    }

    public static String getAppApiSerName() {
        return appApiSerName;
    }

    public static String getPushHost() {
        return pushHost;
    }

    public static int getPushPort() {
        return pushPort;
    }

    public static String getUploadHost() {
        return uploadHost;
    }

    public static String getImageDomain() {
        return imageDomain;
    }
}
