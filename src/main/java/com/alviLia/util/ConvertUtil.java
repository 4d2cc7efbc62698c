/*
 * Parses strings to doubles with a fallback value, and converts miles to metres.
 */
package com.alviLia.util;

public class ConvertUtil {

    public static Double getDouble(String value, String fallback){
        // Any parse failure, including both strings being null, leaves this 0.0.
        Double result = 0.0;
        try{
            result = value != null ? Double.parseDouble(value) : Double.parseDouble(fallback);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    public static Double getMetres(Double miles){
        // For example, 2 miles gives 3218.68 metres.
        return miles * 1609.34;
    }

}
