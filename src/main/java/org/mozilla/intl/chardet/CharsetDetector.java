package org.mozilla.intl.chardet;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Wrapper class to autodetect the charset.
 */
public class CharsetDetector
{
  private boolean found = false;
  private String result;
  private int lang;

  public String detectChineseCharset(BufferedInputStream aStream, int aAvailLimit, String aFallback)
    throws IOException
  {

    String aCharset = (aFallback == null) ? "UTF-8" : aFallback;

    if (aAvailLimit > 0) {
      aStream.mark(aAvailLimit); // Save off current position in file
    }
    // Language hint passed to the detector
    lang = nsPSMDetector.SIMPLIFIED_CHINESE;

    nsDetector dMozillaDetector = new nsDetector(lang);
    dMozillaDetector.Init(new nsICharsetDetectionObserver() {
      public void Notify(String charset) {
        found = true;
        result = charset;
      }
    });
  
    byte[] buf = new byte[1024];
    boolean isAscii = true; 
    int remaining = aAvailLimit;
    int len;

    // Each read is capped at the remaining limit, so with a positive limit the mark set above
    // stays valid for reset; a limit of zero or less reads 1024-byte chunks until end of stream.
    while ((len = aStream.read(buf, 0, (remaining > 0 && remaining < 1024) ? remaining : 1024)) != -1) {
      remaining -= len;

      // Check if the stream is only ascii. 
      if (isAscii)
        isAscii = dMozillaDetector.isAscii(buf,len);

      // DoIt if non-ascii; stop once the detector is done. 
      if (!isAscii && dMozillaDetector.DoIt(buf, len, false))
        break;
      if (aAvailLimit > 0 && remaining <= 0) break;
    }

    if (aAvailLimit > 0) {
      aStream.reset(); // Go back to buffered start
    } else {
      // With no positive limit the stream is closed, so the caller cannot reread it.
      aStream.close(); // Don't need stream anymore
    }

    dMozillaDetector.DataEnd();
  
    String prob[];
    // All-ASCII input returns the fallback charset.
    if (isAscii) {
      found = true;
    } else {
      if (found) {
        aCharset = result;
      } else {
        prob = dMozillaDetector.getProbableCharsets();
    
        // Null or empty guesses keep the fallback.
        if ( prob != null && prob.length != 0)
          aCharset = prob[0];
        // A UTF-16 guess outlives almost any bytes (a BOM is reported above), so another goes first.
        for (int i = 0; prob != null && i < prob.length; i++)
          if (!prob[i].startsWith("UTF-16")) { aCharset = prob[i]; break; }
      }  
    }
    return aCharset;
  }
}
