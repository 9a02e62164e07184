/*
 * Loads images for native ad views: icon URLs go into their ImageView through Glide, using the
 * context given at construction, while banner and ad-choice images are not loaded.
 */
package com.android.shuttlevpn.free.proxy.gaming.nativeads;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.calrevel.nativead.MatrixNativeAdViewListener;
import com.bumptech.glide.Glide;

public class MatrixNativeAdListener implements MatrixNativeAdViewListener {
    Context context;


    public MatrixNativeAdListener(Context context){
        this.context = context;

    }

    private Context getContext(){
        return context;
    }

    @Override
    public void loadIcon(String src, ImageView imageView) {
        Log.d("PowerVPN","load the icon : " + src);
        Glide.with(getContext()).load(src).into(imageView);
    }

    /**
     * Left empty, so a banner ImageView keeps whatever it already shows.
     */
    @Override
    public void loadBanner(String src, ImageView imageView) {
    }

    @Override
    public void loadAdChoice(String src, ImageView imageView) {
    }


}
