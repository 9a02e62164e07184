package com.android.shuttlevpn.free.proxy.gaming.base;

/**
 * Base of the view holders kept in child rows' tags.
 */
public class BaseExpandableChildViewHolder {
}
