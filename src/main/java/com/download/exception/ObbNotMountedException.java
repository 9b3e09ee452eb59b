package com.download.exception;

import java.io.IOException;

/**
 * External storage is not mounted, so no OBB file can be created.
 */
public class ObbNotMountedException extends IOException {
}
