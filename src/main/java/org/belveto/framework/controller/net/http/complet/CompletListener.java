/*
 * Receives either a request's result object or a SoftException when it finishes.
 */
package org.belveto.framework.controller.net.http.complet;

import org.belveto.framework.model.controlMode.imp.SoftException;

/**
 * @description 请求完成回调（在请求的工作线程上调用）
 */
public interface CompletListener {

	void handleCompleted(Object obj);

	void handleException(SoftException e);

}
