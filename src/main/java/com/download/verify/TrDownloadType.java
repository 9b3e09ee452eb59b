package com.download.verify;

/**
 * What TrFileVerifier.saveTr keeps of a TR file: ALL writes the whole file, Pieces stores the
 * piece hashes in the task's extras.
 */
public enum TrDownloadType {
    ALL,
    Pieces
}
