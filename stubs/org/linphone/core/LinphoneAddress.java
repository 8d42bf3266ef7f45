// Stand-in for a linphone SIP address: user at domain ("ip:port").
package org.linphone.core;

public class LinphoneAddress {

    private final String mUserName;
    private final String mDomain;

    public LinphoneAddress(String userName, String domain) {
        mUserName = userName;
        mDomain = domain;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getDomain() {
        return mDomain;
    }

    @Override
    public String toString() {
        return "sip:" + mUserName + "@" + mDomain;
    }
}
