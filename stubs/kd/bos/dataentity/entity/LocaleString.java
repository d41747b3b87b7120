package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.entity.LocaleString}: a text in the
 * current language; the stand-in knows one language only.
 */
public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
