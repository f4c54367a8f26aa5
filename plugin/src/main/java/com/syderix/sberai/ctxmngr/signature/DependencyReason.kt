package com.syderix.sberai.ctxmngr.signature

/**
 * Why a given dependency was pulled into the cursor-driven signature.
 */
sealed class DependencyReason {
    /** Static type of a member on a receiver chain.  */
    data class TypeOf(val memberName: String) : DependencyReason()

    /** Return type of a chained call.  */
    data class ReturnTypeOf(val callChain: String) : DependencyReason()

    /** Declaring class of a called method's resolved target.  */
    data class CalledMethod(val methodName: String) : DependencyReason()

    /** Constructor invoked via `new X(...)`.  */
    data class ConstructorCall(val className: String) : DependencyReason()

    /** Type of a local variable.  */
    data class LocalVariable(val varName: String) : DependencyReason()

    /** Type of a method parameter.  */
    data class ParameterOf(val funcName: String, val paramName: String) : DependencyReason()

    /** Fallback: generic expression at cursor. */
    data class ExpressionAtCursor(val exprText: String?) : DependencyReason()

    /** Type of a lambda parameter.  */
    data class LambdaParameter(val paramName: String) : DependencyReason()

    /** Human-readable comment text describing this reason.  */
    fun toCommentText(): String = when (this) {
        is TypeOf -> "Type of `$memberName`."
        is ReturnTypeOf -> "Type of `$callChain`."
        is CalledMethod -> "Declaring class of `$methodName()`."
        is ConstructorCall -> "Constructing `$className`."
        is LocalVariable -> "Type of `$varName`."
        is ParameterOf -> "Parameter `$paramName` of `$funcName()`."
        is LambdaParameter -> "Type of lambda parameter `$paramName`."
        is ExpressionAtCursor -> if (exprText != null) "Type of `$exprText`." else "Type of expression."
    }

    /** Priority rank of this reason.
     *  1 → lambda param, return type of a call chain, called method, constructor call, expression-at-cursor.
     *  2 → parameter / local-variable declarations.
     *  3 → member type. */
    fun priority(): Int = when (this) {
        is LambdaParameter, is ExpressionAtCursor, is ReturnTypeOf -> 1
        is CalledMethod, is ConstructorCall -> 1
        is ParameterOf, is LocalVariable -> 2
        is TypeOf -> 3
    }
}
