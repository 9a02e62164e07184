package com.android.shuttlevpn.free.proxy.gaming.base;

import android.content.Context;

import java.util.List;

/**
 * One group of an expandable server list: its children and how its rows are drawn.
 */
public interface Parent<C, VH extends BaseExpandableChildViewHolder, PVH extends BaseExpandableParentViewHolder> {
    List<C> getChildren();

    void renderView(Context context, PVH viewHolder, boolean isExpanded);

    void renderChildView(Context context, int position, VH viewHolder);
}
