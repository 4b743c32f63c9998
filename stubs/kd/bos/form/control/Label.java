package kd.bos.form.control;

/**
 * 平台替身（stand-in）：标签控件，由 {@link Control} 实现。
 */
public interface Label {
    void setText(String text);

    String getText();
}
