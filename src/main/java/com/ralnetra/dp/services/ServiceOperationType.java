package com.ralnetra.dp.services;

/**
 * What happens to a service instance in a transaction: it is created,
 * updated or deleted. On the wire it is the number 0, 1 or 2 (the
 * ordinal).
 */
public enum ServiceOperationType {
    /** The service instance is created. */
    CREATE,
    /** The service instance is updated. */
    UPDATE,
    /** The service instance is deleted. */
    DELETE
}
