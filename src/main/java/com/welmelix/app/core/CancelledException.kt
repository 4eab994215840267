/*
 * A cancellation error, thrown by BlockHasher.hash when its cancel check returns true.
 */
package com.welmelix.app.core

class CancelledException : ApiException("cancelled", "Cancelled")
