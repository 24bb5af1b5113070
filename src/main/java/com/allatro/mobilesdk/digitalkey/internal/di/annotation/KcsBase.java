package com.allatro.mobilesdk.digitalkey.internal.di.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/** Dagger qualifier of the KcsBase AllatroClient. */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface KcsBase {
}
