package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.Style;

/**
 * 平台替身（stand-in）：弹性面板元数据，createControl 给出 key 与已设定的属性。
 */
public class FlexPanelAp {
    private String key;
    private Integer grow;
    private Integer shrink;
    private Boolean lazyLoad;
    private Style style;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        putIfSet(control, "grow", grow);
        putIfSet(control, "shrink", shrink);
        putIfSet(control, "lazyLoad", lazyLoad);
        putIfSet(control, "style", style);
        return control;
    }

    private static void putIfSet(Map<String, Object> control, String name, Object value) {
        if (value != null) {
            control.put(name, value);
        }
    }
}
