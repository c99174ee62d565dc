/*
 * Holds the settings a client needs to reach the server and produce audio signals: server address,
 * cookie, poll interval, an audio signal and an optional chirp tone. The constructors chain down
 * to the four-argument one, filling in defaults for anything left out. Its fields are
 * package-private so that the Parcelable wrapper in the same package can read and write them
 * directly.
 */
package de.syralio.assist;

import de.syralio.assist.data.Login;
import de.syralio.assist.io.audio.AudioSignal;
import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.ChirpTone;
import de.syralio.assist.io.net.rpc.RPC;

import org.jetbrains.annotations.NotNull;
import org.parceler.Parcel;

@Parcel
public class Configuration implements RPC {

    public static final String MESSAGE_KEY = "Config";

    /**
     * No constructor sets chirp, so it stays null unless filled in when a parcel is read.
     */
    ChirpTone chirp;

    String serverAddress;

    long pollInterval;

    AudioSignalImpl audioSignal;

    String cookie;

    public Configuration() {
        this("http://", "" );
    }

    public Configuration(@NotNull String server ){
        this( server, 300, "" );
    }

    public Configuration(@NotNull String server, String cookie ){
        this( server, 300, cookie );
    }

    /**
     * The poll interval is stored as given, without the seconds-to-milliseconds conversion that
     * setPollInterval applies.
     */
    public Configuration(@NotNull String server, long pollInterval, String cookie ){
        this( server, pollInterval, new AudioSignalImpl(), cookie );
    }

    public Configuration( @NotNull String server, long pollInterval, @NotNull AudioSignalImpl asi, String cookie) {
        serverAddress = server;
        this.pollInterval = pollInterval;
        audioSignal = asi;
        this.cookie = cookie;
    }

    public ChirpTone getChirp() {
        return chirp;
    }

    public AudioSignal getAudioSignal() {
        return audioSignal;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    @Override
    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    @Override
    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Replaces the cookie and the poll interval with those of the login.
     */
    public void updateParams(Login login) {
        setCookie(login.getCookie());
        setPollInterval(login.getPollInterval());
    }

    /**
     * Takes the poll interval in seconds and stores milliseconds, truncating any fraction: 2.5 s
     * becomes 2500.
     */
    public void setPollInterval(double seconds) {
        pollInterval = (long) (seconds * 1000d);
    }


    public void setAudioSignal(AudioSignalImpl audioSignal) {
        this.audioSignal = audioSignal;
    }
}
