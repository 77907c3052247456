/*
 * Lazily created singleton that runs HttpRequest objects in the background as HttpThreadPie tasks,
 * optionally through the proxy held in a stored HttpConfig. Each send builds a new executor,
 * submits its tasks and shuts it down at once, so queued tasks still run and the threads end
 * afterwards. Nothing waits for results; they reach each request's own listener. clean drops the
 * singleton, so the next getInstance builds a fresh one with no stored config.
 */
package org.belveto.framework.controller.net.http.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belveto.framework.model.httpMode.HttpRequest;

/**
 * rest客户端提供发送http请求入口
 */
public class HttpClient 
{
	/**
	 * Caps the batch overload: an array of 12 requests runs at most 5 at a time, the rest queued.
	 */
	private final static int MAX_THREAD_LENGTH = 5;
	
	private static HttpClient netWork=null;
	
	private HttpConfig mConfig=null;
	
	private HttpClient()
	{
		
	}
	
	/**
	 * 单例模式，初始HttpClient
	 * @return
	 */
	public static HttpClient getInstance()
	{
		if(netWork==null)
		{
			netWork= new HttpClient ();
		}
		return netWork;
	}
	
	/**
	 * 将单例对象置空，释放资源
	 */
	public void clean()
	{
		netWork=null;
	}
	
	/***
	 * 清空代理
	 */
	public void cleanConfig()
	{
		mConfig=null;
	}
	
	/**
	 * 通过单线程池发送http请求，异步执行
	 * @param mHttpRequest 请求对象
	 */
	public void  sendRequest(HttpRequest mHttpRequest)
	{
		ExecutorService mExecutorService=Executors.newSingleThreadExecutor();
		mExecutorService.execute((mConfig==null)?new HttpThreadPie(mHttpRequest):new HttpThreadPie(mConfig.getProxyIp() , mConfig.getPort(), mHttpRequest));
		mExecutorService.shutdown();
		
	}
	
	/**
	 * 通过单线程池发送http请求，异步执行
	 * @param mHttpRequest 请求对象
	 * @param mConfig 代理配置
	 */
	public void  sendRequest(HttpRequest mHttpRequest,HttpConfig mConfig)
	{
		// The passed config wins over the stored one; passing null here means a direct connection
		// even if setConfig was called.
		ExecutorService mExecutorService=Executors.newSingleThreadExecutor();
		if(mConfig==null)
		{
			mExecutorService.execute(new HttpThreadPie(mHttpRequest));
		}
		else
		{
			mExecutorService.execute(new HttpThreadPie(mConfig.getProxyIp() , mConfig.getPort(), mHttpRequest));
		}
		mExecutorService.shutdown();
		
	}
	
	/**
	 * 通过多线程池高并发发送http请求，异步执行
	 * @param mHttpRequest 请求数组
	 */
	public void sendRequest (HttpRequest[] mHttpRequest)
	{
		// A null array throws here before any pool exists; an empty array creates a pool that is
		// shut down idle.
		int len = mHttpRequest.length;
		ExecutorService mExecutorService= Executors.newFixedThreadPool(MAX_THREAD_LENGTH);
		for(int i = 0; i<len;	i++)
		{
			mExecutorService.execute((mConfig==null)?new HttpThreadPie(mHttpRequest[i]):new HttpThreadPie(mConfig.getProxyIp(), mConfig.getPort(), mHttpRequest[i]));
		}
		mExecutorService.shutdown();
		
	}
	

	/**
	 * 设置代理
	 * @param mConfig
	 */
	public void setConfig(HttpConfig mConfig) {
		this.mConfig = mConfig;
	}
	
}
