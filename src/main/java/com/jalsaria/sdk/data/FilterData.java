package com.jalsaria.sdk.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One filter of a list: its values are in selectData, or come from selectDataUrl; level is how
 * many lists its choice takes.
 */
public class FilterData {

    private String name;
    private String displayName;
    private boolean displayOnList;
    private int level;
    private List<SelectData> selectData;
    private String selectDataUrl;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDisplayOnList() {
        return displayOnList;
    }

    public int getLevel() {
        return level;
    }

    public List<SelectData> getSelectData() {
        return selectData;
    }

    public String getSelectDataUrl() {
        return selectDataUrl;
    }

    /**
     * One value of a filter. It is sent as value, or as the list values, under name when it has
     * one; children, or childrenUrl, hold the next level. Two values are equal when they send the
     * same thing, whatever their labels and children.
     */
    public static class SelectData implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private String value;
        private List<String> values;
        private String label;
        private Map<String, Object> extra;
        private List<SelectData> children;
        private String childrenUrl;
        private boolean unSelectItem;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public List<String> getValues() {
            return values;
        }

        public String getLabel() {
            return label;
        }

        public Map<String, Object> getExtra() {
            return extra;
        }

        public List<SelectData> getChildren() {
            return children;
        }

        public void setChildren(List<SelectData> children) {
            this.children = children;
        }

        public String getChildrenUrl() {
            return childrenUrl;
        }

        public void setChildrenUrl(String childrenUrl) {
            this.childrenUrl = childrenUrl;
        }

        public boolean isUnSelectItem() {
            return unSelectItem;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SelectData)) {
                return false;
            }
            SelectData other = (SelectData) o;
            return TextUtils.equals(name, other.name) && TextUtils.equals(value, other.value)
                    && (values == null ? other.values == null : values.equals(other.values))
                    && (extra == null ? other.extra == null : extra.equals(other.extra));
        }

        @Override
        public int hashCode() {
            return (name + "|" + value + "|" + values + "|" + extra).hashCode();
        }
    }
}
