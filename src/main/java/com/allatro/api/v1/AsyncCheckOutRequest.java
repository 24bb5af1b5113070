package com.allatro.api.v1;

/**
 * Body of the asynchronous check-out; it carries no attributes.
 */
public class AsyncCheckOutRequest {
}
