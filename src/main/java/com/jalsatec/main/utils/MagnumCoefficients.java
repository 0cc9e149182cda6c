/*
 * Loads 110 float coefficients from the magnum.json asset. The whole file is read into a string
 * and parsed as a JSON object whose keys "1" to "110" hold numbers. On a read or parse error the
 * trace is printed and the array is returned as filled so far, with the rest left at zero.
 */
package com.jalsatec.main.utils;

import com.jalsatec.main.SPLApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class MagnumCoefficients {
    public static float[] coefficients(){
        float[] result = new float[110];
        String jsonString = "";
        try {
            InputStream is = SPLApplication.getAppContext().getAssets().open("magnum.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            jsonString = sb.toString();
            JSONObject json = new JSONObject(jsonString.toString());
            // Keys are 1-based: result[0] comes from key "1" and result[109] from key "110".
            for (int i = 0; i < 110; i++){
                double v = json.getDouble(String.valueOf(i + 1));
                result[i] = (float) v;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
