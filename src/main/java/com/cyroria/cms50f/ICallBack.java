package com.cyroria.cms50f;

/**
 * Description:Thread callback interface
 */
public interface ICallBack {
	/**
	 * Implemented by the owner and invoked through CallBack.call().
	 */
	void call();
}
