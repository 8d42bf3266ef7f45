/*
 * Loads the server addresses from the bundled properties asset into UrlConfig at startup. If the
 * asset is missing or cannot be read, it throws IllegalStateException with the IOException as its
 * cause.
 */
package com.torsano.config;

import android.app.Application;

import com.torsano.config.model.UrlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 assets/url_config.properties 到 UrlConfig.
 */
public class ConfigManager {

    public static final String CONFIG_FILE = "url_config.properties";

    public static void init(Application application) {
        Properties p = new Properties();
        // try-with-resources closes the asset stream whether or not loading succeeds.
        try (InputStream in = application.getAssets().open(CONFIG_FILE)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CONFIG_FILE, e);
        }
        // A missing key passes null, except push_port: parseInt throws NumberFormatException when
        // that value is missing or not a number.
        UrlConfig.set(p.getProperty("app_host"), p.getProperty("app_api_ser_name"), p.getProperty("push_host"),
                Integer.parseInt(p.getProperty("push_port")), p.getProperty("upload_host"), p.getProperty("image_domain"));
    }
}
