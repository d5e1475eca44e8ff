/*
 * Stand-in for the crash-hunter kit's NTAssociatedFile: a named text attached to a report.
 */
package com.netease.androidcrashhandler.other;

public class NTAssociatedFile {
    public final String fileName;
    public final String content;

    public NTAssociatedFile(String fileName, String content) {
        this.fileName = fileName;
        this.content = content;
    }
}
