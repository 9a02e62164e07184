/*
 * Rating callback for the rate-me library that only logs the rating and the action given with it.
 * It holds no fields, so writeToParcel writes nothing and CREATOR builds a fresh instance from any
 * parcel.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

class MyOnRatingListener implements com.androidsx.rateme.OnRatingListener {
    /**
     * Android looks up a public static field named CREATOR to rebuild a Parcelable, so this name
     * must not change.
     */
    public static final Parcelable.Creator CREATOR = new RatingListenerCreator();
    public static final String TAG = MyOnRatingListener.class.getSimpleName();

    public int describeContents() {
        return 0;
    }

    public void onRating(com.androidsx.rateme.OnRatingListener.RatingAction action, float rating) {
        Log.d(TAG, "Rating " + rating + ", after " + action);
    }

    public void writeToParcel(Parcel out, int flags) {
    }

    static class RatingListenerCreator implements Parcelable.Creator {
        RatingListenerCreator() {
        }

        public MyOnRatingListener createFromParcel(Parcel source) {
            return new MyOnRatingListener();
        }

        public MyOnRatingListener[] newArray(int size) {
            return new MyOnRatingListener[size];
        }
    }
}
