package io.infinit;

/**
 * Status of a transaction as one side sees it. Compared with == and printed by name only.
 */
public enum TransactionStatus
{
	NEW,
	WAITING_ACCEPT,
	WAITING_DATA,
	CONNECTING,
	TRANSFERRING,
	PAUSED,
	CLOUD_BUFFERED,
	FINISHED,
	CANCELED,
	FAILED,
	REJECTED,
	DELETED,
	ON_OTHER_DEVICE
}
