// Small working replacement for the RxPermissions library (not served here): request(...) emits true
// at once when all permissions are granted, else asks the activity for the missing ones through a
// headless fragment and emits true only if all are granted afterwards, then completes.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (!isGranted(permission)) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                    return;
                }
                PermissionsFragment fragment = new PermissionsFragment();
                fragment.mRxPermissions = RxPermissions.this;
                fragment.mPermissions = permissions;
                fragment.mSubscriber = subscriber;
                FragmentManager fragmentManager = mActivity.getFragmentManager();
                fragmentManager.beginTransaction().add(fragment, TAG).commit();
                fragmentManager.executePendingTransactions();
                fragment.requestPermissions(missing.toArray(new String[missing.size()]), 1);
            }
        });
    }

    /** 无界面的 Fragment，只用来接收权限申请结果 */
    public static class PermissionsFragment extends Fragment {
        RxPermissions mRxPermissions;
        String[] mPermissions;
        Subscriber<? super Boolean> mSubscriber;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Ignores grantResults and re-checks each requested permission through
            // checkSelfPermission; the public RxPermissions reads the answer from grantResults.
            boolean allGranted = true;
            for (String permission : mPermissions) {
                allGranted &= mRxPermissions.isGranted(permission);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            mSubscriber.onNext(allGranted);
            mSubscriber.onCompleted();
        }
    }
}
