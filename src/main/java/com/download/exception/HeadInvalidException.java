package com.download.exception;

import java.io.IOException;

/**
 * The HEAD response lacks a valid Content-Length; the download moves on to HTTP DNS.
 */
public class HeadInvalidException extends IOException {
}
