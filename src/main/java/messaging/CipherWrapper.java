package messaging;

public final class CipherWrapper {
    private byte[] key = null;

    public CipherWrapper(byte[] inKey){
        key = inKey;
    }
    
    public final byte[] encrypt(byte[] inData) {
        a.a.a.e.b bufferedBlockCipher = new a.a.a.e.b(new a.a.a.a.a_2(new a.a.a.f.a_2()), new a.a.a.e.a_2());
        bufferedBlockCipher.a(true, new a.a.a.d.c(key));
        byte[] temp = new byte[bufferedBlockCipher.a(inData.length)];
        int i = bufferedBlockCipher.a(inData, 0, inData.length, temp, 0);
        bufferedBlockCipher.a(temp, i);

        return temp;
    }

    // Keyed MAC over the two low bytes of the counter, truncated to one block.
    private byte[] deriveIv (int num){
        final byte SALT_LENGTH_BYTES = 2;
        final byte BLOCK_LENGTH_BYTES = 8;
        final byte[] tmp = new byte[SALT_LENGTH_BYTES];
        int n = num;
        for (int i = 0; i < SALT_LENGTH_BYTES; ++i) {
            tmp[i] = (byte) (n & 0xFF);
            n = n >> 8;
        }

        a.a.a.b.a_2 mac = new a.a.a.b.a_2(new a.a.a.c.b());
        byte[] iv = new byte[mac.a()];
        mac.a(new a.a.a.d.c(key));
        mac.a(tmp, 0, tmp.length);

        mac.a(iv, 0);
        byte[] result = new byte[BLOCK_LENGTH_BYTES];
        System.arraycopy(iv, 0, result, 0, result.length);
        return result;
    }

    public final byte[] encryptWithCounter(int counter, byte[] inData) {
        a.a.a.e.b bufferedBlockCipher = new a.a.a.e.b(new a.a.a.a.b(new a.a.a.f.a_2()), new a.a.a.e.a_2());
        bufferedBlockCipher.a(true, new a.a.a.d.b(new a.a.a.d.c(key), deriveIv(counter)));
        byte[] temp = new byte[bufferedBlockCipher.a(inData.length)];
        int i = bufferedBlockCipher.a(inData, 0, inData.length, temp, 0);
        bufferedBlockCipher.a(temp, i);
        return temp;
    }
    
    public final byte[] decryptWithCounter(int counter, byte[] inData) {
        a.a.a.e.b bufferedBlockCipher = new a.a.a.e.b(new a.a.a.a.b(new a.a.a.f.a_2()), new a.a.a.e.a_2());
        bufferedBlockCipher.a(false, new a.a.a.d.b(new a.a.a.d.c(key), deriveIv(counter)));
        byte[] temp = new byte[bufferedBlockCipher.a(inData.length)];
        int i = bufferedBlockCipher.a(inData, 0, inData.length, temp, 0);
        bufferedBlockCipher.a(temp, i);
        return temp;
    }
}
