/*
 * Builds Iconics drawables for an icon through three companion overloads, optionally tinted with a
 * color int and sized in dp, each returning a new drawable per call.
 */
package com.android.shuttlevpn.free.proxy.gaming

import android.content.Context
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

class IconicsUtil {
    companion object {
        fun getDrawable(context: Context, icon: IIcon) = IconicsDrawable(context, icon)

        fun getDrawable(context: Context, icon: IIcon, color: Int) = IconicsDrawable(context, icon)
            .apply {
                colorInt = color
            }

        fun getDrawable(context: Context, icon: IIcon, color: Int, size: Int) =
            IconicsDrawable(context, icon)
                .apply {
                    colorInt = color
                    // Size is in dp, so the pixel size follows the context's display density.
                    sizeDp = size
                }
    }
}
