/*
 * Declares no members, so implementing it requires no methods.
 */
package com.ralnetra.conf;

public interface ConfIterate {
}
