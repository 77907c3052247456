/*
 * Reads whole response streams into byte arrays. getJsonStringFromGZIP peeks at the first two
 * bytes through mark and reset on a buffered wrapper, inflating through GZIPInputStream only when
 * they match the gzip signature and copying raw otherwise. readResponseHttp copies without that
 * check. Both return null on failure after printing or logging the exception.
 */
package org.belveto.framework.controller.net.http.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.belveto.framework.controller.util.imp.log.LogConfig;
import org.apache.commons.io.IOUtils;

/**
 *  * http协议工具类 
 */
public class HttpUtil 
{
	/***
	 * gzip解压
	 * @return 解压后json数据
	 */
	public static byte[] getJsonStringFromGZIP(InputStream is)
	{
		  BufferedInputStream in = null;
		  ByteArrayOutputStream bo = null;
		  InputStream in1 = null;
		  byte[] data = new byte[2048];
		  int len = 0;
		  byte[] dec = null;
	     try 
	     {
		  	in = new BufferedInputStream(is);
		  	// Reset restores the two peeked bytes, so the decoder or the raw copy reads from the
		  	// start; an empty stream reads -1 and yields an empty array, not null.
		  	in.mark(2);
		    byte[] header = new byte[2];
			int result = in.read(header); 
			in.reset(); 
			int headerData = getShort(header); 
			// gzip 魔数 0x1f 0x8b
			if (result != -1 && headerData == 0x1f8b)
		    	in1 = new GZIPInputStream(in);
		    else
		       in1 = in;
	   
		    bo = new ByteArrayOutputStream();
	      
	       while ((len = in1.read(data, 0, 2048)) != -1) 
	        {
	            bo.write(data, 0, len);
	        }
	        dec = bo.toByteArray();
	        // Closing the buffered wrapper also closes the caller's stream; the second close in
	        // finally is quiet.
	        in.close();
	        
	        return dec;
	        
	     } 
	     catch (Exception e) 
	      {
	          e.printStackTrace();
	      }
	      finally
	      {
	        try 
	        {
				if(null!=in) IOUtils.closeQuietly(in);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
	        
	    	  try
	    	  {
				if(null!=bo) IOUtils.closeQuietly(bo);
			  } catch (Exception e)
			  {
				 e.printStackTrace();
			  }
	      }
	  
	     return null;
	}
	
	/**
	 * 将读取的头两个字节转型为int
	 */
	private static int getShort(byte buffer[]) 
	{
		// For bytes 0x1f, 0x8b: (0x1f << 8) | 0x8b = 0x1f8b. A first byte of 0x80 or more
		// sign-extends to a negative result, which never matches.
		return ((buffer[0] << 8) | (0xff & buffer[1]));
	}
	
	
	
	/**
	 * http读取响应数据流
	 * @param connection
	 * @param inputStream
	 * @return
	 */
	public static byte[] readResponseHttp(HttpURLConnection connection, InputStream inputStream) 
	{
		// The connection is only checked for null; the stream is left open for the caller.
		if(null==connection || null==inputStream) return null;
		
	    try 
	    {
			 ByteArrayOutputStream bo = new ByteArrayOutputStream();
			 byte[] data = new byte[2048];
			 int len = 0;
			 byte[] dec = null;
	    	 while ((len = inputStream.read(data, 0, 2048)) != -1) 
			 {
	    		 bo.write(data, 0, len);
			 }
	    	 dec = bo.toByteArray();
	    	 bo.close();
	    	 
	    	 return dec;
	        
		}
	    catch (Exception e) 
	    {
	    	if(LogConfig.Debug) e.printStackTrace();
		}
		return null;
		
	}
	
}
