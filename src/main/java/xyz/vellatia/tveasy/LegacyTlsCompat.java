/*
 * On releases below API 21, install builds a default TLS context and wraps its socket factory as
 * the process-wide default for HttpsURLConnection. Every socket that factory hands out gets TLS
 * 1.2 and 1.1 added to its enabled protocols, but only where the socket supports them. Cipher
 * suites and socket creation pass straight to the wrapped factory. Only connections opened after
 * install use the wrapper.
 */
package xyz.vellatia.tveasy;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Android 4.4 supports TLS 1.1 and 1.2 but does not enable them on client sockets. Before Android
 * 5.0 this makes HttpsURLConnection's default socket factory enable them; newer releases already do.
 */
final class LegacyTlsCompat {
  /**
   * Appended in this order after the protocols already enabled, so 1.2 comes before 1.1 in the
   * added part.
   */
  private static final String[] MODERN_PROTOCOLS = {"TLSv1.2", "TLSv1.1"};
  /**
   * Set only after the factory is in place, so a failed install leaves it false and a later call
   * tries again; read and written under the class lock.
   */
  private static boolean installed;

  private LegacyTlsCompat() {}

  static synchronized void install() {
    if (installed || Build.VERSION.SDK_INT >= 21) return;
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null arguments select the platform's default key managers, trust managers and random
      // source.
      context.init(null, null, null);
      HttpsURLConnection.setDefaultSSLSocketFactory(new ModernProtocolSocketFactory(context.getSocketFactory()));
      installed = true;
    } catch (GeneralSecurityException ignored) {
      // Without a TLS context the platform's defaults stay in place.
    }
  }

  private static final class ModernProtocolSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    ModernProtocolSocketFactory(SSLSocketFactory delegate) {
      this.delegate = delegate;
    }

    /**
     * Only adds protocols, never removes any. For example, enabled [TLSv1] with supported [SSLv3,
     * TLSv1, TLSv1.1, TLSv1.2] becomes [TLSv1, TLSv1.2, TLSv1.1]. A socket that is not an
     * SSLSocket is returned untouched.
     */
    private Socket enableModernProtocols(Socket socket) {
      if (!(socket instanceof SSLSocket)) return socket;
      SSLSocket sslSocket = (SSLSocket) socket;
      List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
      List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
      for (String protocol : MODERN_PROTOCOLS) {
        if (supported.contains(protocol) && !enabled.contains(protocol)) enabled.add(protocol);
      }
      sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
      return sslSocket;
    }

    /**
     * Cipher suites are left as the wrapped factory has them; only protocols change.
     */
    @Override
    public String[] getDefaultCipherSuites() {
      return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
    }

    /**
     * Every createSocket overload below routes its socket through enableModernProtocols, so none
     * of them bypasses the added protocols.
     */
    @Override
    public Socket createSocket() throws IOException {
      return enableModernProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      // Layers TLS over an already connected socket; the new socket still gets the added
      // protocols.
      return enableModernProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
      return enableModernProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      return enableModernProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      return enableModernProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException {
      return enableModernProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
  }
}
