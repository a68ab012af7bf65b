package com.soltefen.mobile.transport.support;

/**
 * The device state source the transport is built with (registry slot 18).
 */
public interface DeviceStateProvider {
}
