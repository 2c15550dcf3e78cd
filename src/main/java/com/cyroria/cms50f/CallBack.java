/*
 * Pairs the ReceiveData that socket reads are written into with the ICallBack that call() forwards
 * to.
 */
package com.cyroria.cms50f;

/**
 * Description:Thread callback
 */
public class CallBack {
	public ReceiveData m_mtbuf;
	public ICallBack m_icall;

	public CallBack(ReceiveData mtbuf, ICallBack icall) {
		m_mtbuf = mtbuf;
		m_icall = icall;
	}

	public void call() {
		m_icall.call();
	}
}
