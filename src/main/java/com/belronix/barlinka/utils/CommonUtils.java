package com.belronix.barlinka.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtils {
    /**
     * Drains the stream into a new temp file named like "labels*.pdf" and returns its absolute
     * path; the streams are closed whether or not it succeeds.
     */
    public static String copyStreamToTmpFileAndCloseStream(InputStream is) {
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
            // Read in 10,000-byte chunks: a 25,000-byte PDF takes at least three reads.
            byte[] pdfData = new byte[10000];

            // The temp file is neither deleted nor marked for deletion here; the caller owns it,
            // and a failed copy leaves it behind.
            File tmp = File.createTempFile("labels", ".pdf");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                int length = 0;
                // Stops on the first read that returns zero or less, which for a stream means end of
                // data.
                do {
                    length = bis.read(pdfData);
                    if (length > 0) {
                        fos.write(pdfData, 0, length);
                    }
                } while (length > 0);
            }

            return tmp.getAbsolutePath();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
