package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.os.Binder;

/**
 * Binder for services used in this process only: clients get the service object itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
