/*
 * True only for exactly eleven digits beginning with 1.
 */
package com.m4399.preload.tiandao.utils

import java.util.regex.Pattern

fun String.isPhoneNum(): Boolean {
    val p = Pattern.compile("^1\\d{10}$")
    val matcher = p.matcher(this)
    return matcher.matches()
}
