/*
 * Stores string data as files in the app's cache directory, one file per key, naming each file by
 * the MD5 hash that MyTools.stringToMD5 makes from the key so any key string becomes a usable file
 * name. The write, read, existence-check and delete methods rebuild the same path from the key, so
 * they agree only while getAppCacheDirectory returns the same directory. Text is turned into bytes
 * and back with the platform default charset on both sides. The separate save method writes
 * through the Context's private file storage instead of the cache directory.
 */
package utils;

import android.content.Context;
import android.text.TextUtils;

import app.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

// 缓存操作
public class CacheUtil {
	/**
	 * Used only by save; the cache-directory methods reach storage through MainApplication
	 * instead.
	 */
	private Context context;

	public CacheUtil(Context context) {
		this.context = context;
	}

	public void saveDataToFile(String cacheGUID, String cacheData) {
		String fileName = MyTools.stringToMD5(cacheGUID);
		String filepath = MainApplication.getInstance().getAppCacheDirectory()
				+ "/" + fileName;
		L.i("CacheUtil", "缓存路径：" + filepath);// 用于检查
		// An empty hash leaves no file name, so nothing is written.
		if (TextUtils.isEmpty(fileName))
			return;

		try {
			File newfile = new File(filepath);
			if (!newfile.exists()) {
				newfile.createNewFile();
			}

			// Opening the stream replaces any earlier content, so saving the same key twice keeps
			// only the last data.
			FileOutputStream fout = new FileOutputStream(filepath);
			byte[] bytes = cacheData.getBytes();

			try {
				fout.write(bytes);
			} finally {
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("resource")
	public String getDataFromFile(String cacheGUID) {
		String fileName = MyTools.stringToMD5(cacheGUID);
        String filepath= MainApplication.getInstance().getAppCacheDirectory()+"/"+fileName;
		     File newFile=new File(filepath);
		     // A missing file and a failed read both give "", the same result as a stored empty
		     // string; CacheExists tells a missing entry apart.
		     if(!newFile.exists()){
		    	 return "";
		     }

		     //文件存在，继续读取
		     byte[] data;
		     try {
		      FileInputStream fin = new FileInputStream(newFile);
		      try {
		      byte[] buf=new byte[1024];
		      int len=0;
		     ByteArrayOutputStream baos = new ByteArrayOutputStream();
		     while ((len=fin.read(buf))!=-1) {
		      baos.write(buf, 0, len);
		     }
		     data = baos.toByteArray();
		     baos.close();
		      } finally {
		     fin.close();
		      }
		     String result="";
		     result= new String(data);

		     return result;
		     } catch (Exception e) {
		     e.printStackTrace();
		    }
		     return "";
	}

	public boolean CacheExists(String cacheGUID) {
		String fileName = MyTools.stringToMD5(cacheGUID);
		String filepath = MainApplication.getInstance().getAppCacheDirectory() + "/"
				+ fileName;
		File newFile = new File(filepath);
		return newFile.exists();
	}

	public void save(String fileFullName,   String content ,  int saveMode) throws Exception {
		// saveMode is handed to openFileOutput, for example Context.MODE_PRIVATE to overwrite or
		// Context.MODE_APPEND to add to the end.
		FileOutputStream fos =context.openFileOutput( fileFullName, saveMode);	
		try {
			fos.write(content.getBytes());
		} finally {
			fos.close();
		}
     }



	/**
	 * 删除缓存文件
	 *
	 * @param cacheGUID
	 */
	public void deleteCache(String cacheGUID) {
		String fileName = MyTools.stringToMD5(cacheGUID);
		String filemath = MainApplication.getInstance().getAppCacheDirectory()
				+ "/" + fileName;
		File file = new File(filemath);
		if (file.exists()) {
			file.delete();
		}
	}
}
