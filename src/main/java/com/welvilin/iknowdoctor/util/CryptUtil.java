/*
 * Transforms a string's platform-default bytes with a repeating six-byte XOR key. Both directions
 * call crypt, since applying XOR twice restores the input.
 */
package com.welvilin.iknowdoctor.util;

/**
 *类说明:密码异或加密解密
 */

public class CryptUtil {

    /**
     * 解密
     * @param pwd
     * @return
     */
    public static String uncrypt(String pwd){
        return crypt(pwd) ;
    }

    /**
     * 加密
     * @param pwd
     * @return
     */
    public static String crypt(String pwd){
        byte[] key = {0,0,0,0,0,0} ;
        byte[] buffer = pwd.getBytes();
        for (int i=0,size=buffer.length;i<size;i++){
            // Index i % 6 cycles the key, so byte 7 reuses key byte 1.
            buffer[i] ^= key[i%6] ;
        }
        return new String(buffer) ;
    }
}
