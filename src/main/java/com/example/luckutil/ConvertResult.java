/*
 * Immutable outcome of an image conversion: the first constructor marks success with output path,
 * dimensions and byte size, and the second marks failure with only a message, leaving the path
 * null and the numbers zero.
 */
package com.example.luckutil;

public class ConvertResult {
    public final String path;
    public final int width;
    public final int height;
    public final long fileSize;
    public final boolean success;
    public final String error;

    public ConvertResult(String path, int width, int height, long fileSize) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.fileSize = fileSize;
        this.success = true;
        this.error = null;
    }

    public ConvertResult(String error) {
        this.path = null;
        this.width = 0;
        this.height = 0;
        this.fileSize = 0;
        this.success = false;
        this.error = error;
    }
}
