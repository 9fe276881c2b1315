/*
 * Extracts every entry of a zip archive below outPath, keeping the paths stored in the archive.
 * Directory entries only create folders. File entries have their parent folders created and are
 * then copied through a 1 KB buffer, overwriting any file already there.
 */
package com.solbeno.meeting.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    /**
     * 解压zip到指定目录
     *
     * @param zipFile zip文件路径
     * @param outPath 解压目录
     */
    public static void UnZipFolder(String zipFile, String outPath) throws Exception {
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            while ((entry = inZip.getNextEntry()) != null) {
                File file = new File(outPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives may hold "dist/index.html" with no "dist/" entry before it, so the
                // parent folder is made here rather than relying on a directory entry.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so the outer loop moves on to the next entry.
                    while ((len = inZip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } finally {
            inZip.close();
        }
    }
}
