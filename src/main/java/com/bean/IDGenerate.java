/*
 * Makes a random message id from a UUID, its dashes removed.
 */
package com.bean;

import java.util.UUID;

/**
 * Client-made message ids.
 */
public class IDGenerate {

    public static String create() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
