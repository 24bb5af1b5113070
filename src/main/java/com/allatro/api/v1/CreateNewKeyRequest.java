package com.allatro.api.v1;

/**
 * Body of a key creation.
 */
public class CreateNewKeyRequest extends Document<CreateKeyData> {
}
