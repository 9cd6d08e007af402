package jalmenix.client

import jalmenix.contract.Failure

// Отказ сервера: код ответа и тело отказа.
internal class ApiException(val status: Int, val failure: Failure) : Exception(failure.message)
