/*
 * Speaks HTTP/1.0 by hand over a raw socket to a proxy: it writes the request line and headers
 * itself and parses the reply's status line and headers. Callers set the method and add headers
 * first, because the first opening of the output stream writes them. Opening the input stream, or
 * asking for any response value, first flushes and closes the output and only then reads. The
 * headers table is shared: it holds request headers until readResponse runs, which clears it and
 * refills it with response headers. The reply is parsed only once, and later getters reuse the
 * stored code and headers.
 */
package messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class HttpConnection2 {

    private SocketConnection connection;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private boolean opened = false;
    private String method = "GET";
    private Hashtable headers;
    /**
     * Keeps the request line and headers from being written more than once per connection.
     */
    private boolean requestSent = false;
    /**
     * Set at the start of parsing, so readResponse parses the reply at most once.
     */
    private boolean responseReceived = false;
    /**
     * Stays -1 until a status line has been parsed, and close resets it to -1.
     */
    private int responseCode = -1;
    private static String lineEnd = "\r\n";
    private String requestTarget;
    /**
     * Reused by readLine to collect one line without its carriage return and newline.
     */
    private StringBuffer lineBuffer = new StringBuffer(128);
    /**
     * The proxy is chosen in this order: the ProxyAddr argument if it is non-empty, else the
     * ProxyIpPort application property, else a fixed host:port picked by the value of the TOU1
     * property. The target gets the version appended, so "/path" becomes "/path HTTP/1.0". Any
     * failure, including opening the socket, is rethrown unchecked.
     */
    public HttpConnection2(String target, String ProxyAddr, boolean isIpAddr)
    {
        try {
            requestTarget = target + " HTTP/1.0";
            String proxy;
            if(ProxyAddr == null || 0 == ProxyAddr.length())
            {
                proxy = MsnUtils.getMidlet().getAppProperty("ProxyIpPort");
                if(proxy == null)
                {
                    if(MsnUtils.getMidlet().getAppProperty("TOU1").equals("Chunghwa Telecom"))
                        proxy = "10.1.1.1:8080";
                    else if(MsnUtils.getMidlet().getAppProperty("TOU1").equals("Taiwan Mobile"))
                        proxy = "10.1.1.2:9201";                                                          
                    else if(MsnUtils.getMidlet().getAppProperty("TOU1").equals("FETnet Mobile"))
                        proxy = "210.241.199.199:9201";
                    else if(MsnUtils.getMidlet().getAppProperty("TOU1").equals("Vibo Mobile"))
                        proxy="172.24.128.36:8080";
                }
            }
            else
            {
                proxy = ProxyAddr;
            }
            connection = (SocketConnection)Connector.open("socket://" + proxy);
            headers = new Hashtable(); 
            inputStream = null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Opens the socket's output only once, and on that first opening writes the request line and
     * headers before any body bytes.
     */
    private OutputStream openOutput() throws IOException {
        if (this.outputStream == null) {
            this.outputStream = this.connection.openOutputStream();
            if (!this.requestSent) {
                this.writeRequestHeaders();
            }
        }

        return this.outputStream;
    }
    
    public final DataOutputStream getDataOutputStream()
    {
        try {
            if (this.outputStream == null) {
                this.outputStream = this.connection.openOutputStream();
                if (!this.requestSent) {
                    this.writeRequestHeaders();
                }
            }

            // By this point outputStream is open, so openOutput just returns it; each call wraps
            // the same stream in a new DataOutputStream.
            return new DataOutputStream(openOutput());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    public final DataInputStream getDataInputStream()
    {
        try {
            if (this.inputStream == null) {
                // Opening the output first ensures the request line and headers go out even when
                // no body was written. Closing it then ends the request before the reply is read.
                this.openOutput();
                if (this.outputStream != null) {
                    this.outputStream.flush();
                    this.outputStream.close();
                    this.outputStream = null;
                }

                this.inputStream = this.connection.openInputStream();
            }

            return new DataInputStream(inputStream);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    private String readLine() throws IOException {
        this.lineBuffer.setLength(0);

        char lastRead;
        while((lastRead = (char)this.inputStream.read()) != '\uffff') {
            if (lastRead != '\r') {
                if (lastRead == '\n') {
                    break;
                }

                this.lineBuffer.append(lastRead);
            }
        }

        if (this.lineBuffer.length() > 0) {
            String message = this.lineBuffer.toString();
            this.lineBuffer.setLength(0);
            return message;
        } else {
            return null;
        }
    }
    private void writeLine(String message) {
        try {
            // getBytes uses the platform's default encoding.
            byte[] messageBytes = (message + lineEnd).getBytes();
            this.outputStream.write(messageBytes, 0, messageBytes.length);
        } catch (Throwable thrown) {            
            throw sneakyThrow(thrown);
        }
    }
    
    private void writeRequestHeaders() throws IOException {
        if (!this.requestSent) {
            // The flag is set first, so the headers are written only once even though both
            // openOutput and getDataOutputStream call this method.
            this.requestSent = true;
            this.openOutput();
            this.writeLine(this.method + " " + this.requestTarget);
            // With no headers, the request ends at once with the blank line. Otherwise each header
            // is written as "name: value" before that blank line.
            if (0 == this.headers.size()) {
                this.writeLine("");
            }
            else {
                Enumeration enk = headers.keys();
                Enumeration elm = headers.elements();
                for (int i=0; i<headers.size(); i++)
                {
                    String k = (String)enk.nextElement();
                    String e = (String)elm.nextElement();
                    this.writeLine(k+": "+e);
                }
                this.writeLine("");
            }

        }
    }
        
    /**
     * Drops the header table and line buffer, so any later call that touches headers or reads a
     * line fails. The streams are closed before the socket.
     */
    public final void close() throws IOException {
        try {
            this.requestSent = false;
            this.responseReceived = false;
            this.responseCode = -1;
            this.lineBuffer.setLength(0);
            this.lineBuffer = null;
            this.headers.clear();
            this.headers = null;
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }

            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }

            if (this.connection != null) 
            {
                this.connection.close();
                this.connection = null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    public final void setMethod(String METHOD){
        this.method = METHOD;
    }
    /**
     * Only headers added before the output stream is first opened are sent.
     */
    public final void addHeader(String key, String val){
        this.headers.put(key, val);
    }
    
    private void readResponse() {
        try {            
            if (this.inputStream == null) {
                this.openOutput();
                if (this.outputStream != null) {
                    this.outputStream.flush();
                    this.outputStream.close();
                    this.outputStream = null;
                }
                this.inputStream = this.connection.openInputStream();
            }
                InputStream inputStream = this.inputStream;
                
                if (this.responseReceived) {
                    return;
                }
    
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
    
                // Marked before parsing, so if parsing throws, later calls return without retrying
                // and responseCode stays -1.
                this.responseReceived = true;
                String message = this.readLine();
                if (message == null) {
                    throw new IOException("Response Null");
                }
    
                int faultCode;
                // For the status line "HTTP/1.0 200 OK", the text after the first space is "200
                // OK", which is cut at its own space to "200". "HTTP/1.0 204" has no second space
                // and keeps "204". A line with no space at all is rejected.
                if ((faultCode = message.indexOf(" ")) < 0) {
                    throw new IOException("HTTPA " + message);
                }
    
                String s = new String(message);
                if ((faultCode = (s = message.substring(faultCode + 1)).indexOf(" ")) > 0) {
                    s = s.substring(0, faultCode);
                }
    
                // A non-numeric code makes parseInt throw NumberFormatException, which is rethrown
                // like any other failure.
                this.responseCode = Integer.parseInt(s);     
                // The request headers are no longer needed, so the same table now receives the
                // response headers.
                this.headers.clear();
                // Stops at the blank line that ends the headers; readLine already returns null for
                // it, and the trim check also stops at a line holding only spaces.
                while(null != (message = this.readLine())) {
                    if(message.trim().length() <= 0){
                        break;
                    }
                    int idx = message.indexOf(":");
                    if (idx >= 0) {
                        message.trim();
                        String name = message.substring(0, idx);
                        // The name is everything before the first colon, and the value starts two
                        // characters after it: "Content-Length: 42" gives "Content-Length" and
                        // "42". Lines without a colon are skipped, and a repeated name overwrites
                        // the earlier value.
                        String value = message.substring(idx + 2);
                        this.headers.put(name, value);
                    }
                }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    public final int getResponseCode(){
        // Reading the response sends the request first if it has not been sent yet.
        this.readResponse();
        return this.responseCode;
    } 

    public final String getHeader(String key){
        this.readResponse();
        return (String)this.headers.get(key);
    }
    public final int getContentLength() throws IOException {
        this.readResponse();
        // Names must match exactly as stored by readResponse. Returns -1 when the header is
        // absent, and a non-numeric value makes parseInt throw.
        String len = (String)this.getHeader("Content-Length");
        if(len != null)
            return Integer.parseInt(len);
        else
            return -1;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write "throw sneakyThrow(...)", so the compiler sees a throw statement. T is
        // inferred as RuntimeException there, which lets checked exceptions such as IOException
        // pass without being declared, and no value is ever returned.
        throw (T) thrown;
    }
}
