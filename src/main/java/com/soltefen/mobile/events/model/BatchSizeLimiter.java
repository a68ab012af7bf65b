/*
 * Lets the batching code cap a batch at a limit computed from the items still waiting.
 */
package com.soltefen.mobile.events.model;

import java.util.List;

/**
 * Decides how many of the remaining items one batch may hold.
 */
public interface BatchSizeLimiter<T> {

    int getLimit(List<T> remaining);
}
