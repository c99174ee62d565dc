/*
 * Extends FileLogWriter to write text to files, naming list-based files by the current time plus a
 * suffix. The list variant sets the inherited fileName and pathName fields and then delegates to
 * writeFileFromList, so every call overwrites those shared fields. The varargs variant gets a
 * writer from initWriter and appends the given strings.
 */
package de.syralio.assist;

import android.content.Context;

import de.syralio.assist.utils.FileLogWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SyralioFileWriter extends FileLogWriter {

    public SyralioFileWriter(Context context) {
        super(new Builder(context));
    }

    /**
     * Builds a FileLogWriter from a Builder with a null context and discards it. This instance is
     * not changed.
     */
    public void init() {
        new FileLogWriter.Builder(null).build();
    }

    public SyralioFileWriter(Builder builder) {
        super(builder);
    }

    // Hyphens instead of colons keep the timestamp usable in file names, e.g. "2020-01-02
    // 03-04-05imu".
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    public float writeFile(ArrayList<String> data, String fileSuffix) {
        return writeFile(data, fileSuffix, "Data");
    }

    public float writeFile(ArrayList<String> data, String fileSuffix, String pathName) {
        this.fileName = dateFormat.format(new Date()) + fileSuffix;
        this.pathName = pathName;
        super.writeFileFromList(data);
        // Returns the inherited getFileSize value after the write.
        return getFileSize();
    }

    /**
     * Appends the strings as given without separators, so each must carry its own line break.
     * NullPointerException and IOException are printed, not thrown.
     */
    public void writeFile(String fileName, String fileSuffix, String... line) {
        try {
            BufferedWriter bw;
            bw = super.initWriter(fileName, fileSuffix);

            for (String lineData : line) {
                bw.append(lineData);
            }
            bw.flush();
            bw.close();

        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
