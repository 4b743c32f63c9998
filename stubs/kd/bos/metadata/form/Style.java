package kd.bos.metadata.form;

/**
 * 平台替身（stand-in）：控件样式。
 */
public class Style {
    private Padding padding;

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
