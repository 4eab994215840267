package com.welmelix.app.core

/** A connection failure: the server could not be reached or gave no usable answer. Retried. */
class NetworkException(message: String) : ApiException("network", message)
