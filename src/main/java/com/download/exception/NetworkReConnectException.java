package com.download.exception;

import java.io.IOException;

/**
 * The network connection was dropped and made again; the request is retried.
 */
public class NetworkReConnectException extends IOException {
}
