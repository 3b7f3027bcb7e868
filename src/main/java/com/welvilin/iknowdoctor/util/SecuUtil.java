/*
 * XORs each byte of the string's default-charset bytes with a six-byte key used in turn, so
 * applying the operation twice restores the input and crypt serves as uncrypt.
 */
package com.welvilin.iknowdoctor.util;

/**
 * 简单加解密算法类
 */
public class SecuUtil
{	
	/**
	 *	解密
	 */
	public static String uncrypt(String pchPassword){
		return SecuUtil.crypt(pchPassword);   
	}
	
	/**
	 * 加密
	 */
	public static String crypt(String pchPassword)
	{
	
		byte []m_pchPassword={1,2,3,4,5,6};//加解密密钥
		   
		byte buffer[]=pchPassword.getBytes();//待加密数据
		   
		int  dwLen=buffer.length;//数据长度
		
		for(int i=0;i<dwLen;i++)
		{
			// i % 6 cycles through the key, so the seventh byte uses key index 0 again.
			buffer[i]^=m_pchPassword[i%6];   
		}
		
		 return new String(buffer);   
	}
}
