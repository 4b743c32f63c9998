package kd.bos.metadata.form;

/**
 * 平台替身（stand-in）：控件内边距。
 */
public class Padding {
    private String top;
    private String left;
    private String right;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
