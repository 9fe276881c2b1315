/*
 * Finds and prepares a bundled web package kept under the app's external files directory.
 * getDistDir creates its dist folder, and the unzip-path helpers build on it. The package file
 * name is stored in private SharedPreferences "dist" under "filename", falling back to
 * DistDefaultFilename. copyAssetAndWrite places an asset file in a directory, and
 * getDistFileVersion reads a number from a name such as the default one.
 */
package com.solbeno.meeting.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DistUtils {
    public static String DistDefaultFilename = "dist.820.zip";
    public static String DistUnzipDir = "dist_unzip";
    static public String getUnzipIndex(Context context){
        // Produces a file URL to dist_unzip/dist/index.html inside the dist folder, and creates
        // that folder if it is missing.
        return  "file:///" +
                DistUtils.getDistDir(context).getAbsolutePath() +
                File.separator +
                DistUtils.DistUnzipDir + File.separator + "dist" + File.separator + "index.html";
    }
    static public String getUnzipNoNet(Context context){
        return  "file:///" +
                DistUtils.getDistDir(context).getAbsolutePath() +
                File.separator +
                DistUtils.DistUnzipDir + File.separator + "dist" + File.separator + "index.html#/nonet";
    }
    static public File getUnzipDir(Context context){
        return new File(getDistDir(context),DistUnzipDir);
    }
    static public boolean SetFilename(Context context,String filename){
        SharedPreferences.Editor editor =  context.getSharedPreferences("dist", Context.MODE_PRIVATE).edit();
        editor.putString("filename", filename);
        // apply() saves in the background, so the returned true does not confirm that the value
        // reached disk.
        editor.apply();
        return true;
    }
    static public String GetFilename(Context context){
        SharedPreferences prefs = context.getSharedPreferences("dist", Context.MODE_PRIVATE);
        return prefs.getString("filename", DistDefaultFilename);
    }

    static public File getDistDir(Context context){
        File file = new File(context.getExternalFilesDir(null),"dist");
        if(!file.isDirectory())
            file.mkdirs();
        return file;
    }

    /**
     * Copies an asset to destDir under the same name, unless a file larger than 10 bytes
     * is already there.
     */
    public static boolean copyAssetAndWrite(Context context, String assetName, File destDir) {

        try {
            File outFile = new File(destDir, assetName);
            if (!outFile.exists()) {
                if (!outFile.createNewFile()) {
                    return false;
                }
            }
            else{
                // A file larger than 10 bytes counts as already copied and is left alone. An empty
                // or tiny file, such as one from an earlier failed copy, is overwritten.
                if(outFile.length() > 10){
                    return true;
                }
            }
            // try-with-resources closes both streams even if a read or write fails. The failure is
            // then caught below and returns false.
            try (InputStream is = context.getAssets().open(assetName);
                 FileOutputStream outStream = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                outStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static int getDistFileVersion(String filename){
        // For "dist.820.zip" the parts are dist, 820 and zip, so 820 is returned. A name with at
        // most one dot, such as "dist.zip", gives 800. A non-numeric second-to-last part throws
        // NumberFormatException.
        String [] ss = filename.split("\\.");
        if(ss.length > 2){
            return Integer.parseInt(ss[ss.length-2]);
        }
        return 800;
    }
}
