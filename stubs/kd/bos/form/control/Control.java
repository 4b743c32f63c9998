package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;

/**
 * 平台替身（stand-in）：唯一的控件类，兼作表格、标签、卡片分录与容器，只记录被设定的状态。
 */
public class Control implements EntryGrid, Label, CardEntry, Container {
    private final String key;
    private final Map<String, Boolean> childVisible = new HashMap<>();
    private final Map<String, Boolean> childEnable = new HashMap<>();
    private final List<String> controlKeys = new ArrayList<>();
    private int[] selectRows = new int[0];
    private String text;
    private boolean collapseable = true;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int[] getSelectRows() {
        return selectRows;
    }

    @Override
    public void setSelectRows(int... rows) {
        selectRows = rows;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(row + "#" + k, visible);
        }
    }

    @Override
    public void setChildEnable(boolean enable, int row, String... keys) {
        for (String k : keys) {
            childEnable.put(row + "#" + k, enable);
        }
    }

    @Override
    public Boolean isChildVisible(int row, String key) {
        return childVisible.get(row + "#" + key);
    }

    @Override
    public Boolean isChildEnable(int row, String key) {
        return childEnable.get(row + "#" + key);
    }

    @Override
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            controlKeys.add((String) control.get("key"));
        }
    }

    @Override
    public void deleteControls(String... keys) {
        controlKeys.removeAll(Arrays.asList(keys));
    }

    @Override
    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }

    @Override
    public boolean isCollapseable() {
        return collapseable;
    }

    @Override
    public List<String> getControlKeys() {
        return controlKeys;
    }
}
