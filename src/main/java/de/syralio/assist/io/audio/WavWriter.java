/*
 * Writes 16-bit mono PCM samples as a WAV file under a GoldCodes folder on external storage. The
 * constructor stores the rate and samples and immediately starts a background AsyncTask, so each
 * instance triggers one write; the header is written byte by byte in little-endian order and the
 * samples through a little-endian ByteBuffer.
 */
package de.syralio.assist.io.audio;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WavWriter {

    private short [] samples;
    private int sampleRate;



    public WavWriter(int sampleRate, short [] samples) {
        this.sampleRate = sampleRate;
        this.samples = samples;
        // The array reference is kept, not copied, so the caller's later changes before the
        // background write can reach the file.
        new WriteTask().execute();
    }

    private File createOutputFile() {
        Date now = new Date();
        // Names resolve to the second; two writers in the same second use the same name and the
        // later write replaces the file's contents.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        final String date = formatter.format(now);
        final String filename = "goldcode" + date + ".wav";
        File directory = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "GoldCodes");
        File output = new File(directory, filename);
        try {
            if (!directory.exists()) {
                // Permissions are set only when the folder is created here; an IOException from
                // createNewFile is printed and the file is still returned.
                directory.mkdirs();
                directory.setExecutable(true);
                directory.setReadable(true);
                directory.setWritable(true);
            }
            output.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }

    private void writeWav(int rate, short [] samples)
    {
        File output = createOutputFile();
        try
        {
            DataOutputStream wavOut = new DataOutputStream(new FileOutputStream(output));
            // WAVE header
            writeString(wavOut, "RIFF"); // chunk id
            // 36 covers the WAVE tag, the 24-byte fmt chunk and the 8-byte data header; 1000
            // samples give 36 + 2000 = 2036.
            writeInt(wavOut, 36 + samples.length * 2); // chunk size
            writeString(wavOut, "WAVE"); // format
            writeString(wavOut, "fmt "); // subchunk 1 id
            writeInt(wavOut, 16); // subchunk 1 size
            writeShort(wavOut, (short) 1); // audio format (1 = PCM)
            writeShort(wavOut, (short) 1); // number of channels
            writeInt(wavOut, rate); // sample rate
            // Bytes per second for one 16-bit channel: 48000 Hz gives 96000.
            writeInt(wavOut, rate * 2); // byte rate
            writeShort(wavOut, (short) 2); // block align
            writeShort(wavOut, (short) 16); // bits per sample
            writeString(wavOut, "data"); // subchunk 2 id
            writeInt(wavOut, samples.length * 2); // subchunk 2 size
            // Audio data (conversion big endian -> little endian)
            ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (short sample : samples)
            {
                buffer.putShort(sample);
            }
            wavOut.flush();
            wavOut.write(buffer.array());
            wavOut.close();
        }
        catch (IOException e)
        {
            Log.e("AudioSignal", "WAV file not written", e);
            return;
        }
        Log.v("AudioSignal", "WAV done writing file");
    }

    private void writeInt(final DataOutputStream output, final int value) throws IOException
    {
        // write(int) keeps only the low 8 bits, so shifting emits bytes lowest first; 16 becomes
        // 10 00 00 00 in hex.
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private void writeShort(final DataOutputStream output, final short value) throws IOException
    {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    private void writeString(final DataOutputStream output, final String value) throws IOException
    {
        for (int i = 0; i < value.length(); i++)
        {
            // Each char is written as its low byte, which suits the ASCII chunk tags.
            output.write(value.charAt(i));
        }
    }

    /**
     * Runs writeWav off the calling thread via writeFile.
     */
    private class WriteTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... voids) {
            return writeFile(voids);
        }

        protected Void writeFile(Void... params) {
            writeWav(sampleRate, samples);
            return null;
        }
    }

}
