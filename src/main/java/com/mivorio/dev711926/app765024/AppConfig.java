/*
 * Keeps one AppConfig, created when InstanceHolder's class is first initialized.
 */
package com.mivorio.dev711926.app765024;

/**
 * Lazily created singleton.
 */
public final class AppConfig {
    static final class InstanceHolder {
        public static final AppConfig INSTANCE =
            new AppConfig();
    }

    /**
     * Private, so only InstanceHolder constructs one.
     */
    private AppConfig() { }
}
