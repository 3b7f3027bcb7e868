/*
 * Sets up log4j through LogConfigurator so logs go to yidao/logs/iknowdoctor.log on external
 * storage. Call logConfigurator once, before loggers start writing.
 */
package com.welvilin.iknowdoctor.util;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class LogUtil {
	
	protected static LogConfigurator logConfigurator;
	
	private LogUtil(){
		
	}
	
	public static void logConfigurator(Level level){
		logConfigurator=new LogConfigurator();
		logConfigurator.setFileName(Environment.getExternalStorageDirectory()+ File.separator +"yidao"+File.separator+"logs"+File.separator+"iknowdoctor.log");
		logConfigurator.setRootLevel(level);
		// org.apache loggers record only ERROR and above, whatever the root level is.
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss:SSS} %-5p %m (%F:%M:%L)%n");
		// Caps the log file at 1024 × 1024 × 5 = 5,242,880 bytes.
		logConfigurator.setMaxFileSize(1024 * 1024 * 5);
		logConfigurator.setImmediateFlush(true);
		logConfigurator.configure();
	}
}
