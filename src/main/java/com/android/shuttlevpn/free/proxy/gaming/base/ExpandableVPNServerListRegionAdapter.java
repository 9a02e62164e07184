/*
 * Adapts a list of parent groups, each holding its own list of children, to Android's expandable
 * list widget. Each group decides how it and its children are drawn. getGroupView and getChildView
 * inflate a row layout only when no recycled view is offered, build a view holder through the
 * abstract factory methods, store it as the view's tag, and hand it to the group's renderView or
 * renderChildView. Subclasses fill the list through add, addAll or setData. None of these mutators
 * notifies the widget, so callers must call notifyDataSetChanged themselves.
 */
package com.android.shuttlevpn.free.proxy.gaming.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.android.shuttlevpn.free.proxy.gaming.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableVPNServerListRegionAdapter<P extends Parent<C, VH, PVH>, C, VH extends BaseExpandableChildViewHolder, PVH extends BaseExpandableParentViewHolder> extends BaseExpandableListAdapter {

    /**
     * Backing list of groups; every count, lookup and render reads it by position, so an index
     * outside its size throws.
     */
    private List<P> _listDataHeader = new ArrayList<>();

    protected Context m_context;

    public ExpandableVPNServerListRegionAdapter(Context context) {
        this.m_context = context;
    }

    /**
     * Mandatory override function for loading servers
     */
    public abstract void reload();

    public void add(P parent) {
        this._listDataHeader.add(parent);
    }

    public void addAll(List<P> parents) {
        this._listDataHeader.addAll(parents);
    }

    /**
     * Keeps the given list itself, so later add, addAll and clear calls change the caller's list
     * too.
     */
    public void setData(List<P> servers) {
        this._listDataHeader = servers;
    }

    public P getHeader(int position) {
        return this._listDataHeader.get(position);
    }

    public void clear() {
        this._listDataHeader.clear();
    }

    /**
     * Optional override for changing the parent layout
     */
    protected int getParentLayout() {
        return R.layout.region_spinner_parent;
    }

    /**
     * Optional override for changing the child layout
     */
    protected int getChildLayout() {
        return R.layout.region_spinner_child;
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return _listDataHeader.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, so they change whenever items move; hasStableIds therefore
        // reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parentView) {

        VH viewHolder;

        // A null convertView means the widget has no row to recycle, so a new row is inflated and
        // its holder cached in the tag; recycled rows then skip the findViewById work.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(getChildLayout(), null);

            viewHolder = onCreateViewHolder(convertView);

            convertView.setTag(viewHolder);

        } else {
            // The cast relies on every recycled child row having been created above with a VH tag.
            viewHolder = (VH) convertView.getTag();
        }

        P parent = getGroup(groupPosition);
        // Rendering is delegated to the group, which looks the child up by the same position.
        parent.renderChildView(m_context, childPosition, viewHolder);


        return convertView;
    }


    public abstract VH onCreateViewHolder(View view);

    public abstract PVH onCreateParentViewHolder(View view);

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataHeader.get(groupPosition).getChildren().size();
    }

    @Override
    public P getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        P me = getGroup(groupPosition);

        PVH viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(getParentLayout(), null);

            viewHolder = onCreateParentViewHolder(convertView);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (PVH) convertView.getTag();
        }

        me.renderView(m_context, viewHolder, isExpanded);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


}
