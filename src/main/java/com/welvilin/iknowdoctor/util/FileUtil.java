/*
 * File-system helpers for checking, creating, copying and deleting files and directories. Several
 * resolve a relative name against SysComUtil.getInnStorage(). The recursive clear methods stop at
 * the first failed deletion and return false; they return true when the target is already absent.
 */
package com.welvilin.iknowdoctor.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class FileUtil {

	private static Logger logger = Logger.getLogger(FileUtil.class);

	/**
	 * 判断日志文件是否存在
	 * @param filePath
	 * @return
	 */
	public static boolean logFileExist(String filePath){

		File file = new File(filePath);

		return file.exists();

	}

	/**
	 * 目录是否存在  不存在则创建
	 * @param path
	 */
	public static File createDirFile(String path) {
		// The directory is everything up to and including the last '/'. For example, "a/b/c.txt"
		// becomes "/a/b/" once the leading slash is added.
		String dirpath = path.substring(0, path.lastIndexOf("/") + 1);
		if (!dirpath.startsWith("/")) {
			dirpath = "/" + dirpath;
		}
		File f = new File(dirpath);
		if (!f.exists()) {
			f.mkdirs();
		}
		// The returned File uses the path as given, without the added slash, and the file itself
		// is not created.
		return new File(path);
	}


	public static File isExitByFileName(String path,String filename){
		File isExitFile = null;
		File dir = new File(path);
		// listFiles gives null for a missing or unreadable directory, which leaves the result
		// null, as when no name matches.
		File[] listFiles = dir.listFiles();
		if(listFiles!=null){
			for(File file : listFiles){
				if(file.getName().equals(filename)){
					isExitFile = file;
					break;
				}
			}
		}
		return isExitFile;
	}


	//bitmap 转为file直接存入本地
	public static File InputStreamToFile(Bitmap bitmap, String savePath, String fileName) {

		File file=null;
		try {
			InputStream is= null;
				is = BitmapUtils.BitmapToInputStream(bitmap);

			/**
			 * 根据传入的地址 判断该地址是否存在 创建新的目录
			 */
			File dir = new File(savePath);
			if(!dir.exists()){
				dir.mkdirs();
			}
			 // The path joins savePath and fileName. An existing file of that name is overwritten
			 // by the stream below.
			 file=new File(dir+ "/" + fileName);
			if (file!=null) {
				FileOutputStream fos = new FileOutputStream(file);
				// Copies in 10 KB chunks until read returns -1. Any exception returns null rather
				// than a partly written File.
				byte[] buffer = new byte[10 * 1024];
				while (true) {
					int count = is.read(buffer);
					if (count != -1) {
						fos.write(buffer, 0, count);
					} else {
						is.close();
						fos.flush();
						fos.close();
						break;
					}
				}
				return file;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}
	/**
	 * 创建目录
	 * @param path
	 */
	public static void createDir(String path){
		Log.d("doc=", "文献绝对路径："+path);
		// For example, "/sdcard/doc/a.pdf" gives "/sdcard/doc/", so a path with no '/' gives an
		// empty directory name.
		String s = path.substring(0,path.lastIndexOf("/")+1);
		Log.d("doc=", "文献保存路径："+s);
		File dir = new File(s);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	/**
	 * 删除单个文件
	 * @param filePath
	 */
	public static void DeleteFile(String filePath){
		 File file=new File(filePath);
		 if (file.exists()) {
			file.getAbsoluteFile().delete();
			}
	}
	/**
	 * 清空临时文件夹
	 * @param filePath
	 * @return
	 */
	public static boolean clearTmpDir(String filePath){

		boolean result = false;
		// The storage root is prefixed to filePath here, and again to each child path passed to
		// the recursive call.
		String path = SysComUtil.getInnStorage()+filePath;
		File file = new File(path);
		if(!(file.exists()))
			return true;

		if(file.isFile()){
			result = file.delete();
			return result;
		}

		// Only the contents are deleted; the directory itself remains.
		if(file.isDirectory()){
			File[] files = file.listFiles();

			for(int i =0; i<files.length; i++){
				if(files[i].isFile()){
					result =files[i].delete();
					if(result==false){
						logger.debug("Delete file failed!" + filePath);
						return result;
					}
				}
				else{
					// A subdirectory is cleared recursively, and its failure ends the whole walk.
					result = clearTmpDir(files[i].getPath());
					if(result==false){
						return result;
					}
				}
			}
		}
		return true;
	}
	/**
	 * 删除指定目录下的.DB文件
	 * @param filePath
	 * @return
	 */
	public static boolean clearDir(String filePath){
		boolean result = false;
		File file = new File(filePath);
		String fileName = file.getName();

		// Compares the last three characters in upper case. For example, "cache.db" gives ".DB"
		// and is deleted, while names shorter than three characters never match.
		if(3<=fileName.length()){
			fileName = fileName.substring(fileName.length()-3, fileName.length()).toUpperCase();
		}
		if(!(file.exists()))
			return true;

		if(file.isFile()){
			if(!".DB".equals(fileName)){
				return true;
			}
			result = file.delete();
			return result;
		}

		if(file.isDirectory()){
			File[] files = file.listFiles();

			// An empty or unlistable directory is deleted itself. Non-empty directories are kept
			// and only their matching files are removed.
			if((files==null) || (files.length==0)){
				result = file.delete();
				if(result==false){
					logger.debug("Delete Directory failed!" + filePath);
					return result;
				}
				else{
					return true;
				}
			}

			for(int i =0; i<files.length; i++){
				String filesName = files[i].getName();
				if(3<=filesName.length()){
					filesName = filesName.substring(filesName.length()-3, filesName.length()).toUpperCase();
				}
				if(files[i].isFile()&&".DB".equals(filesName)){
					result =files[i].delete();
					if(result==false){
						logger.debug("Delete file failed!" + filePath);
						return result;
					}
				}
				else{
					// Files that are not .DB also go through the recursive call, which returns
					// true without deleting them.
					result = clearDir(files[i].getPath());
					if(result==false){
						return result;
					}
				}
			}
		}
		return true;
	}
	/**
	 * 清空.DB文件
	 * @return
	 */
	public static boolean clearSD(){
		String filePath="";
		boolean result = false;
		// Clears .DB files under the path given to clearDir, with the same stop-on-first-failure
		// result.
		result = clearDir(filePath);
		return result;
	}
	/**
	 * 创建临时文件夹
	 * @param filePath
	 * @return
	 */
	public static boolean createTmpDir(String filePath){
		boolean result = false;
		String path = SysComUtil.getInnStorage()+filePath;
		File file = new File(path);
		// A missing path is created with all its parents, and mkdirs' result is returned.
		if(!(file.exists()))
			return file.mkdirs();

		// A plain file in the way is deleted and replaced by a directory. mkdir does not create
		// parents, but they already exist here.
		if(file.isFile()){
			result = file.delete();
			if(result==true){
				result = file.mkdir();
				return result;
			}
			return false;
		}

		if(file.isDirectory()){
		}
		return true;
	}
	/**
	 * 在存储目录下创建文件
	 * @param fileName
	 * @return
	 */
	public static boolean createFile(String fileName){
		String path = SysComUtil.getInnStorage() + fileName;
		File file = new File(path);
		boolean result = false;

		if(!(file.exists())){
			try {
				// Returns false only when createNewFile throws. An existing file, or a
				// createNewFile result of false, still returns true.
				result = file.createNewFile();
			} catch (IOException e) {
				return result;
			}
		}

		return true;
	}
	/**
	 * 用输入文件覆盖输出文件
	 * @param inFile
	 * @param outFile
	 * @throws IOException
	 */
	public static void overrideFile( String inFile ,String outFile) throws IOException{		
        // Copies inFile over outFile in 60,000,000-byte blocks and then one remainder block. The
        // total comes from available().
        int streamTotal, streamNum, leave ;
		FileInputStream inStream = new FileInputStream(inFile);
		FileOutputStream outStream = new FileOutputStream(outFile);
		streamTotal = inStream.available();
		// For example, 130,000,000 bytes gives streamNum 2 and leave 10,000,000, so two full
		// blocks are written and then one of 10,000,000.
		streamNum = (int) Math.floor(streamTotal / 60000000);
		leave = streamTotal % 60000000;		
		if (streamNum > 0)
		for (int i = 0; i < streamNum; ++i) {
			byte[] inOutb = new byte[60000000]; 
			inStream.read(inOutb,0, 60000000); 
			outStream.write(inOutb); 
			outStream.flush();
		}
		// The remainder block is written even when leave is 0, which then writes nothing.
		byte[] inOutb = new byte[leave]; 
		inStream.read(inOutb,0, leave); 
		outStream.write(inOutb); 
		outStream.flush();
		inStream.close();
		outStream.close();
	}
}
