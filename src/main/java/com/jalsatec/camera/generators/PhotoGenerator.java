package com.jalsatec.camera.generators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;

import com.jalsatec.camera.managers.MediaManager;
import com.jalsatec.camera.managers.OrientationManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoGenerator {
	void saveImageToTmpFolder(Context ctx, byte[] data){
		String tmpPath = MediaManager.getTempPath(ctx);
		// The stream is closed also when write throws. A file that could not be written whole is
		// deleted, so it is not read back as the photo.
		try (FileOutputStream fos = new FileOutputStream(tmpPath)) {
			fos.write(data);
		} catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (Exception error) {
			error.printStackTrace();
			new File(tmpPath).delete();
		}
	}
	
	void saveResultBitmap(Context ctx, Bitmap bmResult){
		FileOutputStream out = null;
		String filename;
		try {
			filename = MediaManager.getPhotoPath(ctx);
			out = new FileOutputStream(filename);
			// Compression failures are swallowed. If result is null, the call throws, the
			// exception is ignored, and only the open file is closed.
			bmResult.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
	    } finally {
	       try{
	           if (out != null) {
	               out.close();
	           }
	       } catch(IOException e) {
	           e.printStackTrace();
	       }
	    }
	}

	public void generate(Context ctx, Bundle data, byte[] rawImage, OrientationManager  orientator) {
		saveImageToTmpFolder(ctx, rawImage);
		Bitmap result = null;
		int orient = orientator.getOrientation();
		try {
			// The temp file is read back by path, so the save above has to finish first. A failed
			// write leaves no file here, and a file that cannot be decoded throws IOException.
			result = decodeSampledBitmapFromFileToThumbnail(ctx, data, MediaManager.getTempPath(ctx), orient);
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// When decoding threw, result is still null here and nothing usable is written.
		saveResultBitmap(ctx, result);
	}
	
	public Bitmap decodeSampledBitmapFromFileToThumbnail(Context ctx, Bundle data, String tmpFilePath, int orient) throws IOException{
		Bitmap bitmap = null;
		// This reads the EXIF data, but rotation follows the orientation manager, not the file's
		// tags.
		ExifInterface exif =  new ExifInterface(tmpFilePath);
		
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // This bounds-only pass fills in the outWidth and outHeight fields. The sample size is
	    // then fixed at 1, so the full image is decoded.
	    BitmapFactory.decodeFile(tmpFilePath, options);
	    // RGB_565 halves the memory of ARGB_8888 but drops alpha.
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    options.inSampleSize = 1;
	    options.inJustDecodeBounds = false;
	    //handled bitmap
	    bitmap = BitmapFactory.decodeFile(tmpFilePath, options);
	    // A missing or corrupt file decodes to null.
	    if (bitmap == null)
	    	throw new IOException("Cannot decode " + tmpFilePath);
	    //rotate algorithm
	    if(orient==ExifInterface.ORIENTATION_ROTATE_90){
	    	Bitmap decodedBitmap = null;
	    	Matrix matrix = new Matrix();
	    	matrix.postRotate(90);
	    	// The rotated copy swaps width and height for 90 and 270, so the tablo spans the
	    	// rotated width.
	    	decodedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
	    	return Drawing.drawTablo(ctx, data, decodedBitmap);
	    }else if(orient==ExifInterface.ORIENTATION_ROTATE_270){
	    	Bitmap decodedBitmap = null;
	    	Matrix matrix = new Matrix();
	    	matrix.postRotate(270);
	    	decodedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    	return Drawing.drawTablo(ctx, data, decodedBitmap);
	    }else if(orient==ExifInterface.ORIENTATION_ROTATE_180){
	    	Bitmap decodedBitmap = null;
	    	Matrix matrix = new Matrix();
	    	matrix.postRotate(180);
	    	decodedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    	return Drawing.drawTablo(ctx, data, decodedBitmap);
	    }
	    //without rotate
	    return Drawing.drawTablo(ctx, data, bitmap);
	}	

}
