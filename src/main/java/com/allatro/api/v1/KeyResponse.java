package com.allatro.api.v1;

/**
 * One key.
 */
public class KeyResponse extends Document<KeyData> {
}
