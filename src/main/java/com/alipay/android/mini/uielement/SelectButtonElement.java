/*
 * Select button element that shows its options in a ListView inside a frame layout and records the
 * value of the tapped option. parseAttributes splits the JSON array value into parallel label and
 * value lists. bindFrameLayout wires the list to an adapter over the labels, to a click listener
 * that stores selectedValue and fires the action, and to a scroll listener that toggles a mask
 * view. toJson writes selectedValue under the element's name.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import common.ResourceIds;
import util.ErrorReporter;
import environment.Environment;

public class SelectButtonElement extends ViewElement {
    /**
     * Option values in the same order as labels; SelectButtonItemClickListener indexes it by list
     * position.
     */
    List values;
    /**
     * Also read by SelectButtonScrollListener to measure the last visible child.
     */
    ListView listView;
    private List labels;
    /**
     * Null until an item is tapped; putting null under the name leaves no entry for it in toJson.
     */
    String selectedValue;
    private View listLayout;

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        bindFrameLayout(activity, (FrameLayout) view);

    }

    @Override
    public void parseAttributes(JSONObject jsonObject) {
        super.parseAttributes(jsonObject);

        // The value must be a JSONArray of objects with "text" and "val". A missing field gives an
        // empty string.
        JSONArray options = getValue() == null ? null : (JSONArray) getValue();
        if (options != null) {
            values = new ArrayList();
            labels = new ArrayList();

            for (int i = 0; i < options.length(); i++) {
                // Entry i fills labels[i] and values[i], so {"text":"Card","val":"2"} adds "Card"
                // and "2" at the same position.
                JSONObject json = options.optJSONObject(i);
                labels.add(json.optString("text"));
                values.add(json.optString("val"));
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = parseParams();

        try {
            result.put(getName(), selectedValue);
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
        return result;
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_select_button");
    }

    @Override
    public int getViewId() {
        ElementFactory.assignId(listView);
        return listView == null ? 0 : listView.getId();
    }

    protected void bindFrameLayout(Activity activity, FrameLayout frameLayout)
                                                                              throws AppErrorException {
        this.listLayout = frameLayout;
        listView = (ListView) listLayout.findViewById(ResourceIds.id("mini_list"));
        View listMaskView = listLayout.findViewById(ResourceIds.id("mini_list_mask"));
        // The scroll listener hides the mask once the list is scrolled to its last item.
        listView.setOnScrollListener(new SelectButtonScrollListener(this, listMaskView));

        SelectButtonAdapter adapter = new SelectButtonAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SelectButtonItemClickListener(this));
        listView.setBackgroundResource(ResourceIds.drawable("mini_list_coner_bg"));

        // Total list height is the item-height resource times the option count, for example 5
        // options at 80px make 400px. Without options the list is empty and its height 0.
        int itemHeight = activity.getResources().getDimensionPixelSize(
            ResourceIds.dimen("msp_dimen_40"))
                         * (labels != null ? labels.size() : 0);
        // The parent's color is read here as a maximum height. When the list is taller, the
        // scroll mask starts visible.
        String maxHeightInString = getParent().getColor();
        // Without a parent colour, the mask is hidden whatever the list height.
        if (!TextUtils.isEmpty(maxHeightInString)
            && itemHeight > StyleUtils.parseSize(maxHeightInString, activity)) {
            // try show the scroll mask.
            listMaskView.setVisibility(View.VISIBLE);
        } else {
            listMaskView.setVisibility(View.GONE);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // labels and values are not cleared here, so a later bind shows the same options.
        this.listView = null;
    }

    /**
     * Adapter over the outer element's labels. It reads the lists on each call, so it reflects
     * their contents at drawing time.
     */
    private class SelectButtonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return labels != null ? labels.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getLabel(position);
        }

        public String getLabel(int position) {
            String result = null;
            // Positions at or past the end give null.
            if (labels != null && position < labels.size()) {
                result = (String) labels.get(position);
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            // The position also serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated from the Environment's context only when no recycled view is
            // passed in; recycled rows are refilled below.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(Environment.getInstance().getContext());
                convertView = inflater
                    .inflate(ResourceIds.layout("mini_ui_select_button_item"), null);
            }

            TextView textView = (TextView) convertView.findViewById(ResourceIds
                .id("mini_select_button_text"));
            textView.setText(getLabel(position));
            // Every row uses the element's size in dip.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getSize());
            return convertView;
        }
    }
}
