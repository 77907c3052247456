/*
 * Streams an HTTP response entity into a file, either overwriting it or appending after its
 * current length to resume a download, and reports progress through the callback after every chunk
 * and once more at the end. A volatile stop flag, set from another thread through setStop, is
 * checked before the file is opened, after the stream is opened and on each loop pass. A stop in
 * mid-transfer closes the file and raises an IOException, which leaves the method unchecked
 * through rethrowUnchecked, as does any other IOException.
 */
package org.belveto.framework.controller.net.file.http.entityhandler;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * 功能: 文件方式写入
 *
 */
public class FileEntityHandler {

	/**
	 * Written by setStop from another thread and read by the download loop, hence volatile;
	 * nothing here resets it, so once true every later call returns early.
	 */
	private volatile boolean mStop=false;
	
	/**
	 * 
	 * @param entity http 返回实体
	 * @param back  下载进度返回
	 * @param path  写入路径
	 * @param isContinue 是否开启断点续传
	 * @return 写入的文件，路径为空时返回null
	 */
	public Object handleEntity(HttpEntity entity,EntityCallBack<?> back,String path,boolean isContinue){
		File file = null;
		FileOutputStream fs=null;
		long inc = 0;
		if(TextUtils.isEmpty(path)||path.trim().length()==0){
			return null;
		}
		file = new File(path);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw rethrowUnchecked(e);
			}
		}
		
		if(mStop){
			return file;
		}
		
		try {
			
			if(isContinue){
				// When resuming, the existing length is the starting offset: a 4000-byte partial
				// file with a 6000-byte entity gives a total of 10000, and progress starts at
				// 4000.
				inc = file.length();
				fs = new FileOutputStream(path,true);
			}else{
				fs=new FileOutputStream(path);
			}
			
			if(mStop){
				if(null!=fs)fs.close();
				return file;
			}
			
			InputStream inputStream = entity.getContent();
			byte[] buff = new byte[1024];
			int k = 0;
			long total = entity.getContentLength()+inc;
			// A content length of zero or negative (unknown) makes total not exceed inc, so
			// nothing is read and the file is returned as it is.
			if(inc<total&&!mStop){
				while(!mStop&&inc<total&&(k=inputStream.read(buff, 0, 1024))>0){
					fs.write(buff, 0, k);
					inc = inc + k;
					back.callBack(total, inc, false);
				}
				back.callBack(total, inc, true);
				if(mStop&&inc<total){
					if(null!=fs)fs.close();
					throw new IOException("user stop download thread");
				}
				
			}else{
				if(null!=fs)fs.close();
				return file;
			}
		
			if(null!=fs)fs.close();
			fs=null;
		} catch (IOException e) {
			if(null!=fs){
				try {
					fs.close();
				} catch (IOException ignored) {
				}
			}
			throw rethrowUnchecked(e);
		} 
		
		return file;
	}

	public boolean isStop() {
		return mStop;
	}

	public void setStop(boolean mStop) {
		this.mStop = mStop;
	}

	/**
	 * 不声明受检异常，直接将异常抛给调用者
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original checked exception is thrown
		// unchanged; the RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
	
}
