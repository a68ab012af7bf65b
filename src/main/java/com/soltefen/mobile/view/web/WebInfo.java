/*
 * Describes, as plain strings, the element on a web page that a web event concerns.
 */
package com.soltefen.mobile.view.web;

/**
 * What a web page reported about the element a web event concerns.
 */
public interface WebInfo {

    String getName();

    String getType();

    String getValue();

    String getContent();

    String getUrl();

    String getPath();
}
