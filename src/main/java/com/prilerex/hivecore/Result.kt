/*
 * Outcome of an SDK operation; only Code.Success counts as success, and the message is optional.
 */
package com.prilerex.hivecore

class Result(var code: Code, var message: String = "") {
    enum class Code { Success, Failed, InvalidParameters, Timeout, Unknown }

    val isSuccess get() = code == Code.Success

    override fun toString() = "Result($code, $message)"
}
