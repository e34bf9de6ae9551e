/*
 * Packs the given file paths into one zip at zipFile. Each file is stored under its bare file name
 * with no folders, and zip() copies each one through a 4 KB buffer.
 */
package com.fenvidex.phone2crm.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Упаковка файлов в zip (логи для письма в поддержку)
 */
public class Archive {
    private final String[] files;
    private final String zipFile;

    public Archive(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public void zip() throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            byte[] buf = new byte[4096];
            for (String name : files) {
                // Null entries in the path array are skipped instead of failing.
                if (name == null)
                    continue;
                File f = new File(name);
                // Only the last path segment is used, so two files with the same name in different
                // folders give duplicate entry names, and ZipOutputStream throws a ZipException.
                out.putNextEntry(new ZipEntry(f.getName()));
                // A missing file throws FileNotFoundException and ends zip(); the outer finally
                // still closes the output, leaving a zip with only the earlier entries.
                InputStream in = new FileInputStream(f);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            // Closing the stream writes the zip's central directory, so the archive is unreadable
            // if this is skipped.
            out.close();
        }
    }
}
