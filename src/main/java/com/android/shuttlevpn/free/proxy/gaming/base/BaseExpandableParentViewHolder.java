package com.android.shuttlevpn.free.proxy.gaming.base;

/**
 * Base of the view holders kept in group rows' tags.
 */
public class BaseExpandableParentViewHolder {
}
