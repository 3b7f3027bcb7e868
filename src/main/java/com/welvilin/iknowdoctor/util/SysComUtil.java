/*
 * Static helpers for device storage and permissions: the paths of the data and external storage
 * directories, the free space of a folder, whether this app holds a permission, and finding a
 * removable SD card by reading the vold mount table. It also holds a shared last-click time for
 * other code to read and set. isSdCardExist builds on getExtSdCardPath, which returns an empty
 * string when no card is found.
 */
package com.welvilin.iknowdoctor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;

/**
 * システムUtilityクラス
 */
public class SysComUtil {

	/** logger */
	private static Logger logger = Logger.getLogger(SysComUtil.class);

	/** 前回ボタンクリック時刻 */
	private static long  lastClickTime = 0;

	/**
	 * Plain static storage; nothing in this class changes it except the setter.
	 */
	public static long getLastClickTime() {
		return lastClickTime;
	}

	public static void setLastClickTime(long lastClickTime) {
		SysComUtil.lastClickTime = lastClickTime;
	}

	/**
     * システムパスを取得
     * 
     * @return システムパス
     */
    public static String getPhoneCardPath() {
        File iInnRootPath        = Environment.getDataDirectory();
        String strReturnPath = iInnRootPath.getPath();
        return strReturnPath;
    }
    
    /**
     * ストレージパスを取得
     * 
     * @return ストレージパス
     */
    public static String getInnStorage() {
        File iInnRootPath        = Environment.getExternalStorageDirectory();
        String strReturnPath = iInnRootPath.getPath();
        return strReturnPath;
    }
    
    /**
     * 指定フォルダの空き容量を取得
     * 
     * @param strPath フォルダ
     * @return 空き容量
     */
    public static long getAvailableSize(String strPath) {
        long lAvailSize          = 0;
        try {
            File fileDir             = new File(strPath);
            StatFs iStatFs           = new StatFs(fileDir.getPath());
            // Casting the block size to long first makes the multiplication 64-bit; for example,
            // 4096-byte blocks × 1,000,000 available gives 4,096,000,000, which is beyond int
            // range. Any failure, such as a bad path, leaves the result at 0.
            lAvailSize               = (long) iStatFs.getBlockSize()
                                             * iStatFs.getAvailableBlocks();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lAvailSize;
    }
    
    /**
     * 権限をチェック
     * 
     * @param iContext context
     * @param strPermission 権限名
     * @return true or false
     */
    public static boolean checkApkPermission(Context iContext, String strPermission) {
        PackageManager iPm       = iContext.getPackageManager();
        
        // Checks the permission against this app's own package name.
        boolean isAllow          = (iPm.checkPermission(strPermission, iContext
                                         .getPackageName()) == PackageManager.PERMISSION_GRANTED);

        return isAllow;
    }
    
    /**
     * 外部SDカードパスを取得
     * @return パス
     */
    public static String getExtSdCardPath() {
    	String strPath        = "";
    	 try {
			FileReader iFileReader        = new FileReader("/system/etc/vold.fstab");
			BufferedReader iBuffReader    = new BufferedReader(iFileReader);
			
			// Reads the mount table line by line. It accepts only dev_mount lines with at least
			// five space-separated fields, the label sdcard, and a mount point that exists and is
			// writable. The first matching line wins.
			while (iBuffReader.ready()) {
				String strDeviceStr = iBuffReader.readLine().trim();
				if (strDeviceStr.startsWith("dev_mount")) {
					
					String[] arrStr = strDeviceStr.split(" ");
					if (arrStr.length >= 5) {
					                   /*
					                    * 掛け載せポイント情報を取得
					                    * 例  : dev_mount sdcard /mnt/sdcard 1 /devices/platform/s3c-sdhci.0/mmc_host/mmc0
					                    * arrStr[2] : パス取得
					                    * その中から外部SDカードパスを取得
					                    * */
						if (arrStr[0].equals("dev_mount") && arrStr[1].equals("sdcard")) {
							File iFileHandle = new File(arrStr[2]);
							if (iFileHandle.exists() && iFileHandle.canWrite()) {
								strPath = arrStr[2];
								break;
							}                                               
						}    
					}       
				}
			}
			iBuffReader.close();
		} catch (Exception e) {
			 // If the table cannot be read, an existing /storage/sdcard1/ is used on API 17 and
			 // above; otherwise the empty default is kept.
			 if (Integer.parseInt(Build.VERSION.SDK) >= 17 && new File("/storage/sdcard1/").exists()) {
				 // Jellybean and up
                 strPath = "/storage/sdcard1/";
			 }
			 logger.error("SysComUtil. getExtSdCardPath() failed!");
		}
        Integer.parseInt(Build.VERSION.SDK);
    	 
        return strPath;
    }
    
    
    /**
     *外部SDカード存在チェック
     *　@return true or false
     */
    public static boolean isSdCardExist(){
    	// A blank path means no card was found, including the empty string from a failed lookup.
    	String strSdcardPath = getExtSdCardPath();
		if(StringUtil.isBlank(strSdcardPath)){
			return false;
		}else{
			return true;
		}
    }
}
