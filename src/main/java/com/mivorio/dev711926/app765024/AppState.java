/*
 * Keeps one AppState, created when InstanceHolder's class is first initialized.
 */
package com.mivorio.dev711926.app765024;

/**
 * Lazily created singleton.
 */
public final class AppState {
    static final class InstanceHolder {
        public static final AppState INSTANCE =
            new AppState();
    }

    /**
     * Private, so only InstanceHolder constructs one.
     */
    private AppState() { }
}
