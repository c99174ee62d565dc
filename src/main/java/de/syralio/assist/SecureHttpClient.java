/*
 * An Apache DefaultHttpClient whose scheme registry maps http to port 80 with plain sockets. It
 * maps https to port 443 with an SSLSocketFactory built from a BKS keystore stored as the raw
 * resource certs and unlocked with the string resource store_pass. The context and both Scheme
 * objects are static. The first construction builds the schemes, and later instances register the
 * same ones, so the keystore is read only once per process.
 */
package de.syralio.assist;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class SecureHttpClient extends DefaultHttpClient {
    /**
     * Overwritten by every constructor call. createSslSocketFactory reads it, so it must be
     * assigned before the schemes are built.
     */
    private static Context appContext = null;
    private static HttpParams httpParams = null;
    private static SchemeRegistry schemeRegistry = null;
    private static Scheme httpsScheme = null;
    private static Scheme httpScheme = null;

    private static String logTag = "MyHttpClient";

    public SecureHttpClient(Context context) {

        appContext = context;

        // The schemes are rebuilt only while either one is still null. Later clients reuse them
        // even if they pass a different context.
        if (httpScheme == null || httpsScheme == null) {
            httpScheme  = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
            httpsScheme = new Scheme("https", this.createSslSocketFactory(), 443);
        }
        this.getConnectionManager().getSchemeRegistry().register(httpScheme);
        this.getConnectionManager().getSchemeRegistry().register(httpsScheme);

    }

    /**
     * Any exception while loading or building is logged at debug level and yields null. Because of
     * the return inside finally, the method never throws.
     */
    private SSLSocketFactory createSslSocketFactory() {

        SSLSocketFactory sSLSocketFactory = null;

        try {
            // Get the keystore of allowed certificates
            KeyStore keystore = null;
            keystore = KeyStore.getInstance("BKS");
            InputStream in = appContext.getResources().openRawResource(R.raw.certs);
            char[] passphrase = appContext.getString(R.string.store_pass).toCharArray();
            // A wrong passphrase makes KeyStore.load throw IOException, which the catches below
            // turn into a null factory.
            keystore.load(in, passphrase);
            in.close();

            // Pin the trusted certificates
            sSLSocketFactory = new SSLSocketFactory(keystore);

        } catch (UnrecoverableKeyException e) {

            Log.d(logTag, e.getMessage());
            sSLSocketFactory = null;

        } catch (KeyStoreException e) {

            Log.d(logTag, e.getMessage());
            sSLSocketFactory = null;

        } catch (KeyManagementException e) {

            Log.d(logTag, e.getMessage());
            sSLSocketFactory = null;

        } catch (NoSuchAlgorithmException e) {

            Log.d(logTag, e.getMessage());
            sSLSocketFactory = null;

        } catch (IOException e) {

            Log.d(logTag, e.getMessage());
            sSLSocketFactory = null;

        } catch (Exception e) {

            Log.d(logTag, e.getMessage());
            sSLSocketFactory = null;

        } finally {
            return sSLSocketFactory;
        }

    }
}
