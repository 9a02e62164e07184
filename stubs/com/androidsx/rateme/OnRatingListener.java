// Stand-in for the rateme library's OnRatingListener: told what the user did with the prompt.
package com.androidsx.rateme;

import android.os.Parcelable;

public interface OnRatingListener extends Parcelable {

    enum RatingAction {
        RATED,
        DISMISSED
    }

    void onRating(RatingAction action, float rating);
}
