/*
 * A RandomAccessFile that records its path and close timing in a FileCloseInfo, wrapping
 * super.close between startClose and endClose. It has no toString override of its own.
 */
package com.framework.utils.tracking;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TrackedRandomAccessFile extends RandomAccessFile{

    private FileCloseInfo info = new FileCloseInfo();

    public TrackedRandomAccessFile(String name, String mode) throws FileNotFoundException {
        super(name, mode);
        info.setPath(name);
    }

    @Override
    public void close() throws IOException {
        if(info != null){
            info.startClose();
        }
        // If this throws, endClose is skipped and closeInfo stays null.
        super.close();
        if(info != null){
            info.endClose();
        }
    }

    public TrackedRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
        info.setPath(file);
    }
}
