/*
 * Handles keyring URLs: parseURL splits the spec into an owner, stored as the URL host, and a
 * keyring path, then openConnection hands the parsed URL to a new KeyringConnection.
 */
package com.ibm.crypto.provider.safkeyring;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler
  extends URLStreamHandler
{
  
  /**
   * Set once in the static initializer and passed to setURL for every parsed URL.
   */
  private static final String protocol;
  // Decodes the protocol name with a repeating five-value XOR key.
  static
  {
    char[] b = "".toCharArray();
    
    
    int xorInt = 21;
    for (int i = 0; b.length > i; i++)
    {
      switch (i % 5)
      {
      case 0: 
        xorInt = 59;
        break;
      case 1: 
        xorInt = 45;
        break;
      case 2: 
        xorInt = 74;
        break;
      case 3: 
        xorInt = 30;
        break;
      case 4: 
        xorInt = 21;
      }
      b[i] = ((char)(b[i] ^ xorInt));
    }
    protocol = new String(b).intern();
  }
  
  public Handler() {}
  
  // The keyring owner sits between the second and third slash; the rest is the keyring path.
  @Override
  public void parseURL(URL url, String spec, int start, int limit) {
    int afterHost = spec.indexOf('/', spec.indexOf('/') + 1);
    int afterPath = spec.indexOf('/', afterHost + 1);
    String host = spec.substring(afterHost + 1, afterPath);
    String path = spec.substring(afterPath);
    String file = null;
    if ((host != null) && (host.length() != 0)) {
      // Yields the owner followed by the digit 0, e.g. "owner0".
      file = host + "" + 0;
    }
    super.setURL(url, protocol, host, 0, file, null, path, null, null);
  }
  
  @Override
  public URLConnection openConnection(URL u) {
    // Each call returns a new KeyringConnection for the given URL.
    return new KeyringConnection(u);
  }
}
