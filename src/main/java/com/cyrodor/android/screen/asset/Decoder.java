/*
 * Reassembles a byte sequence from int chunks reordered by an index table, then decodes it with a
 * KeyedCipher built from the static key. decryptChunks chains flatten, a narrowing to bytes, and
 * decrypt.
 */
package com.cyrodor.android.screen.asset;

import com.cyrodor.crypto.KeyedCipher;

/**
 * This class provides with engine-specific decryption.
 *
 */
public class Decoder {

    public static int key[] = null;
    public static int chunks[][] = null;
    public static int indexTable[] = null;

    public static String decrypt(byte[] data, int[] cipher){
        KeyedCipher alphabet = new KeyedCipher(cipher);
        // new String uses the platform default charset.
        return new String(alphabet.decode(data));
    }

    public static String decryptChunks(int[][] chunks, int[] encoder){
        int[] raw = flatten(chunks, encoder);
        int rawLength = raw.length;
        byte[] borges = new byte[rawLength];
        for (int i = 0; i < rawLength; ++i){
            // The cast keeps only the low 8 bits of each int.
            borges[i] = (byte)raw[i];
        }
        return decrypt(borges, key);
    }

    public static int[] flatten(int[][] data, int[] index){
        int[] offsets = new int[data.length];
        int size = 0;
        for (int i = 0; i < offsets.length; ++i){
            offsets[i] = size;
            size += data[i].length;
        }
        int[] flat = new int[size];
        for (int i = 0; i < data.length; ++i){
            int[] src = data[i];
            // Chunk i is copied to the start offset of slot index[i*2], where the offsets come
            // from the chunk lengths in their original order. For example, chunks {1,2},{3,4} with
            // index {1,_,0,_} give offsets {0,2} and flat {3,4,1,2}.
            int dstOffset = offsets[index[i*2]];
            for (int j = 0; j < src.length; ++j){
                flat[dstOffset + j] = src[j];
            }
        }
        return flat;
    }

}
