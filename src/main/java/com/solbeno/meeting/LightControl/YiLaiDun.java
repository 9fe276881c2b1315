/*
 * Runs one shell command as root through su and returns its standard output, with the lines joined
 * by single spaces; if any exception occurs it returns an empty string. The output is also logged
 * at debug level.
 */
package com.solbeno.meeting.LightControl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class YiLaiDun {
    public static String adbcommand(String command) {
        String results="";
        try {
            Process exec = Runtime.getRuntime().exec("su");
            DataOutputStream outstream = new DataOutputStream(exec.getOutputStream());
            String cmd = command + "\n";
            outstream.writeBytes(cmd);
            // Writing exit after the command makes the root shell end, so readLine reaches end of
            // stream and the loop below stops.
            outstream.writeBytes("exit\n");
            outstream.flush();
            //获取终端的运行结果
            BufferedReader reader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            StringBuffer buffer=new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // A trailing space follows each line, so any output ends with one extra space.
                buffer.append(line+" ");
            }
            results= String.valueOf(buffer);
            Log.d("Jessica2 ",results);
            outstream.close();
            exec.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

}
