package it.evrevo;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * ISO-8859-1 maps each byte value from 0 to 255 to exactly one character and back, so getString
 * and getBytes round-trip binary data unchanged. Characters above U+00FF become '?' in getBytes.
 */
public class MyEncoding {
    static MyEncoding _instance = new MyEncoding();

    /**
     * Default goc
     * @return
     */
    public static MyEncoding getInstance() { return _instance; }
    /**
     * Ham dung cho cac giao thuc su dung ASII
     * @param bytes
     * @return
     */
    public String getString(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes,"ISO8859_1"); // Dinh dang chuan
    }
    /**
     * Dung cho ung dung phien ban sau nay, se dung UTF
     * @param bytes
     * @return
     */
    public String getUnicodeString(byte[] bytes) throws UnsupportedEncodingException{
        return new String(bytes,"UTF8"); // Dinh dang chuan
    }

    /**
     * Copies length bytes starting at offset i, and throws if that range runs past the array.
     */
    public String getString(byte[] bytes, int i, int length) throws UnsupportedEncodingException{
        byte[] b2 = new byte[length];
        for(int k=0;k<length;k++) b2[k] = bytes[i + k];
        return getString(b2);
    }

    /**
     * An empty array gives "". A null element fails when it is unboxed.
     */
    public String getString(Byte[] arr) throws UnsupportedEncodingException{
        if(arr.length>0){
            byte[] bytes = new byte[arr.length];
            for(int i=0;i<bytes.length;i++) bytes[i]=arr[i];
            return getString(bytes);
        }
        return "";
    }

    public String getString(List<Byte> arr) throws UnsupportedEncodingException{
        if(arr.size()>0){
            byte[] bytes = new byte[arr.size()];
            for(int i=0;i<bytes.length;i++) bytes[i]=arr.get(i);
            return getString(bytes);
        }
        return "";
    }

    public byte[] getBytes(String strContent) throws UnsupportedEncodingException{
        return strContent.getBytes("ISO8859_1");
    }
}
