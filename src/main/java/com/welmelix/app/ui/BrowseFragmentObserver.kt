package com.welmelix.app.ui

/**
 * Wraps a lambda as a LiveData observer. Equality and hash follow the wrapped function, so two
 * wrappers of one function count as the same observer, for example when removing it.
 */
internal class BrowseFragmentObserver(
    private val function: (Any?) -> kotlin.Unit
) : androidx.lifecycle.Observer<kotlin.Any?>, kotlin.jvm.internal.FunctionAdapter {
    override fun onChanged(value: kotlin.Any?) {
        function(value)
    }

    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        return this === other ||
                (other is androidx.lifecycle.Observer<*> &&
                        other is kotlin.jvm.internal.FunctionAdapter && this.getFunctionDelegate() == other.getFunctionDelegate())
    }

    override fun getFunctionDelegate(): kotlin.Function<*> {
        return function
    }

    override fun hashCode(): kotlin.Int {
        return getFunctionDelegate().hashCode()
    }

}
