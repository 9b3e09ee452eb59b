/*
 * A FileOutputStream that keeps a FileCloseInfo, so its toString shows the path and either the
 * close timing or the stack where it was created. Each constructor opens the file through super
 * and then records the path. close wraps super.close between startClose and endClose.
 */
package com.framework.utils.tracking;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TrackedFileOutputStream extends FileOutputStream{


    /**
     * Field initializers run after super returns, so no info is built when opening throws
     * FileNotFoundException.
     */
    private FileCloseInfo info = new FileCloseInfo();

    public TrackedFileOutputStream(String name) throws FileNotFoundException {
        super(name);
        info.setPath(name);
    }

    @Override
    public void close() throws IOException {
        if(info != null){
            info.startClose();
        }
        // If super.close throws, endClose is skipped and toString keeps showing the creation
        // stack.
        super.close();
        if(info != null){
            info.endClose();
        }
    }


    @Override
    public String toString() {
        // The tracking info comes first, then FileOutputStream's own toString.
        return new StringBuilder().append("")
                .append(info != null ? info.toString(): "fileInfo null")
                .append(" ")
                .append(super.toString())
                .toString();
    }

    public TrackedFileOutputStream(String name, boolean append) throws FileNotFoundException {
        super(name, append);
        info.setPath(name);
    }

    public TrackedFileOutputStream(File file) throws FileNotFoundException {
        super(file);
        info.setPath(file);
    }

    public TrackedFileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
        info.setPath(file);
    }

    /**
     * The stream writes to the descriptor; file only supplies the recorded path.
     */
    public TrackedFileOutputStream(File file, FileDescriptor descriptor) {
        super(descriptor);
        info.setPath(file);
    }

    @Deprecated
    public TrackedFileOutputStream(FileDescriptor fd) {
        // No path is recorded, so toString shows path='null'.
        super(fd);
    }
}
