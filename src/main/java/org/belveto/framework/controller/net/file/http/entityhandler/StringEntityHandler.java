/*
 * Reads a whole HTTP entity into memory and decodes it with the named charset, calling the
 * optional callback after each read with the declared length and the bytes so far, then once with
 * done set to true. A null entity gives null; IOExceptions, including an unsupported charset name,
 * escape unchecked.
 */
package org.belveto.framework.controller.net.file.http.entityhandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * 功能: 字符串方式写入
 *
 */
public class StringEntityHandler {


	@SuppressWarnings("rawtypes")
	public Object handleEntity(HttpEntity entity,EntityCallBack back,String code){
		
		if(null==entity) return null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		// May be negative when the length is unknown; it is passed to the callback unchanged.
		long count = entity.getContentLength();
		long curent = 0;
		InputStream in = null;
		byte[] dec = null;
		
		try {
			in = entity.getContent();
			int len = -1;
			while((len = in.read(data)) != -1){
				bo.write(data,0,len);
				curent += len;
				if(null!=back){
					back.callBack(count, curent,false);
			     }
			}
			
			if(null!=back){
				back.callBack(count, curent,true);
			}
			dec = bo.toByteArray();
			bo.close();
			in.close();
			return  new String(dec,code);
		} catch (IOException e) {
			if (null != in) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * 不声明受检异常，直接将异常抛给调用者
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
