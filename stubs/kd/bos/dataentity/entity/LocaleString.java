package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * 平台替身（stand-in）：多语言文本，只保存一种文本。
 */
public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
