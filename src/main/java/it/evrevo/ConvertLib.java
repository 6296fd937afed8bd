package it.evrevo;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConvertLib {
    /**
     * Bieu tuong do
     */
    public static final String DEGREE_SYMBOL = "\u00ba";
    /**
     * The US locale makes '.' the decimal separator whatever the device locale is.
     */
    static NumberFormat formatUS = NumberFormat.getInstance(Locale.US);  // Dinh dang so theo kieu my

    /**
     * Convert tu Decimal sang mo ta latitude
     * @param d
     * @return
     */
    public static String DD_to_LAT_DMS(double d){
        DecimalFormat df;
        char charH;               // Hemisphere
        if (d >= 0.0) charH = 'N';   // North
        else { charH = 'S'; d = -d; } // South
        int d1 = (int) d;             // Phan nguyen
        int m1 = (int) ((d - d1) * 60); // Phan le * 60
        // Rounding can give 60 seconds, which the next two lines carry into minutes and then
        // degrees.
        int s1 = (int) Math.round((d - d1) * 3600 - m1 * 60);
        if (s1 >= 60) {s1 = s1 - 60; m1 ++;}
        if (m1 >= 60) {m1 = m1 - 60; d1 ++;}
        df = new DecimalFormat();
        df.applyPattern("##0" );
        // Degrees are not padded, while minutes and seconds always have two digits.
        String hh = df.format(d1) + DEGREE_SYMBOL;
        df.applyPattern("00" );
        hh = hh + df.format(m1) + "'" + df.format(s1) + charH;
        return hh;
    }

    /**
     * Convert tu Decimal do do dai Longitude sang mo ta String
     * @param d
     * @return
     */
    public static String DD_to_LNG_DMS(double d){
        DecimalFormat df;
        char charH;
        // Hemisphere
        if (d >= 0.0)  charH = 'E';   // East
        else { charH = 'W'; d = -d; } // West
        int d1 = (int) d;                                 // Get whole degrees  (phan nguyen)
        int m1 = (int) ((d - d1) * 60);                   // Get whole minutes  (phan le, *60 va luc do thi phan nguyen se la phut)
        int s1 = (int) Math.round((d - d1) * 3600 - m1 * 60);  // Get whole additional seconds (lay phan le *60*60, tru di so phut)
        if (s1 >= 60) {s1 = s1 - 60; m1 ++;}
        if (m1 >= 60) {m1 = m1 - 60; d1 ++;}
        df = new DecimalFormat();
        df.applyPattern("##0" );
        String hh = df.format(d1) + DEGREE_SYMBOL;
        df.applyPattern("00" );                           // Format minutes/seconds as 2 digits (int)
        hh = hh + df.format(m1) + "'" + df.format(s1) + charH;
        return hh;
    }

    /**
     * Thu ep tu String sang number
     * @param textNumber - Text
     * @param dfVal - Gia tri default
     * @return
     */
    public static double TryToDouble(String textNumber, double dfVal) {
        if(textNumber==null) return dfVal;
        if("".equals(textNumber)) return dfVal;
        double val = dfVal;
        try {
            val = formatUS.parse(textNumber).doubleValue();
        } catch (Exception ex) {
            val = dfVal;
        }
        return val;
    }

    /**
     * Thu ep tu String sang float
     * @param textNumber
     * @param dfVal
     * @return
     */
    public static float TryToFloat(String textNumber, float dfVal) {
        if(textNumber==null) return dfVal;
        if("".equals(textNumber)) return dfVal;
        float val = dfVal;
        try {
            val = formatUS.parse(textNumber).floatValue();
        } catch (Exception ex) {
            val = dfVal;
        }
        return val;
    }


    /**
     * Try parse int
     * @param textNumber
     * @param dfVal
     * @return
     */
    public static int TryToInt(String textNumber, int dfVal) {
        if(textNumber==null) return dfVal;
        if("".equals(textNumber)) return dfVal;
        int val = dfVal;
        try {
            val = Integer.parseInt(textNumber);
        } catch (Exception ex) {
            val = dfVal;
        }
        return val;
    }

    /**
     * Lay String
     * @param obj
     * @return
     */
    public static String toString(Object obj) {
        if(obj==null) return "";
        else return obj.toString();
    }

    /**
     * Lay chuoi mo ta so
     * @param v
     * @param pattern
     * @return
     */
    public static String formatNumber(double v, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(v);
    }

    /**
     * Format so theo kieu US
     * @param v
     * @param pattern
     * @return
     */
    public static String formatNumberUS(double v, String pattern) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat(pattern, symbols);
        return df.format(v);
    }

    /**
     * Format Date ve String
     * @param v
     * @param pattern
     * @return
     */
    public static String formatDate(Date v, String pattern) {
        SimpleDateFormat dformat = new SimpleDateFormat(pattern);
        return dformat.format(v);
    }

    /**
     * Convert text ra Hex
     * @param arg
     * @return
     */
    public static String toHex(String arg) {
        return toHex(arg.getBytes());
    }

    /**
     * Convert byte[] ra hex
     * @param bytes
     * @return
     */
    public static String toHex(byte[] bytes) {
        // Two digits per byte, leading zeros kept
        return String.format("%0" + Math.max(2, bytes.length * 2) + "X", new BigInteger(1, bytes));
    }

    /**
     * Giai ma Base64
     * @param data
     * @return
     */
    public static byte[] tryFromBase64(String data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Base64.DEFAULT inserts line breaks in long output and ends with a newline. Returns null on
     * failure.
     */
    public static String toBase64FromUTF8(String in) {
        try {
            return Base64.encodeToString(in.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);
        } catch (Exception ex) { // Neu thu loi thi tra ve null
            return null;
        }
    }
}
