// Stand-in for React Native's WritableNativeArray: a plain list instead of a native array.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {

    private final List<String> mValues = new ArrayList<>();

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public String getString(int index) {
        return mValues.get(index);
    }

    @Override
    public void pushString(String value) {
        mValues.add(value);
    }
}
