package com.talvovia.util;

/** Выбор текста интерфейса на текущем языке ("ru" или "en"). */
public final class I18n {
    private static volatile String language = "ru";

    private I18n() {
    }

    public static void setLanguage(String value) {
        language = "en".equalsIgnoreCase(value) ? "en" : "ru";
    }

    public static String text(String ru, String en) {
        return "en".equals(language) ? en : ru;
    }
}
