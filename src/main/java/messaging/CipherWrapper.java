/*
 * Encrypts and decrypts byte arrays with Triple-DES in CBC mode and PKCS7 padding, using the one
 * key given at construction. The counter methods derive their IV from that key and a counter
 * through deriveIv. A message from encryptWithCounter therefore only decrypts with
 * decryptWithCounter given the same counter. Each call builds a fresh cipher, so no cipher state
 * carries over between calls.
 */
package messaging;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class CipherWrapper {
    /**
     * Serves both as the Triple-DES key and as the HMAC key for IV derivation; the constructor
     * stores the caller's array itself, not a copy.
     */
    private byte[] key = null;

    public CipherWrapper(byte[] inKey){
        key = inKey;
    }
    
    public final byte[] encrypt(byte[] inData) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher bufferedBlockCipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new DESedeEngine()), new PKCS7Padding());
        bufferedBlockCipher.init(true, new KeyParameter(key));
        // The buffer is sized to include padding: with 8-byte blocks, 10 input bytes give 16, and
        // 16 input bytes give 24 because PKCS7 then adds a whole pad block.
        byte[] temp = new byte[bufferedBlockCipher.getOutputSize(inData.length)];
        int i = bufferedBlockCipher.processBytes(inData, 0, inData.length, temp, 0);
        bufferedBlockCipher.doFinal(temp, i);

        return temp;
    }

    // Keyed MAC over the two low bytes of the counter, truncated to one block.
    private byte[] deriveIv (int num){
        // Counter bytes are stored low byte first: num 0x01020304 gives {0x04, 0x03}. Higher bytes
        // are ignored, so counters that are equal modulo 65536 get the same IV.
        final byte SALT_LENGTH_BYTES = 2;
        final byte BLOCK_LENGTH_BYTES = 8;
        final byte[] tmp = new byte[SALT_LENGTH_BYTES];
        int n = num;
        for (int i = 0; i < SALT_LENGTH_BYTES; ++i) {
            tmp[i] = (byte) (n & 0xFF);
            n = n >> 8;
        }

        HMac mac = new HMac(new SHA1Digest());
        byte[] iv = new byte[mac.getMacSize()];
        mac.init(new KeyParameter(key));
        mac.update(tmp, 0, tmp.length);

        mac.doFinal(iv, 0);
        byte[] result = new byte[BLOCK_LENGTH_BYTES];
        // HMAC-SHA1 yields 20 bytes, and only the first 8 (one Triple-DES block) become the IV.
        System.arraycopy(iv, 0, result, 0, result.length);
        return result;
    }

    public final byte[] encryptWithCounter(int counter, byte[] inData) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher bufferedBlockCipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new DESedeEngine()), new PKCS7Padding());
        bufferedBlockCipher.init(true, new ParametersWithIV(new KeyParameter(key), deriveIv(counter)));
        byte[] temp = new byte[bufferedBlockCipher.getOutputSize(inData.length)];
        int i = bufferedBlockCipher.processBytes(inData, 0, inData.length, temp, 0);
        bufferedBlockCipher.doFinal(temp, i);
        return temp;
    }
    
    public final byte[] decryptWithCounter(int counter, byte[] inData) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher bufferedBlockCipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new DESedeEngine()), new PKCS7Padding());
        bufferedBlockCipher.init(false, new ParametersWithIV(new KeyParameter(key), deriveIv(counter)));
        // When decrypting, this size equals the input length, which is only an upper bound. The
        // real plaintext length is known only after doFinal strips the padding, and doFinal throws
        // InvalidCipherTextException if the padding is malformed.
        byte[] temp = new byte[bufferedBlockCipher.getOutputSize(inData.length)];
        int i = bufferedBlockCipher.processBytes(inData, 0, inData.length, temp, 0);
        i += bufferedBlockCipher.doFinal(temp, i);
        // Only the first i bytes are plaintext; the padding is dropped.
        byte[] plain = new byte[i];
        System.arraycopy(temp, 0, plain, 0, i);
        return plain;
    }
}
