/*
 * Builds file paths under the app's external files directory, or under the internal files
 * directory when external storage is unavailable. Each getter creates its subfolder (images,
 * fonts, texts, video, photos) if it is missing. It then returns either the folder path ending in
 * a separator or a fixed file name inside it. Recording paths combine getFreeVideoPath, which
 * makes a new numbered folder on each call, with a 32-character random name. getBitmap decodes the
 * fixed photo file named by getPhotoPath.
 */
package com.jalsatec.camera.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Random;

public class MediaManager {
	
	//get images dir param
	public static String getImagesDir(Context context){
		//for external
		File dir = null;
		// getExternalFilesDir(null) returns null when shared storage is not mounted, so the
		// internal files directory, which always exists, is used instead.
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open images
    	String path = dir.getPath() + File.separator + "images" + File.separator;
    	// The string path keeps a trailing separator so callers can append a file name; the File
    	// object is only used to create the folder. A single mkdir is enough because the base
    	// directory already exists.
    	File ROOT2 = new File(dir.getPath(), "images");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path;
	}
	
	//get font path
	public static String getFontPath(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open fonts
    	String path = dir.getPath() + File.separator + "fonts" + File.separator;
    	// Both font getters use the same fonts folder and differ only in the file name they
    	// return; only the path is computed, and no font file is created here.
    	File ROOT2 = new File(dir.getPath(), "fonts");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path + "font.ttf";
	}
	
	//get font bold path
	public static String getFontBoldPath(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open fonts
    	String path = dir.getPath() + File.separator + "fonts" + File.separator;
    	File ROOT2 = new File(dir.getPath(), "fonts");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path + "font_bold.ttf";
	}
	
	//get text file path
	public static String getTextFilePath(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open
    	String path = dir.getPath() + File.separator + "texts" + File.separator;
    	File ROOT2 = new File(dir.getPath(), "texts");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path + "video.mp4";
	}
	
	//get videos dir param
	public static String getVideosDir(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open videos
    	String path = dir.getPath() + File.separator + "video" + File.separator;
    	// This is the folder that getFreeVideoPath fills with numbered subfolders and that
    	// getVideoResultPath writes video_result.mp4 into.
    	File ROOT2 = new File(dir.getPath(), "video");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path;
	}
	
	//get free video dir path
	public static String getFreeVideoPath(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open videos, then first free numbered subdir
    	String path = dir.getPath() + File.separator + "video";
    	File ROOT = new File(path);
    	if (!ROOT.exists()) ROOT.mkdir();
    	File ROOT2 = null;
    	// Probes video/1, video/2 and so on, stopping at the first name that does not exist as a
    	// file or folder. For example, with 1 and 2 present, it creates and returns video/3.
    	int index = 1;
    	while (true){
    		ROOT2 = new File(path, Integer.toString(index));
    		if (!ROOT2.exists()) break;
    		index ++;
    	}
    	// The returned path has no trailing separator, so getVideoPath adds one before the file
    	// name.
    	ROOT2.mkdir();
    	
        //result
        return ROOT2.getPath();
	}
	
	
	//get new file path for video
	public static String getVideoPath(Context context){
		// Every call creates a new numbered folder, so each recorded video sits alone in its own
		// folder.
		return getFreeVideoPath(context) + File.separator + generateUniqualName() + ".mp4";
	}
	
	
	//get video result path
	public static String getVideoResultPath(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open
    	String path = dir.getPath() + File.separator + "video" + File.separator;
    	File ROOT2 = new File(dir.getPath(), "video");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path + "video_result.mp4";
	}
	
	
	//photo path
	public static String getPhotoPath(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open
    	String path = dir.getPath() + File.separator + "photos" + File.separator;
    	File ROOT2 = new File(dir.getPath(), "photos");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path + "photo.jpg";
	}
	
	
	//thumb path
	public static String getThumbPath(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open
    	String path = dir.getPath() + File.separator + "photos" + File.separator;
    	File ROOT2 = new File(dir.getPath(), "photos");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path + "thumb.png";
	}
	
	
	//temp photo path
	public static String getTempPath(Context context){
		//for external
		File dir = null;
		if (context.getExternalFilesDir(null) == null){
			dir = context.getFilesDir();
		}
		else {
			dir = context.getExternalFilesDir(null);
		}
		
		//create/open
    	String path = dir.getPath() + File.separator + "photos" + File.separator;
    	File ROOT2 = new File(dir.getPath(), "photos");
    	if (!ROOT2.exists()) ROOT2.mkdir();
    	
        //result
        return path + File.separator + "temp.jpg";
	}
	
	
	//create bitmap from path
	public static Bitmap getBitmap(Context context){
		//for bitmap
		String path = getPhotoPath(context);
		// The first decode only fills in the image bounds and returns no bitmap. The second loads
		// the image at full size (sample size 1) in RGB_565, two bytes per pixel, so a 4000x3000
		// photo takes 24,000,000 bytes. It returns null if the file is missing or cannot be
		// decoded.
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        
        //result
        return BitmapFactory.decodeFile(path, options);
	}
	
	//for uniqual name
	static Random rnd = new Random();
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Reseeds the shared Random with the current millisecond on every call, so two calls in the
     * same millisecond return the same name. Each of the 32 characters is drawn from the 36
     * symbols in AB.
     */
    public static String generateUniqualName() {
        //seed
    	rnd.setSeed(System.currentTimeMillis());
   	
        //generate random
        StringBuilder sb = new StringBuilder(32);
        for( int i = 0; i < 32; i++ ) 
           sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        
        //result
    	return sb.toString();
    }
}
