/*
 * Joins key/value pairs, in list order, into one form-encoded string for CustomHttpClient's POST
 * body; an empty list gives an empty string.
 */
package com.alviLia;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Builds the body of a form POST: "k=v&k=v" with keys and values URL-encoded.
 */
public class CreatePostString {

    public static String createPostString(ArrayList<Pair> pairs) {
        StringBuilder result = new StringBuilder();
        try {
            for (Pair pair : pairs) {
                if (result.length() > 0)
                    result.append("&");
                // String.valueOf accepts any pair type, so a Double becomes its decimal text and
                // null becomes "null"; URLEncoder turns a space into "+", so ("username", "a b")
                // gives "username=a+b".
                result.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(String.valueOf(pair.second), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
