package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * A license request waiting in the server's queue.
 * @param <T> what describes the requesting client
 */
public class QueuedRequestAdminView<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final T clientInfo;
	private final int quantity;
	private final int queuePosition;

	public QueuedRequestAdminView(T clientInfo, int quantity, int queuePosition)
	{
		this.clientInfo = clientInfo;
		this.quantity = quantity;
		this.queuePosition = queuePosition;
	}

	public T getClientInfo()
	{
		return clientInfo;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public int getQueuePosition()
	{
		return queuePosition;
	}
}
