/*
 * Round-trips five bytes through encryptWithCounter and decryptWithCounter with the same 24-byte
 * key and counter 7, and expects exactly the plaintext back.
 */
package messaging;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CipherWrapperTest {

    @Test
    public void decryptGivesBackExactlyThePlaintext() throws Exception {
        CipherWrapper c = new CipherWrapper("0123456789abcdefghijklmn".getBytes());
        byte[] plain = "hello".getBytes();
        assertArrayEquals(plain, c.decryptWithCounter(7, c.encryptWithCounter(7, plain)));
    }
}
