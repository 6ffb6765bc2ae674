/*
 * Serialises Keystore work within the process: enter blocks on one static reentrant lock and close
 * releases it. Each enter therefore needs exactly one close, as try-with-resources gives, and the
 * same thread may nest entries.
 */
package com.sydaria.codeshell;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 每次 Keystore 操作的作用域：进程内同一时刻只放一个操作进去，
 * 老的 Keystore 操作槽位很少（见 {@link KeystoreFull}）。不改变任何异常。
 */
final class LegacyKeystoreContext implements AutoCloseable {

    private static final ReentrantLock LOCK = new ReentrantLock();

    private LegacyKeystoreContext() {}

    static LegacyKeystoreContext enter() {
        LOCK.lock();
        return new LegacyKeystoreContext();
    }

    @Override
    public void close() {
        LOCK.unlock();
    }
}
