package it.evrevo;

import android.util.Log;

/**
 * Logging helpers; every tag starts with "VIFISH".
 */
public class MyLib {
    /**
     * Bat che Log voi tinh nang debug cho ca ung dung
     */
    static boolean ENABLE_DEBUG = true;
    static String LOG_TAG = "VIFISH";
    /**
     * Tag su dung rieng cho viec debug idp
     */
    static String LOG_IDP = LOG_TAG + "/IDP";

    /**
     * Log Debug
     * @param msg String can debug
     */
    public static void debug(String msg){
        // Always logs at warn level, even when ENABLE_DEBUG is false, unlike the two-argument
        // overload.
        Log.w(LOG_TAG,msg);
    }

    /**
     * Log Debug
     * @param tag2 - Tag phu
     * @param msg String can debug
     */
    public static void debug(String tag2, String msg){
        // Null messages are skipped instead of being passed to Log.
        if(ENABLE_DEBUG){
            if(msg!=null) Log.w(LOG_TAG+ "/" + tag2,msg);
        }
    }

    /**
     * Log Error
     * @param msg String can debug
     */
    public static void error(String msg){
        if(msg!=null) Log.e(LOG_TAG,msg);
    }

    /**
     * Log Error
     * @param tag2 Tag phu
     * @param msg String can debug
     */
    public static void error(String tag2, String msg){
        if(msg!=null) Log.e(LOG_TAG+ "/" + tag2,msg);
    }

    /**
     * Log Error va voi exception
     * @param tag2
     * @param ex
     */
    public static void error(String tag2, Exception ex){
        // If the exception has no message, only the stack trace is printed.
        error(tag2, ex.getMessage());
        ex.printStackTrace();
    }

    /**
     * Log Error
     * @param ex Exception
     */
    public static void error(Exception ex){
        // toString includes the class name, so something is logged even when the message is null.
        Log.e(LOG_TAG, ex.toString());
        ex.printStackTrace();
    }

    /**
     * Debug cho IDP, phuc vu mot so muc dich
     * @param msg String can debug cho IDP
     */
    public static void debugIdp(String msg){
        if(ENABLE_DEBUG) Log.w(LOG_IDP,msg);
    }
}
