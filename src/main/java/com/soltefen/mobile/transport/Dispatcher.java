/*
 * Declares a dispatcher that sends through a given Transport with a callback and reports a
 * priority.
 */
package com.soltefen.mobile.transport;

import com.soltefen.mobile.transport.callback.ResponseCallback;

public interface Dispatcher {

    int MODE_IMMEDIATE = 1;
    int MODE_DEFERRED = 2;

    boolean sendTo(Transport transport, ResponseCallback callback);

    int getPriority();
}
