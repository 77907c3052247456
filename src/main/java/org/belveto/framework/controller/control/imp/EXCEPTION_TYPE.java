package org.belveto.framework.controller.control.imp;

/**
 * @description 框架异常类型
 */
public enum EXCEPTION_TYPE {
	/** 网络连接失败、超时或HTTP错误状态 */
	NET_EXCEPTION,
	/** 请求完成但没有接收结果的命令 */
	NO_RECIVER_COMMAND
}
