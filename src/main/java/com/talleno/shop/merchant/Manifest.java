/*
 * Declares the name string of the app's own JPush message permission.
 */
package com.talleno.shop.merchant;

/**
 * 自定义权限
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.talleno.shop.merchant.permission.JPUSH_MESSAGE";
    }
}
