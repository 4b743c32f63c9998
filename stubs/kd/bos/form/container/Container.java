package kd.bos.form.container;

import java.util.List;
import java.util.Map;

/**
 * 平台替身（stand-in）：容器控件，由 {@link kd.bos.form.control.Control} 实现。
 */
public interface Container {
    void addControls(List<Map<String, Object>> controls);

    void deleteControls(String... keys);

    void setCollapseable(boolean collapseable);

    boolean isCollapseable();

    /**
     * 动态加入且未删除的子控件标识
     */
    List<String> getControlKeys();
}
