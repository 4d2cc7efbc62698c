package com.alviLia.util;

public class ConvertUtil {

    public static Double getDouble(String d, String d2){
        Double dd = 0.0;
        try{
            dd = d != null ? Double.parseDouble(d) : Double.parseDouble(d2);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return dd;
    }

    public static Double getMetres(Double miles){
        return miles * 1609.34;
    }

}
