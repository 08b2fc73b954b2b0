/*
 * Static helpers and shared state for the application. Session and carrier settings live in public
 * static fields: saveSettings writes them to a single record-store record as "Key==[value]"
 * strings, and loadSettings reads them back through applySetting. Text layout starts with
 * splitFirstWord, which peels off one word at a time, and feeds wrapText or wrapTextByWidth, which
 * fill lines greedily against a Font width; wrapLines runs wrapText over the lines from
 * splitLines, and truncateTextWithSuffix shortens one line to an ellipsis through
 * shortenWithAbbreviations. The rest converts between strings and bytes, keeps a short rolling
 * Base64 log, and holds image and counter fields shared across the application. setMidlet must be
 * called before getAppVersion, getDisplay or buildErrorText.
 */
package messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Class: MsnUtils
// Function: Utility class

public final class MsnUtils
{
    // Replace an empty or null value with the "<NULL>" tag
    private static String orNullTag(final String str) {
        // Blank strings such as "  " are tagged as well, so saveSettings stores them as "<NULL>"
        // and loadSettings turns them back into "", not into null.
        return (str == null || 0 == str.trim().length()) ? 
                "<NULL>" : str;
    }
    
    // Apply a stored setting value by its key
    public static final void applySetting(final String key,
                                  final String value) {
        // Keys are matched exactly and case-sensitively, and an unknown key is ignored. The three
        // numeric keys go through Integer.parseInt, so an empty or non-numeric value throws
        // NumberFormatException to the caller. key must not be null.
        if ( key.equals("SessionID") )
            sessionId = value;
        else if ( key.equals("AuthProcessURI") )
            authProcessUri = value;
        else if ( key.equals("AuthURL") )
            serverUrl = value;
        else if ( key.equals("GatewayURL") )
            gatewayUrl = value;
        else if ( key.equals("CarrierName") )
            carrierName = value;
        else if ( key.equals("MSFTCarrierID") )
            msftCarrierId = Integer
                    .parseInt(value);
        else if ( key.equals("AuthResult") )
            authResult = Integer
                    .parseInt(value);
        else if ( key.equals("CarrierLanguage") )
            carrierLanguage = Integer
                    .parseInt(value);
        else if ( key.equals("ProxyIP") )
            proxyIp = value;
        else if (key.equals("Disclaimer")) {
            // Any value other than exactly "1" clears the flag, including the "" produced from a
            // "<NULL>" entry.
            disclaimerAccepted = "1".equals(value) ? true
                    : false;
        }
    }
    
    /**
     * proxyIp, sessionId, authProcessUri, serverUrl, gatewayUrl, carrierName, msftCarrierId,
     * carrierLanguage and disclaimerAccepted are the values saveSettings writes. authResult is
     * accepted by applySetting but is not written back.
     */
    public static String proxyIp = null;
    public static Image titleImage;
    public static Image btnImage;
    public static Image frameImage;
    public static Image softkeyBarImage;
    public static Image cursorImage;
    public static String sessionId = null;
    public static String authProcessUri = null;
    public static String serverUrl = null;
    public static String gatewayUrl = null;
    public static String carrierName = null;
    public static int msftCarrierId = 0;
    public static int carrierLanguage = 0;
    /**
     * Stays -1 until applySetting receives an AuthResult value.
     */
    public static int authResult = -1;
    public static boolean disclaimerAccepted = false;
    public static long startTime;
    public static long lastTime;
    public static int anScreenWidth;
    public static int anScreenHeight;
    public static int anContentWidth;
    public static int anContentHeight;
    public static int errorCode;
    public static String defaultValue = "0";
    public static String[] messageBuffer = new String[15];
    public static String[] statusStrings = new String[12];
    public static boolean abPending = false;
    public static boolean abActive = true;
    public static Image panelImage;
    public static Image panelFocusImage;
    public static Image arrowUpImage;
    public static Image arrowDownImage;
    public static Sprite animSprite;
    public static int spriteX;
    public static int spriteY;
    public static Image onlineImage;
    public static Image busyImage;
    public static Image awayImage;
    public static Image offlineImage;
    public static Image blockedImage;
    public static Image messageImage;
    public static Image newMessageImage;
    public static Image groupImage;
    public static Image expandImage;
    public static Image collapseImage;
    public static Image checkImage;
    public static Image rowIconImage;
    public static Image softkeyLeftImage;
    public static Image softkeyRightImage;
    // Scroll-bar sheet and its bottom cap, option-row frames and bars, list decorations, the
    // incoming-message line icon and the emoticon sheet; ContactStore loads them at start.
    public static Image scrollImage;
    public static Image indicatorImage;
    public static Image shadowImage;
    public static Image arrowImage;
    public static Image iconImage;
    public static Image footerImage;
    public static Image altFooterImage;
    public static Image highlightImage;
    public static Image emoticonImage;
    // 1 when the last run exited without signing out; the session is then resumed.
    public static int statusCode = 0;
    public static int frameCounter = 0;
    public static int statusTicks = 0;
    // Sends the X-TimeOut-Log header.
    public static boolean soundEnabled = false;
    // True while the saved usage statistics are complete enough to send.
    public static boolean vibrationEnabled = false;
    // Usage statistics of the current session.
    public static int sentCount = 0;
    public static long sentBytes = 0;
    public static int receivedCount = 0;
    public static long receivedBytes = 0;
    
    /**
     * Set by setMidlet. getAppVersion and buildErrorText dereference it, so setMidlet must run
     * before either of them.
     */
    private static MIDlet ref;
    
    public static void setMidlet(MIDlet midlet) {
        MsnUtils.ref = midlet;
        // Caches the Display so that getDisplay works without a MIDlet reference at hand.
        MsnUtils.anDisplay = Display.getDisplay(midlet);
    }
    

    public static MIDlet getMidlet() {
        return MsnUtils.ref;
    }
    
    public static Display getDisplay() {
        return MsnUtils.anDisplay;
    }
    
    /**
     * Null until setMidlet has run.
     */
    public static Display anDisplay;
    
    // Vibrate the device
    public static void vibrate(){
        // Vibration is disabled when ContactStore.alertVibrate is 0; any other value allows it.
        if ((ContactStore.alertVibrate == 0) )
        {
            return;
        }
        try
        {
            // Looks up the Display from MsnMIDlet.instance instead of using the cached anDisplay,
            // and requests a pulse of 1000 ms. Any exception thrown here is ignored.
            Display display = Display.getDisplay(MsnMIDlet.instance);
            display.vibrate(1000);
          }catch(Exception ex){
        
        }
    }
    
    // Get the first word with space(' ') as delimiter
    // Return splitted two Strings in an array.
     private static String[] splitFirstWord(String aStr)
    {
     
        // Null or empty input returns null. That null is what ends the word loops in wrapText and
        // wrapTextByWidth once the last word's empty remainder is passed back in.
        if ( aStr == null || 0 ==aStr.length() )
        {
          return null;
        }
      
        String[] parts = new String[2];
        
        int i = 0;
        int j = aStr.indexOf(' ', 0);
       
        // Leading spaces are skipped only while looking for the split point; they stay in
        // parts[0]. For "  ab cd" the search moves i to 2, finds j=4, and returns "  ab" and "cd".
        while (j == i)
        {
          i++;
          j = aStr.indexOf(' ', i);
        }
        // When no space follows the first word, the whole string is the word and the remainder is
        // "". For example, "world" gives {"world", ""}, and the next call, on "", returns null.
        if (j > -1)
        {
            parts[0] = aStr.substring(0, j);
            parts[1] = aStr.substring(j + 1);
        }
        else
        {
            parts[0] = aStr.substring(0);
            parts[1] = "";
        }
      
        return parts;
    }
    
    // Word wrap: Wrap one line text into multiple text stored in array.    
    public static String[] wrapText(String text, Font aFont, int aWidth)
    {
        
        // Words are added to lineBuffer one at a time. savedLine keeps the longest candidate so
        // far that fits aWidth, and currentLine holds the candidate that includes the newest word.
        // When a word overflows, savedLine is emitted and the same word is tried again on a fresh
        // line, because words is not advanced on that path.
        Vector vector = new Vector();
        String savedLine = null;
        String[] words = splitFirstWord(text);
        
        StringBuffer lineBuffer = new StringBuffer();
        String currentLine = null;
        while (words != null)
        {
            // A space is added only between words, not before the first word of a line.
            if (lineBuffer.length() > 0) {
                lineBuffer.append(' ');
            }
            lineBuffer.append(words[0]);
            currentLine = lineBuffer.toString();
            // The candidate fits: accept it and move on to the next word. Nothing is emitted yet.
            if (aFont.stringWidth(currentLine) <= aWidth)
            {
                savedLine = currentLine;
                words = splitFirstWord(words[1]);
                continue;
            }
            // Overflow while a non-empty line is already built closes that line. savedLine is null
            // only when the current word alone is wider than aWidth, which the split in the else
            // branch handles.
            if ((savedLine != null) && (savedLine.length() > 0))
            {
                try
                {
                    // Fill the spare width with characters of the next word
                    if ((1 == LocalizedStrings.getLanguage()) &&
                            ( aFont.stringWidth(savedLine) < aWidth) )
                    {
                        // Estimates how many more characters fit by dividing the spare width by
                        // the width of one reference wide character. For aWidth 100, a saved width
                        // of 70 and a reference width of 12, extraChars is 30/12 = 2.
                        int spareWidth = aWidth - aFont.stringWidth(savedLine);
                        int extraChars = spareWidth / aFont.stringWidth("\u570b");
                        
                        StringBuffer currentBuffer = new StringBuffer(currentLine);
                        StringBuffer savedBuffer = new StringBuffer(savedLine);
                        
                        String remainder = words[0];
                        
                        int savedLength = savedBuffer.length();
                        for (int index = 0; index < extraChars; index++) {
                            
                            // Reads the overflowing line starting right after the saved text, so
                            // index 0 is the separating space. Past the end of the line it keeps
                            // reading the last character.
                            char c = currentBuffer.length() > savedLength + index ?
                                    currentBuffer.charAt(savedLength + index) : currentBuffer
                                    .charAt(currentBuffer.length() - 1);
                            int cut;
                            if (c != ' ')
                            {
                                // A character below 0x00FF bumps both index and extraChars, so it
                                // does not use up a slot. A wider character extends savedLine up
                                // to cut, backing off two characters when that prefix no longer
                                // fits, and the rest of the word becomes remainder.
                                if (c < 0x00FF)
                                {
                                   index++;
                                   extraChars++;
                                }
                                else
                                {
                                    cut = savedBuffer.length() + index + 1;
                                    if ( currentLine.length()>cut ) {
                                        
                                        if ( aFont.stringWidth(currentLine.substring(0,cut))<aWidth )
                                        {
                                            savedLine = currentLine.substring(0,
                                                    cut);
                                            remainder = words[0].substring(index);
                                        }
                                        else
                                        {
                                            savedLine = currentLine.substring(0,
                                                    cut-2);
                                            remainder = words[0].substring(index-2);
                                        }
                                    } else {
                                        savedLine = currentLine.substring(0,
                                                currentLine.length() - 1);
                                        if ( words[0].length()>index ) {
                                            remainder = words[0].substring(index);
                                        } else {
                                            remainder = words[0].substring(words[0].length() - 1);
                                        }
                                    }
                                    
                                }
                        
                            }
                            // A quote, comma or space is a break point: savedLine is cut just
                            // after it, and the word text from index onward is carried over.
                            if ((c == '"') || (c == ',') || (c == ' '))
                            {
                                cut = savedBuffer.length() + index + 1;
                                if ( currentLine.length()>cut ) {
                                    savedLine = currentLine.substring(0,
                                            cut);
                                } else {
                                    savedLine = currentLine.substring(0,
                                            currentLine.length() - 1);
                                }
                                if ( words[0].length()>index ) {
                                    remainder = words[0].substring(index);
                                } else {
                                    remainder = words[0].substring(words[0].length() - 1);
                                }
                            }
                        }
                        // The carried-over part replaces the current word, so the outer loop
                        // starts the next line with it.
                        words[0] = remainder;
                        
                    }
                }
                catch (Exception e)
                {
                    // A failure while filling is swallowed, and savedLine keeps whatever value it
                    // had reached.
                    e.getMessage();
                }
                
                // The line is emitted trimmed and the buffer is cleared. words is left unchanged,
                // so the pending word starts the next line.
                vector.addElement(savedLine.trim());
                savedLine = null;
                lineBuffer.delete(0, lineBuffer.length());
            }
            else
            {
                // Binary search for the longest prefix of the word that fits
                int wordLength = words[0].length();
                // Invariant: the prefix of length low fits (length 0 trivially) and the prefix of
                // length high does not. For a 10-character word whose 6-character prefix fits but
                // whose 7-character prefix does not, the search ends with low 6 and high 7.
                int low = 0;
                int high = wordLength;
                while (high > low + 1) {
                    if (aFont.stringWidth(words[0]
                            .substring(0, high + low >> 1)) <= aWidth)
                        low = high + low >> 1;
                    else
                        high = high + low >> 1;
                }
                // With high = low + 1 the midpoint equals low, so cut is the length of the longest
                // fitting prefix: 6 in the example above. The rest of the word is wrapped on the
                // following lines.
                int cut = high + low >> 1;
                vector.addElement(words[0].substring(0, cut));
                lineBuffer.delete(0, lineBuffer.length());
                words[0] = words[0].substring(cut);
            }
        }
        // The loop ends only after a candidate fitted, so currentLine is the final line. Unlike
        // the other lines, it is not trimmed.
        if ((currentLine != null) && (currentLine.length() > 0)) {
            vector.addElement(currentLine);
        }
        // Returns null, not an empty array, when nothing was produced, for example for null or
        // empty text.
        String[] lines = null;
        if (vector.size() > 0)
        {
            lines = new String[vector.size()];
            vector.copyInto(lines);
        }
        if (vector != null) {
            vector.removeAllElements();
        }
        vector = null;
        
        return lines;
    }
    
    // Split source into multiple strings by line feed.
    public static String[] splitLines(String source)
    {
        // The first pass cuts at two-character breaks, CR LF or LF CR; the second pass continues
        // from j and cuts at a lone LF or CR. For "a\r\nb\nc" the first pass yields "a", the
        // second yields "b", and the tail "c" is added afterwards. source must not be null.
        int i = 0;
        Vector vector = new Vector();
        int j = 0;
        int lineCount = 0;
        while ((i = source.indexOf("\r\n", j)) > -1
                || (i = source.indexOf("\n\r", j)) > -1){
            vector.addElement(source.substring(j, i));
            j = i + 2;
            ++lineCount;
        }
        
        while ((i = source.indexOf('\n', j)) > -1
                || (i = source.indexOf('\r', j)) > -1) {
            vector.addElement(source.substring(j, i));
            j = i + 1;
            ++lineCount;
        }
        String[] strings;
        // Without any line break, the input comes back as a one-element array holding the same
        // string, so the result is never empty.
        if (lineCount > 0) {
            vector.addElement(source.substring(j));
            strings = new String[vector.size()];
            vector.copyInto(strings);
        }
        else
        {
            strings = new String[1];
            strings[0] = source;
        }
        if (vector != null) {
            vector.removeAllElements();
        }
        vector = null;
        return strings;
    }
    
    // Word wrap: Wrap multiple line text into multiple line text.   
    public static String[] wrapLines(String[] lines, Font aFont,
            int aWidth){
        // Lines for which wrapText returns null, such as empty lines, contribute nothing to the
        // output. An empty input array gives an empty array, never null.
        Vector vector = new Vector(lines.length);
        for (int i = 0; i < lines.length; i++){
            String[] wrapped;
            if ((wrapped = wrapText(lines[i], aFont,
                    aWidth)) != null)
            {
               
                for (int j = 0; j < wrapped.length; j++){
                    vector.addElement(wrapped[j]);
                }
            }
        }
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }
    
    // Truncate text.
    public static String truncateText(final String text,
            final Font aFont, final String aUnit,
            final int aWidth)
    {
        // Same as truncateTextWithSuffix, with no width reserved for a smiley.
        return truncateTextWithSuffix(text, aFont, aUnit, aWidth, false);
    }
    
    // Truncate text by aWidth and add suffix at the end of it.
    public static String truncateTextWithSuffix(final String text,
            final Font aFont, final String aUnit,
            final int aWidth,
            final boolean hasSmiley){
        
        // The reserved width covers the unit, the ellipsis, the row icon, and 20 pixels when
        // hasSmiley is set. For aWidth 120, a unit of 10, "..." of 9, an icon of 16 and a smiley,
        // availWidth is 120-10-9-16-20 = 65. rowIconImage must already be loaded.
        int dotsWidth = aFont.stringWidth("...");
        final String str = aUnit == null ? "" : aUnit;
        
        final String str1=text==null ? "" : text;
        int availWidth = aWidth - aFont.stringWidth(str) - dotsWidth
                - rowIconImage.getWidth()
                - (hasSmiley?20:0);
        int k = str1.length();
        int prefixWidth = 0;
        int textWidth = 0;
        
        // Width is measured on the text after ChatController.decodeSymbols. Each U+FFFF marker
        // counts as 20 pixels, and the character after it is skipped.
        char[] c1 = ChatController.decodeSymbols(str1).toCharArray();
        for (int m = 0; m < c1.length; m++) {
            if (c1[m] == '\uFFFF')
            {
                textWidth+=20;
                m++;
            }
            else
            {
                textWidth += aFont.stringWidth(String.valueOf(c1[m]));
            }
        }
        
        // Text that fits is returned whole with the unit appended and no ellipsis. The returned
        // text is the undecoded original.
        if (textWidth < availWidth) {
            return str1+str;
        }
        
        if(k > c1.length)
          k=c1.length;
        
        int m;
        // Finds m, the number of characters whose widths stay below availWidth. A space is
        // measured as an underscore, and a marker pair as 20 pixels.
        for (m=0; m < k; m++) {
            int charWidth;
            
            if (c1[m] == 32) {
                charWidth = aFont.charWidth('_');
            }
            else if (c1[m] == '\uFFFF')
            {
                 charWidth = 20;
                 m++;
            } 
            else {
                charWidth = aFont.charWidth(c1[m]);
            }
            
            if(prefixWidth + charWidth >= availWidth) break;
            prefixWidth += charWidth;
            
        }
        
        
        // shortenWithAbbreviations copies up to m characters of the original text, keeping
        // emoticon tokens whole, before the ellipsis and the unit are added.
        return shortenWithAbbreviations(str1,m) + "..." + str;
    }
    
    // Decode UTF-8 bytes into a String
    public static final String bytesToUtf8(final byte[] aBytes){
        // Null and empty input both give "". null is returned only if the UTF-8 decoder is
        // unavailable.
        if (aBytes == null || 0 == aBytes.length){
            return "";
        }
        String str1 = null;
        try 
        {
            str1 = new String(aBytes, "UTF-8");
        } catch (UnsupportedEncodingException e){
           
        }
        return str1;
    }
    
    // Combine a char and a plane byte into one code
    public static int combineCodePoint(final char c, final byte b){
        // Puts b above bit 16 and the char in the low 16 bits: b=1 and 'A' (0x41) give 0x10041.
        // getByteFromCode(0x10041) then returns 1, and intToChar returns 'A'. getByteFromCode
        // keeps only four bits of b, so only values 0 to 15 survive it.
        return (b << 16) + c;
    }
    public static char intToChar(final int code){
        return (char)code;
    }
    public static byte getByteFromCode(final int code){
        return (byte)((0xF0000 & code) >> 16);
    }
    
    
    // Decodes bytes array into String according to charset
    public static final String decodeBytes(final byte[] bytes, final int aLen,
            int aCharSet){
        
        String result = null;
        // Case 950 decodes with the platform default encoding, and every other value decodes as
        // UTF-8. Only the first aLen bytes are read, and null is returned if UTF-8 is unsupported.
        switch (aCharSet)
        {
        
          case 950:
              result = new String(bytes, 0, aLen);
              break;
        
          default:
                  try {
                      result = new String(bytes, 0, aLen, "UTF-8");

                  } catch (UnsupportedEncodingException e) {

                      e.getMessage();
                  }
          
        }
        return result;
        
    }
    
    // Encode a String into UTF-8 bytes array
    public static final byte[] stringToUtf8Bytes(String str){
        byte[] bytes = null;
        try {
           // Any Throwable, including the NullPointerException for a null str, results in null.
           bytes = str.getBytes("UTF-8");
        } catch (Throwable e) {
        }
        return bytes;
    }
    
    /**
     * In MIDP, face 0 is the system face and style 0 is the plain style.
     */
    public static final Font defaultFont = Font.getFont(0,0,
            Font.SIZE_SMALL);
    
    // Get the character string according to given character code
    public static String lookupCharString(final int aCode)
    {
        String result = null;
        char c = (char)aCode;
        // Codes from 1024 upward index popIdStrings with 1024 subtracted, and lower codes index
        // uiLabels directly; for example, 1030 gives popIdStrings[6]. The char cast keeps only the
        // low 16 bits of aCode.
        if (c >= 1024) {
            result = LocalizedStrings.popIdStrings[(c - 1024)];
        } else {
            
            result = LocalizedStrings.uiLabels[c];
        }
        return result;
    }
    
    static {
        int[][] table = {{1,2,3,4},{1,2,3,4}};
    }
    
    static int retryCount = 0;
    
    public static int getImageWidth(){
        // Returns 0 while the row icon has not been loaded, so it can be called before images are
        // ready.
        if ( rowIconImage == null ) {
            return 0;
        }
        return rowIconImage.getWidth();
    }
    
    public static void drawImageRegion(Graphics aGraphics, Image aImage, int
            x_src, int y_src, int width, int height, int transform, int x_dest,
            int y_dest, int anchor)
    {
        // A thin delegate to Graphics.drawRegion with the same argument order.
        aGraphics.drawRegion(aImage, x_src, y_src, width, height, transform, x_dest,
                y_dest, anchor);
    }
    
    
    public static String getAppVersion(){
        // Reads the custom version property first and falls back to the standard MIDlet-Version
        // attribute when that property is absent or empty.
        String strProperty = ref.getAppProperty("msn-version");
        if( null == strProperty || 0 ==
                strProperty.length() ) 
        {
            strProperty = ref.getAppProperty("MIDlet-Version");
                }
        return strProperty;
    }
    
    public static boolean isOldVersion(){
        boolean flag = false;
        // Plain String comparison, character by character: "1.2.1" counts as older, while "1.2.3"
        // and "1.3" do not.
        if (getAppVersion().compareTo("1.2.2") < 0){
            flag = true;
        }
        
        return flag;
    }
    
    // Decoding always starts at the beginning of the array
    public static String decodeUtf8(byte[] bytes, int offset, int length) {
      try {
      StringBuffer buffer = new StringBuffer();
      // i counts consumed bytes, and the loop ends once length bytes have been read. The two-byte
      // sequence C3 A9 decodes as (0x03<<6)+0x29 = 0xE9, and E2 82 AC as 0x2000+0x80+0x2C =
      // 0x20AC.
      for (int i = 0; i < length;) {
        int c = bytes[i++] & 0xFF;
        if ((c & 0x80) == 0) {
          // 0x00-0x7F:  0xxxxxxx
        } else {
          if ((c & 0xF8) == 0xF0) {
            // 0xF0-0xF7: 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
            c = ((c&0x1f)<<18);
            int c2 = bytes[i++] & 0xFF;
            // A continuation slot holding a byte not of the form 10xxxxxx aborts decoding with
            // IOException, which leaves through rethrow as an unchecked throw. A sequence running
            // past the end of the array fails with ArrayIndexOutOfBoundsException instead.
            if ( (c2 & 0xC0) != 0x80 ) {
              throw new IOException("Invalid UTF-8 format");
            }
            c+=((c2 & 0x3f) << 12); 
            c2 = bytes[i++] & 0xFF;
            if ( (c2 & 0xC0) != 0x80 ) {
              throw new IOException("Invalid UTF-8 format");
            }
            c+=((c2 & 0x3f) << 6);
            c2 = bytes[i++] & 0xFF;
            if ( (c2 & 0xC0) != 0x80 ) {
              throw new IOException("Invalid UTF-8 format");
            }
            c+=((c2 & 0x3f));
          } else if ((c & 0xF0) == 0xE0) {
            // 0xE0-0xEF: 1110xxxx 10xxxxxx 10xxxxxx
            c = ((c&0x1f)<<12);
            int c2 = bytes[i++] & 0xFF;
            if ( (c2 & 0xC0) != 0x80 ) {
              throw new IOException("Invalid UTF-8 format");
            }
            c+=((c2 & 0x3f) << 6); 
            c2 = bytes[i++] & 0xFF;
            if ( (c2 & 0xC0) != 0x80 ) {
              throw new IOException("Invalid UTF-8 format");
            }
            c+=((c2 & 0x3f));
          } else if ((c & 0xE0) == 0xC0) {
            // 0xC0-0xDF: 110xxxxx 10xxxxxx
            c = ((c&0x1f)<<6);
            int c2 = bytes[i++] & 0xFF;
            if ( (c2 & 0xC0) != 0x80 ) {
              throw new IOException("Invalid UTF-8 format");
            }
            c+=((c2 & 0x3f)); 
          } else {
            // 0x80-0xBF: 10xxxxxx (continuation)
            // 0xF8-0xFF: 11111xxx
            // illegal
            c=-1;
          }
        }
        // An illegal lead byte left c at -1, which the cast turns into U+FFFF. Values above 0xFFFF
        // keep only their low 16 bits.
        buffer.append((char)c);
            }    
      return buffer.toString();
      } catch (Throwable t) {
        // rethrow lets the checked exception escape without a throws clause. The throw keyword
        // only satisfies the compiler, since rethrow never returns.
        throw rethrow(t);
      }
  }
    
    
    
    
    /**
     * Uses the same greedy word loop as wrapText, without the fill step. Widths count each U+FFFF
     * marker as 20 pixels, and the font measures the text between markers.
     */
    public static String[] wrapTextByWidth(String text, Font font, int width) {

        Vector vec = new Vector();

        String saveText = null;
        String[] dat = splitFirstWord(text);

        StringBuffer buffer = new StringBuffer();

        String str = null;
        while (dat != null) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }

            buffer.append(dat[0]);
            str = buffer.toString();

            int widthCount = 0;
            int unicodeIndex = 0;
            int indexofunicodeStart = 0;

            if (str.indexOf((char) (65535)) < 0) {
                widthCount = font.stringWidth(str);
            } else {
                // Sums the font widths of the segments between markers plus 20 per marker: for
                // "ab", a marker, then "cd", the total is width("ab") + 20 + width("cd").
                while ((indexofunicodeStart = str.indexOf((char) 65535,
                        unicodeIndex)) >= 0) {
                    widthCount += font.substringWidth(str, unicodeIndex,
                            indexofunicodeStart - unicodeIndex) + 20;
                    unicodeIndex = indexofunicodeStart + 1;
                }

                // Adds the tail after the last marker, if there is one.
                if (unicodeIndex <= str.length() - 1)
                    widthCount += font.substringWidth(str, unicodeIndex, str
                            .length()
                            - unicodeIndex);

            }

            if (widthCount <= width) {
                saveText = str;
                dat = splitFirstWord(dat[1]);
                continue;
            }

            // A line is already open: emit it, then try the same word again on a new line.
            if ((saveText != null) && (saveText.length() > 0)) {
                vec.addElement(saveText.trim());
                saveText = null;
                buffer.delete(0, buffer.length());
                continue;
            }

            int i = 0;
            widthCount = 0;
            // A single word is too wide: i stops at the first character that would push the width
            // past width, so dat[0].substring(0, i) fits. The ++i >= 0 test only advances i.
            do {
                if (dat[0].charAt(i) == 65535)
                    widthCount += 20;
                else
                    widthCount += font.charWidth(dat[0].charAt(i));

            } while ((widthCount <= width) && (++i >= 0));

            vec.addElement(dat[0].substring(0, i));
            buffer.delete(0, buffer.length());
            dat[0] = dat[0].substring(i);
        }

        // The last candidate fitted, so it closes the list untrimmed. Returns null when nothing
        // was produced.
        if ((str != null) && (str.length() > 0)) {
            vec.addElement(str);
        }

        int vecSize = vec.size();
        String[] ret = null;

        if (vecSize > 0) {
            ret = new String[vecSize];
            vec.copyInto(ret);
        }

        return ret;

    }
    
    /**
     * Base64-encodes the bytes and appends the result to logBuffer with a timestamp in seconds.
     * Null input logs an empty message.
     */
    public static void encodeAndLog (byte[] byteArray) {
        String base64String  = "";
        if( byteArray == null)
        {
            appendLog((new Long(System.currentTimeMillis() / 1000 )).toString(), base64String );
            return;
        }
        // Zero-pads the input to a multiple of three bytes. Each three-byte group yields four
        // characters from the alphabet below.
        byte[] paddedByteArray = new byte [((byteArray.length + 2) / 3)*3];
        System.arraycopy(byteArray,0,paddedByteArray,0,byteArray.length);

        final String index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

        int size = (paddedByteArray.length+2)/3;
        char[] base64 = new char[4];
        byte[] base64ByteArray = new byte[4*size];

        for (int i=0; i<size; i++) {
          int n = (int)paddedByteArray[3*i]&0xFF;
          int n1 = (int)paddedByteArray[3*i+1]&0xFF;
          int n2 = (int)paddedByteArray[3*i+2]&0xFF;
          base64[0] = (char) (n >>> 2);
          base64[1] = (char) (((n &0x3)<<4)|(n1 >>>4));
          base64[2] = (char) (((n1&0xF) <<2)|(n2>>>6));
          base64[3] = (char) (n2&0x3F);
          for(int ii = 0; ii < base64.length; ii ++){
              base64ByteArray [i*4+ii] = (byte) index.charAt(base64[ii]);
          }

        }

        // Replaces one trailing character per padding byte with '='. Four input bytes pad to six
        // and give eight characters, and the last two become '=', as in standard Base64.
        int paddingOffset = paddedByteArray.length - byteArray.length;
        for(int ii = base64ByteArray.length - paddingOffset; ii < base64ByteArray.length; ii ++){
            base64ByteArray [ii] = (byte)'=';
        }
        try{
            base64String = new String(base64ByteArray, "UTF-8");
        }catch (UnsupportedEncodingException e){
        }
        appendLog((new Long(System.currentTimeMillis() / 1000 )).toString(), base64String );
    }
    /**
     * Entries are stored as "message time", each followed by two spaces, and the loop counts those
     * separators. On finding a fifth separator it cuts the buffer just after it and appends the
     * new entry, so at most six entries are kept; once the buffer is full, the sixth entry is
     * replaced on each call. With four or fewer entries, the new one is simply appended.
     */
    private static void appendLog (final String time,final String logMsg) {
        if (logBuffer == null) {
            logBuffer = new String();
        }

        int count = 0;
        int start = 0;

        while (true) {

            final int curPos = logBuffer.indexOf("  ", start);

            if (-1 == curPos) {
                StringBuffer strBuffer = new StringBuffer(logBuffer);
                strBuffer.append(new StringBuffer().append(logMsg).append(" ").append(time).append("  ").toString());
                logBuffer = strBuffer.toString();
                break;
            }
            final int end = logBuffer.indexOf("  ",
                    curPos + 2);

            if (count >= 4) {
                String childStr = logBuffer.substring(0, curPos + 2);
                StringBuffer strBuffer = new StringBuffer(childStr);
                strBuffer.append(new StringBuffer().append(logMsg).append(" ").append(time).append("  ").toString());
                logBuffer = strBuffer.toString();
                break;
            }

            ++count;
            start = curPos + 2;
        }
        // The whole buffer is printed on every call.
        System.out.println(logBuffer);
    }

    /**
     * Null until the first appendLog call creates it.
     */
    public static String logBuffer = null;

    public static byte currentState = -1;
    
    public static String replaceAll(String source, String target, String replacement)
 
    {
       
        StringBuffer sb = new StringBuffer();
        int i =  0 ;
        // Searching resumes after the inserted replacement, so the replacement is never rescanned.
        // replaceAll("aXbX", "X", "YY") first gives "aYYbX" with i=3, then "aYYbYY" with i=6.
        while((i = source.indexOf(target, i)) != -1)
        {
          sb = new StringBuffer();
          String t = source.substring(0, i) ;
          sb.append(t + replacement);
          sb.append(source.substring(i + target.length(), source.length())) ;
          source = sb.toString();
          i = i + replacement.length();
          
        }
       
       
        return source;
 
    }
    public static String[] splitString(final String value, final String delim) {
        // unsplitable string.
        if ( value == null )
        {
          return null;
        }
        // An empty value or a missing delimiter gives a one-element array, not null.
        if ( value.equals("") || delim == null ||
                0 == delim.length() )
        {
          return new String[]{value};
        }

        StringBuffer buffer = new StringBuffer(value);
        
        
        // The two-character sequences backslash-r and backslash-n are turned into real CR and LF
        // before splitting, one occurrence per loop pass.
        while ( -1 != buffer.toString().indexOf("\\r") ) {
            int pos = buffer.toString().indexOf("\\r");
            buffer.delete(pos, pos + 2);
            buffer.insert(pos, '\r');
        }
        
        while  ( -1 != buffer.toString().indexOf("\\n") ) {
            
            int pos = buffer.toString().indexOf("\\n");
            buffer.delete(pos, pos + 2);
            
            buffer.insert(pos, '\n');
        }
        final String unescaped = buffer.toString();
        
        final Vector resultVector = new Vector();
        int pastPos = 0;
        int curPos = unescaped.indexOf(delim, 0);
        // Empty fields are kept, including a trailing one: "a,,b," split on "," gives "a", "",
        // "b", "".
        while ( -1 != curPos ) {
            resultVector.addElement(unescaped.substring(pastPos,curPos));
            pastPos = curPos + delim.length();
            curPos = unescaped.indexOf(delim, pastPos);
        }
        resultVector.addElement(unescaped.substring(pastPos));
        
        
        String[] result = new String[resultVector.size()];
        final int len = result.length;
        
        for ( int i = 0; i < len; i++ ){
            result[i] = (String)resultVector.elementAt(i);
        }
        
        // Delete the vector.
        if (resultVector != null)
        {
          resultVector.removeAllElements();
        }
        return result;
    }

    public static String readResourceText(final String resName,
            final int toUTF8) {
        
        String retStr = null;
        final Runtime runTime = Runtime.getRuntime();
        // Class.getResourceAsStream is called on the runtime's class, so a name starting with '/'
        // is resolved from the archive root.
        InputStream inStream = runTime.getClass().getResourceAsStream(resName);
        ByteArrayOutputStream outStream = null;

        if (inStream != null) {
            try {
                // Mode 1 reads byte by byte to the end and decodes UTF-8, dropping a leading
                // byte-order mark. Any other mode reads available() bytes in one call and decodes
                // with the platform default encoding.
                switch (toUTF8) {
                case 1: {
                    outStream = new ByteArrayOutputStream();

                    int i = -1;
                    
                    while (-1 != (i = inStream.read())) {
                        outStream.write(i);
                       
                    }
                    
                    
                    byte[] bytBuffer = outStream.toByteArray();
                    
                    // Strip the UTF-8 byte order mark
                    if (bytBuffer.length >= 3 && -17 == bytBuffer[0] && -69 == bytBuffer[1]
                            && -65 == bytBuffer[2]) {
                        byte[] bytBufRemoveBom = new byte[bytBuffer.length - 3];
                        System.arraycopy(bytBuffer, 3, bytBufRemoveBom, 0,
                                bytBufRemoveBom.length);
                        retStr = new String(bytBufRemoveBom, "UTF-8");
                    } else {
                        retStr = new String(bytBuffer, "UTF-8");
                    }
                    break;
                }
                    
                default: {

                    byte[] buf = new byte[inStream.available()];
                    inStream.read(buf);
                    retStr = new String(buf);
                }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                retStr = null;
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }

                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                System.gc();
            }
        }

        // A missing resource or a read failure gives "", never null.
        retStr = retStr == null ? "" : retStr;
        return retStr;
    }

    public static String buildErrorText(final int code) {
        // For code 7 the result is " v." + version + PID + "(Error Code:7)", with no separator
        // between the version and the PID.
        StringBuffer aBuffer = new StringBuffer(" v.");
        aBuffer.append(getAppVersion()).append(ref.getAppProperty ( "PID" )).append(
                "(Error Code:").append(code).append(")");
        return aBuffer.toString();
    }
    
    public static void saveSettings(){
        String appName = "OpenMarket";
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutStream = null;
        DataOutputStream dataOutStream = null;
        byte[] bytRecord = null;

        try {
            byteArrayOutStream = new ByteArrayOutputStream();
            dataOutStream = new DataOutputStream(byteArrayOutStream);
            // Must equal the number of writeUTF calls below, nine, because loadSettings reads
            // exactly that many strings.
            int nSetting = 9;

            dataOutStream.writeInt(nSetting);
            // Each setting is written as one modified-UTF-8 string of the form "Key==[value]", and
            // null or blank strings become "<NULL>".
            dataOutStream.writeUTF(new StringBuffer().append("SessionID==[")
                    .append(orNullTag(sessionId)).append("]").toString());
            dataOutStream
                    .writeUTF(new StringBuffer().append("AuthProcessURI==[")
                            .append(orNullTag(authProcessUri))
                            .append("]").toString());
            dataOutStream.writeUTF(new StringBuffer().append("AuthURL==[")
                    .append(orNullTag(serverUrl)).append("]").toString());
            dataOutStream
                    .writeUTF(new StringBuffer().append("GatewayURL==[")
                            .append(orNullTag(gatewayUrl))
                            .append("]").toString());
            dataOutStream
                    .writeUTF(new StringBuffer().append("CarrierName==[")
                            .append(orNullTag(carrierName))
                            .append("]").toString());
            dataOutStream.writeUTF(new StringBuffer().append("MSFTCarrierID==[")
                    .append(msftCarrierId).append("]").toString());
            dataOutStream
                    .writeUTF(new StringBuffer().append("CarrierLanguage==[")
                            .append(carrierLanguage).append("]").toString());

            dataOutStream.writeUTF(new StringBuffer().append("ProxyIP==[")
                    .append(orNullTag(proxyIp)).append("]")
                    .toString());

            dataOutStream.writeUTF(new StringBuffer().append("Disclaimer==[")
                    .append(disclaimerAccepted ? "1" : "0").append("]")
                    .toString());
            

            dataOutStream.flush();

            bytRecord = byteArrayOutStream.toByteArray();

            // The store holds a single record. Record IDs start at 1, so the first save adds the
            // record and later saves overwrite record 1.
            recordStore = RecordStore.openRecordStore(appName, true, 0, true);

            if ( 0 == recordStore.getNumRecords() )
            {
                recordStore.addRecord(bytRecord, 0, bytRecord.length);
            }
            else
            {
                recordStore.setRecord(1, bytRecord, 0, bytRecord.length);
            }
            // closeRecordStore runs again in finally, and the RecordStoreNotOpenException from
            // that second close is caught there. Store and stream failures are swallowed, so the
            // caller gets no signal.
            recordStore.closeRecordStore();

        } catch (RecordStoreException e) {

        } catch (IOException e) {

        } finally {
            try {
                if (byteArrayOutStream != null) {
                    byteArrayOutStream.close();
                }
            } catch (IOException e) {

            }
            try {
                if (dataOutStream != null) {
                    dataOutStream.close();
                }
            } catch (IOException e) {

            }
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        }
    }
    
    
    public static void loadSettings() {

        String appName = "OpenMarket";
        RecordStore recordStore = null;

        ByteArrayInputStream byteArrayInStream = null;
        DataInputStream dataInStream = null;

        byte[] bytRecord;

        try {

            recordStore = RecordStore.openRecordStore(appName, true, 0, true);
            // A store with no records, as on a first run, leaves every field at its default.
            if ( 0 == recordStore.getNumRecords() ){
                return;
            }
            bytRecord = recordStore.getRecord(1);
            recordStore.closeRecordStore();

            byteArrayInStream = new ByteArrayInputStream(bytRecord);
            dataInStream = new DataInputStream(byteArrayInStream);

            // The count written by saveSettings decides how many strings are read.
            final int aNum = dataInStream.readInt();

            String str = null;

            for (int i = 0; i < aNum; i++) {

                str = dataInStream.readUTF();
                // The key is the text before "==[", and the value is the text between that marker
                // and the final character, which is expected to be ']'. "CarrierLanguage==[3]"
                // gives the key CarrierLanguage and the value "3"; "<NULL>" is mapped to "".
                int pos = str.indexOf("==[");

                String key = str.substring(0, pos)
                        .trim();

                final String b1 = str.substring(pos + 3,
                        str.length() - 1);

                // A NumberFormatException from applySetting is not caught here and leaves the
                // later settings unapplied.
                applySetting (key, ("<NULL>".equals(b1)?"":b1).trim());
            }

        } catch (RecordStoreException e) {

        } catch (IOException e) {

        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        }
    }
    
    public static boolean isSpecialChar(final char ch){
        // Returns true for '-', '.', the digits, '_', the lowercase letters a to z, and '@'. The
        // first range lies between ',' and ':' minus '/', and the second between '^' and '{' minus
        // '`'.
        if( ( ch > ','  && ch < ':' && ch != '/' ) || 
                ( ch > '^' && ch < '{' && ch != '`' )||
                ch =='@' ) 
        {
            return true;
        }
        return false;
    }
    
    public static String extractVersion(final String s){
        // Takes the text from four characters after "VER" up to ".ja" and turns underscores into
        // dots: "x_VER_1_2_3.jar" gives "1.2.3". Without ".ja" it returns "".
        int i = s.indexOf("VER") + 4;
        int j = s.indexOf(".ja");
        if( j < 0 ) return "";
        String k =  s.substring(i, j);
        String l = k.replace('_', '.');
        return l;
    }
    
    // Always writes to the first four bytes of buf
    public static final void writeIntBigEndian(int val, byte[] buf, final int off)
    {
        // Writes the most significant byte first: 258 becomes 0, 0, 1, 2.
        buf[0] = (byte)(val >> 24);
        buf[1] = (byte)(val >>> 16);
        buf[2] = (byte)(val >>> 8);            
        buf[3] = (byte)(val);
    }
    
    public static final int readIntBigEndian (final byte[] src,final int
            offset) {
        
        // The inverse of writeIntBigEndian, reading src[0] to src[3]: 0, 0, 1, 2 gives 258.
        return ((src[0] & 0xFF) << 24) | ((
                (src[1] & 0xFF) << 16)) | ((src[2] & 0xFF) <<
            8) | (src[3] & 0xFF);
        
    }
    
    // Split by the control character 0x02 into a fixed-size array
    public static final String[] splitFixed(final String source,
            final char r){
        
        int x = 0;
        // The capacity is ContactStore.rows times ContactStore.columns. Each piece is trimmed,
        // slots past the last separator stay null, and text after the last 0x02 is not stored.
        String[] parts = new String[ContactStore.rows*ContactStore.columns];
        int i = 0;
        int p = 0;
        for(;i < parts.length && (p = source.indexOf(2,x) ) != -1;i++){
            
            parts[i] = source.substring(x,p).trim();
            x = p+1;
        }
        
        return parts;
    }
    
    // Split by the control character 0x02 into a Vector
    public static final Vector splitToVector(final String source,
            final char r){
        int x = 0;
        int p = 0;
        Vector v = new Vector(ContactStore.listCapacity);
        // Pieces are not trimmed, and empty pieces between separators are kept. The tail after the
        // last separator is added only when non-empty, so "a", separator, "b", separator gives
        // just "a" and "b".
        while(( p=source.indexOf(2,x)) != -1){
         
            v.addElement(source.substring(x,p));
            x = p + 1;
        }
        String str = source.substring(x);
        if( str.length()> 0){
            v.addElement(str);
        }
        return v;
    }
    
    public static final byte[] writeUtfToBytes(String value){
        ByteArrayOutputStream byteArrayOutStream = null;
        DataOutputStream dataOutStream = null;
        byte[] outBuffer = null;

        try {
            byteArrayOutStream = new ByteArrayOutputStream();
            dataOutStream = new DataOutputStream(byteArrayOutStream);

            // DataOutputStream.writeUTF puts a two-byte length before the modified UTF-8 bytes,
            // which is the format readUtfFromBytes expects. Returns null on failure.
            dataOutStream.writeUTF(value);
            outBuffer = byteArrayOutStream.toByteArray();

        } catch (Exception ex) {

        } finally {
            try {
                if (dataOutStream != null) {
                    dataOutStream.close();
                }
                if (byteArrayOutStream != null) {
                    byteArrayOutStream.close();
                }
            } catch (IOException ioEx) {

            }
        }
        return outBuffer;
    };
    
    public static final String readUtfFromBytes(byte[] bytes){
        
        ByteArrayInputStream byteArrayInStream = null;
        DataInputStream dataInStream = null;

        // This default is returned when reading fails, for example on a null or truncated array.
        String strBuffer = "0";

        try {

            byteArrayInStream = new ByteArrayInputStream(bytes);
            dataInStream = new DataInputStream(byteArrayInStream);

            strBuffer = dataInStream.readUTF();

        } catch (Exception ex) {

        } finally {
            try {
                if (dataInStream != null) {
                    dataInStream.close();
                }
                if (byteArrayInStream != null) {
                    byteArrayInStream.close();
                }
            } catch (IOException ioEx) {

            }
        }
        return strBuffer;
        
    }
    
    public static String shortenWithAbbreviations(final String text,final int aLimit){
        if (text == null)
        {
          return null;
        }
        
        int limitReached = 0;
        
        StringBuffer buffer = new StringBuffer();
       
        // Copies text up to aLimit characters. An emoticon token from ChatController.emoticons
        // is copied whole in lower case, or stops the copy if it would reach aLimit. A U+FFFF
        // marker is always copied together with the character after it. Returns null when nothing
        // was copied.
        for (int j = 0; j < text.length() - 1; j++){
            if (limitReached != 0) {
                break;
            }
            int matched = 0;
            char ch = text.charAt(j);
            switch (ch){
            case '(':
            case '*':
            case '+':
            case '8':
            case ':':
            case ';':
            case '<':
            case '!':
            case '|':
            case '^':
            
                              // Only the tokens between firstTokenIndex and lastTokenIndex for
                              // this lead character are tried. Each candidate is the same-length
                              // slice of text, lower-cased and clipped at the end of text.
                              int tokenIndex = ChatController.firstTokenIndex(ch);
                              for (;tokenIndex <= ChatController.lastTokenIndex(ch); tokenIndex++) {

                                  
                                  int end = ChatController.emoticons[tokenIndex].length() + j > text
                                          .length() ? text.length() : j
                                          + ChatController.emoticons[tokenIndex].length();
                                      
                                  StringBuffer candidate = new StringBuffer(text.substring(j,
                                          end).toLowerCase());
                              // When the lower-cased candidate is "(s)" and the source had a
                              // capital S, the capital is restored before comparing, so "(S)" and
                              // "(s)" are matched as different tokens.
                              if ((candidate.toString()).compareTo("(s)") == 0) {
                                  if (text.charAt(j + 1) == 'S') {
                                      candidate.setCharAt(1, 'S');
                                  }
                              }
                              if (ChatController.emoticons[tokenIndex].compareTo(candidate
                                      .toString()) != 0) {
                                  continue;
                              }
                              // A whole token is copied only if the result stays under aLimit;
                              // otherwise copying stops rather than cutting the token. After a
                              // copy, j jumps to the token's last character.
                              if ((buffer.length() + candidate.length()) < aLimit) {
                                  buffer.append(candidate.toString());
                                  j += candidate.length() - 1;
                              } else {
                                  limitReached = 1;
                              }
                              matched = 1;
                              break;
                          }
                          if (matched != 0) {
                              continue;
                          }
                          
                          // No token matched, so the lead character is copied like any other
                          // character.
                          buffer.append(ch);
                          
                          if ( ch == '\uFFFF' )
                          {
                              j++;
                              buffer.append(text.charAt(j));
                          }
                          if (j + 1 >= aLimit) {
                              limitReached = 1;
                          };
                          continue;
                          
             
            default:
                   buffer.append(ch);
                   if ( ch == '\uFFFF' )
                   {
                       j++;
                       buffer.append(text.charAt(j));
                   }
                   // Copying stops after the character at position aLimit-1: with aLimit 3,
                   // "abcdef" yields "abc".
                   if (j + 1 >= aLimit) {
                       limitReached = 1;
                   };
                   
            }
        }
       
        if ( buffer == null || 0 == buffer.length() )
        {
          return null;
        }
      
        return buffer.toString();
    }
    
    // Rethrow a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so a checked Throwable passes
        // through without a throws clause. The cast is unchecked and never fails at run time.
        throw (T) thrown;
    }
}
